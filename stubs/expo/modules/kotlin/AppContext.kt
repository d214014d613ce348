// Stand-in for expo-modules-core's AppContext (the Expo runtime can't run here): the host's
// Android context, which the app that loads the modules hands in.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
