package expo.modules.quicktiles

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

/** Asks the system to turn Bluetooth on, or off for earbud cleaning, after asking for the
 *  permissions [EarbudClean] needs; closes once the system has answered. */
class BluetoothRequestActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Permissions are settled first, because the off path watches Bluetooth through EarbudClean.
    val missing = EarbudClean.missingPermissions(this)
    if (missing.isEmpty()) request() else requestPermissions(missing, REQUEST_PERMISSIONS)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // The switch is requested whatever the answer. A refusal surfaces as the SecurityException
    // below.
    request()
  }

  @Suppress("DEPRECATION")
  private fun request() {
    val request = if (intent.getBooleanExtra(EXTRA_TURN_ON, false)) {
      Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    } else {
      // Bluetooth going off within the minute starts the session.
      EarbudClean.awaitOff(this)
      // The disable action is used only when some activity takes it. Otherwise the Bluetooth
      // settings let the user switch it off.
      Intent(ACTION_REQUEST_DISABLE).takeIf { it.resolveActivity(packageManager) != null }
        ?: Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
    }
    try {
      startActivityForResult(request, REQUEST_SWITCH)
    } catch (_: SecurityException) {
      // Bluetooth permission refused: nothing can be asked.
      finish()
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Closes on any answer, OK or cancelled.
    finish()
  }

  companion object {
    private const val EXTRA_TURN_ON = "turnOn"
    private const val ACTION_REQUEST_DISABLE = "android.bluetooth.adapter.action.REQUEST_DISABLE"
    private const val REQUEST_PERMISSIONS = 1
    private const val REQUEST_SWITCH = 2

    /** Opens this screen to turn Bluetooth on ([turnOn]) or off. */
    fun intent(context: Context, turnOn: Boolean): Intent =
      Intent(context, BluetoothRequestActivity::class.java).putExtra(EXTRA_TURN_ON, turnOn)
  }
}
