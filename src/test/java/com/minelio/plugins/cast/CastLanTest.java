package com.minelio.plugins.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;

import com.minelio.host.Host;
import com.minelio.host.Lan;
import com.minelio.host.MdnsResponder;
import com.minelio.host.MediaHost;
import com.minelio.host.UpnpRenderer;
import com.minelio.plugins.media.MediaPlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
public class CastLanTest {
    private static final String SPEAKER_ID = "uuid:4d696e65-4c69-6f00-0000-00000000d1a5", SONOS_ID = "uuid:RINCON_000E58A0B1C201400";
    private final List<AutoCloseable> extra = new ArrayList<>();
    private int seen;

    @Before
    public void start() throws Exception {
        Lan.start();
        Host.start(null);
    }

    @After
    public void finish() throws Exception {
        Host.finish();
        Lan.stop();
        for (AutoCloseable c : extra) c.close();
    }

    @Test
    public void discoverListsEachRendererOnceAndTheChromecast() throws Exception {
        Map<String, JSONObject> found = discover(3);
        assertEquals("dlna", found.get(SPEAKER_ID).getString("type"));
        assertEquals("http://127.0.0.2:" + Lan.speaker.getListeningPort() + "/description.xml", found.get(SPEAKER_ID).getString("locationUrl"));
        assertEquals("sonos", found.get(SONOS_ID).getString("type"));
        JSONObject tv = found.get("cast:chromecast-7f3a9c1e._googlecast._tcp.local");
        assertEquals("chromecast Living Room TV 127.0.0.4:8009",
            tv.getString("type") + " " + tv.getString("name") + " " + tv.getString("host") + ":" + tv.getInt("port"));
    }

    @Test
    public void discoverKeepsReplyWithoutLocationAndReadsPastTruncatedPacket() throws Exception {
        answer("239.255.255.250", 1900, ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
            + "USN: uuid:bare::urn:schemas-upnp-org:device:MediaRenderer:1\r\nSERVER: Bare/1.0\r\n\r\n").getBytes());
        byte[] kitchen = MdnsResponder.answer("b2", "Kitchen TV", "127.0.0.5", 8009);
        answer("224.0.0.251", 5353, Arrays.copyOf(kitchen, 20), kitchen);
        Map<String, JSONObject> found = discover(5);
        JSONObject bare = found.get("uuid:bare");
        assertEquals("127.0.0.1:1900 Bare/1.0", bare.getString("host") + ":" + bare.getInt("port") + " " + bare.getString("name"));
        assertFalse(bare.has("locationUrl"));
        assertEquals("127.0.0.5", found.get("cast:chromecast-b2._googlecast._tcp.local").getString("host"));
    }

    @Test
    public void discoverWaitsOutLateAnswersAndCastResolvesRelativeControlUrls() throws Exception {
        UpnpRenderer late = new UpnpRenderer("127.0.0.6", "uuid:late", "Late", "Late/1.0", 1000, true);
        extra.add(late::stop);
        assertEquals("dlna", discover(4).get("uuid:late").getString("type"));
        JSONObject device = new JSONObject().put("id", "uuid:late").put("type", "dlna").put("host", "127.0.0.6");
        JSONObject reply = Host.invoke("Cast", "cast", new JSONObject().put("device", device).put("audioUrl", wav("a.wav", 5).getPath()));
        assertTrue(reply.toString(), reply.getBoolean("success"));
    }

    @Test
    public void passiveListenerHearsAnnouncementsKeepsTheLockThroughAScanAndRestarts() throws Exception {
        Discovery discovery = ReflectionHelpers.getField(Host.activity().getBridge().getPlugin("Cast").getInstance(), "discovery");
        MdnsResponder tv = new MdnsResponder("c4", "Bedroom TV", "127.0.0.6", 8009);
        extra.add(tv);
        List<String> heard = new CopyOnWriteArrayList<>();
        CountDownLatch restarted = new CountDownLatch(1);
        // The first call holds the listener's thread until the listener has been stopped and started again.
        Function1<List<NativeDevice>, Unit> listener = devices -> {
            devices.forEach(d -> heard.add(d.getId()));
            try {
                restarted.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return Unit.INSTANCE;
        };
        discovery.startPassive(listener);
        hear(tv, heard);
        discover(4);
        assertTrue(ReflectionHelpers.<WifiManager.MulticastLock>getField(discovery, "multicastLock").isHeld());
        discovery.stopPassive();
        discovery.startPassive(listener);
        heard.clear();
        restarted.countDown();
        hear(tv, heard);
    }

    @Test
    public void castServesLocalFilesWithRanges() throws Exception {
        String status = listen("status");
        File wav = wav("a b+c.wav", 30);
        JSONObject missing = cast(SONOS_ID, "/nowhere/x.wav");
        assertTrue(missing.toString(), missing.getJSONObject("error").getString("message").startsWith("SOAP Play failed: HTTP 500"));
        assertTrue(cast(SPEAKER_ID, "local://" + wav.getPath().replace(" ", "%20")).getBoolean("success"));
        assertTrue(Lan.speaker.metadata(), Lan.speaker.metadata().contains("<dc:title>T</dc:title>"));
        assertTrue(cast(SONOS_ID, wav.getPath()).getBoolean("success"));
        for (String id : new String[] {SPEAKER_ID, SONOS_ID}) {
            event(status, d -> d.optString("deviceId").equals(id) && d.optString("playerState").equals("PLAYING") && d.optDouble("duration") == 30);
        }

        String url = Lan.speaker.uri(), base = url.substring(0, url.lastIndexOf('/') + 1);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Range", "bytes=36-43");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 36-43/30044", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(wav.toPath()), 36, 44), c.getInputStream().readAllBytes());
        File text = new File(wav.getParent(), "notes.txt");
        Files.writeString(text.toPath(), "x");
        for (String path : new String[] {text.getPath(), wav.getParent() + "/gone.wav"}) {
            assertEquals(404, code(base + Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes())));
        }
        assertEquals(400, code(base + "A"));
    }

    @Test
    public void controlChangesWhatStatusReportsUntilOneFinishedEvent() throws Exception {
        String status = listen("status"), finished = listen("finished");
        Host.invoke("Media", "create", new JSONObject());
        assertTrue(cast(SPEAKER_ID, wav("long.wav", 70).getPath()).getBoolean("success"));
        double t = event(status, d -> d.optString("playerState").equals("PLAYING")).optDouble("currentTime");
        event(status, d -> d.optDouble("currentTime") >= t + 1);
        MediaHost.press("pause", 0);
        event(status, d -> d.optString("playerState").equals("PAUSED"));
        MediaHost.press("play", 0);
        event(status, d -> d.optString("playerState").equals("PLAYING"));
        assertTrue(control("pause", null).getBoolean("success"));
        double paused = event(status, d -> d.optString("playerState").equals("PAUSED")).optDouble("currentTime");
        assertEquals(paused, event(status, d -> true).optDouble("currentTime"), 0);
        assertTrue(control("volume", 40).getBoolean("success"));
        event(status, d -> d.optDouble("volume") == 0.4);
        // The renderer takes REL_TIME only as H:MM:SS and answers a seek past the end with a SOAP fault (711).
        assertTrue(control("seek", 999).getJSONObject("error").getString("message").startsWith("SOAP Seek failed: HTTP 500"));
        assertTrue(control("seek", 67.5).getBoolean("success"));
        event(status, d -> d.optDouble("currentTime") == 67 && d.optString("playerState").equals("PAUSED"));
        assertTrue(control("play", null).getBoolean("success"));
        assertEquals(SPEAKER_ID, Host.await(finished, 0, 15000).getJSONObject("data").getString("deviceId"));
        Host.pump(2500);
        assertEquals(1, Host.replies.stream().filter(r -> finished.equals(r.optString("callbackId"))).count());
        assertTrue(control("stop", null).getBoolean("success"));
        Host.pump(100);
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(MediaPlayerService.class, "castMode"));
    }

    private Map<String, JSONObject> discover(int count) throws Exception {
        JSONArray devices = Host.invoke("Cast", "discover", new JSONObject()).getJSONObject("data").getJSONArray("devices");
        assertEquals(devices.toString(), count, devices.length());
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < count; i++) byId.put(devices.getJSONObject(i).getString("id"), devices.getJSONObject(i));
        return byId;
    }

    /** Announces the TV until the passive listener has heard it, for up to 5 s. */
    private static void hear(MdnsResponder tv, List<String> heard) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; heard.isEmpty(); Thread.sleep(100)) {
            assertTrue("not heard", System.currentTimeMillis() < end);
            tv.announce();
        }
        assertEquals("cast:chromecast-c4._googlecast._tcp.local", heard.get(0));
    }

    /** Answers every packet to group:port with the given replies, as one more device would. */
    private void answer(String group, int port, byte[]... replies) throws IOException {
        MulticastSocket socket = new MulticastSocket(port);
        socket.joinGroup(InetAddress.getByName(group));
        extra.add(socket);
        new Thread(() -> {
            byte[] buf = new byte[1500];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    for (byte[] r : replies) socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                }
            } catch (IOException closed) {
                // done
            }
        }).start();
    }

    private static JSONObject device(String id) throws Exception {
        return new JSONObject().put("id", id).put("type", id.equals(SONOS_ID) ? "sonos" : "dlna")
            .put("host", id.equals(SONOS_ID) ? "127.0.0.3" : "127.0.0.2");
    }

    private static JSONObject cast(String id, String audioUrl) throws Exception {
        return Host.invoke("Cast", "cast", new JSONObject().put("device", device(id)).put("audioUrl", audioUrl).put("title", "T"));
    }

    private static JSONObject control(String action, Object value) throws Exception {
        return Host.invoke("Cast", "control", new JSONObject().put("device", device(SPEAKER_ID)).put("action", action).put("value", value));
    }

    private static String listen(String event) throws Exception {
        return Host.call("Cast", "addListener", new JSONObject().put("eventName", event));
    }

    /** The data of the next event to callbackId that passes test. */
    private JSONObject event(String callbackId, Predicate<JSONObject> test) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            JSONObject reply = Host.await(callbackId, seen, 15000);
            seen = Host.replies.indexOf(reply) + 1;
            if (test.test(reply.getJSONObject("data"))) return reply.getJSONObject("data");
        }
        throw new AssertionError("no such event");
    }

    private static int code(String url) throws IOException {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /** Silence, 8-bit mono at 1 kHz. */
    private static File wav(String name, int seconds) throws IOException {
        File file = new File(Files.createTempDirectory("cast").toFile(), name);
        int n = 1000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        Files.write(file.toPath(), b.array());
        return file;
    }
}
