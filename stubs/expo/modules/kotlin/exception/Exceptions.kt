// Stand-in for expo-modules-core's Exceptions: the error a module throws once its React context is gone.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
