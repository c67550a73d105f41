/*
 * Drives TalrotroAutofillService directly. fill builds a real activity holding the given EditText
 * fields and wraps it in an AssistStructure and FillRequest as the system would. It then reduces
 * the single returned dataset to view indexes and values. The tests cover matching by web domain,
 * finding fields by autofill hint and by hint text, the cases with no answer, save acknowledgement
 * and the settings screen's intent.
 */
package cz.talrotro.dejfixhub.autofill

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.os.Looper
import android.provider.Settings
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.view.ViewStructure
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.talrotro.dejfixhub.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AutofillTest : AppTest() {
    /**
     * A getter, so every use sets up a fresh service instance.
     */
    private val service get() = Robolectric.setupService(TalrotroAutofillService::class.java)

    /** A form field; the page's web domain, when given, comes with it as a WebView's field gives it. */
    private fun field(inputType: Int, hint: String? = null, autofillHint: String? = null) = { ctx: Context, webDomain: String? ->
        object : EditText(ctx) {
            // Adds the web domain after the normal structure is filled, since a plain EditText
            // would not report one.
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                webDomain?.let { structure.setWebDomain(it) }
            }
        }.apply {
            this.inputType = inputType
            this.hint = hint
            autofillHint?.let { setAutofillHints(it) }
        }
    }

    /** onFillRequest as Android calls it, on a form with the given fields; the dataset's ids and values. */
    private fun fill(webDomain: String?, vararg fields: (Context, String?) -> EditText): Pair<List<Int>, List<String>>? {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Only the first field gets the web domain.
        val views = fields.mapIndexed { i, field -> field(activity, webDomain.takeIf { i == 0 }) }
        activity.setContentView(LinearLayout(activity).apply { views.forEach { addView(it) } })
        // Idling the main looper lets layout run, so the views are attached before the
        // AssistStructure snapshot is taken.
        shadowOf(Looper.getMainLooper()).idle()
        // Uses request id 1, with the first view as the focused one.
        val context = FillContext(1, AssistStructure(activity, true, 0), views[0].autofillId)
        var response: FillResponse? = null
        val callback = FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            // Only success is recorded; on failure the response stays null and fill returns null.
            override fun onSuccess(r: FillResponse?) { response = r }
            override fun onFailure(requestId: Int, message: CharSequence?) {}
        }, 1)
        service.onFillRequest(FillRequest(1, listOf(context), emptyList(), null, 0, null, null), CancellationSignal(), callback)
        // single() fails the test if the service returns more than one dataset. No response, or no
        // datasets, gives null.
        val dataset = response?.datasets?.single() ?: return null
        // Field ids are mapped back to view positions, so listOf(1, 0) means the first value went
        // to the second view.
        return dataset.fieldIds!!.map { id -> views.indexOfFirst { it.autofillId == id } } to
            dataset.fieldValues!!.map { it.textValue.toString() }
    }

    /**
     * email carries the hint "E-mail"; password uses a different input type and has no hint.
     */
    private val email = field(0x21, hint = "E-mail")
    private val password = field(0x81)

    @Test
    fun fillsStoredLoginIntoEmailAndPasswordFields() {
        save("Pošta", "https://www.example.com/login", username = "jan@example.com", password = "tajne")
        assertEquals(listOf(0, 1) to listOf("jan@example.com", "tajne"), fill("www.example.com", email, password))
    }

    @Test
    fun findsFieldsByAutofillHintAndHintText() {
        save("Pošta", "example.com", username = "jan", password = "tajne")
        val user = field(0x1, autofillHint = "username")
        val heslo = field(0x1, hint = "Heslo")
        // The fields come in reverse order. "Heslo" at index 0, found by hint text, gets the
        // password, and the autofill-hint field at index 1 gets the username. The dataset lists
        // the username first.
        assertEquals(listOf(1, 0) to listOf("jan", "tajne"), fill("example.com", heslo, user))
    }

    @Test
    fun answersNothingWithoutCredentialsPasswordFieldOrWebDomain() {
        save("Pošta", "example.com", username = "jan", password = "tajne")
        // Each of these gives no dataset: no stored login for the domain, no password field, or no
        // web domain at all.
        assertNull(fill("other.example", email, password))
        assertNull(fill("example.com", email, field(0x1)))
        assertNull(fill(null, email, password))
    }

    @Test
    fun acknowledgesSaveRequest() {
        var saved = false
        // SaveCallback has no public constructor, so reflection builds one around a stub that
        // records success.
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }
            .newInstance(object : ISaveCallback.Stub() {
                override fun onSuccess(intentSender: android.content.IntentSender?) { saved = true }
                override fun onFailure(message: CharSequence?) {}
            })
        // Even an empty SaveRequest must be answered with success.
        service.onSaveRequest(SaveRequest(arrayListOf(), null, null), callback)
        assertTrue(saved)
    }

    @Test
    fun settingsScreenAsksAndroidForTheServiceAndGoesBack() {
        ActivityScenario.launch(AutofillSettingsActivity::class.java).use { scenario ->
            compose.onNodeWithText("vyplní uživatelské jméno a heslo", substring = true).assertExists()
            compose.onNodeWithText("Zapnout automatické vyplňování").performClick()
            // The enable button must start Android's request to set the autofill service, aimed at
            // this package.
            val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, started.action)
            assertEquals(Uri.parse("package:cz.talrotro.dejfixhub"), started.data)
            compose.onNodeWithContentDescription("Zpět").performClick()
            // The back icon must finish the activity.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
