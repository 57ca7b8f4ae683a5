package com.welbetro.core.engine

import android.content.Context
import android.util.Log

import com.welbetro.core.mobile.KeyPair
import com.welbetro.core.mobile.Mobile

import java.io.File

/**
 * Хранение долгоживущей клиентской пары ключей устройства.
 *
 * Приватный 32-байтный ключ пишем в файл в каталоге данных приложения
 * (или в `GARD_DATA_DIR`) с правами только для владельца.
 */
internal object KeyStorage {
  private const val TAG = "KeyStorage"
  private const val KEY_FILE = "gard_core_client.key"

  /**
   * Возвращает существующий [KeyPair], когда файл ключа уже есть, иначе
   * генерирует новый, пишет приватный ключ и выставляет права только для владельца.
   */
  fun loadOrCreate(): KeyPair {
    val directory = resolveDataDir() ?: error(
      "Не удалось определить filesDir для хранения ключа GARD Core",
    )
    val keyFile = File(directory, KEY_FILE)
    if (keyFile.exists()) {
      val seed = keyFile.readBytes()
      // Only a 32-byte seed is accepted; any other size falls through and a new pair replaces it,
      // which changes the public key.
      if (seed.size == 32) {
        return Mobile.keyPairFromPrivate(seed)
      }
      // Файл не на 32 байта — пересоздаём ключ.
      Log.w(TAG, "Файл ключа повреждён (${seed.size} байт), пересоздаём")
    }
    val fresh = Mobile.generateKeyPair()
    keyFile.parentFile?.mkdirs()
    keyFile.writeBytes(fresh.privateKeyBytes())
    // The first call clears read access for everyone, owner included; the second restores it for
    // the owner only. Swapping them would leave the file unreadable.
    keyFile.setReadable(false, false)
    keyFile.setReadable(true, true)
    // Same order for write access.
    keyFile.setWritable(false, false)
    keyFile.setWritable(true, true)
    Log.i(TAG, "Новый ключ: pub=${fresh.publicKeyBase64()}")
    return fresh
  }

  /**
   * Каталог для файла ключа: `GARD_DATA_DIR`, иначе `filesDir` текущего
   * приложения; null, если ни то ни другое недоступно.
   */
  private fun resolveDataDir(): String? {
    // A set GARD_DATA_DIR always wins over filesDir.
    val override = System.getenv("GARD_DATA_DIR")
    if (override != null) return override
    return try {
      // Finds the application Context through reflection, without one being passed in; outside an
      // app process this yields null.
      val activityThread = Class.forName("android.app.ActivityThread")
      val application = activityThread.getMethod("currentApplication").invoke(null)
      (application as? Context)?.filesDir?.absolutePath
    } catch (_: Throwable) {
      null
    }
  }
}
