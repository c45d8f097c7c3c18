/*
 * Loads a wake-word model, meaning the raw ONNX bytes plus a threshold and a version, and can
 * replace it with a newer one from a server. kept reads the cached pair under the app's files
 * directory and falls back to fromAsset, which reads the bundled asset and copies it into that
 * cache. ensure starts from kept's result, asks the server for metadata, and downloads through get
 * only when the version differs. It checks the download with sha256 before writing it, and every
 * failure returns the model already held.
 */
package expo.modules.buddiwake

import android.content.Context
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object WakeModels {

    private const val TAG = "BuddiWake"
    private const val TIMEOUT_MS = 15000
    /**
     * This is 8,388,608 bytes; get gives up and returns null once a response body grows past it.
     */
    private const val MAX_BYTES = 8 * 1024 * 1024

    class Model(val bytes: ByteArray, val threshold: Float, val version: String)

    /**
     * mkdirs runs on every call, so callers can write into the directory without checking that it
     * exists first.
     */
    private fun dir(context: Context): File = File(context.filesDir, "wake").apply { mkdirs() }

    fun kept(context: Context): Model? {
        val onnx = File(dir(context), "buddi.onnx")
        val meta = File(dir(context), "buddi.json")
        // The cache is used only when both files are present; any read or parse exception falls
        // through to the bundled asset.
        if (onnx.exists() && meta.exists()) {
            try {
                val obj = JSONObject(meta.readText())
                return Model(onnx.readBytes(), obj.optDouble("threshold", 0.65).toFloat(), obj.optString("version"))
            } catch (_: Exception) { }
        }
        return fromAsset(context)
    }

    fun fromAsset(context: Context): Model? {
        return try {
            val bytes = context.assets.open("wake/buddi.onnx").use { it.readBytes() }
            val meta = try {
                // Missing or malformed asset metadata becomes an empty object, so the defaults
                // 0.65 and "bundled" apply.
                JSONObject(context.assets.open("wake/buddi.json").use { String(it.readBytes(), Charsets.UTF_8) })
            } catch (_: Exception) { JSONObject() }
            val threshold = meta.optDouble("threshold", 0.65).toFloat()
            val version = meta.optString("version", "bundled")
            try {
                // Seeding the cache here lets later kept calls read files instead of assets, and
                // lets ensure compare against this version.
                File(dir(context), "buddi.onnx").writeBytes(bytes)
                File(dir(context), "buddi.json").writeText(
                    JSONObject().put("version", version).put("threshold", threshold.toDouble()).toString()
                )
            } catch (_: Exception) { /* a failed cache write still returns the bundled model */ }
            Model(bytes, threshold, version)
        } catch (e: Exception) {
            Log.w(TAG, "failed loading wake model from assets: ${e.javaClass.simpleName}")
            null
        }
    }

    fun ensure(context: Context, origin: String, token: String): Model? {
        val current = kept(context)
        // Without both an origin and a token no request is made.
        if (origin.isEmpty() || token.isEmpty()) return current

        try {
            val metaBytes = get("$origin/api/wake/model/meta", token) ?: return current
            val meta = JSONObject(String(metaBytes, Charsets.UTF_8))
            val version = meta.optString("version")
            // The server threshold defaults to 0.5, unlike the 0.65 used for local metadata.
            val threshold = meta.optDouble("threshold", 0.5).toFloat()
            // The model is downloaded only when the server reports a non-empty version that
            // differs from the current one. For example, current "v3" and server "v3" return early
            // without fetching bytes.
            if (version.isEmpty() || (current != null && current.version == version)) return current

            val bytes = get("$origin/api/wake/model", token) ?: return current
            // sha256 yields lowercase hex, so the server value must match exactly. On a mismatch
            // nothing is written.
            if (sha256(bytes) != meta.optString("sha256")) {
                Log.w(TAG, "wake model failed its checksum; keeping the old one")
                return current
            }

            // The bytes go to a temporary file first and are then renamed over buddi.onnx, so an
            // interrupted write does not touch the existing model.
            val tmp = File(dir(context), "buddi.onnx.tmp")
            tmp.writeBytes(bytes)
            tmp.renameTo(File(dir(context), "buddi.onnx"))
            File(dir(context), "buddi.json").writeText(
                JSONObject().put("version", version).put("threshold", threshold.toDouble()).toString()
            )
            return Model(bytes, threshold, version)
        } catch (e: Exception) {
            Log.w(TAG, "wake model fetch failed: ${e.javaClass.simpleName}")
            return current
        }
    }

    /**
     * Returns the body only for HTTP 200; any other status, or an oversized body, gives null.
     * Connection and read exceptions propagate to ensure's catch.
     */
    private fun get(url: String, token: String): ByteArray? {
        val conn = (FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            useCaches = false
            setRequestProperty("Authorization", "Bearer $token")
        }

        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val out = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buffer = ByteArray(16384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // The size check runs after each chunk, so the buffer can pass the limit by up
                    // to one 16384-byte read before null is returned.
                    if (out.size() > MAX_BYTES) return null
                }
            }
            return out.toByteArray()
        } finally {
            // Runs on every exit, including the early null returns.
            conn.disconnect()
        }
    }

    /**
     * Each byte becomes two hex digits, so a SHA-256 digest of 32 bytes gives a 64-character
     * string.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
