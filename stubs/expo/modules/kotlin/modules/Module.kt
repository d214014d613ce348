// Stand-in for expo-modules-core's Module (the Expo runtime and its JavaScript engine can't run
// here): the host sets appContext, reads the module's definition, and listens to its events as
// the JavaScript event emitter does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  val spec: ModuleDefinitionData by lazy { definition() }

  private val listeners = mutableMapOf<String, MutableList<(Map<String, Any?>?) -> Unit>>()

  abstract fun definition(): ModuleDefinitionData

  /** The first listener of an event starts the module observing it; the last one gone stops it. */
  fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
    val list = listeners.getOrPut(event) { mutableListOf() }
    list += listener
    if (list.size == 1) spec.startObserving(event)
  }

  fun removeListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
    val list = listeners[event] ?: return
    if (list.remove(listener) && list.isEmpty()) spec.stopObserving(event)
  }

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    listeners[name]?.toList()?.forEach { it(body) }
  }
}
