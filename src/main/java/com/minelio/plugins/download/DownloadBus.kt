package com.minelio.plugins.download

/**
 * Static bridge from DownloadService → DownloadPlugin, so a download's
 * final result can be handed back to the JS call that started it.
 *
 * The service writes a result here when a transfer terminates. The plugin
 * polls `take()` for that track's id from a worker thread until the result
 * appears.
 *
 * In-process (both classes live in the app's own process/classloader), so a
 * plain synchronized HashMap is sufficient — no IPC, no persistence needed.
 */
internal object DownloadBus {

    data class PendingResult(
        val success: Boolean,
        val localPath: String?,
        val error: String?
    )

    /**
     * Keyed by track id, so a second completion for the same track before a take overwrites the
     * first. Only the latest result is kept.
     */
    private val completions = HashMap<Long, PendingResult>()

    @Synchronized
    fun complete(trackId: Long, success: Boolean, localPath: String?, error: String?) {
        completions[trackId] = PendingResult(success, localPath, error)
    }

    /**
     * Removes while reading, so each result is delivered to exactly one poller. Returns null until
     * the service has completed that track.
     */
    @Synchronized
    fun take(trackId: Long): PendingResult? = completions.remove(trackId)
}
