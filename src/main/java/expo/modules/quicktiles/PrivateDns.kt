package expo.modules.quicktiles

import android.content.Context

object PrivateDns {
    fun state(context: Context): PrivateDnsState = TODO()
    fun observe(context: Context) {}
    fun setEnabled(context: Context, enabled: Boolean): Boolean = TODO()
    fun setCycle(context: Context, entries: List<String>): Boolean = TODO()
    fun grantCommand(context: Context): String = TODO()
}
