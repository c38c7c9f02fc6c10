package com.minelio.host;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for LRCLib (lrclib.net), which is on the internet that no machine here reaches: a loopback server on an
 * ephemeral port over the "lrclib" records of a data file, each named as the real API names them. /api/search
 * (track_name, artist_name, album_name; case-insensitive, each contained in the record's field, an absent or empty
 * one matching all) answers the matching records; /api/get/{id} answers the first record with that id.
 */
public class LrclibServer extends NanoHTTPD {
    private static final String[] FIELDS = {"id", "trackName", "artistName", "albumName", "duration", "instrumental", "plainLyrics", "syncedLyrics"};
    private final JSONArray tracks;

    public LrclibServer(JSONArray tracks) throws IOException {
        super("127.0.0.1", 0);
        this.tracks = tracks;
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, String> query = session.getParms();
        JSONArray found = new JSONArray();
        try {
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i), entry = new JSONObject();
                for (String field : FIELDS) entry.put(field, track.has(field) ? track.get(field) : JSONObject.NULL);
                if (uri.equals("/api/get/" + track.get("id"))) return newFixedLengthResponse(Response.Status.OK, "application/json", entry.toString());
                if (uri.equals("/api/search") && matches(track, "trackName", query.get("track_name"))
                    && matches(track, "artistName", query.get("artist_name")) && matches(track, "albumName", query.get("album_name"))) {
                    found.put(entry);
                }
            }
        } catch (JSONException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
        }
        if (uri.equals("/api/search")) return newFixedLengthResponse(Response.Status.OK, "application/json", found.toString());
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json",
            "{\"code\":404,\"name\":\"TrackNotFound\",\"message\":\"Failed to find specified track\"}");
    }

    private static boolean matches(JSONObject track, String field, String value) {
        return value == null || track.optString(field).toLowerCase().contains(value.toLowerCase());
    }
}
