/*
 * Tests the Download plugin under Robolectric against a local `MusicServer` that serves two copies
 * of the same random song. It covers chunked downloads with progress events and a `downloads.db`
 * row, and disk-usage totals. It also checks that delete calls refuse paths outside the audio
 * folder, that a running transfer can be cancelled while a second start of it is refused, and that
 * bad input and HTTP errors are rejected. The server is stopped after the host in `@After`.
 */
package com.minelio.plugins.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelio.host.Host;
import com.minelio.host.MusicServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadPluginTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 300,000 bytes of song data, compared byte for byte with each downloaded file.
     */
    private final byte[] song = new byte[300_000];
    private MusicServer server;
    private String base;
    private File audio;

    @Before
    public void start() throws Exception {
        File dir = tmp.newFolder();
        // Seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(song);
        Files.write(new File(dir, "a.mp3").toPath(), song);
        // Same bytes under a second name, so the slow path can be served alongside the normal one.
        Files.write(new File(dir, "slow.mp3").toPath(), song);
        server = new MusicServer(dir, "secret", 0);
        server.slow = "/slow.mp3";
        // Requests go to loopback on whatever port the server reports.
        base = "http://127.0.0.1:" + server.getListeningPort() + "/";
        // Downloads are expected under the app's files directory, in `audio`.
        audio = new File(Host.start(null).getFilesDir(), "audio");
    }

    @After
    public void stop() {
        Host.finish();
        server.stop();
    }

    private static JSONObject options(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    private JSONObject download(long trackId, String file, String token, int concurrency) throws Exception {
        return Host.invoke("Download", "downloadTrack", options("trackId", trackId, "url", base + file,
            "serverId", "s1", "token", token, "concurrency", concurrency));
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    private int rows() {
        // Flag 0 is `OPEN_READWRITE`; the database is opened fresh on each call and closed by
        // try-with-resources, so it sees committed rows.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.activity().getDatabasePath("downloads.db").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT COUNT(*) FROM downloads", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void downloadsCountsAndDeletes() throws Exception {
        String events = Host.call("Download", "addListener", options("eventName", "progress"));
        JSONObject reply = download(1, "a.mp3", "secret", 4);
        // Files are expected at `audio/<serverId>/<trackId>.mp3`, here `audio/s1/1.mp3`.
        File one = new File(audio, "s1/1.mp3");
        assertEquals(one.getPath(), reply.getJSONObject("data").getString("localPath"));
        assertArrayEquals(song, Files.readAllBytes(one.toPath()));
        // With concurrency 4 this file is expected to be fetched in three range requests.
        assertEquals(3, server.ranges.size());
        // Waiting from index 0 returns the first progress event, which must already carry the full
        // 300,000-byte total.
        JSONObject progress = Host.await(events, 0, 1000).getJSONObject("data");
        assertEquals(1, progress.getLong("trackId"));
        assertEquals(song.length, progress.getLong("total"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.activity().getDatabasePath("downloads.db").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT serverId, localPath, size FROM downloads WHERE trackId = ?", new String[] {"1"})) {
            assertTrue(c.moveToFirst());
            assertEquals("s1", c.getString(0));
            assertEquals(one.getPath(), c.getString(1));
            assertEquals(song.length, c.getLong(2));
        }

        // The same file is fetched again as track 2 with one connection, which must give identical
        // bytes.
        File two = new File(download(2, "a.mp3", "secret", 1).getJSONObject("data").getString("localPath"));
        assertArrayEquals(song, Files.readAllBytes(two.toPath()));
        JSONObject usage = Host.invoke("Download", "getDiskUsage", new JSONObject()).getJSONObject("data");
        // Two copies give 600,000 bytes across 2 files.
        assertEquals(2 * song.length, usage.getLong("bytes"));
        assertEquals(2, usage.getLong("files"));

        // Deleting track 1 removes its file and one row, leaving track 2's row.
        reply = Host.invoke("Download", "deleteDownload", options("trackId", 1, "serverId", "s1", "url", base + "a.mp3"));
        assertTrue(reply.getJSONObject("data").getBoolean("success"));
        assertFalse(one.exists());
        assertEquals(1, rows());

        File outside = tmp.newFile("keep.mp3");
        // `../keep.mp3` resolves to the files directory, outside `audio`; both it and a file under
        // the temporary folder must be refused and left in place.
        File sneaky = new File(audio, "../keep.mp3");
        Files.write(sneaky.toPath(), song);
        reply = Host.invoke("Download", "deleteDownloadFiles", options("localPaths",
            new JSONArray().put(outside.getPath()).put(sneaky.getPath())));
        assertEquals(0, reply.getJSONObject("data").getInt("deleted"));
        assertEquals(2, reply.getJSONObject("data").getInt("failed"));
        assertTrue(outside.exists() && sneaky.exists());

        // Clearing removes track 2's file and every remaining row.
        assertTrue(Host.invoke("Download", "clearAllDownloads", new JSONObject()).getJSONObject("data").getBoolean("success"));
        assertFalse(two.exists());
        assertEquals(0, rows());
    }

    @Test
    public void cancelsARunningTransferAndRefusesASecondStart() throws Exception {
        String events = Host.call("Download", "addListener", options("eventName", "progress"));
        // `Host.call` starts the download without waiting; waiting for a progress event makes sure
        // the slow transfer is under way before the second start.
        String call = Host.call("Download", "downloadTrack", options("trackId", 3, "url", base + "slow.mp3", "token", "secret", "concurrency", 1));
        Host.await(events, 0, 10000);
        // A second start for the same track while one runs is refused.
        assertEquals("Download already in progress", error(download(3, "slow.mp3", "secret", 1)));
        assertTrue(Host.invoke("Download", "cancelDownload", options("trackId", 3)).getJSONObject("data").getBoolean("success"));
        // Cancelling makes the first call fail with `cancelled`.
        assertEquals("cancelled", error(Host.await(call)));
        assertFalse(new File(audio, "server/3.mp3").exists());
    }

    @Test
    public void rejectsBadCallsMissingFilesAndWrongTokens() throws Exception {
        assertEquals("trackId required", error(Host.invoke("Download", "downloadTrack", options("url", base + "a.mp3"))));
        assertEquals("url required", error(Host.invoke("Download", "downloadTrack", options("trackId", 4))));
        // A missing file gives HTTP 404 and no partial file.
        assertEquals("HTTP 404", error(download(5, "missing.mp3", "secret", 4)));
        assertFalse(new File(audio, "s1/5.mp3").exists());
        // A wrong token gives HTTP 401, again with no file left.
        assertEquals("HTTP 401", error(download(6, "a.mp3", "wrong", 4)));
        assertFalse(new File(audio, "s1/6.mp3").exists());
    }
}
