package com.welbetro.core.engine

import android.util.Log

import com.welbetro.core.CoreEngine
import com.welbetro.core.EngineSession
import com.welbetro.core.TunFactory
import com.welbetro.core.mobile.Mobile
import com.welbetro.core.mobile.Protector
import com.welbetro.core.mobile.TunBuilder

/**
 * [CoreEngine] на базе ядра GARD Core (gomobile-мост `com.welbetro.core.mobile`).
 *
 * Outbound-сокет ядра защищается от рекурсии через callback `protect`.
 */
class GardCoreEngine : CoreEngine {
  /**
   * This name is fixed and does not depend on whether the native part loaded.
   */
  override val name: String = "GARD Core/1"

  /**
   * Загрузилась ли нативная часть ядра. Если нет, движок не предлагает
   * ступень `core`.
   */
  private val nativeReady: Boolean by lazy { probeNative() }

  /**
   * nativeReady is lazy, so the probe runs once, on first read; if it fails, kinds stays empty for
   * this instance.
   */
  override val kinds: List<String> get() = if (nativeReady) listOf("core") else emptyList()

  private fun probeNative(): Boolean = try {
    // Лениво тянем класс gomobile-моста: если нативная часть не подключена,
    // здесь будет исключение.
    Class.forName("com.welbetro.core.mobile.Mobile", true, GardCoreEngine::class.java.classLoader)
    Log.i(TAG, "нативная часть ядра загружена")
    true
  } catch (throwable: Throwable) {
    // Catching Throwable also covers linkage errors such as UnsatisfiedLinkError, which are not
    // Exceptions.
    Log.w(TAG, "нативной части ядра нет, ступень core не предлагается: $throwable")
    false
  }

  /**
   * Публичный ключ клиентского устройства.
   */
  fun clientPublicKey(): String = KeyStorage.loadOrCreate().publicKeyBase64()

  override fun start(
    kind: String,
    profile: String,
    tunFd: Int,
    protect: (Int) -> Boolean,
  ): EngineSession {
    // Rejects other kinds before any key is loaded or client is created.
    require(kind == "core") { "GardCoreEngine: kind=$kind не поддержан" }

    // Персистентный долгоживущий ключ устройства.
    val keyPair = KeyStorage.loadOrCreate()
    // loadOrCreate throws when no data directory resolves, so start fails before any session
    // exists.
    val client = Mobile.newClient(
      keyPair,
      object : Protector {
        // The bridge passes descriptors as Long; they fit in Int, so toInt keeps the value.
        override fun protect(fd: Long): Boolean = protect(fd.toInt())
      },
    )
    val session = client.start(profile, tunFd.toLong())
    // Index 0 on an empty list throws; the catch turns that, or a bridge failure, into null, which
    // only affects the log line.
    val addr = try {
      session.addresses()?.get(0)
    } catch (_: Throwable) {
      null
    }
    Log.i(TAG, "GARD Core: endpoint=${session.endpoint()} addr=$addr")
    return GardCoreSession(session)
  }

  /**
   * Управляемый режим: ядро само запрашивает создание TUN через [TunFactory].
   */
  fun startManaged(kind: String, profile: String, tun: TunFactory, protect: (Int) -> Boolean): EngineSession {
    require(kind == "core") { "GardCoreEngine: kind=$kind не поддержан" }
    val keyPair = KeyStorage.loadOrCreate()
    val client = Mobile.newClient(
      keyPair,
      object : Protector {
        override fun protect(fd: Long): Boolean = protect(fd.toInt())
      },
    )
    val session = client.startManaged(
      profile,
      object : TunBuilder {
        // The core calls this to open the TUN with its own address, gateway, MTU and DNS; the
        // returned descriptor goes back to the core.
        override fun build(address: String, gateway: String, mtu: Long, dns: String): Long =
          tun.create(address, gateway, mtu.toInt(), dns).toLong()
      },
    )
    val addr = try {
      session.addresses()?.get(0)
    } catch (_: Throwable) {
      null
    }
    Log.i(TAG, "GARD Core (управляемый TUN): endpoint=${session.endpoint()} addr=$addr")
    return GardCoreSession(session)
  }

  companion object {
    private const val TAG = "GardCoreEngine"
  }
}
