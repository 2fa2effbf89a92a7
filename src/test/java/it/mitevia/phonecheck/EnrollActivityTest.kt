/*
 * Covers EnrollActivity's three inputs: typed text, clipboard paste and QR scan. A success stores
 * baseUrl and token, shows a toast, sets RESULT_OK and finishes. A refusal shows enroll_bad,
 * stores nothing and leaves the activity open. JUnit builds a new instance for each test, so each
 * test starts from a fresh activity. Where one test enrolls several times, the refusals come first
 * so isEnrolled is still false when they are checked.
 */
package it.mitevia.phonecheck

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnrollActivityTest {

    /**
     * prefs is built over the same activity, so it sees what the enroll button saves.
     */
    private val activity = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
    private val prefs = Prefs(activity)

    private fun enrollByText(text: String) {
        activity.requireViewById<EditText>(R.id.inputToken).setText(text)
        activity.requireViewById<android.view.View>(R.id.btnEnroll).performClick()
    }

    private fun assertEnrolled(url: String, token: String) {
        assertEquals(url, prefs.baseUrl)
        assertEquals(token, prefs.token)
        assertEquals("Telefono abbinato", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    private fun assertRefused() {
        assertFalse(prefs.isEnrolled)
        assertEquals(activity.getString(R.string.enroll_bad), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun bareTokenEnrollsWithDefaultUrl() {
        // The surrounding spaces and newline are trimmed. A bare token with no JSON gets the app's
        // default URL.
        enrollByText("  abc123 \n")
        assertEnrolled("https://server.example", "abc123")
    }

    @Test
    fun jsonEnrollsWithItsUrlWithoutTrailingSlash() {
        // The trailing slash of the URL is dropped before it is stored.
        enrollByText("""{"url": "http://127.0.0.1:8080/", "token": "tok"}""")
        assertEnrolled("http://127.0.0.1:8080", "tok")
    }

    @Test
    fun blankTextOrJsonWithoutTokenIsRefused() {
        // Whitespace only and JSON without a token are both refused. The second refusal also shows
        // the activity stays open after the first, so the user can retry.
        enrollByText("   ")
        assertRefused()
        enrollByText("""{"url": "http://127.0.0.1:8080"}""")
        assertRefused()
    }

    @Test
    fun pasteFillsTheFieldOrSaysTheClipboardIsEmpty() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        activity.requireViewById<android.view.View>(R.id.btnPaste).performClick()
        assertEquals(activity.getString(R.string.clipboard_empty), ShadowToast.getTextOfLatestToast())

        clipboard.setPrimaryClip(ClipData.newPlainText("qr", "tok-from-clipboard"))
        activity.requireViewById<android.view.View>(R.id.btnPaste).performClick()
        // The clip's text is copied into the field as is.
        assertEquals("tok-from-clipboard", activity.requireViewById<EditText>(R.id.inputToken).text.toString())
    }

    @Test
    fun scanLaunchesQrScannerAndEnrollsItsContent() {
        activity.requireViewById<android.view.View>(R.id.btnScan).performClick()
        val scanIntent = shadowOf(activity).nextStartedActivityForResult.intent
        // The scan intent targets the barcode library's CaptureActivity by class name and limits
        // it to QR codes through SCAN_FORMATS.
        assertEquals(CaptureActivity::class.java.name, scanIntent.component?.className)
        assertEquals("QR_CODE", scanIntent.getStringExtra("SCAN_FORMATS"))

        // A cancelled scan leaves the activity open.
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_CANCELED, Intent())
        assertFalse(activity.isFinishing)
        // Text that starts like JSON but does not parse is refused, not stored as a bare token.
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "{not json"))
        assertRefused()
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", """{"url": "https://phonecheck.test", "token": "qr-tok"}"""))
        assertEnrolled("https://phonecheck.test", "qr-tok")
    }
}
