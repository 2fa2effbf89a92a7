/*
 * Drives MainActivity end to end against a local StandInServer process. The first test enrolls,
 * triggers an analysis through StandInServer.analyze, and then checks three things: the verdict
 * banner, the entries packed into bundle.zip in the cache directory, and the report link. The
 * second test covers a refused token and then a port with nothing listening. Enrollment has to be
 * written to Prefs before analyze runs, and the second test depends on this when it re-enrolls
 * with a dead port.
 */
package it.mitevia.phonecheck

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.TextView
import it.mitevia.phonecheck.StandInServer.Companion.analyze
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseAnalysisTest {

    @Test
    fun uploadsTheBaseBundleAndShowsTheVerdictAndReport() = StandInServer().use { server ->
        server.enroll()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The setting is written after setup, so it must be read while the analysis runs for it to
        // turn the verdict yellow (GIALLO).
        Settings.Global.putInt(activity.contentResolver, "adb_enabled", 1)

        analyze(activity)

        val verdict = activity.requireViewById<TextView>(R.id.verdict)
        assertEquals(View.VISIBLE, verdict.visibility)
        assertEquals("Esito: GIALLO\n" + activity.getString(R.string.verdict_yellow), verdict.text.toString())
        // The hex literal is larger than Int.MAX_VALUE, so Kotlin types it as Long. toInt() turns
        // it into the signed ARGB int that ColorDrawable.color returns.
        assertEquals(0xFFD97706.toInt(), (verdict.background as ColorDrawable).color)
        // The base bundle must contain exactly these eight names, after bundleFiles strips the
        // acquisition/ prefix. Any extra or missing entry fails the test.
        assertEquals(setOf("packages.json", "phonecheck_extras.json", "getprop.txt", "settings_global.txt",
            "settings_secure.txt", "settings_system.txt", "acquisition.json", "command.log"),
            bundleFiles(File(activity.cacheDir, "bundle.zip")).keys)

        val report = activity.requireViewById<View>(R.id.btnReport)
        assertEquals(View.VISIBLE, report.visibility)
        report.performClick()
        // nextStartedActivity returns the intent that the report click started. Its URL must sit
        // under the server's /reports/ path.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith(server.url + "/reports/"))
    }

    @Test
    fun refusedTokenOrUnreachableServerShowsTheFailure() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.requireViewById<TextView>(R.id.txtStatus)
        StandInServer().use { server ->
            server.enroll(token = "sbagliato")
            analyze(activity)
            assertTrue(status.text.startsWith(activity.getString(R.string.status_failed, "upload fallito (HTTP 401)")))
        }
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // next upload cannot connect.
        val freePort = ServerSocket(0).use { it.localPort }
        Prefs(activity).enrollFrom("""{"url": "http://127.0.0.1:$freePort", "token": "t"}""")
        analyze(activity)
        // Formatting status_failed with an empty argument keeps only its prefix, so any connection
        // error detail still matches.
        assertTrue(status.text.startsWith(activity.getString(R.string.status_failed, "")))
        // After a failure, progress and verdict must be hidden and btnAnalyze enabled again.
        // analyze itself loops until that button is enabled.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.progress).visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.verdict).visibility)
        assertTrue(activity.requireViewById<View>(R.id.btnAnalyze).isEnabled)
    }
}
