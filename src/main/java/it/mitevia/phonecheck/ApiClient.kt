/*
 * Uploads a zip bundle to the PhoneCheck API and reads acquisition status back, both through one
 * shared OkHttp client. upload sends a multipart POST and returns the "id" field of the JSON
 * reply, which status then uses in its GET path. Both calls send the token as a Bearer header,
 * block the calling thread while the request runs, and throw RuntimeException on any non-2xx
 * response.
 */
package it.mitevia.phonecheck

import android.os.Build
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/** Client HTTP verso l'API di PhoneCheck (upload del bundle e lettura dello stato). */
class ApiClient(private val baseUrl: String, private val token: String) {

    /**
     * The five-minute write timeout gives room for sending a large bundle; reads get one minute.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.MINUTES)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Carica il bundle zip; ritorna l'id acquisizione assegnato. */
    fun upload(zip: File): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bundle", "bundle.zip", zip.asRequestBody("application/zip".toMediaType()))
            .build()
        val req = Request.Builder()
            .url("$baseUrl/api/v1/acquisitions")
            .header("Authorization", "Bearer $token")
            .header("X-Device-Model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .post(body)
            .build()
        // use closes the response even when the block throws.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Only the first 200 characters of the error body go into the message.
            if (!resp.isSuccessful) throw RuntimeException("upload fallito (HTTP ${resp.code}): ${text.take(200)}")
            // JSONObject throws a JSONException if the reply is not JSON or has no "id".
            return JSONObject(text).getString("id")
        }
    }

    /** Stato dell'acquisizione con l'id indicato. */
    fun status(id: String): JSONObject {
        val req = Request.Builder()
            .url("$baseUrl/api/v1/acquisitions/$id")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw RuntimeException("stato non disponibile (HTTP ${resp.code})")
            return JSONObject(text)
        }
    }
}
