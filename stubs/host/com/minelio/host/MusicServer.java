package com.minelio.host;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the user's music server, which can't be had here: it serves the files of one folder over HTTP on
 * loopback, honours "Range: bytes=a-b" (206 with Content-Range), answers 404 for a missing file and, when given a
 * token, 401 to a request without "Authorization: Bearer <token>". The file named by {@link #slow} is sent at about
 * 40 KB/s, so that a transfer can be stopped midway.
 */
public final class MusicServer extends NanoHTTPD {
    private final File dir;
    private final String token;
    /** A path (e.g. "/slow.mp3") sent slowly, or null. */
    public volatile String slow;
    /** The Range header of every ranged request, in order. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();

    /** Serves dir on 127.0.0.1:port (0: any free port); a null or empty token lets every request in. */
    public MusicServer(File dir, String token, int port) throws IOException {
        super("127.0.0.1", port);
        this.dir = dir;
        this.token = token;
        start(SOCKET_READ_TIMEOUT, false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (token != null && !token.isEmpty() && !("Bearer " + token).equals(session.getHeaders().get("authorization"))) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
        }
        File file = new File(dir, session.getUri());
        if (!file.isFile()) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        long total = file.length();
        long from = 0;
        long to = total - 1;
        String range = session.getHeaders().get("range");
        boolean ranged = range != null && range.startsWith("bytes=");
        if (ranged) {
            ranges.add(range);
            String[] ends = range.substring(6).split("-", -1);
            from = Long.parseLong(ends[0]);
            if (!ends[1].isEmpty()) to = Math.min(to, Long.parseLong(ends[1]));
        }
        InputStream body;
        try {
            body = new FileInputStream(file);
            body.skip(from);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
        if (session.getUri().equals(slow)) body = new FilterInputStream(body) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.read(b, off, Math.min(len, 4096));
            }
        };
        Response response = newFixedLengthResponse(ranged ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
            "audio/mpeg", body, to - from + 1);
        response.addHeader("Accept-Ranges", "bytes");
        if (ranged) response.addHeader("Content-Range", "bytes " + from + "-" + to + "/" + total);
        return response;
    }
}
