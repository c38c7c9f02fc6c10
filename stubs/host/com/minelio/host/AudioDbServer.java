package com.minelio.host;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for TheAudioDB (www.theaudiodb.com), which is on the internet that no machine here reaches: a loopback
 * server on an ephemeral port over the "audiodb" artists of a data file ({strArtist, strArtistThumb, ...} as the real
 * API names them). /api/v1/json/{key}/search.php?s=NAME answers {"artists":[...]} with the artists of that name
 * (case-insensitive), or {"artists":null}.
 */
public class AudioDbServer extends NanoHTTPD {
    private final JSONArray artists;

    public AudioDbServer(JSONArray artists) throws IOException {
        super("127.0.0.1", 0);
        this.artists = artists;
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!session.getUri().matches("/api/v1/json/[^/]+/search\\.php")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        }
        String name = session.getParms().get("s");
        JSONArray found = new JSONArray();
        try {
            for (int i = 0; i < artists.length(); i++) {
                if (artists.getJSONObject(i).optString("strArtist").equalsIgnoreCase(name)) found.put(artists.get(i));
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json",
                new JSONObject().put("artists", found.length() > 0 ? found : JSONObject.NULL).toString());
        } catch (JSONException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
        }
    }
}
