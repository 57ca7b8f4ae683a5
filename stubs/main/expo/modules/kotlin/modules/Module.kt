// Stand-in for the Expo modules runtime (expo-modules-core): the module base class and the
// definition DSL, with only the members that GardCoreModule uses. ModuleHost runs what it defines.
package expo.modules.kotlin.modules

import android.app.Activity

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
    internal set
  internal var eventSink: ((String, Map<String, Any?>?) -> Unit)? = null

  /** Sends an event to the app's JavaScript listeners. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventSink?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

class ModuleDefinitionData internal constructor(
  val name: String,
  internal val functions: Map<String, (List<Any?>) -> Any?>,
  internal val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
  internal val onCreate: List<() -> Unit>,
  internal val onDestroy: List<() -> Unit>,
  internal val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName")
class ModuleDefinitionBuilder internal constructor() {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) { this.name = name }
  /** Nothing to declare here: ModuleHost passes every event on. */
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) { onCreate += body }
  fun OnDestroy(body: () -> Unit) { onDestroy += body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult += body }

  /** A synchronous function, run on the caller's thread. */
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }

  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = { _, promise -> promise.resolve(body()) }
  }

  /**
   * The body resolves the promise itself, now or later. Generic, so that a lambda with no
   * parameters takes the form above.
   */
  @Suppress("UNCHECKED_CAST")
  fun <P : Promise> AsyncFunction(name: String, body: (P) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise as P) }
  }

  fun AsyncFunction(name: String, body: (String, String) -> Any?) {
    asyncFunctions[name] = { args, promise -> promise.resolve(body(args[0] as String, args[1] as String)) }
  }

  internal fun build() =
    ModuleDefinitionData(name, functions, asyncFunctions, onCreate, onDestroy, onActivityResult)
}
