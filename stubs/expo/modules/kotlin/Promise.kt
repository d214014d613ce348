// Stand-in for expo-modules-core's Promise: how an AsyncFunction hands its value back to JavaScript.
package expo.modules.kotlin

fun interface Promise {
  fun resolve(value: Any?)
}
