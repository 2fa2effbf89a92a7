/*
 * Keeps the server base URL and token in private SharedPreferences. The setters persist with
 * `apply`, which writes asynchronously. `enrollFrom` parses pairing content into these two values,
 * and `isEnrolled` counts as paired only when both are non-blank.
 */
package it.mitevia.phonecheck

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Stato dell'abbinamento al server. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("phonecheck", Context.MODE_PRIVATE)

    var baseUrl: String?
        get() = sp.getString("base_url", null)
        set(v) = sp.edit().putString("base_url", v).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    val isEnrolled: Boolean get() = !baseUrl.isNullOrBlank() && !token.isNullOrBlank()

    /**
     * Removes every key in this preferences file, which unpairs the phone.
     */
    fun clear() = sp.edit().clear().apply()

    /**
     * Contenuto del QR: JSON con `url` e `token`, oppure solo il token.
     * Schema atteso: {"url": …, "token": …}
     */
    fun enrollFrom(raw: String, defaultUrl: String = "https://server.example"): Boolean {
        val trimmed = raw.trim()
        return try {
            // Text starting with "{" is parsed as JSON. Any other non-empty text is taken whole as
            // the token, with the default URL.
            if (trimmed.startsWith("{")) {
                val o = JSONObject(trimmed)
                // A missing or blank url falls back to `defaultUrl`. Trailing slashes are stripped
                // before storing, so "a/b//" becomes "a/b".
                val url = o.optString("url", defaultUrl).ifBlank { defaultUrl }
                val tok = o.optString("token", "")
                // Returns before anything is written, so an earlier pairing stays intact.
                if (tok.isBlank()) return false
                baseUrl = url.trimEnd('/')
                token = tok
                true
            } else if (trimmed.isNotEmpty()) {
                baseUrl = defaultUrl.trimEnd('/')
                token = trimmed
                true
            } else false
        } catch (e: Exception) {
            false
        }
    }
}
