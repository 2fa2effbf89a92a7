/*
 * Drives a single screen that checks whether a privileged Shizuku shell is usable, collects a
 * device bundle through that shell or through a base collector, uploads it and polls the server
 * until a verdict arrives. onResume sends unenrolled installs to EnrollActivity; otherwise it
 * shows device info and calls refreshMode, which picks the status text and the action button from
 * the Shizuku state. onAnalyze runs on the lifecycle scope, with bundle building and network calls
 * on the IO dispatcher and UI updates coming back through status and runOnUiThread. The busy flag
 * is shared state: it blocks a second analysis and stops refreshMode from re-enabling the analyze
 * button mid-run.
 */
package it.mitevia.phonecheck

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import it.mitevia.phonecheck.databinding.ActivityMainBinding
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import rikka.shizuku.Shizuku

/** Schermata principale: stato del modo Shizuku e avvio dell'analisi. */
class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: Prefs
    /**
     * Set only by onAnalyze and cleared in its finally block; while it is true, both onAnalyze and
     * refreshMode return at once.
     */
    private var busy = false

    private val SHIZUKU_PKG = "moe.shizuku.privileged.api"
    private val REQ_PERM = 4001

    /**
     * Receives the result of Shizuku.requestPermission and ignores the request code; a grant
     * rebuilds the mode view, while a denial only changes the status line.
     */
    private val permListener = Shizuku.OnRequestPermissionResultListener { _, grant ->
        if (grant == PackageManager.PERMISSION_GRANTED) refreshMode()
        else status(getString(R.string.status_perm_denied))
    }
    /**
     * Registered as sticky in onCreate, so it also fires if the binder was already received, and
     * the mode view updates once Shizuku connects.
     */
    private val binderListener = Shizuku.OnBinderReceivedListener { refreshMode() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        prefs = Prefs(this)

        b.btnAnalyze.setOnClickListener { onAnalyze() }
        b.btnShizuku.setOnClickListener { onShizukuButton() }
        // showVerdict stores the report URL in the button's tag; without a String tag the click
        // does nothing.
        b.btnReport.setOnClickListener {
            (b.btnReport.tag as? String)?.let { openUrl(it) }
        }
        b.btnReset.setOnClickListener {
            prefs.clear()
            // Recreating the activity makes onResume run again, which rechecks prefs.isEnrolled
            // after the clear.
            recreate()
        }

        // Both listeners are removed in onDestroy, so they don't outlive this activity.
        Shizuku.addRequestPermissionResultListener(permListener)
        Shizuku.addBinderReceivedListenerSticky(binderListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        Shizuku.removeRequestPermissionResultListener(permListener)
        Shizuku.removeBinderReceivedListener(binderListener)
    }

    override fun onResume() {
        super.onResume()
        // Returning before refreshMode means the mode view is built only for an enrolled install;
        // onResume runs again when the user comes back.
        if (!prefs.isEnrolled) {
            startActivity(Intent(this, EnrollActivity::class.java))
            return
        }
        b.txtDevice.text = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}" +
                "  ·  ${prefs.baseUrl}"
        refreshMode()
    }

    // ---------- Shizuku ----------

    private fun shizukuInstalled(): Boolean = try {
        // Only the exception signals absence; the returned package info is discarded.
        packageManager.getPackageInfo(SHIZUKU_PKG, 0); true
    } catch (e: PackageManager.NameNotFoundException) { false }

    /**
     * Deep mode needs all three: a live binder, a Shizuku that is not pre-v11, and a granted
     * permission.
     */
    private fun shizukuReady(): Boolean =
        Shizuku.pingBinder() && !Shizuku.isPreV11()
                && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

    private fun refreshMode() {
        if (busy) return
        b.btnAnalyze.isEnabled = true
        // Branch order matters because each branch assumes the earlier checks failed; for example,
        // the permission branch is reached only when Shizuku is installed, running and not
        // pre-v11.
        when {
            shizukuReady() -> {
                b.txtShizuku.text = getString(R.string.mode_deep_ready)
                b.btnShizuku.visibility = View.GONE
            }
            !shizukuInstalled() -> {
                b.txtShizuku.text = getString(R.string.mode_base_ready) + "\n\n" +
                        getString(R.string.shizuku_not_installed)
                b.btnShizuku.text = getString(R.string.shizuku_install_btn)
                b.btnShizuku.visibility = View.VISIBLE
            }
            !Shizuku.pingBinder() -> {
                b.txtShizuku.text = getString(R.string.shizuku_not_running)
                b.btnShizuku.text = getString(R.string.shizuku_open_btn)
                b.btnShizuku.visibility = View.VISIBLE
            }
            Shizuku.isPreV11() -> {
                b.txtShizuku.text = getString(R.string.shizuku_old)
                b.btnShizuku.text = getString(R.string.shizuku_open_btn)
                b.btnShizuku.visibility = View.VISIBLE
            }
            else -> {
                b.txtShizuku.text = getString(R.string.shizuku_permission)
                b.btnShizuku.text = getString(R.string.shizuku_grant)
                b.btnShizuku.visibility = View.VISIBLE
            }
        }
    }

    private fun onShizukuButton() {
        when {
            // Checks run in the same order as refreshMode; when the permission is already granted,
            // no branch matches and the click has no effect.
            !shizukuInstalled() ->
                openUrl("https://shizuku.rikka.app/download/")
            !Shizuku.pingBinder() ->
                packageManager.getLaunchIntentForPackage(SHIZUKU_PKG)?.let { startActivity(it) }
            Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED ->
                Shizuku.requestPermission(REQ_PERM)
        }
    }

    // ---------- Analisi ----------

    private fun onAnalyze() {
        if (busy) return
        busy = true
        setWorking(true)
        b.verdict.visibility = View.GONE
        b.btnReport.visibility = View.GONE

        // The finally block always clears busy and restores the buttons, whether the run ends in a
        // verdict, a server error or an exception.
        lifecycleScope.launch {
            try {
                val zip = withContext(Dispatchers.IO) { produceBundle() }

                status(getString(R.string.status_uploading))
                // The non-null asserts rely on enrollment having stored these values; a null
                // throws and ends in the catch as a failed status.
                val client = ApiClient(prefs.baseUrl!!, prefs.token!!)
                val jobId = withContext(Dispatchers.IO) { client.upload(zip) }

                // Polling waits 3 s before the first status request and 3 s after every pending
                // reply, with no cap on attempts; the loop ends only on done, error, an exception
                // or cancellation of the scope.
                delay(3000)
                while (true) {
                    val st = withContext(Dispatchers.IO) { client.status(jobId) }
                    when (st.optString("status")) {
                        "done" -> { showVerdict(st); break }
                        "error" -> {
                            status(getString(R.string.status_server_error, st.optString("error")))
                            break
                        }
                        else -> {
                            status(getString(R.string.status_analyzing))
                            delay(3000)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a failed bind or upload, becomes a status message, with
                // empty text when it has no message.
                status(getString(R.string.status_failed, e.message ?: ""))
            } finally {
                busy = false
                setWorking(false)
                refreshMode()
            }
        }
    }

    /** Raccoglie la prova: profonda via shell Shizuku se pronta, base altrimenti. */
    suspend fun produceBundle(): File = run {
        // The working folder is wiped and recreated on every run, so data from a previous analysis
        // is not mixed in.
        val dir = File(cacheDir, "acq").apply { deleteRecursively(); mkdirs() }
        val out = File(cacheDir, "bundle.zip")
        // This runs on the IO dispatcher, so progress messages are posted back to the UI thread.
        val progress: (String) -> Unit = { msg -> runOnUiThread { status(msg) } }

        // Readiness is checked again here, so a Shizuku change since the last refresh picks the
        // matching collector.
        if (shizukuReady()) {
            runOnUiThread { status(getString(R.string.status_starting_shell)) }
            val svc = bindShell()
            // The value of this if, and so of run, is whatever collect returns; both paths are
            // given the same output file.
            Collector(svc, dir, progress).collect(out)
        } else {
            runOnUiThread { status(getString(R.string.status_collecting)) }
            BaseCollector(applicationContext, dir, progress).collect(out)
        }
    }

    /** Collega il servizio privilegiato tramite Shizuku e ne ottiene il binder. */
    private suspend fun bindShell(): IShellService = suspendCancellableCoroutine { cont ->
        val args = Shizuku.UserServiceArgs(ComponentName(packageName, ShellService::class.java.name))
            .daemon(false)
            .processNameSuffix("shell")
            .debuggable(false)
            .version(1)
        // The continuation resumes only with a live binder; a null or dead binder cancels it, and
        // the isCompleted check avoids cancelling a call that already finished.
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                if (service != null && service.pingBinder()) {
                    cont.resume(IShellService.Stub.asInterface(service))
                } else if (!cont.isCompleted) {
                    cont.cancel(RuntimeException("shell service unavailable"))
                }
            }
            // A disconnect after connecting is ignored.
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        try {
            // An exception thrown by the bind call cancels the coroutine, which then surfaces in
            // onAnalyze's catch.
            Shizuku.bindUserService(args, conn)
        } catch (e: Exception) {
            cont.cancel(e)
        }
    }

    // ---------- Esito ----------

    private fun showVerdict(st: JSONObject) {
        // A missing level_name yields "?", which falls to the else branch below.
        val level = st.optString("level_name", "?")
        // Any unknown level, including the "?" default, gets grey with the yellow texts.
        val (color, title, subtitle) = when (level) {
            "verde" -> Triple(0xFF16A34A.toInt(), R.string.verdict_green_word, R.string.verdict_green)
            "rosso" -> Triple(0xFFDC2626.toInt(), R.string.verdict_red_word, R.string.verdict_red)
            "giallo" -> Triple(0xFFD97706.toInt(), R.string.verdict_yellow_word, R.string.verdict_yellow)
            else -> Triple(0xFF64707F.toInt(), R.string.verdict_yellow_word, R.string.verdict_yellow)
        }
        b.verdict.setBackgroundColor(color)
        b.verdict.text = "${getString(R.string.verdict_prefix)}: ${getString(title)}\n${getString(subtitle)}"
        b.verdict.visibility = View.VISIBLE
        // Clears the status line, since the verdict box now carries the result.
        status("")

        val url = st.optString("report_url", "")
        // Without a report_url the button stays hidden, as onAnalyze hid it at the start.
        if (url.isNotBlank()) {
            b.btnReport.tag = url
            b.btnReport.visibility = View.VISIBLE
        }
    }

    private fun setWorking(working: Boolean) {
        b.progress.visibility = if (working) View.VISIBLE else View.GONE
        // refreshMode also re-enables this button once busy is false.
        b.btnAnalyze.isEnabled = !working
    }

    private fun status(m: String) { b.txtStatus.text = m }

    private fun openUrl(u: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
    }
}
