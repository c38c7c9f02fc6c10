package com.minelio.plugins.cast

import android.util.Log
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Minimal UPnP / DLNA AVTransport + RenderingControl controller for
 * `NativeDevice`s that advertise a MediaRenderer.
 *
 * Casting sets the AV transport URI to the given audio URL, then sends
 * `Play`; control actions are routed to the standard UPnP action set.
 */
class UpnpController(private val discovery: Discovery) {
    companion object {
        private const val TAG = "MineLioUpnp"
        private const val TIMEOUT_MS = 5000

        private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        private const val RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1"
    }

    private data class ServiceUrls(val avTransport: String, val rendering: String)

    /** Cache of {deviceId -> service URLs} so we only fetch the description once. */
    private val serviceCache = HashMap<String, ServiceUrls>()

    private fun xmlEscape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")

    /** Minimal DIDL-Lite metadata describing the track as a single music item. */
    private fun didlLite(audioUrl: String, title: String?, artist: String?): String {
        val t = xmlEscape(title ?: "")
        val a = xmlEscape(artist ?: "")
        val u = xmlEscape(audioUrl)
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"1\" parentID=\"0\" restricted=\"1\">" +
            "<upnp:class>object.item.audioItem.musicTrack</upnp:class>" +
            "<dc:title>$t</dc:title>" +
            "<dc:creator>$a</dc:creator>" +
            "<res protocolInfo=\"http-get:*:audio/mpeg:*\">$u</res>" +
            "</item></DIDL-Lite>"
    }

    /** Pull (avTransport, rendering) control URLs out of a UPnP device description. */
    private fun extractServiceUrls(body: String): ServiceUrls? {
        return try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(body))
            var avTransport: String? = null
            var rendering: String? = null
            var currentType: String? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    val name = parser.name
                    if (name == "serviceType") {
                        // nextText() advances the parser to the END_TAG, so the following next()
                        // continues after this element.
                        currentType = parser.nextText()
                    } else if (name == "controlURL") {
                        val url = parser.nextText()
                        if (currentType == AV_TRANSPORT) {
                            if (avTransport == null) avTransport = url
                        } else if (currentType == RENDERING && rendering == null) {
                            rendering = url
                        }
                        // Resetting the type after each controlURL stops a later service's
                        // controlURL from being credited to the previous serviceType. Only the
                        // first AVTransport and first RenderingControl are kept.
                        currentType = null
                    }
                }
                event = parser.next()
            }
            // Without an AVTransport service there is nothing to control;
            // a missing RenderingControl falls back to the AVTransport URL.
            avTransport?.let { ServiceUrls(it, rendering ?: it) }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to parse device description: ${e.message}")
            null
        }
    }

    /** GET the device description and pull out service control URLs. */
    private fun fetchServiceUrls(device: NativeDevice): ServiceUrls? {
        // A device's URLs are cached only after a successful parse, so failed fetches are retried
        // on every action. The cache is a plain HashMap with no locking.
        serviceCache[device.id]?.let { return it }
        // Lookup order is the discovery-resolved location, then the device's own locationUrl, then
        // a guessed description path on host and port.
        val url = discovery.resolveLocation(device.host) ?: device.locationUrl
        ?: "http://${device.host}:${device.port}/description.xml"
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.requestMethod = "GET"
            // A non-2xx response makes inputStream throw, which the catch turns into a null
            // result.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            extractServiceUrls(body)?.also { serviceCache[device.id] = it }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to read device description: ${e.message}"); null
        }
    }

    private data class SoapOutcome(val body: String?, val error: String?) {
        val ok get() = error == null
    }

    /**
     * Issue a SOAP action against the device's control URL. Returns the
     * response body (`ok=true, body=…`) or an error (`ok=false, error=…`).
     * HTTP and connection failures are reported as `ok=false` instead of
     * being thrown.
     */
    private fun soapAction(
        device: NativeDevice,
        serviceType: String,
        action: String,
        args: Map<String, String>,
    ): SoapOutcome {
        val urls = fetchServiceUrls(device)
            ?: return SoapOutcome(null, "Cannot read device description")
        val controlUrlPath = if (serviceType == RENDERING) urls.rendering else urls.avTransport
        val descriptionUrl = try {
            // Build the SOAP control URL relative to the discovered location.
            val loc = discovery.resolveLocation(device.host) ?: device.locationUrl
            ?: "http://${device.host}:${device.port}/description.xml"
            // A relative controlURL is resolved against the description's URL: "/upnp/control"
            // replaces its path and "control" stands beside it. A location without a port keeps
            // the scheme's default.
            URL(loc)
        } catch (e: Throwable) {
            URL("http://${device.host}:${device.port}/")
        }
        // Absolute control URLs (starting with "http") are used as given.
        val fullUrl = if (controlUrlPath.startsWith("http")) controlUrlPath else URL(descriptionUrl, controlUrlPath).toString()

        // Argument values are inserted verbatim, so callers must pass text that is already
        // XML-escaped; cast() escapes CurrentURI and the DIDL metadata.
        val argsXml = args.entries.joinToString("") { "<${it.key}>${it.value}</${it.key}>" }
        val body = "<?xml version=\"1.0\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$action xmlns:u=\"$serviceType\">$argsXml</u:$action></s:Body>" +
            "</s:Envelope>"

        return try {
            val conn = URL(fullUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            conn.setRequestProperty("SOAPACTION", "\"$serviceType#$action\"")
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            val ok = code in 200..299
            // On failure the error body is read best-effort; a missing or unreadable errorStream
            // leaves resp null.
            val resp = if (ok) conn.inputStream.bufferedReader().use { it.readText() }
            else runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }
                .getOrNull()
            conn.disconnect()
            if (ok) {
                Log.d(TAG, "SOAP $action ok on ${device.name}"); SoapOutcome(resp, null)
            } else {
                SoapOutcome(
                    null,
                    "SOAP $action failed: HTTP $code ${resp?.take(200)}"
                )
            }
        } catch (e: Throwable) {
            Log.w(TAG, "SOAP $action failed on ${device.name}: ${e.message}")
            SoapOutcome(null, e.message ?: "SOAP $action failed")
        }
    }

    /**
     * Maps an outcome to the convention used by the public methods: null on success, an error
     * message otherwise.
     */
    private fun SoapOutcome.check(): String? = if (ok) null else error

    /**
     * Set the AV transport URI to [audioUrl] and start playback:
     * SetAVTransportURI → Play.
     */
    fun cast(device: NativeDevice, audioUrl: String, title: String?, artist: String?): String? {
        val didl = didlLite(audioUrl, title, artist)
        soapAction(
            device, AV_TRANSPORT, "SetAVTransportURI",
            mapOf(
                "InstanceID" to "0",
                "CurrentURI" to xmlEscape(audioUrl),
                "CurrentURIMetaData" to xmlEscape(didl),
            ),
        ).check()?.let { return it }
        soapAction(
            device, AV_TRANSPORT, "Play",
            mapOf("InstanceID" to "0", "Speed" to "1"),
        ).check()?.let { return it }
        return null
    }

    /**
     * Unknown actions return null, which callers cannot tell apart from success.
     */
    fun control(device: NativeDevice, action: String, value: Double?): String? = when (action) {
        "play" -> soapAction(
            device, AV_TRANSPORT, "Play",
            mapOf("InstanceID" to "0", "Speed" to "1"),
        ).check()

        "pause" -> soapAction(
            device, AV_TRANSPORT, "Pause", mapOf("InstanceID" to "0"),
        ).check()

        "stop" -> soapAction(
            device, AV_TRANSPORT, "Stop", mapOf("InstanceID" to "0"),
        ).check()

        "volume" -> soapAction(
            device, RENDERING, "SetVolume",
            mapOf(
                "InstanceID" to "0",
                "Channel" to "Master",
                "DesiredVolume" to (value ?: 0.0).toInt().coerceIn(0, 100).toString(),
            ),
        ).check()

        "seek" -> {
            // Fractional seconds are dropped. For 3725 s the target is "01:02:05".
            val sec = (value ?: 0.0).toInt()
            val target = String.format("%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60)
            soapAction(
                device, AV_TRANSPORT, "Seek",
                mapOf("InstanceID" to "0", "Unit" to "REL_TIME", "Target" to target),
            ).check()
        }

        else -> null
    }

    fun getStatus(device: NativeDevice): CastStatus? {
        val transport = soapAction(
            device, AV_TRANSPORT, "GetTransportInfo", mapOf("InstanceID" to "0"),
        )
        // Only GetTransportInfo is required; failed position or volume calls fall back to empty
        // bodies, giving 0 position, 0 duration and 0 volume.
        if (!transport.ok) return null
        val position = soapAction(
            device, AV_TRANSPORT, "GetPositionInfo", mapOf("InstanceID" to "0"),
        )
        val volume = soapAction(
            device, RENDERING, "GetVolume",
            mapOf("InstanceID" to "0", "Channel" to "Master"),
        )
        // GetTransportInfo body shape (XML):
        // <CurrentTransportState>PLAYING</CurrentTransportState> ...
        val state = parseTag(transport.body ?: "", "CurrentTransportState")
            .uppercase()
        val posTime = parseTag(position.body ?: "", "RelTime")
        val durTime = parseTag(position.body ?: "", "TrackDuration")
        val volPct = (parseTag(volume.body ?: "", "CurrentVolume").toDoubleOrNull() ?: 0.0)
        // Order matters: PLAYING is tested before PAUSED and buffering states, and anything
        // unrecognised, including STOPPED and an empty state, maps to IDLE.
        val normalized = when {
            state.contains("PLAYING") -> "PLAYING"
            state.contains("PAUSED") -> "PAUSED"
            state.contains("BUFFER") || state.contains("TRANSITION") -> "BUFFERING"
            else -> "IDLE"
        }
        // CurrentVolume is read as 0..100 and reported as a 0..1 fraction, so 45 becomes 0.45.
        return CastStatus(device.id, parseTime(posTime), parseTime(durTime), normalized, volPct / 100.0)
    }

    /** Pull the trimmed text of the first `<tag>value</tag>` out of a SOAP body. */
    private fun parseTag(xml: String, tag: String): String {
        // The tag name is placed into the pattern unescaped, so it must contain no regex
        // metacharacters. A namespace prefix on the element would not match.
        val re = Regex("<$tag[^>]*>([^<]*)</$tag>")
        return re.find(xml)?.groupValues?.get(1)?.trim().orEmpty()
    }

    /** "HH:MM:SS" or "MM:SS" → seconds. Returns 0 on parse failure. */
    private fun parseTime(t: String): Double {
        // Non-numeric segments are dropped before counting, so "NOT_IMPLEMENTED" or an empty
        // string give 0.0. "0:03:25.500" gives 205.5.
        val parts = t.split(":").mapNotNull { it.toDoubleOrNull() }
        return when (parts.size) {
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            2 -> parts[0] * 60 + parts[1]
            else -> 0.0
        }
    }
}
