/*
 * Runs a fixed sequence of commands through `shell`, saves their output as text or JSON files in
 * an "acquisition" folder under `workDir`, and then zips that folder. `collect` sets the order:
 * each group first reports a label to `onStep`, then writes its files. Raw outputs stream straight
 * into files through a descriptor. Mounts, root binaries, files and packages are parsed from
 * command output strings into JSON arrays. The folder is shared state. It is created at
 * construction and never emptied here, so any file already inside it is zipped too.
 */
package it.mitevia.phonecheck

import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acquisizione di un Android eseguita tramite una [IShellService]
 * (servizio Shizuku). I comandi girano come `uid shell` e possono leggere
 * solo ciò che quel ruolo vede.
 */
class Collector(
    private val shell: IShellService,
    private val workDir: File,
    private val onStep: (String) -> Unit,
) {
    /**
     * Created once when the object is built; every write step and `zipDir` resolve their files
     * against this folder.
     */
    private val dir = File(workDir, "acquisition").apply { mkdirs() }

    /**
     * The steps run synchronously in the order shown, and the method returns `outZip` itself. An
     * exception from the shell or from file I/O propagates and skips every later step, including
     * the zip.
     */
    fun collect(outZip: File): File {
        onStep("Proprietà di sistema e impostazioni")
        writeFd("getprop.txt", "getprop")
        writeFd("settings_global.txt", "settings list global")
        writeFd("settings_secure.txt", "settings list secure")
        writeFd("settings_system.txt", "settings list system")
        writeFd("ps.txt", "ps -A")
        onStep("Stato SELinux e mount")
        // Trimmed so the stored state carries no trailing newline.
        val selinux = shell.execToString("getenforce").trim()
        File(dir, "selinux.txt").writeText(selinux)
        writeMounts()
        writeRootBinaries()

        onStep("Inventario delle app installate")
        writePackages()

        onStep("File nelle cartelle sensibili")
        writeFiles()

        onStep("Bug report di sistema (può richiedere un minuto)")
        // The command's output is written as bugreport.zip, so it ends up as a zip nested inside
        // the final archive.
        writeFd("bugreport.zip", "bugreportz -s")

        // Must run before `zipDir` so that acquisition.json and command.log are included in the
        // archive.
        writeMeta()
        onStep("Compressione del pacchetto")
        zipDir(outZip)
        return outZip
    }

    // ─── esecuzione dei comandi ───

    /** Esegue [cmd] redirigendo l'output direttamente nel file bersaglio. */
    private fun writeFd(name: String, cmd: String) {
        // CREATE plus TRUNCATE makes the file or empties an existing one, so a rerun leaves no
        // stale bytes after the new output.
        val pfd = ParcelFileDescriptor.open(
            File(dir, name),
            ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or
                ParcelFileDescriptor.MODE_WRITE_ONLY,
        )
        try {
            shell.execToFd(cmd, pfd)
        } finally {
            // The descriptor is closed even if `execToFd` throws. Errors from close are swallowed
            // so they cannot replace the original exception.
            try { pfd.close() } catch (_: Exception) {}
        }
    }

    // ─── passi strutturati ───

    private fun writeMounts() {
        // Each non-blank line of `mount` becomes one trimmed JSON string, with no parsing into
        // fields.
        val lines = shell.execToString("mount").lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        val arr = JSONArray()
        for (l in lines) arr.put(l)
        File(dir, "mounts.json").writeText(arr.toString())
    }

    /** Percorsi classici dei binari di root. */
    private val rootPaths = listOf(
        "/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su",
        "/system/app/Superuser.apk", "/system/xbin/daemonsu", "/data/local/su",
        "/data/local/bin/su", "/data/local/xbin/su", "/system/sbin/su",
        "/system/bin/.ext/.su", "/system/usr/we-need-root/su", "/cache/su",
        "/dev/com.koushikdutta.superuser.daemon/", "/system/xbin/busybox",
    )

    /**
     * If only /system/bin/su exists, only that test echoes, and the file holds an array with that
     * single path. Paths are embedded in double quotes, which works because none of them contains
     * a quote.
     */
    private fun writeRootBinaries() {
        // Un comando per percorso, uno per riga; ogni riga non vuota dell'output va nel JSON.
        val script = rootPaths.joinToString("\n") { "[ -e \"$it\" ] && echo \"$it\"" }
        val arr = JSONArray()
        shell.execToString(script).lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { arr.put(it) }
        File(dir, "root_binaries.json").writeText(arr.toString())
    }

    /**
     * The search stops at four levels below each root, and error output is discarded. A root that
     * is missing or unreadable therefore just adds nothing.
     */
    private fun writeFiles() {
        // Per ogni file: size|atime|mtime|ctime|path, al massimo 8000 righe.
        val out = shell.execToString(
            "find /data/local/tmp /sdcard/Download /sdcard/Android/data /sdcard/DCIM -maxdepth 4 -type f -exec stat -c '%s|%X|%Y|%Z|%n' {} + 2>/dev/null | head -n 8000"
        )
        val arr = JSONArray()
        for (line in out.lineSequence()) {
            // The limit keeps any later '|' inside the path. For example, "12|3|4|5|/sdcard/a|b"
            // gives the path "/sdcard/a|b".
            val p = line.split("|", limit = 5)  // size, atime, mtime, ctime, path
            // Skips lines with too few fields, such as the empty line after the final newline.
            if (p.size < 5) continue
            arr.put(JSONObject().apply {
                put("path", p[4])
                // A non-numeric field is left out of the object instead of dropping the whole
                // entry.
                p[0].toLongOrNull()?.let { put("size", it) }
                p[1].toLongOrNull()?.let { put("access_time", it) }
                p[2].toLongOrNull()?.let { put("modified_time", it) }
                p[3].toLongOrNull()?.let { put("changed_time", it) }
            })
        }
        File(dir, "files.json").writeText(arr.toString())
    }

    /**
     * Builds lookup sets and maps from separate `pm` listings (system, disabled, third-party,
     * installer, APK path), then emits one object per package of the full listing.
     */
    private fun writePackages() {
        val system = names(shell.execToString("pm list packages -s"))
        val disabled = names(shell.execToString("pm list packages -d"))
        val thirdParty = names(shell.execToString("pm list packages -3"))

        // installer=
        val installerOut = shell.execToString("pm list packages -i")
        val installer = HashMap<String, String>()
        for (line in installerOut.lineSequence()) {
            val name = line.substringAfter("package:", "").substringBefore(" ").trim()
            if (name.isEmpty()) continue
            // A missing or blank installer is stored as the string "null", not as JSON null.
            val inst = if ("installer=" in line) line.substringAfter("installer=").trim() else "null"
            installer[name] = inst.ifBlank { "null" }
        }

        // path APK: name -> base
        val pathsOut = shell.execToString("pm list packages -f")
        val apkBase = HashMap<String, String>()
        for (line in pathsOut.lineSequence()) {
            val rest = line.substringAfter("package:", "")
            // The last '=' separates path from name because the APK path may itself contain '='.
            // For example, "package:/data/app/x==/base.apk=com.foo" maps com.foo to
            // "/data/app/x==/base.apk". Lines with no '=', or with '=' first, are skipped.
            val eq = rest.lastIndexOf('=')
            if (eq <= 0) continue
            apkBase[rest.substring(eq + 1).trim()] = rest.substring(0, eq).trim()
        }

        val allOut = shell.execToString("pm list packages")

        val arr = JSONArray()
        // `toSet` keeps the order of `pm` output, so the JSON lists packages in that order.
        for (name in names(allOut)) {
            arr.put(JSONObject().apply {
                put("name", name)
                put("installer", installer[name] ?: "null")
                put("system", name in system)
                put("disabled", name in disabled)
                val files = JSONArray()
                // A package with no path entry gets an empty files array.
                apkBase[name]?.let { base ->
                    files.put(JSONObject().apply {
                        put("path", base)
                        // SHA-256 solo per le app di terze parti
                        if (name in thirdParty) {
                            // This makes one shell call per third-party package, so the step's
                            // duration grows with the number of apps.
                            val sum = shell.execToString("sha256sum \"$base\" 2>/dev/null")
                                .trim().substringBefore(" ")
                            // Only a 64-character hex digest is kept; empty or error output adds
                            // no sha256 field.
                            if (sum.length == 64) put("sha256", sum)
                        }
                    })
                }
                put("files", files)
            })
        }
        File(dir, "packages.json").writeText(arr.toString())
    }

    /** `package:nome` -> nome, scartando le righe vuote. */
    private fun names(out: String): Set<String> =
        out.lineSequence()
            .map { it.substringAfter("package:", "").trim() }
            .filter { it.isNotEmpty() }
            .toSet()

    private fun writeMeta() {
        val meta = JSONObject().apply {
            put("androidqf_version", "phonecheck-android-1.0")
            put("collector", "shizuku")
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android", Build.VERSION.RELEASE)
        }
        File(dir, "acquisition.json").writeText(meta.toString())
        File(dir, "command.log").writeText("phonecheck-android raccolta via Shizuku (uid shell)\n")
    }

    // ─── impacchettamento ───

    private fun zipDir(outZip: File) {
        // `use` closes the stream, which finishes the zip even if copying a file throws.
        ZipOutputStream(outZip.outputStream().buffered()).use { zip ->
            dir.walkTopDown().filter { it.isFile }.forEach { f ->
                val rel = f.relativeTo(dir).path
                // Entries are prefixed with "acquisition/" and keep their subpaths, so extracting
                // the archive recreates the folder.
                zip.putNextEntry(ZipEntry("acquisition/$rel"))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
