package expo.modules

import expo.modules.kotlin.modules.Module

/** Calls a module's function as JavaScript does and returns what it resolves to. */
fun Module.call(name: String, vararg args: Any?): Any? {
  var result: Any? = null
  spec.call(name, args.toList()) { result = it }
  return result
}
