// Stand-in for the Expo modules runtime (expo-modules-core): the app context a module sees, the
// promise of an AsyncFunction, and ModuleHost, the small host side that creates a module, calls
// its functions by name, delivers activity results and passes its events on.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

class AppContext(val reactContext: Context?, val currentActivity: Activity?)

interface Promise {
  fun resolve(value: Any?)
}

class ModuleHost(module: Module, reactContext: Context?, currentActivity: Activity?) {
  /** Receives each event the module sends: its name and body. */
  @Volatile var onEvent: ((String, Map<String, Any?>?) -> Unit)? = null

  private val definition: ModuleDefinitionData
  // AsyncFunction bodies run here, off the caller's thread, as on Expo's module queue.
  private val queue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }

  init {
    module.appContext = AppContext(reactContext, currentActivity)
    module.eventSink = { name, body -> onEvent?.invoke(name, body) }
    definition = module.definition()
    definition.onCreate.forEach { it() }
  }

  /** Calls a synchronous Function; what it throws reaches the caller. */
  fun call(name: String, vararg args: Any?): Any? =
    (definition.functions[name] ?: throw notFound(name)).invoke(args.toList())

  /** Calls an AsyncFunction; the future completes with what it resolves or what it throws. */
  fun callAsync(name: String, vararg args: Any?): CompletableFuture<Any?> {
    val body = definition.asyncFunctions[name] ?: throw notFound(name)
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { result.complete(value) }
    }
    queue.execute {
      try {
        body(args.toList(), promise)
      } catch (t: Throwable) {
        result.completeExceptionally(t)
      }
    }
    return result
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
    val payload = OnActivityResultPayload(requestCode, resultCode)
    definition.onActivityResult.forEach { it(activity, payload) }
  }

  fun destroy() {
    definition.onDestroy.forEach { it() }
    queue.shutdown()
  }

  private fun notFound(name: String) =
    CodedException("ERR_FUNCTION_NOT_FOUND", "${definition.name} has no function $name", null)
}
