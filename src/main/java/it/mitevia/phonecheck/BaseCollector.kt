/*
 * Gathers device facts through unprivileged Android APIs into files under workDir/acquisition,
 * then packs every file in that directory into a zip. collect fixes the order: writePackages runs
 * first because its set of non-system package names is what writeExtras uses to filter
 * accessibility services, notification listeners and device admins. The remaining writers read
 * Build and Settings on their own, and zipDir must run last so that it sees every written file.
 * onStep is called with a progress label before each phase.
 */
package it.mitevia.phonecheck

import android.app.admin.DevicePolicyManager
import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.PackageInfo
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Raccoglitore base di PhoneCheck.
 *
 * Niente privilegi: usa solo le API pubbliche del PackageManager e i Settings leggibili.
 * Produce: acquisition/packages.json, phonecheck_extras.json, getprop.txt, settings_*.txt,
 * acquisition.json, command.log.
 */
class BaseCollector(
    private val ctx: Context,
    private val workDir: File,
    private val onStep: (String) -> Unit,
) {
    /**
     * Every writer puts its files here, and zipDir packs everything below this directory.
     */
    private val dir = File(workDir, "acquisition").apply { mkdirs() }
    private val pm = ctx.packageManager

    /**
     * Blocking: it does file I/O and hashes APKs, and it overwrites outZip.
     */
    fun collect(outZip: File): File {
        onStep("Lettura delle app installate")
        val thirdParty = writePackages()
        onStep("Servizi attivi e impostazioni")
        writeExtras(thirdParty)
        writeGetprop()
        writeSettingsFiles()
        writeMeta()
        onStep("Compressione del pacchetto")
        zipDir(outZip)
        return outZip
    }

    // --- packages.json --------------------------------------------------------

    /** Scrive packages.json e ritorna l'insieme dei pacchetti di terze parti (non di sistema). */
    private fun writePackages(): Set<String> {
        // Fills with every package that is neither a system app nor an updated system app;
        // writeExtras uses it as its filter.
        val thirdParty = HashSet<String>()
        val arr = JSONArray()
        @Suppress("DEPRECATION")
        val installed = pm.getInstalledPackages(PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_PERMISSIONS)

        for (pi in installed) {
            // A package with no applicationInfo is skipped completely: it gets no JSON entry and
            // is never counted as third-party.
            val ai = pi.applicationInfo ?: continue
            // An updated system app also counts as system, so it gets no APK hash and is left out
            // of the third-party set.
            val isSystem = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            if (!isSystem) thirdParty.add(pi.packageName)

            val obj = JSONObject()
            obj.put("name", pi.packageName)
            obj.put("installer", installerOf(pi.packageName))
            obj.put("system", isSystem)
            obj.put("disabled", !ai.enabled)

            // There is a single entry, for the base APK at sourceDir, and its path is "" when
            // sourceDir is null.
            val files = JSONArray()
            val f = JSONObject()
            f.put("path", ai.sourceDir ?: "")
            val cert = certHashes(pi)
            // The key is left out when the package has no signing info or no signer.
            if (cert != null) f.put("certificate", cert)
            if (!isSystem) {
                // sha256 dell'APK solo per app di terze parti (base installata)
                sha256OfFile(ai.sourceDir)?.let { f.put("sha256", it) }
            }
            files.put(f)
            obj.put("files", files)
            arr.put(obj)
        }
        File(dir, "packages.json").writeText(arr.toString())
        return thirdParty
    }

    private fun installerOf(pkg: String): String {
        return try {
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                pm.getInstallSourceInfo(pkg).installingPackageName
            else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
            // The text "null" stands in for an unknown installer or a failed lookup, so the field
            // is always a string.
            installer ?: "null"
        } catch (_: Exception) { "null" }
    }

    private fun certHashes(pi: PackageInfo): JSONObject? {
        val si = pi.signingInfo ?: return null
        // With multiple signers, the first of the APK-content signers is hashed; otherwise the
        // first entry of the signing history is hashed.
        val sigs = if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        val sig = sigs?.firstOrNull() ?: return null
        val bytes = sig.toByteArray()
        val j = JSONObject()
        // All three digests are taken over the same encoded certificate bytes.
        j.put("Md5", hex(MessageDigest.getInstance("MD5").digest(bytes)))
        j.put("Sha1", hex(MessageDigest.getInstance("SHA-1").digest(bytes)))
        j.put("Sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
        return j
    }

    private fun sha256OfFile(path: String?): String? {
        // A null or blank path gives null, so the caller leaves out the "sha256" key.
        if (path.isNullOrBlank()) return null
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(File(path)).use {
                val buf = ByteArray(65536)
                // The file is read in 64 KiB chunks until read returns -1, so a large APK never
                // sits whole in memory.
                var n = it.read(buf); while (n >= 0) { md.update(buf, 0, n); n = it.read(buf) }
            }
            hex(md.digest())
        } catch (_: Exception) { null }   // non leggibile → omesso
    }

    /**
     * Each byte becomes two lowercase hex digits; the byte -1 becomes "ff", not "-1".
     */
    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    // --- phonecheck_extras.json -----------------------------------------------

    private fun writeExtras(thirdParty: Set<String>) {
        val cr = ctx.contentResolver
        val extras = JSONObject()
        extras.put("mode", "base")
        extras.put("accessibility_services", thirdPartyComponents(thirdParty, secure(cr, "enabled_accessibility_services")))
        extras.put("notification_listeners", thirdPartyComponents(thirdParty, secure(cr, "enabled_notification_listeners")))

        val deviceAdmins = JSONArray()
        try {
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // activeAdmins can be null when no admin is active; only third-party admins are kept,
            // in short "pkg/.Cls" form.
            dpm.activeAdmins?.forEach { comp ->
                if (thirdParty.contains(comp.packageName)) deviceAdmins.put(comp.flattenToShortString())
            }
        } catch (_: Exception) {}
        extras.put("device_admins", deviceAdmins)

        val flags = JSONArray()
        // Because the default is 0, a missing or unreadable setting just adds no flag.
        if (globalInt(cr, "adb_enabled") == 1) flags.put("Debug USB (ADB) attivo")
        if (globalInt(cr, "development_settings_enabled") == 1) flags.put("Opzioni sviluppatore attive")
        extras.put("flags", flags)

        File(dir, "phonecheck_extras.json").writeText(extras.toString())
    }

    /**
     * An unset or unreadable key gives "", which thirdPartyComponents turns into an empty array.
     */
    private fun secure(cr: ContentResolver, key: String): String =
        try { Settings.Secure.getString(cr, key) ?: "" } catch (_: Exception) { "" }

    /** Estrae dalla stringa "pkg/Cls:pkg/Cls" solo i componenti il cui package è di terze parti. */
    private fun thirdPartyComponents(thirdParty: Set<String>, secureVal: String): JSONArray {
        val out = JSONArray()
        // The value is split on both ':' and ';'. For example, "a.b/.Svc:c.d/c.d.X" with the set
        // {c.d} yields ["c.d/c.d.X"]. An item without '/' is compared to the set as a whole.
        for (c in secureVal.split(":", ";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val pkg = c.substringBefore("/")
            if (thirdParty.contains(pkg)) out.put(c)
        }
        return out
    }

    private fun globalInt(cr: ContentResolver, key: String): Int =
        try { Settings.Global.getInt(cr, key, 0) } catch (_: Exception) { 0 }

    // --- getprop.txt / settings_*.txt / acquisition.json ----------------------

    /** Proprietà di sistema pubbliche lette da Build, nel formato di `getprop`. */
    private fun writeGetprop() {
        val sb = StringBuilder()
        // Null or empty values are skipped; a written line looks like "[ro.build.version.sdk]:
        // [34]".
        fun p(k: String, v: String?) { if (!v.isNullOrEmpty()) sb.append("[$k]: [$v]\n") }
        p("ro.product.manufacturer", Build.MANUFACTURER)
        p("ro.product.model", Build.MODEL)
        p("ro.product.brand", Build.BRAND)
        p("ro.build.version.release", Build.VERSION.RELEASE)
        p("ro.build.version.sdk", Build.VERSION.SDK_INT.toString())
        p("ro.build.version.security_patch", Build.VERSION.SECURITY_PATCH)
        p("ro.build.fingerprint", Build.FINGERPRINT)
        File(dir, "getprop.txt").writeText(sb.toString())
    }

    private fun writeSettingsFiles() {
        val cr = ctx.contentResolver
        // Only the listed keys are dumped, and install_non_market_apps is looked up in both the
        // global and the secure tables.
        File(dir, "settings_global.txt").writeText(dump({ k -> Settings.Global.getString(cr, k) },
            listOf("adb_enabled", "development_settings_enabled", "install_non_market_apps")))
        File(dir, "settings_secure.txt").writeText(dump({ k -> Settings.Secure.getString(cr, k) },
            listOf("enabled_accessibility_services", "enabled_notification_listeners", "install_non_market_apps")))
        // The system settings file is written empty, so it still exists in the bundle.
        File(dir, "settings_system.txt").writeText("")
    }

    private fun dump(get: (String) -> String?, keys: List<String>): String {
        val sb = StringBuilder()
        for (k in keys) {
            val v = try { get(k) } catch (_: Exception) { null }
            // A key that returns null or throws is left out, so a settings file can end up empty.
            if (v != null) sb.append("$k=$v\n")
        }
        return sb.toString()
    }

    private fun writeMeta() {
        val meta = JSONObject()
        // This is a fixed label written under the "androidqf_version" key.
        meta.put("androidqf_version", "phonecheck-android-base-1.0")
        meta.put("collector", "base")
        meta.put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        meta.put("android", Build.VERSION.RELEASE)
        File(dir, "acquisition.json").writeText(meta.toString())
        File(dir, "command.log").writeText("phonecheck-android raccolta base (senza privilegi)\n")
    }

    // --- zip -------------------------------------------------------------------

    private fun zipDir(outZip: File) {
        // Entry names are paths relative to dir with an "acquisition/" prefix, so
        // dir/packages.json becomes "acquisition/packages.json". Closing the stream through use
        // finishes the zip.
        ZipOutputStream(outZip.outputStream().buffered()).use { zos ->
            dir.walkTopDown().filter { it.isFile }.forEach { f ->
                val rel = "acquisition/" + f.relativeTo(dir).path
                zos.putNextEntry(ZipEntry(rel))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }
}
