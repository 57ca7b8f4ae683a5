/*
 * Adapts a gomobile Session to EngineSession by converting bridge types to Kotlin ones on each
 * access, with nothing cached: an empty endpoint becomes null and a StringList becomes a List.
 */
package com.welbetro.core.engine

import android.util.Log

import com.welbetro.core.EngineSession
import com.welbetro.core.mobile.Session
import com.welbetro.core.mobile.StringList

/**
 * Тонкая обёртка-сессия над gomobile-объектом `Session`.
 */
internal class GardCoreSession(
  private val session: Session,
) : EngineSession {
  override val endpoint: String?
    get() = session.endpoint().ifEmpty { null }

  override val addresses: List<String>
    get() {
      // A null list yields an empty list; the bridge indexes with Long.
      val list: StringList = session.addresses() ?: return emptyList()
      val count = list.len().toInt()
      return buildList(count) {
        for (index in 0 until count) {
          add(list.get(index.toLong()))
        }
      }
    }

  /**
   * Order is received bytes, then sent bytes.
   */
  override fun stats(): LongArray = longArrayOf(session.rxBytes(), session.txBytes())

  /**
   * Gives [pings, pongs], or an empty array when the bridge lacks either method.
   */
  override fun liveness(): LongArray = try {
    // pings/pongs вызываются через рефлексию: если мост их не несёт,
    // исключение ловим и возвращаем пустой массив.
    val ping = session.javaClass.getMethod("pings").invoke(session) as Long
    val pong = session.javaClass.getMethod("pongs").invoke(session) as Long
    longArrayOf(ping, pong)
  } catch (_: Throwable) {
    longArrayOf()
  }

  override fun stop() {
    try {
      // Failures are only logged, so callers' teardown continues.
      session.stop()
    } catch (ex: Throwable) {
      Log.w("GardCoreSession", "stop: $ex")
    }
  }
}
