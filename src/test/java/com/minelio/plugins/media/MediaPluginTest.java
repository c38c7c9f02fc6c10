/*
 * Tests the Media plugin's player service under Robolectric, using short generated WAV files. They
 * cover queue playback and advance, repeat modes, presses that arrive while the player is still
 * preparing, audio-focus changes, errors, the equalizer, skip events and artwork. `start`
 * registers one listener per event name; `mark` moves a cursor into `Host.replies`, and `event`
 * scans forward from that cursor for the next event with the wanted name. Lock-screen keys go
 * through `MediaHost.press`, and service internals are read by reflection through the static
 * `instance`.
 */
package com.minelio.plugins.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;

import com.minelio.host.Host;
import com.minelio.host.MediaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Maps each listener's callback id to its event name, so `event` can tell replies apart.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * Index into `Host.replies` where `event` resumes scanning; `mark` resets it to the current
     * end.
     */
    private int from;

    @After
    public void finish() {
        Host.finish();
    }

    /** A real WAV file (8 kHz, 8-bit mono PCM) of the given length. */
    private String wav(String name, int seconds) throws Exception {
        // One byte per sample at 8000 samples a second, so a 2-second file has 16000 data bytes
        // after the 44-byte header.
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 + n (file length minus 8), a 16-byte fmt chunk,
        // format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000, block align 1, 8 bits, then the data
        // size n.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        // Unsigned 8-bit samples centred on 128 with amplitude 60, so values stay within 68..188
        // and never wrap.
        for (int i = 0; i < n; i++) b.put((byte) (128 + 60 * Math.sin(i * 0.35)));
        File file = new File(dir.getRoot(), name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file.getPath();
    }

    private JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject reply = Host.invoke("Media", method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // `optJSONObject` gives null when a reply carries no data.
        return reply.optJSONObject("data");
    }

    private JSONObject state() throws Exception {
        return ok("getPlaybackState", new JSONObject());
    }

    private void start() throws Exception {
        Host.start(null);
        // Every event name used by the tests is registered, whether or not a given test waits on
        // it.
        for (String e : new String[] {"playstatechanged", "timeupdate", "canplay", "ended", "error", "queueadvanced", "skipnext", "skipprevious"}) {
            listeners.put(Host.call("Media", "addListener", new JSONObject().put("eventName", e)), e);
        }
        // The pump lets the listener registrations settle before a test acts.
        Host.pump(100);
    }

    private void mark() {
        from = Host.replies.size();
    }

    /** The next event of that name (since mark() or the last one found), waiting up to 20 s. */
    private JSONObject event(String name) {
        long end = System.currentTimeMillis() + 20000;
        // The loop's `from++` skips each reply that belongs to another listener; when caught up,
        // it pumps in 20 ms steps until the deadline.
        for (; ; from++) {
            while (from >= Host.replies.size()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no " + name);
                Host.pump(20);
            }
            JSONObject reply = Host.replies.get(from);
            if (name.equals(listeners.get(reply.optString("callbackId")))) {
                // `return` bypasses the loop's increment, so the cursor is moved past the match
                // here; the next call then finds a later event.
                from++;
                return reply.optJSONObject("data");
            }
        }
    }

    private static JSONObject o(Object... kv) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) json.put((String) kv[i], kv[i + 1]);
        return json;
    }

    private void press(String key, long positionMs) {
        // The mark is taken before the press, so only events caused by the press are searched.
        mark();
        MediaHost.press(key, positionMs);
        Host.pump(100);
    }

    @Test
    public void playsTheQueueAndAnswersTheLockScreen() throws Exception {
        start();
        ok("create", new JSONObject());
        String a = wav("a", 2), b = wav("b", 5);
        // The middle entry has no url; `b` is later reported at index 1, so that entry is expected
        // not to count.
        ok("setQueue", o("tracks", new JSONArray().put(o("url", a)).put(o("title", "no url")).put(o("url", b)), "startIndex", 0));
        mark();
        // Loads without playing and starts at 1000 ms: the 2-second file must report duration 2,
        // current time 1 and not playing.
        ok("load", o("url", a, "shouldPlay", false, "seekTimeMs", 1000));
        assertEquals(2.0, event("canplay").getDouble("duration"), 0.01);
        JSONObject s = state();
        assertEquals(a, s.getString("trackUrl"));
        assertEquals(0, s.getInt("index"));
        assertFalse(s.getBoolean("isPlaying"));
        assertEquals(1, s.getInt("currentTime"));
        assertEquals(2, s.getInt("duration"));

        mark();
        ok("play", new JSONObject());
        assertTrue(event("playstatechanged").getBoolean("isPlaying"));
        assertTrue(state().getBoolean("isPlaying"));
        mark();
        ok("pause", new JSONObject());
        assertFalse(event("playstatechanged").getBoolean("isPlaying"));
        ok("seek", o("time", 0));
        assertEquals(0, state().getInt("currentTime"));
        ok("setVolume", o("volume", 0.5));
        // The service's `player` field is read by reflection to check that volume 0.5 reached the
        // left channel.
        MediaPlayer player = ReflectionHelpers.getField(service(), "player");
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);

        mark();
        ok("play", new JSONObject());
        // Playback restarts from 0, so the first time update is under 1 s; the 2-second track then
        // ends and the queue moves on to `b`.
        assertTrue(event("timeupdate").getDouble("currentTime") < 1);
        JSONObject advanced = event("queueadvanced");
        assertEquals(b, advanced.getString("trackUrl"));
        assertEquals(1, advanced.getInt("index"));
        double time = event("timeupdate").getDouble("currentTime");
        // Two rising time updates show `b` is actually playing after the advance.
        assertTrue(event("timeupdate").getDouble("currentTime") > time);

        // A previous press just after the advance goes back to index 0; the next press returns to
        // `b`.
        press("previous", 0);
        assertEquals(0, event("queueadvanced").getInt("index"));
        press("next", 0);
        assertEquals(b, event("queueadvanced").getString("trackUrl"));
        press("pause", 0);
        assertFalse(state().getBoolean("isPlaying"));
        press("seek", 4000);
        assertEquals(4, state().getInt("currentTime"));
        // At 4 s into `b`, previous is expected to restart the track at 0 and keep index 1.
        press("previous", 0);
        s = state();
        assertEquals(0, s.getInt("currentTime"));
        assertEquals(1, s.getInt("index"));
        // From 4 s of a 5-second track, playback ends after about a second; `b` is the last entry,
        // so the player stops at index 1.
        press("seek", 4000);
        press("play", 0);
        assertTrue(state().getBoolean("isPlaying"));
        assertEquals(b, event("ended").getString("trackUrl"));
        s = state();
        assertEquals(1, s.getInt("index"));
        assertFalse(s.getBoolean("isPlaying"));
    }

    @Test
    public void repeatOneRestartsAndRepeatAllWraps() throws Exception {
        start();
        ok("create", new JSONObject());
        String a = wav("a", 1), b = wav("b", 1);
        JSONArray tracks = new JSONArray().put(o("url", a)).put(o("url", b));
        // Two 1-second tracks make repeat-one restarts show up quickly.
        ok("setQueue", o("tracks", tracks, "startIndex", 0, "repeatMode", "one"));
        mark();
        ok("load", o("url", a));
        // The first state change is the start; the next one is expected to be `a` starting again
        // after it ends.
        event("playstatechanged");
        assertEquals(a, event("playstatechanged").getString("trackUrl"));
        JSONObject s = state();
        assertEquals(a, s.getString("trackUrl"));
        assertEquals(0, s.getInt("index"));
        assertTrue(s.getBoolean("isPlaying"));
        // With repeat all and `b` at index 1 as the last entry, the end of `b` is expected to wrap
        // to `a`.
        ok("setQueue", o("tracks", tracks, "startIndex", 1, "repeatMode", "all"));
        mark();
        ok("load", o("url", b));
        assertEquals(a, event("queueadvanced").getString("trackUrl"));
    }

    @Test
    public void playPauseOrSeekWhilePreparingAndAPauseAfterAFocusLossHold() throws Exception {
        // Like the phone's decoder, the player fails a start before it is prepared (error -38).
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            start();
            ok("create", new JSONObject());
            String a = wav("a", 3);
            // Duration 3000 ms and a 600 ms preparation delay keep the player preparing long
            // enough for presses to land before `canplay`.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + a), new ShadowMediaPlayer.MediaInfo(3000, 600));
            mark();
            ok("load", o("url", a, "shouldPlay", false));
            // Play is pressed while the player is still preparing; it is expected to be held and
            // applied once the player is prepared.
            press("play", 0);
            event("canplay");
            assertTrue(state().getBoolean("isPlaying"));

            AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(Host.activity().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            // After a transient loss, regaining focus is expected to resume playback.
            assertTrue(state().getBoolean("isPlaying"));
            ok("pause", new JSONObject());
            // After an explicit pause, a duck loss followed by a gain must not restart playback.
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertFalse(state().getBoolean("isPlaying"));

            mark();
            ok("load", o("url", a));
            // A seek and a pause while this load is preparing are expected to take effect after
            // `canplay`: paused at 2 s.
            press("seek", 2000);
            press("pause", 0);
            event("canplay");
            JSONObject s = state();
            assertFalse(s.getBoolean("isPlaying"));
            assertEquals(2, s.getInt("currentTime"));
        } finally {
            // Cleared in `finally` so later tests do not inherit the emulated invalid-state
            // failures.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void errorsEqualizerArtworkAndControlsWithoutAQueue() throws Exception {
        start();
        JSONObject reply = Host.invoke("Media", "play", new JSONObject());
        // Before `create` there is no service, so controls are refused.
        assertEquals("Service not bound", reply.getJSONObject("error").getString("message"));
        ok("create", new JSONObject());
        File bad = dir.newFile("bad.mp3");
        // Text in an mp3 file cannot be played, so loading it is expected to emit an `error` event
        // carrying its url.
        Files.writeString(bad.toPath(), "not audio");
        mark();
        ok("load", o("url", bad.getPath()));
        assertEquals(bad.getPath(), event("error").getString("trackUrl"));

        String a = wav("a", 2);
        mark();
        ok("load", o("url", a, "shouldPlay", false));
        event("canplay");
        // Pairs of band index and gain in dB; bands 10 and -1 fall outside the ten bands.
        for (Object[] band : new Object[][] {{1, 20}, {2, -20}, {3, 4.5}, {10, 5}, {-1, 5}}) {
            ok("setEqBand", o("bandIndex", band[0], "gainDb", band[1]));
        }
        Equalizer eq = ReflectionHelpers.getField(service(), "equalizer");
        // Gains are expected in millibels and limited to ±1500: 20 dB gives 1500, -20 dB gives
        // -1500, and 4.5 dB gives 450.
        assertEquals(1500, eq.getBandLevel((short) 1));
        assertEquals(-1500, eq.getBandLevel((short) 2));
        assertEquals(450, eq.getBandLevel((short) 3));
        // The stored levels have ten entries, and the out-of-range calls leave every other entry
        // at 0.
        assertArrayEquals(new short[] {0, 1500, -1500, 450, 0, 0, 0, 0, 0, 0}, ReflectionHelpers.getField(service(), "eqBandLevels"));

        ok("updatePlaybackControls", o("canSkipNext", true));
        long actions = MediaHost.controller().getPlaybackState().getActions();
        // Masks out all but the two skip actions: only skip-next is expected, since only
        // `canSkipNext` was set.
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, actions & (PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        press("next", 0);
        // Skip presses are expected to come back as `skipnext` and `skipprevious` events carrying
        // the loaded track's url.
        assertEquals(a, event("skipnext").getString("trackUrl"));
        press("previous", 0);
        assertEquals(a, event("skipprevious").getString("trackUrl"));
        AudioManager audio = Host.activity().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        press("volumeUp", 0);
        // Each volume key is expected to move the music stream by one step: 5 up to 6, then back
        // to 5.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press("volumeDown", 0);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Notification id 1 is expected to show only the small icon until artwork is supplied.
        Notification shown = shadowOf(Host.activity().getSystemService(NotificationManager.class)).getNotification(1);
        assertNull(shown.getLargeIcon());
        assertEquals(R.drawable.ic_stat_name, shown.getSmallIcon().getResId());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4×4 PNG, Base64-encoded without line breaks and tagged with the loaded track's url, is
        // expected to add a large icon.
        ok("updateArtwork", o("artwork", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "trackUrl", a));
        assertNotNull(shadowOf(Host.activity().getSystemService(NotificationManager.class)).getNotification(1).getLargeIcon());
    }

    private static MediaPlayerService service() {
        // Reads the service's static `instance` by reflection, so the tests can inspect its
        // private fields.
        return ReflectionHelpers.getStaticField(MediaPlayerService.class, "instance");
    }
}
