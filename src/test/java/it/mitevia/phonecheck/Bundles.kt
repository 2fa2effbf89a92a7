package it.mitevia.phonecheck

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

/** I file di un bundle, come testo, per nome sotto acquisition/. */
fun bundleFiles(zip: File): Map<String, String> = ZipFile(zip).use { z ->
    z.entries().toList().associate { it.name.removePrefix("acquisition/") to String(z.getInputStream(it).readBytes()) }
}

/** packages.json per nome di pacchetto. */
fun packagesByName(json: String): Map<String, JSONObject> =
    JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.associateBy { it.getString("name") }

fun sha256Hex(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
