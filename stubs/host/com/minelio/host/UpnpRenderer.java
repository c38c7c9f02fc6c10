// Stand-in for a UPnP/DLNA MediaRenderer on the LAN (a network speaker, or a Sonos by its RINCON_ USN), which no
// machine here has. On its own loopback address it answers SSDP M-SEARCH on 239.255.255.250:1900 for its types
// (and ssdp:all) with USN, LOCATION and SERVER, serves its device description (friendlyName, AVTransport and
// RenderingControl with their controlURLs) and the SOAP actions that UpnpController sends. Like a renderer it fetches
// the media URL once (its length read with jaudiotagger), keeps the transport state, the volume, and a position that
// moves in real time and stops at the end of the track; when it can't fetch, it stops with status ERROR_OCCURRED.
// An action it can't do (Play without media, Pause when not playing, a seek past the end, an unknown action) gets a
// SOAP fault with the UPnP error code. It keeps the DIDL-Lite metadata that it is given with the URL. Like a device
// that waits a random time up to the search's MX, it may answer each search late; its controlURLs may be relative to
// its description ("AVTransport/control"), as some devices give them.
package com.minelio.host;

import fi.iki.elonen.NanoHTTPD;
import org.jaudiotagger.audio.AudioFileIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpnpRenderer extends NanoHTTPD {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String[] TYPES = {"urn:schemas-upnp-org:device:MediaRenderer:1", AV_TRANSPORT, RENDERING};
    /** jaudiotagger reads a file by its suffix: the one for each media type that HttpFileServer sends. */
    private static final Map<String, String> SUFFIXES = Map.of("audio/mpeg", "mp3", "audio/flac", "flac", "audio/ogg", "ogg",
        "audio/mp4", "m4a", "audio/wav", "wav", "audio/x-ms-wma", "wma");
    private static final Logger JAUDIOTAGGER = Logger.getLogger("org.jaudiotagger");

    static {
        JAUDIOTAGGER.setLevel(Level.WARNING);
    }
    private final String ip, uuid, name, server;
    private final long delayMs;
    private final boolean relative;
    private final MulticastSocket ssdp;
    private String state = "NO_MEDIA_PRESENT", status = "OK", uri = "", metadata = "";
    private int length, volume = 30;
    private double position;
    private long since;

    /** A renderer at ip (a loopback address such as 127.0.0.2) with USN uuid, friendlyName name and SERVER server. */
    public UpnpRenderer(String ip, String uuid, String name, String server) throws IOException {
        this(ip, uuid, name, server, 0, false);
    }

    /** The same, answering each search delayMs late, its controlURLs relative to its description where relative. */
    public UpnpRenderer(String ip, String uuid, String name, String server, long delayMs, boolean relative) throws IOException {
        super(ip, 0);
        this.ip = ip;
        this.uuid = uuid;
        this.name = name;
        this.server = server;
        this.delayMs = delayMs;
        this.relative = relative;
        start(SOCKET_READ_TIMEOUT, true);
        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
        Thread thread = new Thread(this::answerSearches, "ssdp-" + ip);
        thread.setDaemon(true);
        thread.start();
    }

    /** The URL it was last given by SetAVTransportURI. */
    public synchronized String uri() {
        return uri;
    }

    /** The metadata (DIDL-Lite) it was given with that URL. */
    public synchronized String metadata() {
        return metadata;
    }

    @Override
    public void stop() {
        super.stop();
        ssdp.close();
    }

    private void answerSearches() {
        try (DatagramSocket out = new DatagramSocket(0, InetAddress.getByName(ip))) {
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String m = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(m);
                if (!m.startsWith("M-SEARCH") || !st.find()) continue;
                String wanted = st.group(1);
                SocketAddress to = p.getSocketAddress();
                Thread answer = new Thread(() -> {
                    try {
                        Thread.sleep(delayMs);
                        for (String type : TYPES) {
                            if (!type.equals(wanted) && !"ssdp:all".equals(wanted)) continue;
                            byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + ip + ":"
                                + getListeningPort() + "/description.xml\r\nSERVER: " + server + "\r\nST: " + type + "\r\nUSN: "
                                + uuid + "::" + type + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                            out.send(new DatagramPacket(reply, reply.length, to));
                        }
                    } catch (IOException | InterruptedException stopped) {
                        // stopped
                    }
                });
                answer.setDaemon(true);
                answer.start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() == Method.GET && session.getUri().equals("/description.xml")) {
            return newFixedLengthResponse(Response.Status.OK, "text/xml", "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + TYPES[0] + "</deviceType><friendlyName>" + name + "</friendlyName><UDN>" + uuid
                + "</UDN><serviceList>" + service(AV_TRANSPORT, "AVTransport") + service(RENDERING, "RenderingControl")
                + "</serviceList></device></root>");
        }
        String action = session.getHeaders().getOrDefault("soapaction", "").replace("\"", "");
        boolean rendering = session.getUri().equals("/RenderingControl/control");
        if (session.getMethod() != Method.POST || !rendering && !session.getUri().equals("/AVTransport/control")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }
        Map<String, String> body = new HashMap<>();
        try {
            session.parseBody(body);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad body");
        }
        String type = rendering ? RENDERING : AV_TRANSPORT;
        action = action.startsWith(type + "#") ? action.substring(type.length() + 1) : "";
        synchronized (this) {
            return act(type, action, body.getOrDefault("postData", ""));
        }
    }

    private String service(String type, String id) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
            + "<SCPDURL>/" + id + "/scpd.xml</SCPDURL><controlURL>" + (relative ? "" : "/") + id + "/control</controlURL>"
            + "<eventSubURL>/" + id + "/event</eventSubURL></service>";
    }

    private Response act(String type, String action, String body) {
        long now = System.currentTimeMillis();
        if (state.equals("PLAYING")) {
            position = Math.min(length, position + (now - since) / 1000.0);
            if (position >= length) state = "STOPPED";
        }
        since = now;
        String out = "";
        switch (type.equals(RENDERING) ? "R" + action : action) {
            case "SetAVTransportURI" -> {
                load(unescape(arg(body, "CurrentURI")));
                metadata = unescape(arg(body, "CurrentURIMetaData"));
            }
            case "Play" -> {
                if (uri.isEmpty() || !status.equals("OK")) return fault(701, "Transition not available");
                if (position >= length) position = 0;
                state = "PLAYING";
            }
            case "Pause" -> {
                if (!state.equals("PLAYING")) return fault(701, "Transition not available");
                state = "PAUSED_PLAYBACK";
            }
            case "Stop" -> {
                if (!uri.isEmpty()) state = "STOPPED";
                position = 0;
            }
            case "Seek" -> {
                Matcher t = Pattern.compile("(\\d+):(\\d\\d):(\\d\\d)").matcher(arg(body, "Target"));
                if (uri.isEmpty() || !t.matches()) return fault(711, "Illegal seek target");
                int target = Integer.parseInt(t.group(1)) * 3600 + Integer.parseInt(t.group(2)) * 60 + Integer.parseInt(t.group(3));
                if (target > length) return fault(711, "Illegal seek target");
                position = target;
            }
            case "GetTransportInfo" -> out = "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>"
                + status + "</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo" -> out = "<Track>" + (uri.isEmpty() ? 0 : 1) + "</Track><TrackDuration>" + time(length)
                + "</TrackDuration><TrackMetaData></TrackMetaData><TrackURI></TrackURI><RelTime>" + time(position)
                + "</RelTime><AbsTime>" + time(position) + "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            case "RSetVolume" -> volume = Integer.parseInt(arg(body, "DesiredVolume"));
            case "RGetVolume" -> out = "<CurrentVolume>" + volume + "</CurrentVolume>";
            default -> {
                return fault(401, "Invalid Action");
            }
        }
        return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=\"utf-8\"", envelope(
            "<u:" + action + "Response xmlns:u=\"" + type + "\">" + out + "</u:" + action + "Response>"));
    }

    /** Fetches the media once, as a renderer does, to know its length; STOPPED either way, with an error if it can't. */
    private void load(String url) {
        uri = url;
        state = "STOPPED";
        status = "OK";
        position = length = 0;
        try {
            URLConnection connection = new URL(url).openConnection();
            File media = File.createTempFile("renderer", "." + SUFFIXES.getOrDefault(connection.getContentType(), "mp3"));
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, media.toPath(), StandardCopyOption.REPLACE_EXISTING);
                length = AudioFileIO.read(media).getAudioHeader().getTrackLength();
            } finally {
                media.delete();
            }
        } catch (Exception e) {
            status = "ERROR_OCCURRED";
        }
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String time(double seconds) {
        int s = (int) seconds;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static Response fault(int code, String description) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/xml; charset=\"utf-8\"", envelope(
            "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }
}
