// Stand-in for expo-modules-core's module definition DSL: keeps each function by its name and calls
// it with JavaScript's values (numbers come as Double and become the Int, Float or Double that the
// lambda declares; arrays come as lists), handing its value back through a Promise.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionData().apply(block)

@Suppress("FunctionName")
class ModuleDefinitionData {
  var name = ""
    private set
  val events = mutableListOf<String>()

  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private var onCreate: () -> Unit = {}
  private val onStartObserving = mutableMapOf<String, () -> Unit>()
  private val onStopObserving = mutableMapOf<String, () -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnStartObserving(event: String, body: () -> Unit) { onStartObserving[event] = body }

  fun OnStopObserving(event: String, body: () -> Unit) { onStopObserving[event] = body }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(jsValue(body())) }
  }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args, promise -> promise.resolve(jsValue(body(arg(args, 0)))) }
  }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { args, promise -> promise.resolve(jsValue(body(arg(args, 0), arg(args, 1)))) }
  }

  inline fun <reified P0, reified P1, reified P2, R> Function(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) {
    functions[name] = { args, promise ->
      promise.resolve(jsValue(body(arg(args, 0), arg(args, 1), arg(args, 2))))
    }
  }

  inline fun AsyncFunction(name: String, crossinline body: (Promise) -> Unit) {
    functions[name] = { _, promise -> body(promise) }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
    functions[name] = { args, promise -> body(arg(args, 0), promise) }
  }

  fun create() = onCreate()

  fun startObserving(event: String) = onStartObserving[event]?.invoke()

  fun stopObserving(event: String) = onStopObserving[event]?.invoke()

  /** Calls [function] with JavaScript's [args]; its value, or the async function's, reaches [promise]. */
  fun call(function: String, args: List<Any?>, promise: Promise) =
    (functions[function] ?: throw IllegalArgumentException("$name has no function $function"))(args, promise)

  /** Unit is JavaScript's undefined, given here as null. */
  @PublishedApi internal fun jsValue(value: Any?): Any? = value.takeUnless { it == Unit }

  @PublishedApi internal inline fun <reified T> arg(args: List<Any?>, index: Int): T {
    val value = args[index]
    return (if (value is Number) {
      when (T::class) {
        Int::class -> value.toInt()
        Float::class -> value.toFloat()
        else -> value.toDouble()
      }
    } else value) as T
  }
}
