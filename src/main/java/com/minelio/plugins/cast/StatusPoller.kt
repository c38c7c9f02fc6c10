package com.minelio.plugins.cast

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Polls for status updates every 1s and passes each one to `onStatus`.
 *
 * - Watches for `IDLE` + near-end / unknown duration sustained for 1 s.
 * - Emits `onFinished(deviceId)` at most once per poller.
 */
internal class StatusPoller(
    private val source: PollerSource,
    private val device: NativeDevice,
    private val onStatus: (CastStatus) -> Unit,
    private val onFinished: (String) -> Unit,
) {
    /**
     * One thread runs every tick, so idleSince and finishedEmitted are only touched sequentially.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "minelio-status-${device.id.takeLast(8)}").apply { isDaemon = true }
    }
    private var idleSince: Long? = null
    private var finishedEmitted = false

    fun start() {
        executor.scheduleAtFixedRate({
            try {
                val status = source.getStatus(device) ?: return@scheduleAtFixedRate
                onStatus(status)

                // Playback-end detection.
                val now = System.currentTimeMillis()
                // A status is near its end when within 1.5 s of its duration; with duration 120,
                // currentTime 118.5 or later qualifies.
                val nearEnd = status.duration > 0 && status.currentTime >= status.duration - 1.5
                val unknownDuration = status.duration <= 0.0
                if (status.playerState == "IDLE" && (nearEnd || unknownDuration)) {
                    if (idleSince == null) idleSince = now
                    // Needs IDLE held across at least two ticks 1 s apart, so a single IDLE
                    // reading never ends playback; the flag keeps it to one call.
                    if (!finishedEmitted && (now - idleSince!!) >= 1_000) {
                        finishedEmitted = true
                        onFinished(device.id)
                    }
                } else {
                    // Any non-idle or mid-playback status resets the timer, so the 1 s wait
                    // restarts.
                    idleSince = null
                }
            } catch (_: Throwable) {
                // Poller errors are non-fatal; we'll try again next tick.
            }
        }, 0, 1, TimeUnit.SECONDS)
    }

    /**
     * After this the poller cannot be restarted.
     */
    fun stop() { executor.shutdownNow() }
}
