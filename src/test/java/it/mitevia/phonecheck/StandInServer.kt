package it.mitevia.phonecheck

import android.os.Looper
import android.view.View
import java.io.Closeable
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Avvia stubs/phonecheck_server.py come processo, su una porta libera di 127.0.0.1. */
class StandInServer : Closeable {
    private val process = ProcessBuilder("python3", "stubs/phonecheck_server.py", "--port", "0", "--token", TOKEN)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val url = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine()

    /** Abbina l'app come farebbe l'utente con il QR del server. */
    fun enroll(token: String = TOKEN) =
        Prefs(RuntimeEnvironment.getApplication()).enrollFrom("""{"url": "$url", "token": "$token"}""")

    override fun close() = process.destroy()

    companion object {
        const val TOKEN = "token-di-prova"

        /** Preme btnAnalyze e fa girare il looper principale finché il pulsante non torna attivo. */
        fun analyze(activity: MainActivity) {
            val button = activity.requireViewById<View>(R.id.btnAnalyze)
            button.performClick()
            val deadline = System.currentTimeMillis() + 60_000
            while (!button.isEnabled && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
        }
    }
}
