/*
 * Exercises the deep path, where the app reaches a ShellService through Shizuku. A ShizukuStandIn
 * built on the test application plays the privileged side in the same process, and it is stopped
 * after each test so its death recipients fire. The first test walks the Shizuku panel through not
 * installed, not running, permission needed, denied and granted. The second runs a full analysis
 * over a StandInServer process and inspects the larger bundle, and the third calls ShellService
 * directly. The ParcelFileDescriptor shadow keeps descriptors sent through Parcels usable while
 * the sender still holds them open.
 */
package it.mitevia.phonecheck

import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import it.mitevia.phonecheck.StandInServer.Companion.analyze
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.shizuku.ShadowBinderParcelFileDescriptor
import stubs.shizuku.ShizukuStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBinderParcelFileDescriptor::class])
class DeepAnalysisTest {
    /**
     * One instance per test. Its userAllows answer and granted state persist across calls within
     * that test.
     */
    private val shizuku = ShizukuStandIn(RuntimeEnvironment.getApplication())

    @After
    fun stopShizuku() = shizuku.stop()

    /**
     * Panel updates that follow start() and permission clicks show only after queued main-looper
     * work runs, so each such step idles first.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun shizukuPanelFollowsInstallStartAndPermission() {
        // A bare token is enough here, because enrollment only has to succeed so that MainActivity
        // does not open EnrollActivity.
        Prefs(RuntimeEnvironment.getApplication()).enrollFrom("token")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val text = activity.requireViewById<TextView>(R.id.txtShizuku)
        val button = activity.requireViewById<TextView>(R.id.btnShizuku)
        // The explanation is checked with endsWith because the text starts with a mode line, as
        // MainActivityTest shows with mode_base_ready followed by a blank line.
        fun assertPanel(textRes: Int, buttonRes: Int) {
            assertTrue(text.text.endsWith(activity.getString(textRes)))
            assertEquals(activity.getString(buttonRes), button.text.toString())
            assertEquals(View.VISIBLE, button.visibility)
        }

        assertPanel(R.string.shizuku_not_installed, R.string.shizuku_install_btn)
        button.performClick()
        assertEquals("https://shizuku.rikka.app/download/", shadowOf(activity).nextStartedActivity.dataString)

        shizuku.install()
        // Pausing and resuming makes the activity notice the newly installed manager. Without it
        // the panel would still read not installed.
        controller.pause().resume()
        assertPanel(R.string.shizuku_not_running, R.string.shizuku_open_btn)
        button.performClick()
        // The open button must target the manager package that install() registered with a
        // launcher activity.
        assertEquals(ShizukuStandIn.MANAGER, shadowOf(activity).nextStartedActivity.`package`)

        shizuku.start()
        idle()
        assertPanel(R.string.shizuku_permission, R.string.shizuku_grant)
        button.performClick()
        // userAllows is still false, so requestPermission records a denial and dispatches it, and
        // the status line shows status_perm_denied.
        idle()
        assertEquals(activity.getString(R.string.status_perm_denied), activity.requireViewById<TextView>(R.id.txtStatus).text.toString())

        shizuku.userAllows = true
        button.performClick()
        idle()
        // Once permission is granted, the whole text becomes mode_deep_ready and the button is
        // hidden.
        assertEquals(activity.getString(R.string.mode_deep_ready), text.text.toString())
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun deepAnalysisCollectsThroughTheShellServiceAndShowsRed() = StandInServer().use { server ->
        server.enroll()
        // The manager is installed and userAllows set before start() sends the binder. The
        // btnShizuku click then requests permission, and the request is granted at once.
        shizuku.install()
        shizuku.userAllows = true
        shizuku.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<View>(R.id.btnShizuku).performClick()
        idle()

        analyze(activity)

        // Unlike the base run, the deep collection here leads to a red verdict (ROSSO).
        assertEquals("Esito: ROSSO\n" + activity.getString(R.string.verdict_red),
            activity.requireViewById<TextView>(R.id.verdict).text.toString())
        val files = bundleFiles(File(activity.cacheDir, "bundle.zip"))
        // Thirteen entries are expected. Compared with the base bundle, this adds process,
        // SELinux, mount, root-binary, file and bugreport outputs and drops
        // phonecheck_extras.json.
        assertEquals(setOf("getprop.txt", "settings_global.txt", "settings_secure.txt", "settings_system.txt", "ps.txt",
            "selinux.txt", "mounts.json", "root_binaries.json", "packages.json", "files.json", "bugreport.zip",
            "acquisition.json", "command.log"), files.keys)
        // getprop.txt must equal stubs/phone/props.txt exactly. The path resolves against the
        // directory the tests run from.
        assertEquals(File("stubs/phone/props.txt").readText(), files.getValue("getprop.txt"))
        assertTrue(files.getValue("ps.txt").isNotBlank())
        assertEquals("[]", files.getValue("root_binaries.json"))
        assertEquals("shizuku", JSONObject(files.getValue("acquisition.json")).getString("collector"))

        val packages = packagesByName(files.getValue("packages.json"))
        val spy = packages.getValue("com.spia.tastiera")
        assertEquals("com.android.packageinstaller", spy.getString("installer"))
        assertFalse(spy.getBoolean("system"))
        // The expected hash comes from stubs/phone/apks/tastiera.apk, so the package's file entry
        // must be hashed from that file's bytes.
        assertEquals(sha256Hex(File("stubs/phone/apks/tastiera.apk")), spy.getJSONArray("files").getJSONObject(0).getString("sha256"))
        val bips = packages.getValue("com.android.bips")
        // A disabled system package is still listed, and like every other system package it has no
        // hash.
        assertTrue(bips.getBoolean("system") && bips.getBoolean("disabled"))
        assertFalse(bips.getJSONArray("files").getJSONObject(0).has("sha256"))
        // A copy of bugreport.zip also stays under cacheDir/acq/acquisition, and it must contain a
        // packages.txt entry.
        assertTrue(ZipFile(File(activity.cacheDir, "acq/acquisition/bugreport.zip")).getEntry("packages.txt") != null)
    }

    @Test
    fun shellServiceFinishesCommandsWithVerboseErrorOutput() {
        // The command writes 20000 lines to stderr before its single stdout line. Output that is
        // never read can fill the pipe and stall the child, and the result must still be only the
        // stdout line.
        val cmd = "yes diagnostica | head -n 20000 >&2; echo fatto"
        val shell = ShellService()
        // Runs the call on the common pool and waits up to 30 seconds, so a stall ends in a
        // TimeoutException instead of a hang.
        fun <T> within(call: () -> T): T = CompletableFuture.supplyAsync(call).get(30, TimeUnit.SECONDS)
        assertEquals("fatto\n", within { shell.execToString(cmd) })
        val file = File.createTempFile("shell", ".txt")
        // execToFd must return exit status 0, and the file must receive only the stdout line with
        // no stderr mixed in.
        assertEquals(0, within { shell.execToFd(cmd, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)) })
        assertEquals("fatto\n", file.readText())
    }
}
