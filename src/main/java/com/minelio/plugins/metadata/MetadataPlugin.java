/*
 * Exposes two Capacitor methods to the web layer: one fetches song lyrics from LRCLib and the
 * other fetches an artist thumbnail from TheAudioDB, each on a new background thread so the
 * blocking network calls stay off the caller's thread. getLyrics searches, sorts the results into
 * strict and loose candidate lists and picks one by a caller-supplied cycle index. It then fetches
 * that record's details and resolves with the lyrics plus the match count and chosen index, so the
 * caller can ask for the next match. Both methods send GET requests through makeHttpRequest and
 * read base URLs from plugin config, falling back to the public hosts. Missing input or a network
 * or parse failure rejects the call, while a lookup that finds nothing resolves with an error
 * field.
 */
package com.minelio.plugins.metadata;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Metadata")
public class MetadataPlugin extends Plugin {

    private static final String TAG = "MetadataPlugin";

    @PluginMethod
    public void getLyrics(PluginCall call) {
        String title = call.getString("title");
        String artist = call.getString("artist");
        String albumName = call.getString("albumName");
        int duration = call.getInt("duration", 0); // Durasi dalam detik
        int cycleIndex = call.getInt("cycleIndex", 0); // Indeks match yang dipilih user

        // Only title and artist are required; a null albumName is sent as an empty query value,
        // and a duration of 0 lets only items shorter than 3 seconds pass the strict duration test
        // below.
        if (title == null || artist == null) {
            call.reject("Title and artist are required.");
            return;
        }

        // The call is resolved or rejected from this thread, and every path below ends in one of
        // the two.
        new Thread(() -> {
            try {
                // Bangun URL pencarian dengan album_name (kosong jika tidak ada)
                String searchUrl = getConfig().getString("lrclibUrl", "https://lrclib.net") + "/api/search?track_name=" + URLEncoder.encode(title, "UTF-8") +
                                   "&artist_name=" + URLEncoder.encode(artist, "UTF-8") +
                                   "&album_name=" + URLEncoder.encode(albumName != null ? albumName : "", "UTF-8");
                
                Log.d(TAG, "Searching LRCLib for: " + artist + " - " + title + " (Duration: " + duration + "s)");
                String searchResponse = makeHttpRequest(searchUrl);
                JSONArray searchJsonArray = new JSONArray(searchResponse);

                JSONObject bestMatch = null;
                List<JSONObject> filteredMatches = new ArrayList<>(); // Inisialisasi list hasil filter
                int totalMatches = 0; // Inisialisasi totalMatches
                // When nothing matches, totalMatches and safeCycleIndex stay 0, and the not-found
                // response reports those values.
                int safeCycleIndex = 0;

                if (searchJsonArray.length() > 0) {
                    var strictMatchesList = new ArrayList<JSONObject>(); // List untuk strict matches
                    var loosePotentialMatchesList = new ArrayList<JSONObject>(); // List untuk loose matches

                    for (int i = 0; i < searchJsonArray.length(); i++) {
                        JSONObject item = searchJsonArray.getJSONObject(i);
                        // An item counts only if its synced or plain lyrics are present and not
                        // blank; items with neither are skipped, so they never add to
                        // totalMatches.
                        if ((!item.isNull("syncedLyrics") && item.getString("syncedLyrics").trim().length() > 0) || (!item.isNull("plainLyrics") && item.getString("plainLyrics").trim().length() > 0)) {
                            // Every item with lyrics goes into the loose list, and strict items
                            // also go into the strict list, so the strict list is always a subset
                            // that keeps the server's order.
                            loosePotentialMatchesList.add(item); // Tambahkan ke list loose jika punya lirik
                            // --- LOGIKA DINAMIS UNTUK FILTER DURASI DAN NAMA TRACK ---
                            double itemDuration = item.optDouble("duration", 0.0);
                            String itemTrackName = item.optString("trackName", "").toLowerCase();

                            // Filter Durasi: toleransi 3 detik
                            boolean durationMatch = Math.abs(itemDuration - duration) < 3;

                            // Filter Nama Track: case-insensitive, dan cukup "contains" (lebih dinamis)
                            // Ini akan menyamai "Daydreaming" dengan "Daydreaming", dan juga
                            // "Killing Me Softly With His Song" dengan "Killing Me Softly" atau sebaliknya.
                            boolean trackNameMatch = itemTrackName.contains(title.toLowerCase()) || title.toLowerCase().contains(itemTrackName);

                            // With a requested duration of 240, an item of 242.5 seconds passes
                            // (difference 2.5) but one of 243 does not. A missing trackName
                            // becomes an empty string, which every title contains, so for such an
                            // item only the duration decides.
                            if (durationMatch && trackNameMatch) {
                                strictMatchesList.add(item); // Tambahkan ke list strict
                            }
                        }
                    }

                    // Prioritaskan list yang punya isi
                    if (!strictMatchesList.isEmpty()) {
                        // Strict matches win whenever there is at least one, and the loose list is
                        // only a fallback; totalMatches counts whichever list was chosen, so the
                        // cycle index ranges over that list.
                        filteredMatches = strictMatchesList; // Gunakan strictMatchesList
                        totalMatches = filteredMatches.size();
                        Log.d(TAG, "Found " + filteredMatches.size() + " strict matches on LRCLib.");
                    } else if (!loosePotentialMatchesList.isEmpty()) { // Jika strict kosong, baru pakai loose
                        filteredMatches = loosePotentialMatchesList; // Gunakan loosePotentialMatchesList
                        totalMatches = filteredMatches.size();
                        Log.d(TAG, "No strict matches, falling back to " + filteredMatches.size() + " loose matches on LRCLib.");
                    } else {
                        totalMatches = 0; // Pastikan 0 jika kedua list kosong
                        Log.d(TAG, "No relevant matches with lyrics found on LRCLib.");
                    }

                    // Jika masih ada match, ambil sesuai cycleIndex
                    if (!filteredMatches.isEmpty()) {
                        // cycleIndex wraps around the match count, so a user tapping "next" past
                        // the last match returns to the first; for example, index 5 with 3 matches
                        // picks match 2, and index -1 (stepping back from the first) the last one.
                        safeCycleIndex = Math.floorMod(cycleIndex, filteredMatches.size());
                        bestMatch = filteredMatches.get(safeCycleIndex);
                    }
                }

                if (bestMatch != null) {
                    // Only the id is taken from the search result; the lyrics returned to the
                    // caller come from a second request to the get endpoint.
                    long lyricId = bestMatch.getLong("id");
                    String detailUrl = getConfig().getString("lrclibUrl", "https://lrclib.net") + "/api/get/" + lyricId;
                    String detailResponse = makeHttpRequest(detailUrl);
                    JSONObject detailJson = new JSONObject(detailResponse);

                    // Synced lyrics are preferred and plain lyrics are the fallback; the
                    // comparison with "null" catches the text optString yields for a JSON null
                    // value.
                    String lyrics = detailJson.optString("syncedLyrics", null);
                    if (lyrics == null || lyrics.isEmpty() || lyrics.equals("null")) {
                        lyrics = detailJson.optString("plainLyrics", null);
                    }

                    if (lyrics != null && !lyrics.isEmpty() && !lyrics.equals("null")) {
                        // SUCCESS, KIRIM TOTAL MATCHES DAN INDEKS MATCH
                        resolveLyrics(call, lyrics.trim(), null, totalMatches, safeCycleIndex);
                        return;
                    } else {
                        // A match with empty lyrics still resolves rather than rejects, and it
                        // carries the counts so the caller can cycle on to another match.
                        resolveLyrics(call, null, "Found match, but lyrics content is empty.", totalMatches, safeCycleIndex);
                        return;
                    }
                }

                Log.w(TAG, "Lyrics not found from LRCLib. Returning 'not found' error.");
                // Reached when the search returned no items or no item had lyrics; the response
                // has zero counts.
                resolveLyrics(call, null, "Lyrics not found from any source.", 0, 0);

            } catch (Exception e) {
                Log.e(TAG, "GetLyrics Network/Parsing Error", e);
                // Covers connection errors, timeouts, bodies that are not JSON and a match with no
                // id, and the exception message is passed on to the caller.
                call.reject("Failed to fetch lyrics: " + e.getMessage());
            }
        }).start();
    }

    // Helper untuk resolve lyrics dengan totalMatches dan matchIndex
    private void resolveLyrics(PluginCall call, String lyrics, String error, int totalMatches, int matchIndex) {
        // All four keys are set on every call, even when lyrics or error is null, so the caller
        // always receives the same shape.
        JSObject result = new JSObject();
        result.put("lyrics", lyrics);
        result.put("error", error);
        result.put("totalMatches", totalMatches);
        result.put("matchIndex", matchIndex); 
        call.resolve(result);
    }
    
    /**
     * Sends a blocking GET with 5-second connect and read timeouts. For an error status such as
     * 404, getInputStream throws an IOException, and that exception reaches the catch block of the
     * calling method.
     */
    private String makeHttpRequest(String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        try (InputStream inputStream = connection.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without separators, which drops the body's line breaks; the JSON
            // parsed from the result does not depend on them.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } finally {
            // Disconnecting in finally releases the connection even when opening the stream or
            // reading fails.
            connection.disconnect();
        }
    }

    @PluginMethod
    public void getArtistImage(PluginCall call) {
        String artistName = call.getString("artist");
        if (artistName == null) {
            call.reject("Artist name is required.");
            return;
        }

        new Thread(() -> {
            try {
                // Menggunakan API AudioDB
                String apiKey = "YOUR_AUDIODB_API_KEY";
                String urlString = getConfig().getString("audioDbUrl", "https://www.theaudiodb.com") + "/api/v1/json/" + apiKey + "/search.php?s=" + URLEncoder.encode(artistName, "UTF-8");

                String jsonResponse = makeHttpRequest(urlString);
                JSONObject json = new JSONObject(jsonResponse);
                JSONArray artistsArray = json.optJSONArray("artists");
                String imageUrl = null;

                // Only the first artist in the response is used; an absent or empty "artists"
                // array leaves imageUrl null.
                if (artistsArray != null && artistsArray.length() > 0) {
                    JSONObject artistObj = artistsArray.getJSONObject(0);
                    // Ambil thumbnail dari artis pertama
                    imageUrl = artistObj.optString("strArtistThumb", null);
                }

                JSObject result = new JSObject();
                if (imageUrl != null) {
                    result.put("imageUrl", imageUrl);
                    result.put("error", null);
                } else {
                    result.put("imageUrl", null);
                    result.put("error", "Could not find image for artist " + artistName);
                }
                // When no image is found, the call resolves with an error message instead of
                // rejecting; only exceptions lead to a rejection.
                call.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "Error fetching artist image", e);
                call.reject("Failed to fetch artist image: " + e.getMessage());
            }
        }).start();
    }
}
