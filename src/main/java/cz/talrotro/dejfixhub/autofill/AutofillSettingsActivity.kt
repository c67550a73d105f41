/*
 * Shows the autofill settings UI: back closes the activity, and enabling sends the user to the
 * system dialog for choosing this app as the autofill service, where the choice is then made
 * outside this code.
 */
package cz.talrotro.dejfixhub.autofill

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class AutofillSettingsActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      MaterialTheme {
        AutofillSettingsUi(
          onBack = { finish() },
          onEnable = { requestEnableAutofill() }
        )
      }
    }
  }

  fun requestEnableAutofill() {
    val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
      // The package URI names this app, so the system dialog offers it as the service to select.
      data = Uri.parse("package:" + packageName)
    }
    startActivity(intent)
  }
}
