package com.welbetro.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Request code that pairs the VPN permission reply with its request.
 */
private const val VPN_PERMISSION_REQUEST = 26467

/**
 * Нативный JS-модуль ядра WelbeTro. Сам не знает ни одного протокола: исполнитель ядра
 * находится через [CoreEngines], а протокол приходит в `connect` как `kind`.
 */
class GardCoreModule : Module() {
  private var permissionPromise: Promise? = null
  private fun requireContext(): Context = appContext.reactContext
    ?: throw CodedException("NO_CONTEXT", "Контекст приложения недоступен", null)

  override fun definition() = ModuleDefinition {
    Name("GardCore")
    Events("onStatusChange")

    OnCreate {
      GardCoreVpnService.onState = { state -> sendEvent("onStatusChange", mapOf("status" to state)) }
      val engine = CoreEngines.find()
      Log.i("GardCore", "OnCreate: engine=${engine?.name ?: "NONE"}, kinds=${engine?.kinds ?: emptyList<String>()}")
    }

    // Модуль присутствует в сборке — значит доступен.
    Function("isAvailable") { true }

    // Протоколы, которые умеет исполнитель этой сборки (пусто, если ядра нет).
    Function("supportedKinds") { CoreEngines.find()?.kinds ?: emptyList<String>() }

    Function("engineName") { CoreEngines.find()?.name ?: "none" }

    // Публичный ключ устройства берётся у исполнителя через его метод clientPublicKey;
    // исполнитель без такого метода — ошибка.
    AsyncFunction("clientKey") {
      val engine = CoreEngines.find()
        ?: throw NoEngineException("исполнитель ядра не подложен в сборку")
      val pub = try {
        // The method is looked up by name at runtime, so an engine without it fails with
        // NoSuchMethodException. A non-String result becomes null and is reported as an empty key.
        engine.javaClass.getMethod("clientPublicKey").invoke(engine) as? String
      } catch (e: NoSuchMethodException) {
        throw NoEngineException("исполнитель ${engine.name} не умеет ключи устройства")
      } catch (e: Throwable) {
        // Unwrap the reflective wrapper so the message comes from the engine's own failure.
        val cause = if (e is java.lang.reflect.InvocationTargetException) e.targetException ?: e else e
        throw CoreFailedException("ключ устройства не сделан: ${cause.message ?: cause}")
      }
      if (pub.isNullOrBlank()) throw CoreFailedException("исполнитель ${engine.name} вернул пустой ключ")
      mapOf("pub" to pub)
    }

    // Выдано ли системное разрешение VPN.
    AsyncFunction("hasPermission") { VpnService.prepare(requireContext()) == null }

    // Запрос системного разрешения VPN. Уже выдано → сразу true, иначе ответ придёт в OnActivityResult.
    AsyncFunction("requestPermission") { promise: Promise ->
      val intent = VpnService.prepare(requireContext())
      if (intent == null) {
        promise.resolve(true)
      } else {
        val activity = appContext.currentActivity ?: throw NoActivityException()
        permissionPromise = promise
        activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST)
      }
    }
    OnActivityResult { _, payload ->
      if (payload.requestCode == VPN_PERMISSION_REQUEST) {
        permissionPromise?.resolve(payload.resultCode == Activity.RESULT_OK)
        permissionPromise = null
      }
    }

    // Контракт: connect(kind, configJson) → { status, interfaceAddresses?, endpoint? }.
    // Запускает системную службу под указанный протокол и ждёт её подъёма.
    AsyncFunction("connect") { kind: String, configJson: String ->
      val engine = CoreEngines.find() ?: throw NoEngineException("исполнитель ядра не подложен в сборку")
      if (kind !in engine.kinds) {
        throw NoEngineException("исполнитель ${engine.name} не умеет вход «$kind»")
      }
      val context = requireContext()
      // connect never prompts for permission. The caller must obtain it through requestPermission
      // first.
      if (VpnService.prepare(context) != null) throw VpnPermissionDeniedException()
      // An earlier start's error must not be taken for this start's answer.
      GardCoreVpnService.instance?.lastError = null
      context.startService(Intent(context, GardCoreVpnService::class.java).apply {
        action = GardCoreVpnService.ACTION_START
        putExtra(GardCoreVpnService.EXTRA_KIND, kind)
        putExtra(GardCoreVpnService.EXTRA_PROFILE, configJson)
      })
      // Ждём подъёма службы или ошибки: опрос раз в 50 мс, не дольше 5 с.
      var waited = 0L
      var svc = GardCoreVpnService.instance
      // Re-read instance on every pass because the service object may not exist yet right after
      // startService. The loop ends once it is up or has reported lastError, with at most 100
      // polls (5000 / 50).
      while (waited < 5_000L && !(svc != null && (svc.isUp() || svc.lastError != null))) {
        Thread.sleep(50)
        waited += 50
        svc = GardCoreVpnService.instance
      }
      if (svc != null && svc.isUp()) {
        mapOf("status" to "up", "interfaceAddresses" to svc.addresses, "endpoint" to svc.endpoint)
      } else {
        // The service's own lastError is reported when present. The generic timeout text is used
        // only when the service never appeared or gave no error.
        throw CoreFailedException(svc?.lastError ?: "ядро не поднялось за отведённое время")
      }
    }

    AsyncFunction("disconnect") {
      val context = requireContext()
      context.startService(Intent(context, GardCoreVpnService::class.java).apply {
        action = GardCoreVpnService.ACTION_STOP
      })
      mapOf("status" to "down")
    }

    AsyncFunction("getStatus") {
      val svc = GardCoreVpnService.instance
      mapOf("status" to if (svc != null && svc.isUp()) "up" else "down",
            "engine" to CoreEngines.find()?.name)
    }

    AsyncFunction("getStats") {
      val svc = GardCoreVpnService.instance
      // With no service, both counters are zero. Without liveness data, pings and pongs come out
      // null.
      val s = svc?.stats() ?: longArrayOf(0L, 0L)
      val live = svc?.liveness() ?: longArrayOf()
      mapOf("status" to if (svc != null && svc.isUp()) "up" else "down",
            "rxBytes" to s[0], "txBytes" to s[1],
            "pings" to live.getOrNull(0), "pongs" to live.getOrNull(1),
            "timestamp" to System.currentTimeMillis())
    }

    // Открыть системные настройки VPN.
    AsyncFunction("openVpnSettings") {
      val activity = appContext.currentActivity ?: throw NoActivityException()
      activity.startActivity(Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    }

    OnDestroy {
      // Detach the state callback so the service stops sending events through this module after it
      // is destroyed.
      GardCoreVpnService.onState = null
      permissionPromise = null
    }
  }
}
