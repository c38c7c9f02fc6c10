/*
 * Tests the Metadata plugin against local lyrics and artist-image servers seeded with JSON
 * records. Each test calls start() first, which starts both servers and then Host with plugin
 * options pointing lrclibUrl and audioDbUrl at them. finish() shuts Host and both servers down
 * after every test. Requests go through Host.invoke, and assertLyrics reads the text, totalMatches
 * and matchIndex from each reply's data object.
 */
package com.minelio.plugins.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minelio.host.AudioDbServer;
import com.minelio.host.Host;
import com.minelio.host.LrclibServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataPluginTest {
    private LrclibServer lrclib;
    private AudioDbServer audioDb;

    /**
     * lrclibPath is appended to the lyrics server's URL only, so a test can aim lyric requests at
     * a failing path while image lookups still reach the working server.
     */
    private void start(String lrclibPath) throws Exception {
        // Loose first: only the strict rule puts record 2 at index 0. Record 5 by id is the first one, without lyrics.
        lrclib = new LrclibServer(new JSONArray("[{id:1,trackName:'Tide (Live)',artistName:'Lio',duration:260,syncedLyrics:'[00:01.00]live'},"
            + "{id:2,trackName:'Tide',artistName:'Lio',duration:200,syncedLyrics:'[00:01.00]tide',plainLyrics:'tide'},"
            + "{id:3,trackName:'Tide',artistName:'Lio',duration:202,plainLyrics:'plain tide'},{id:4,trackName:'Tide',artistName:'Lio',duration:200},"
            + "{id:5,trackName:'Hollow',artistName:'Ana'},{id:5,trackName:'Hollow',artistName:'Lio',plainLyrics:'hollow'}]"));
        audioDb = new AudioDbServer(new JSONArray("[{strArtist:'Lio',strArtistThumb:'http://127.0.0.1/lio.jpg'}]"));
        Host.start(new JSONObject().put("plugins", new JSONObject().put("Metadata", new JSONObject()
            .put("lrclibUrl", lrclib.url() + lrclibPath).put("audioDbUrl", audioDb.url()))));
    }

    @After
    public void finish() {
        Host.finish();
        lrclib.stop();
        audioDb.stop();
    }

    private static JSONObject lyrics(String options) throws Exception {
        return Host.invoke("Metadata", "getLyrics", new JSONObject(options));
    }

    /**
     * Checks one lyrics reply against the expected text, match count and chosen index.
     */
    private static void assertLyrics(String text, int total, int index, JSONObject reply) throws Exception {
        JSONObject data = reply.getJSONObject("data");
        // When data.lyrics is null the error string is compared instead, so one expected text
        // covers both found lyrics and the plugin's not-found messages.
        assertEquals(text, data.isNull("lyrics") ? data.getString("error") : data.getString("lyrics"));
        assertEquals(total, data.getInt("totalMatches"));
        assertEquals(index, data.getInt("matchIndex"));
    }

    @Test
    public void getLyricsTakesStrictMatchesFirstAndCyclesThroughThem() throws Exception {
        start("");
        assertLyrics("[00:01.00]tide", 2, 0, lyrics("{title:'Tide',artist:'Lio',duration:200}"));
        assertLyrics("plain tide", 2, 1, lyrics("{title:'Tide',artist:'Lio',duration:200,cycleIndex:1}"));
        // A cycleIndex past the end is expected to wrap: 2 with 2 matches comes back as index 0.
        assertLyrics("[00:01.00]tide", 2, 0, lyrics("{title:'Tide',artist:'Lio',duration:200,cycleIndex:2}"));
        // A duration far from 200 is expected to widen the set to three matches, with record 3's
        // plain lyrics third.
        assertLyrics("plain tide", 3, 2, lyrics("{title:'Tide',artist:'Lio',duration:100,cycleIndex:2}"));
    }

    @Test
    public void getLyricsResolvesEmptyAndMissingLyricsAndRejectsWithoutTitleOrArtist() throws Exception {
        start("");
        assertLyrics("Found match, but lyrics content is empty.", 1, 0, lyrics("{title:'Hollow',artist:'Lio'}"));
        // Not finding anything still gives a data reply, with zero counts, unlike the calls below
        // that lack title or artist and fail outright.
        assertLyrics("Lyrics not found from any source.", 0, 0, lyrics("{title:'Nothing',artist:'Lio'}"));
        assertFalse(lyrics("{artist:'Lio'}").getBoolean("success"));
        assertFalse(lyrics("{title:'Tide'}").getBoolean("success"));
    }

    @Test
    public void getLyricsRejectsOnServerError() throws Exception {
        // With '/down' added to the lyrics URL, the test expects the server request to fail and
        // the plugin to reject the call.
        start("/down");
        JSONObject reply = lyrics("{title:'Tide',artist:'Lio'}");
        assertFalse(reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("error").getString("message").startsWith("Failed to fetch lyrics"));
    }

    @Test
    public void getArtistImageReturnsFirstThumbOrError() throws Exception {
        start("");
        // The lower-case 'lio' is expected to find the 'Lio' record.
        JSONObject data = Host.invoke("Metadata", "getArtistImage", new JSONObject("{artist:'lio'}")).getJSONObject("data");
        assertEquals("http://127.0.0.1/lio.jpg", data.getString("imageUrl"));
        data = Host.invoke("Metadata", "getArtistImage", new JSONObject("{artist:'Nobody'}")).getJSONObject("data");
        assertTrue(data.isNull("imageUrl"));
        assertEquals("Could not find image for artist Nobody", data.getString("error"));
    }
}
