/*
 * Checks how MainActivity routes at start-up. Without enrollment it launches EnrollActivity at
 * once. With Prefs filled it stays open, shows a device line built from Build fields and the
 * server URL, and offers the Shizuku panel in base mode. The reset button then clears enrollment
 * and routes back to EnrollActivity.
 */
package it.mitevia.phonecheck

import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun notEnrolledOpensEnrollActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(EnrollActivity::class.java.name, next.component?.className)
    }

    @Test
    fun enrolledShowsDeviceLineAndResetOpensEnrollAgain() {
        // The URL is used here only for display in the device line.
        Prefs(RuntimeEnvironment.getApplication()).enrollFrom("""{"url": "http://127.0.0.1:9", "token": "t"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val device = activity.requireViewById<TextView>(R.id.txtDevice).text.toString()
        // The expected line is manufacturer and model, a middle dot, then the Android release,
        // then a second dot with two spaces on each side, then the base URL.
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}  ·  http://127.0.0.1:9", device)
        assertNotNull(activity.supportActionBar)
        val shizuku = activity.requireViewById<TextView>(R.id.txtShizuku).text.toString()
        assertEquals(activity.getString(R.string.mode_base_ready) + "\n\n" + activity.getString(R.string.shizuku_not_installed), shizuku)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.btnShizuku).visibility)
        // null here means an enrolled start-up launched no other activity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        activity.requireViewById<View>(R.id.btnReset).performClick()
        // Idling lets any reset work posted to the main looper run before Prefs and the started
        // activity are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Prefs(activity).isEnrolled)
        assertEquals(EnrollActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
