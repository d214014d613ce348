package expo.modules.quicktiles

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

/** Shows the system's VPN prompt for the Netflix cut; once the user has answered, refreshes the
 *  tiles and closes. */
class VpnConsentActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val prompt = VpnService.prepare(this)
    // A null prompt means consent is already given, so there is nothing to ask.
    if (prompt == null) {
      finish()
    } else {
      @Suppress("DEPRECATION")
      startActivityForResult(prompt, REQUEST_CONSENT)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Refreshes on any answer, so the tiles show whether consent was given.
    QuickTiles.notifyChanged(this)
    finish()
  }

  private companion object {
    const val REQUEST_CONSENT = 1
  }
}
