/*
 * Checks what BaseCollector writes into a bundle on its own, without any server. The test installs
 * three packages into Robolectric's package manager and seeds secure and global settings and two
 * device admins. It then calls collect and parses packages.json, phonecheck_extras.json and
 * acquisition.json back out of the zip. Third-party apps must carry an APK hash and system or
 * updated-system apps must not. The component lists must keep only entries that belong to the
 * third-party package.
 */
package it.mitevia.phonecheck

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseCollectorTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registers a package whose ApplicationInfo flags decide whether it counts as system. Its
     * sourceDir points at the given file, which is the file the collector hashes.
     */
    private fun install(name: String, flags: Int, apk: File) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags; sourceDir = apk.path }
        })

    /**
     * Reads the JSON array of strings under key into a list, in array order.
     */
    private fun strings(o: JSONObject, key: String) = o.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }

    @Test
    fun thirdPartyPackagesComponentsAdminsAndFlags() {
        // All three packages point at this one file, so they would share one hash, but only the
        // third-party package should report it.
        val apk = File(app.cacheDir, "app.apk").apply { writeText("contenuto dell'apk") }
        install("evil.app", 0, apk)
        install("android.sys", ApplicationInfo.FLAG_SYSTEM, apk)
        install("updated.sys", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, apk)
        val cr = app.contentResolver
        // The accessibility list is split by ':' and the listener list by ';'. Each expected
        // result keeps one entry, so both separators must split entries.
        Settings.Secure.putString(cr, "enabled_accessibility_services", "evil.app/.Svc:android.sys/.Acc")
        Settings.Secure.putString(cr, "enabled_notification_listeners", "updated.sys/.L;evil.app/evil.app.L")
        Settings.Global.putInt(cr, "development_settings_enabled", 1)
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setActiveAdmin(ComponentName("evil.app", "evil.app.Admin"))
        shadowOf(dpm).setActiveAdmin(ComponentName("android.sys", "android.sys.Admin"))

        val zip = BaseCollector(app, File(app.cacheDir, "acq"), {}).collect(File(app.cacheDir, "bundle.zip"))

        val files = bundleFiles(zip)
        val packages = packagesByName(files.getValue("packages.json"))
        assertEquals(false, packages.getValue("evil.app").getBoolean("system"))
        assertEquals(sha256Hex(apk), packages.getValue("evil.app").getJSONArray("files").getJSONObject(0).getString("sha256"))
        for (system in listOf("android.sys", "updated.sys")) {
            assertEquals(true, packages.getValue(system).getBoolean("system"))
            assertFalse(packages.getValue(system).getJSONArray("files").getJSONObject(0).has("sha256"))
        }

        val extras = JSONObject(files.getValue("phonecheck_extras.json"))
        assertEquals(listOf("evil.app/.Svc"), strings(extras, "accessibility_services"))
        assertEquals(listOf("evil.app/evil.app.L"), strings(extras, "notification_listeners"))
        // The admin is expected in ComponentName short form: evil.app/evil.app.Admin becomes
        // evil.app/.Admin because the class begins with the package name. The listener above keeps
        // its long form as written in the setting.
        assertEquals(listOf("evil.app/.Admin"), strings(extras, "device_admins"))
        // The only expected flag comes from development_settings_enabled = 1 set above.
        assertEquals(listOf("Opzioni sviluppatore attive"), strings(extras, "flags"))
        assertEquals("base", JSONObject(files.getValue("acquisition.json")).getString("collector"))
    }
}
