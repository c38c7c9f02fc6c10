/*
 * Tests the Cast plugin against a simulated receiver under Robolectric: casting a local file,
 * reporting status and finishing, passing controls on, and handling lock-screen presses. Each test
 * starts the host and registers `status` and `finished` listeners before it runs. Calls go through
 * `Host.invoke` or `Host.call`, and `Host.pump` lets the receiver progress for a given number of
 * milliseconds. Results are read back in two ways: the simulated receiver's published state, and
 * the event replies that `events` picks out of `Host.replies` by callback id.
 */
package com.minelio.plugins.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.SimulatedReceiver;
import com.minelio.host.Host;
import com.minelio.host.MediaHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {
    /**
     * Device description sent with every cast and control call; its `id` is the route id the
     * receiver is expected to report.
     */
    private JSONObject device;
    /**
     * Callback ids returned by `addListener`, used by `events` to pick this test's events out of
     * every reply.
     */
    private String status, finished;

    @Before
    public void start() throws Exception {
        device = new JSONObject().put("id", "cast:Living-Room").put("type", "chromecast").put("name", "Living Room")
            .put("host", "127.0.0.1").put("port", 8009);
        // The host must be running before `listen`, because registering a listener goes through
        // `Host.call`.
        Host.start(null);
        status = listen("status");
        finished = listen("finished");
    }

    @After
    public void finish() {
        Host.finish();
    }

    @Test
    public void castsLocalFileReportsStatusAndFinishesOnce() throws Exception {
        File song = song();
        // A 3-second duration means the track can end inside the later 6000 ms pump, so a
        // `finished` event is due.
        assertTrue(cast(song.getPath(), 3).getJSONObject("data").getBoolean("success"));
        SimulatedReceiver receiver = SimulatedReceiver.latest();
        assertEquals("cast:Living-Room", receiver.getRouteId());
        assertEquals("CC1AD845", receiver.getApplicationId());
        assertEquals(1, receiver.getFetchedUrls().size());
        // The local path is expected to be fetched through an http URL on the loopback address,
        // not read as a file.
        assertTrue(receiver.getFetchedUrls().get(0).startsWith("http://127.0.0.1:"));
        Host.pump(6000);
        List<JSONObject> playing = new ArrayList<>();
        // Keeps only PLAYING statuses; at least three are expected, with `currentTime` rising at
        // least 1.5 s from the first to the last.
        for (JSONObject s : events(status)) if (s.getString("playerState").equals("PLAYING")) playing.add(s);
        assertTrue(playing.size() >= 3);
        assertTrue(playing.get(playing.size() - 1).getDouble("currentTime") - playing.get(0).getDouble("currentTime") >= 1.5);
        // Many status events arrive, but `finished` must fire exactly once.
        assertEquals(1, events(finished).size());
        assertEquals("cast:Living-Room", events(finished).get(0).getString("deviceId"));
    }

    @Test
    public void controlsReachTheReceiverAndErrorsReject() throws Exception {
        // No cast has started yet, so a control has no session to act on and is refused.
        assertEquals("No active Cast session", error(Host.invoke("Cast", "control", control("pause", null))));
        // A missing source file is expected to surface as an error whose message contains HTTP
        // 404.
        assertTrue(error(cast("/no/such/song.mp3", 60)).contains("HTTP 404"));
        cast(song().getPath(), 60);
        assertEquals("PAUSED", afterControl("pause", null).getString("playerState"));
        assertEquals(30.0, afterControl("seek", 30.0).getDouble("currentTime"), 0.01);
        // The volume control takes a percentage: 40 is expected to become a receiver volume of
        // 0.4.
        assertEquals(0.4, afterControl("volume", 40.0).getDouble("volume"), 0.001);
        assertEquals("PLAYING", afterControl("play", null).getString("playerState"));
        afterControl("stop", null);
        // Stopping is expected to leave the receiver idle with reason CANCELED, and the 1500 ms
        // pump checks that no `finished` event follows.
        assertEquals(MediaStatus.IDLE_REASON_CANCELED, SimulatedReceiver.latest().getPublishedStatus().getIdleReason());
        Host.pump(1500);
        assertTrue(events(finished).isEmpty());
    }

    @Test
    public void lockScreenControlsReachTheReceiver() throws Exception {
        // The Media plugin is created first, because this test drives the cast through `MediaHost`
        // presses instead of Cast controls.
        Host.invoke("Media", "create", new JSONObject());
        String next = listen("skipnext"), previous = listen("skipprevious");
        cast(song().getPath(), 60);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, afterPress("pause", 0).getPlayerState());
        assertEquals(10000, afterPress("seek", 10000).getStreamPosition());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, afterPress("play", 0).getPlayerState());
        // One volume-down press is expected to leave a stream volume of 0.95.
        assertEquals(0.95, afterPress("volumeDown", 0).getStreamVolume(), 0.001);
        afterPress("next", 0);
        afterPress("previous", 0);
        // Skip presses are not sent to the receiver; they are expected to come back as exactly one
        // Cast `skipnext` and one `skipprevious` event.
        assertEquals(1, events(next).size());
        assertEquals(1, events(previous).size());
        // A stop from the session controller's transport controls is expected to cancel playback
        // on the receiver as well.
        MediaHost.controller().getTransportControls().stop();
        Host.pump(300);
        assertEquals(MediaStatus.IDLE_REASON_CANCELED, SimulatedReceiver.latest().getPublishedStatus().getIdleReason());
    }

    /** Presses a lock-screen control, and returns the receiver's status after it. */
    private static MediaStatus afterPress(String key, long positionMs) {
        MediaHost.press(key, positionMs);
        // Gives the press 300 ms to reach the receiver before its published status is read.
        Host.pump(300);
        return SimulatedReceiver.latest().getPublishedStatus();
    }

    private String listen(String event) throws Exception {
        // Returns the callback id under which events of that name appear in `Host.replies`.
        return Host.call("Cast", "addListener", new JSONObject().put("eventName", event));
    }

    private static File song() throws Exception {
        File song = File.createTempFile("song", ".mp3");
        song.deleteOnExit();
        // 4096 zero bytes are written so the file exists and can be served.
        Files.write(song.toPath(), new byte[4096]);
        return song;
    }

    private JSONObject cast(String path, double duration) throws Exception {
        return Host.invoke("Cast", "cast", new JSONObject().put("device", device).put("audioUrl", path)
            .put("title", "Song").put("duration", duration).put("trackId", "t1"));
    }

    private JSONObject control(String action, Double value) throws Exception {
        // Actions without an argument pass null, and org.json's `put` removes a key whose value is
        // null, so no `value` is sent.
        return new JSONObject().put("device", device).put("action", action).put("value", value);
    }

    /** Runs a control, and returns the last status event after it. */
    private JSONObject afterControl(String action, Double value) throws Exception {
        JSONObject reply = Host.invoke("Cast", "control", control(action, value));
        // The reply text is the failure message, so a refused control shows its error.
        assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("success"));
        Host.pump(300);
        List<JSONObject> all = events(status);
        // Status events build up over the whole test, so the last one is the freshest after the
        // 300 ms pump.
        return all.get(all.size() - 1);
    }

    private static String error(JSONObject reply) throws Exception {
        // Only used on replies expected to fail; asserting `success` false first keeps the message
        // lookup meaningful.
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private static List<JSONObject> events(String callbackId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Collects the `data` payloads in reply order; replies without a callback id, or with
        // another one, are skipped.
        for (JSONObject r : Host.replies) if (callbackId.equals(r.optString("callbackId"))) out.add(r.getJSONObject("data"));
        return out;
    }
}
