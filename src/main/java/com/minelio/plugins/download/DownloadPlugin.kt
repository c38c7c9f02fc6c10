package com.minelio.plugins.download

import android.content.Intent
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * JS-facing Download plugin. The transfer itself runs in [DownloadService];
 * this class starts it, waits for its result and manages the files and
 * manifest of finished downloads.
 */
@CapacitorPlugin(name = "Download")
class DownloadPlugin : Plugin() {

    companion object { private const val TAG = "MineLioDownload" }

    private lateinit var store: DownloadStore

    /**
     * JS numbers can arrive as long, int or double, so each getter is tried in turn. A double is
     * truncated toward zero by toLong.
     */
    private fun trackId(call: PluginCall): Long? =
        call.getLong("trackId") ?: call.getInt("trackId")?.toLong() ?: call.getDouble("trackId")?.toLong()

    override fun load() {
        super.load()
        store = DownloadStore(context)
        // Bridge service-emitted progress to JS listeners via our own event
        // name. The WebView lives in this process, so this in-process static
        // callback is a direct handoff (no broadcast IPC).
        DownloadService.setOnProgress { trackId, downloaded, total ->
            val data = JSObject().apply {
                put("trackId", trackId)
                put("downloaded", downloaded)
                put("total", total)
            }
            notifyListeners("progress", data)
        }
    }

    private fun resolvePath(serverId: String?, trackId: Long, url: String): File {
        // A null or blank serverId shares the "server" directory, the same default passed to the
        // service and written to the manifest.
        val sid = if (serverId.isNullOrBlank()) "server" else serverId
        val dir = File(context.filesDir, "audio/$sid")
        dir.mkdirs()
        val ext = try {
            val path = URL(url).path
            val dot = path.lastIndexOf('.')
            // Only a dot within the last six characters of the URL path counts as an extension, so
            // "/a/b.mp3" gives ".mp3". A leaf with no dot, or a longer tail, falls back to
            // ".audio". A URL that fails to parse also gives ".audio".
            if (dot >= 0 && path.length - dot <= 6) path.substring(dot) else ".audio"
        } catch (_: Throwable) { ".audio" }
        return File(dir, "$trackId$ext")
    }

    /** JS: downloadTrack({ trackId, url, serverId?, token?, concurrency? }) */
    @PluginMethod
    fun downloadTrack(call: PluginCall) {
        val id = trackId(call) ?: return call.reject("trackId required")
        val url = call.getString("url") ?: return call.reject("url required")
        val serverId = call.getString("serverId")
        val token = call.getString("token")

        // Refuses a second start for the same track while one runs, so two transfers never write
        // the same file.
        if (DownloadService.isActive(id)) {
            call.reject("Download already in progress")
            return
        }

        // The extension is guessed from the URL's leaf, with ".audio" as the
        // fallback. We pass `ext` to the service explicitly so it never has
        // to re-derive it.
        val ext = resolvePath(serverId, id, url).extension.ifBlank { "" }.let { if (it.isEmpty()) ".audio" else ".$it" }

        // Concurrency (default 3, clamped 1..8).
        val concurrency = (call.getInt("concurrency") ?: 3).coerceIn(1, 8)

        val intent = Intent(context, DownloadService::class.java).apply {
            putExtra("trackId", id)
            putExtra("url", url)
            putExtra("serverId", serverId ?: "server")
            putExtra("ext", ext)
            putExtra("token", token ?: "")
            putExtra("concurrency", concurrency)
        }
        // Foreground service so the transfer keeps running with the app in
        // the background / with the device idle.
        context.startForegroundService(intent)

        // Bridge: poll the DownloadBus for a terminal result without
        // blocking the main thread. The first poll that sees the result
        // hands it back to this call.
        val poll = Thread {
            var result: DownloadBus.PendingResult? = null
            // The loop sleeps between takes and waits as long as the service runs this transfer;
            // the five-minute cap only ends the wait for a start that never registered.
            var attempt = 0
            while (attempt++ < 600 || DownloadService.isActive(id)) { // 600 * 500ms = 5 min cap
                result = DownloadBus.take(id)
                if (result != null) break
                Thread.sleep(500)
            }
            // A val copy lets the main-thread lambda capture a stable value instead of the loop's
            // var. The last take catches a result that came while the loop slept.
            val finalResult = result ?: DownloadBus.take(id)
            bridge.executeOnMainThread {
                if (finalResult == null) {
                    call.reject("Download timed out")
                } else if (finalResult.success && finalResult.localPath != null) {
                    try {
                        // A failed insert is only logged. The call still resolves as success
                        // because the file is already on disk.
                        store.insert(DownloadRow(id, serverId ?: "server", finalResult.localPath, File(finalResult.localPath).length()))
                    } catch (t: Throwable) {
                        Log.w(TAG, "store insert failed: ${t.message}")
                    }
                    call.resolve(JSObject().apply {
                        put("success", true)
                        put("localPath", finalResult.localPath)
                    })
                } else {
                    call.reject(finalResult.error ?: "Download failed")
                }
            }
        }
        poll.start()
    }

    /** JS: cancelDownload({ trackId }) */
    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        val id = trackId(call) ?: return call.reject("trackId required")
        val cancelled = DownloadService.cancel(id)
        call.resolve(JSObject().apply { put("success", cancelled) })
    }

    /**
     * JS: deleteDownload({ trackId, serverId?, url }).
     *
     * Resolves the file path with the SAME rule downloadTrack used when it
     * derived `<trackId>.<ext>` (serverId dir + URL leaf extension).
     *
     * The URL here is only consulted to derive the extension; we delete the
     * resolved path (root-confined, see [deleteInsideAudioRoot]) and then
     * drop the manifest row. `success` is true when the delete succeeded or
     * the file is gone.
     */
    @PluginMethod
    fun deleteDownload(call: PluginCall) {
        val id = trackId(call) ?: return call.reject("trackId required")
        val url = call.getString("url") ?: ""
        val serverId = call.getString("serverId")
        val file = resolvePath(serverId, id, url)
        val deleted = deleteInsideAudioRoot(file.path)
        // The manifest row is dropped even when the file delete returned false.
        store.remove(id)
        call.resolve(JSObject().apply { put("success", deleted) })
    }

    /**
     * Is [target] strictly inside the app-managed offline audio root?
     *
     * Compares CANONICAL paths (symlink-resolved) with a trailing separator
     * so it cannot be fooled by a `..` traversal (`audio/../../secret`) or a
     * lookalike sibling (`<filesDir>/audio-evil`): both canonicalize OUTSIDE
     * the `<filesDir>/audio/` prefix and are refused. This is what stands
     * between a JS-supplied `localPath` and an arbitrary-delete primitive.
     */
    @Throws(IOException::class)
    private fun isInsideAudioRoot(target: File): Boolean {
        val root = File(context.filesDir, "audio").canonicalPath
        // The trailing separator stops a sibling such as "audio-evil" from matching the "audio"
        // prefix. It also makes the root itself count as outside.
        val rootWithSep = if (root.endsWith(File.separator)) root else "$root${File.separator}"
        return try {
            // Canonicalizing the target can throw on I/O; that case is treated as outside the
            // root.
            target.canonicalPath.startsWith(rootWithSep)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Delete one file IFF its canonical path is inside the audio root.
     * Returns true once the file is off disk (deleted now, or already gone).
     * False for a path outside the root, or a delete failure.
     */
    private fun deleteInsideAudioRoot(localPath: String): Boolean {
        val target = File(localPath)
        return try {
            // The root check comes before any filesystem change, so a refused path is never
            // touched.
            if (!isInsideAudioRoot(target)) return false // outside → never touch
            // A false from delete still counts as success when the file no longer exists, for
            // example when it was already gone.
            target.delete() || !target.exists()
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * JS: deleteDownloadFile({ localPath }).
     * Deletes the given path, root-confined so a JS-supplied path can never
     * escape the audio root. See [deleteInsideAudioRoot].
     */
    @PluginMethod
    fun deleteDownloadFile(call: PluginCall) {
        val localPath = call.getString("localPath") ?: return call.reject("localPath required")
        call.resolve(JSObject().apply { put("success", deleteInsideAudioRoot(localPath)) })
    }

    /**
     * JS: deleteDownloadFiles({ localPaths: string[] }).
     *
     * Deletes exactly the given paths, each root-confined. Runs off the main
     * thread; only the resolve runs on the main thread. Resolves with
     * `{ deleted, failed, errors[] }` — a missing file counts as deleted;
     * paths outside the audio root are counted as failed, never touched.
     */
    @PluginMethod
    fun deleteDownloadFiles(call: PluginCall) {
        val array = call.getArray("localPaths") ?: return call.reject("localPaths required")
        val paths = try {
            // A non-string element makes toList throw, and the whole call is rejected before any
            // file is deleted.
            array.toList<String>()
        } catch (_: Throwable) {
            return call.reject("localPaths must be an array of strings")
        }

        Thread {
            var deleted = 0
            var failed = 0
            for (p in paths) {
                // Each path is checked on its own. An outside or failing path raises the failed
                // count and does not stop the rest.
                if (deleteInsideAudioRoot(p)) deleted += 1 else failed += 1
            }
            val result = JSObject().apply {
                put("deleted", deleted)
                put("failed", failed)
                put("errors", JSArray())
            }
            bridge.executeOnMainThread { call.resolve(result) }
        }.start()
    }

    /**
     * JS: clearAllDownloads().
     *
     * Cancels every running transfer, then drops the whole on-disk copy and
     * resets the manifest. Files are purged off the UI thread since `audio/`
     * can hold many files; only the resolve runs on the main thread.
     */
    @PluginMethod
    fun clearAllDownloads(call: PluginCall) {
        // Transfers are cancelled before the wipe so a running download is less likely to recreate
        // files in the root.
        DownloadService.cancelAll()
        Thread {
            val result = JSObject()
            try {
                val root = File(context.filesDir, "audio")
                if (root.exists()) root.deleteRecursively()
                // The root is recreated so later downloads and usage walks find the directory
                // present.
                root.mkdirs() // keep the root directory
                // The manifest is cleared only after the file wipe. If the wipe throws, the
                // manifest is left as it was.
                store.clear()
                result.put("success", true)
            } catch (t: Throwable) {
                Log.w(TAG, "clearAllDownloads failed: ${t.message}")
                result.put("success", false)
                result.put("error", t.message ?: "Could not clear offline copies")
            }
            bridge.executeOnMainThread { call.resolve(result) }
        }.start()
    }

    /**
     * JS: getDiskUsage() -> { bytes, files }.
     *
     * Walks the same `audio/` root clearAllDownloads wipes. Runs off the UI
     * thread; only the resolve runs on the main thread. A missing root reads
     * as zero, not an error.
     */
    @PluginMethod
    fun getDiskUsage(call: PluginCall) {
        Thread {
            var bytes = 0L
            var files = 0L
            try {
                val root = File(context.filesDir, "audio")
                if (root.exists()) {
                    // Both bytes and files are counted only for regular files. Directories add
                    // nothing.
                    for (f in root.walkTopDown()) {
                        if (f.isFile) {
                            bytes += f.length()
                            files += 1
                        }
                    }
                }
            } catch (t: Throwable) {
                // Report what we could read rather than throw.
                Log.w(TAG, "disk usage failed: ${t.message}")
            }
            val result = JSObject().apply {
                put("bytes", bytes)
                put("files", files)
            }
            bridge.executeOnMainThread { call.resolve(result) }
        }.start()
    }
}
