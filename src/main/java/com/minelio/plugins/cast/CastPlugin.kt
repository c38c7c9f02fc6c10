/*
 * Connects the JavaScript side to native casting and sends each request either to a Chromecast
 * controller on the main thread, which reports back through callbacks, or to a UPnP controller
 * whose blocking calls run on one background thread. After a successful cast, a status poller for
 * that device id pushes status events to JS and mirrors them into the MediaPlayerService
 * notification. Lock-screen commands come back through the installed CastBridge and go to
 * whichever device is currently selected. The selected UPnP device, the believed volume and the
 * poller map are shared across threads. load must run before any plugin method, because it creates
 * the controllers.
 */
package com.minelio.plugins.cast

import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.minelio.plugins.media.MediaPlayerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Capacitor CastPlugin for Android.
 *
 * JS contract:
 *   - discover() → { devices: NativeDevice[] }
 *   - cast({ device, audioUrl, title, artist, album, duration, trackId, artwork }) → { success: boolean }
 *   - control({ device, action, value }) → { success: boolean | error }
 *   - status listener: emits live playback status events.
 */
@CapacitorPlugin(name = "Cast")
class CastPlugin : Plugin() {

    companion object {
        private const val TAG = "MineLioCastPlugin"
    }

    /**
     * Both lateinit fields are set only in load, so any use before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var discovery: Discovery
    private lateinit var upnp: UpnpController
    /**
     * Nullable; the Chromecast branches of cast and control reject with "Cast plugin not
     * initialized" while this is null.
     */
    private var chromecast: ChromecastController? = null

    /**
     * A single daemon thread runs discovery scans, UPnP casts and UPnP controls in order, so a
     * slow scan delays UPnP commands queued behind it.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "minelio-cast").apply { isDaemon = true }
    }
    /**
     * Keyed by device id so each device has at most one poller; a concurrent map because it is
     * changed from the executor thread as well as from poller and main-thread callbacks.
     */
    private val pollers = ConcurrentHashMap<String, StatusPoller>()

    override fun load() {
        super.load()
        discovery = Discovery(context)
        upnp = UpnpController(discovery)
        chromecast = ChromecastController(context.applicationContext).apply {
            // Chromecast status arrives from the controller's own listener as well as from the
            // poller, and both paths go to JS and the lock screen.
            setOnStatus { status ->
                postStatus(status)
                mirrorToMediaSession(status)
            }
            setOnFinished { id -> postFinished(id) }
            ensureSessionListener()  // Initialize listener early
        }

        // Bridge: route lock-screen / notification controls to the active
        // Cast device while a Cast session is running.
        installCastBridge()
    }

    // ---------- lock-screen ↔ Cast sync ----------

    /** The UPnP device that the last cast went to, until it is stopped; null while casting to a Chromecast. */
    @Volatile
    private var upnpDevice: NativeDevice? = null

    /** Last volume we believe the Cast device has (0-100). */
    @Volatile
    private var castVolumePercent: Double = 100.0

    /** Mirror receiver playback updates into the local notification (proxy mode). */
    private fun mirrorToMediaSession(status: CastStatus) {
        // Wrapped so that a failure in the media service never breaks the status callback that
        // called it.
        runCatching {
            val isPlaying = status.playerState == "PLAYING"
            MediaPlayerService.updateCastPlayback(
                isPlaying,
                (status.currentTime * 1000).toLong(),
                (status.duration * 1000).toLong(),
            )
            // The receiver's volume is a fraction; 0.37 becomes 37.0 and 1.2 clamps to 100.
            // Without a reported volume the last known value is kept.
            status.volume?.let { v ->
                castVolumePercent = (v * 100.0).coerceIn(0.0, 100.0)
                // Sync notification volume with the Cast device.
                MediaPlayerService.updateCastVolume(castVolumePercent.toInt())
            }
        }
    }

    private fun installCastBridge() {
        runCatching {
            MediaPlayerService.setCastBridge(object : MediaPlayerService.CastBridge {
                override fun onPlay() {
                    // With no selected device the command is dropped silently.
                    val dev = selectedNativeDevice() ?: return
                    controlSelected(dev, "play", null)
                }
                override fun onPause() {
                    val dev = selectedNativeDevice() ?: return
                    controlSelected(dev, "pause", null)
                }
                override fun onSeekTo(positionMs: Long) {
                    Log.i(TAG, "bridge onSeekTo $positionMs")
                    val dev = selectedNativeDevice() ?: return
                    // The notification gives milliseconds and the controllers take seconds, so
                    // 90500 ms becomes 90.5.
                    controlSelected(dev, "seek", positionMs / 1000.0)
                }
                override fun onStop() {
                    Log.i(TAG, "bridge onStop")
                    val dev = selectedNativeDevice() ?: return
                    controlSelected(dev, "stop", null)
                    // Cleared after the stop is sent, so later bridge calls fall back to an active
                    // Chromecast session, if any.
                    upnpDevice = null
                    // End the notification-as-receiver flow.
                    runCatching { MediaPlayerService.exitCastMode() }
                }
                override fun onSetVolume(volume: Int) {
                    // Lockscreen volume → Cast device (0-100).
                    val dev = selectedNativeDevice() ?: return
                    // Out-of-range input is clamped, so 130 is sent as 100.
                    castVolumePercent = volume.coerceIn(0, 100).toDouble()
                    controlSelected(dev, "volume", castVolumePercent)
                }
                override fun onAdjustVolume(direction: Int) {
                    val dev = selectedNativeDevice() ?: return
                    // Only the sign of direction counts, in steps of 5 points: at 98, +1 gives 100
                    // after clamping, and 0 leaves the value unchanged.
                    castVolumePercent = (castVolumePercent + direction.coerceIn(-1, 1) * 5.0).coerceIn(0.0, 100.0)
                    controlSelected(dev, "volume", castVolumePercent)
                }
                override fun onSkipNext() {
                    // Ask JS to advance its queue.
                    Log.i(TAG, "bridge onSkipNext")
                    // No device is needed; JS picks the next track and calls cast again.
                    notifyListeners("skipnext", JSObject())
                }
                override fun onSkipPrevious() {
                    Log.i(TAG, "bridge onSkipPrevious")
                    notifyListeners("skipprevious", JSObject())
                }
            })
        }
    }

    /** Reconstruct the currently-selected device so the bridge can target it. */
    private fun selectedNativeDevice(): NativeDevice? {
        // A remembered UPnP device takes priority over any Chromecast session.
        upnpDevice?.let { return it }
        val id = chromecast?.activeDeviceId() ?: return null
        // The rebuilt device has the session's id and type "chromecast" with an empty name and
        // host and port 0, so controlSelected takes the Chromecast branch.
        return NativeDevice(id, "chromecast", "", "", 0, null, true)
    }

    /** Best-effort bridge command: a Chromecast through its session, a UPnP device on the executor. */
    private fun controlSelected(dev: NativeDevice, action: String, value: Double?) {
        // The Chromecast result callback is ignored. For UPnP, both the returned error and any
        // thrown exception are discarded.
        if (dev.type == "chromecast") chromecast?.control(dev, action, value) { /* best-effort */ }
        else executor.execute { runCatching { upnp.control(dev, action, value) } }
    }

    // ---------- status push ----------

    private fun postStatus(s: CastStatus) {
        val obj = JSObject()
        obj.put("deviceId", s.deviceId)
        obj.put("currentTime", s.currentTime)
        obj.put("duration", s.duration)
        obj.put("playerState", s.playerState)
        // Optional fields are left out rather than set to null, so JS sees the key missing.
        s.volume?.let { obj.put("volume", it) }
        s.trackId?.let { obj.put("trackId", it) }
        notifyListeners("status", obj)
    }

    private fun postFinished(deviceId: String) {
        val obj = JSObject()
        obj.put("deviceId", deviceId)
        notifyListeners("finished", obj)
    }

    // ---------- helpers ----------

    private fun deviceFromJson(o: JSObject): NativeDevice = NativeDevice(
        id = o.getString("id") ?: "",
        type = o.getString("type") ?: "dlna",
        name = o.getString("name") ?: "",
        host = o.getString("host") ?: "",
        port = o.getInteger("port") ?: 0,
        locationUrl = o.getString("locationUrl"),
        online = o.getBoolean("online", true) ?: true,
    )

    // ---------- @PluginMethod plugin methods ----------

    @PluginMethod
    fun discover(call: PluginCall) {
        Log.i(TAG, "discover: invoked")
        // Scanning blocks, so it runs on the executor; resolve and reject are both posted back to
        // the main thread.
        executor.execute {
            Log.i(TAG, "discover: executor task started")
            try {
                // Deduplicate devices by id.
                val merged = ArrayList<NativeDevice>()
                val seen = HashSet<String>()
                Log.i(TAG, "discover: starting scan()")
                val lanDevices = discovery.scan()
                for (d in lanDevices) {
                    // HashSet.add returns false for an id already seen, so the first device with
                    // each id is kept.
                    if (seen.add(d.id)) merged.add(d)
                }
                Log.i(TAG, "discover: scan() returned ${merged.size} Lan devices")

                val arr = JSArray()
                for (d in merged) {
                    val obj = JSObject()
                    obj.put("id", d.id)
                    obj.put("type", d.type)
                    obj.put("name", d.name)
                    obj.put("host", d.host)
                    obj.put("port", d.port)
                    d.locationUrl?.let { obj.put("locationUrl", it) }
                    obj.put("online", d.online)
                    arr.put(obj)
                }
                val result = JSObject()
                result.put("devices", arr)
                bridge.executeOnMainThread { call.resolve(result) }
            } catch (t: Throwable) {
                Log.e(TAG, "discover failed", t)
                bridge.executeOnMainThread { call.reject(t.message ?: "Discovery failed") }
            }
        }
    }

    @PluginMethod
    fun cast(call: PluginCall) {
        // Argument checks run on the calling thread and reject at once, before any work is queued.
        val deviceObj = call.getObject("device") ?: run { call.reject("device required"); return }
        val device = deviceFromJson(deviceObj)
        val audioUrl = call.getString("audioUrl") ?: run { call.reject("audioUrl required"); return }
        val title = call.getString("title")
        val artist = call.getString("artist")
        val album = call.getString("album")
        // A missing duration becomes 0, then milliseconds: 200.5 s gives 200500.
        val duration = call.getDouble("duration") ?: 0.0
        val durationMs = (duration * 1000).toLong()
        val trackId = call.getString("trackId")
        val artwork = call.getString("artwork")

        if (device.type == "chromecast") {
            val cc = chromecast ?: run { call.reject("Cast plugin not initialized"); return }
            // The whole Chromecast path, including URL resolution and starting the file server,
            // runs on the main thread.
            bridge.executeOnMainThread {
                try {
                    // Resolve local:// URLs via HTTP server
                    val playableUrl = resolveAudioUrl(audioUrl)
                    val activity = bridge.activity
                    cc.cast(
                        activity,
                        device,
                        playableUrl,
                        title,
                        artist,
                        album,
                        durationMs,
                        trackId,
                        object : CastLoadCallback {
                            override fun onCastResult(error: String?) {
                                // On success cast mode is entered and metadata set here, and
                                // finishCast then calls enterCastMode a second time.
                                if (error == null) {
                                    // Enter cast proxy mode so lock-screen controls
                                    // and metadata target the receiver.
                                    runCatching {
                                        MediaPlayerService.enterCastMode()
                                        MediaPlayerService.updateCastMetadata(
                                            title ?: "MineLio",
                                            artist ?: "",
                                            album ?: "",
                                            durationMs,
                                            artwork,
                                        )
                                    }
                                }
                                // Called for both success and error; finishCast rejects when error
                                // is non-null.
                                finishCast(call, device, error)
                            }
                        },
                    )
                } catch (t: Throwable) {
                    Log.e(TAG, "cast failed", t)
                    call.reject(t.message ?: "Cast failed")
                }
            }
            // Without this return the Chromecast request would also run through the UPnP path.
            return
        }

        executor.execute {
            try {
                val playableUrl = resolveAudioUrl(audioUrl)
                // Only title and artist reach the UPnP controller; the call returns an error
                // string or null.
                val err = upnp.cast(device, playableUrl, title, artist)
                bridge.executeOnMainThread { finishCast(call, device, err) }
            } catch (t: Throwable) {
                Log.e(TAG, "cast failed", t)
                bridge.executeOnMainThread { call.reject(t.message ?: "Cast failed") }
            }
        }
    }

    /**
     * Runs on the main thread in both paths and resolves the JS call only after polling has
     * started and the selection is updated.
     */
    private fun finishCast(call: PluginCall, device: NativeDevice, error: String?) {
        if (error != null) {
            call.reject(error)
            return
        }
        startPolling(device)
        // takeIf yields null for a Chromecast, which clears any earlier UPnP selection; the bridge
        // then finds the Chromecast through the controller's active session id.
        upnpDevice = device.takeIf { it.type != "chromecast" }
        // Enter cast proxy mode so lock-screen controls target the receiver.
        runCatching { MediaPlayerService.enterCastMode() }
        val result = JSObject()
        result.put("success", true)
        call.resolve(result)
    }

    private fun resolveAudioUrl(audioUrl: String): String {
        // Remote URLs pass through unchanged; any other value is treated as a local path and
        // served over HTTP.
        if (audioUrl.startsWith("http://") || audioUrl.startsWith("https://")) return audioUrl
        val actualPath = if (audioUrl.startsWith("local://")) {
            val path = audioUrl.removePrefix("local://")
            java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
        } else audioUrl
        HttpFileServer.start(context)
        // Pick a LAN IP the receiver can reach.
        val lanIp = getLanIp() ?: "127.0.0.1"
        return HttpFileServer.urlFor(actualPath, lanIp)
    }

    private fun getLanIp(): String? {
        try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            // Prefer Wi-Fi, Ethernet and cellular interfaces (wlan/eth/wifi/rmnet).
            for (iface in interfaces) {
                if (!iface.isUp || iface.isLoopback) continue
                val name = iface.name.lowercase()
                // A substring match on the interface name, so "wlan0", "eth0" and "rmnet_data0"
                // pass and other names are skipped in this pass.
                if (!name.contains("wlan") && !name.contains("eth") && !name.contains("wifi") && !name.contains("rmnet")) continue

                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    // Returns the first IPv4 address found; IPv6 addresses are never chosen.
                    if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress
                    }
                }
            }
            // Fallback: any non-loopback IPv4 address
            val interfaces2 = java.net.NetworkInterface.getNetworkInterfaces()
            for (iface in interfaces2) {
                if (!iface.isUp || iface.isLoopback) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (_: Throwable) {}
        return null
    }

    private fun startPolling(device: NativeDevice) {
        // Stops any existing poller for the same id first, so repeat casts to one device never
        // stack pollers.
        stopPolling(device.id)
        val poller = StatusPoller(
            { d -> pollStatus(d) },
            device,
            { s ->
                postStatus(s)       // push to JS
                mirrorToMediaSession(s) // mirror to lock-screen while in cast proxy mode
            },
            { id ->
                postFinished(id)
                // A finished device removes its own poller, so it stops emitting status.
                stopPolling(id)
            },
        )
        pollers[device.id] = poller
        poller.start()
    }

    private fun stopPolling(deviceId: String) {
        pollers.remove(deviceId)?.stop()
    }

    private fun pollStatus(device: NativeDevice): CastStatus? {
        // Status is fetched from the controller that matches the type; with no Chromecast
        // controller the result is null.
        return if (device.type == "chromecast") {
            chromecast?.getStatus(device)
        } else {
            upnp.getStatus(device)
        }
    }

    @PluginMethod
    fun control(call: PluginCall) {
        val deviceObj = call.getObject("device") ?: run { call.reject("device required"); return }
        val device = deviceFromJson(deviceObj)
        val action = call.getString("action") ?: run { call.reject("action required"); return }
        // Optional; it is null when JS passes no value.
        val value = call.getDouble("value")

        if (device.type == "chromecast") {
            val cc = chromecast ?: run { call.reject("Cast plugin not initialized"); return }
            // The stop cleanup runs before the error check, so polling ends and cast mode is left
            // even if the stop itself failed.
            cc.control(device, action, value) { err ->
                if (action == "stop") {
                    stopPolling(device.id)
                    // Leave cast proxy mode after an explicit remote stop.
                    runCatching { MediaPlayerService.exitCastMode() }
                }
                if (err != null) call.reject(err)
                else {
                    val r = JSObject()
                    r.put("success", true)
                    call.resolve(r)
                }
            }
            return
        }

        executor.execute {
            try {
                val err = upnp.control(device, action, value)
                // stopPolling runs on the executor thread here, which the concurrent map allows.
                if (action == "stop") {
                    stopPolling(device.id)
                    // Leave cast proxy mode after an explicit remote stop, as for a Chromecast.
                    upnpDevice = null
                    // Unlike the Chromecast path, the exit from cast mode is posted to the main
                    // thread.
                    bridge.executeOnMainThread { runCatching { MediaPlayerService.exitCastMode() } }
                }
                if (err != null) {
                    bridge.executeOnMainThread { call.reject(err) }
                } else {
                    val r = JSObject()
                    r.put("success", true)
                    bridge.executeOnMainThread { call.resolve(r) }
                }
            } catch (t: Throwable) {
                bridge.executeOnMainThread { call.reject(t.message ?: "Control failed") }
            }
        }
    }

    /**
     * Teardown goes from discovery through Chromecast sessions, cast mode, pollers and the file
     * server to the executor; shutdownNow interrupts any task still running.
     */
    override fun handleOnDestroy() {
        discovery.destroy()
        chromecast?.stopAll()
        // Best-effort: return to local playback if we were proxying a cast session.
        runCatching { MediaPlayerService.exitCastMode() }
        for ((_, poller) in pollers) poller.stop()
        pollers.clear()
        HttpFileServer.stop()
        executor.shutdownNow()
        super.handleOnDestroy()
    }
}
