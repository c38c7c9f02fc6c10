package com.minelio.plugins.cast

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.InputStream

internal object HttpFileServer {
    private const val TAG = "MineLioHttp"
    private var server: NanoHTTPD? = null
    /**
     * Bound port of the running server, and 0 while stopped.
     */
    private var port: Int = 0

    /**
     * The extension gate: only names ending in one of these lower-case extensions are served, and
     * any other name gets 404 before the file or resolver is touched.
     */
    private val AUDIO_EXT = setOf("mp3","m4a","flac","wav","ogg","opus","aac","wma")
    /**
     * Fallback content types, used for plain files and whenever the content resolver reports no
     * type.
     */
    private val MIME = mapOf(
        "mp3"  to "audio/mpeg",
        "flac" to "audio/flac",
        "ogg"  to "audio/ogg",
        "opus" to "audio/ogg",
        "m4a"  to "audio/mp4",
        "aac"  to "audio/aac",
        "wav"  to "audio/wav",
        "wma"  to "audio/x-ms-wma"
    )

    // Case-insensitive NanoHTTPD header lookup, used for the `Range` request header.
    private fun header(session: NanoHTTPD.IHTTPSession, name: String): String? =
        session.headers.entries.firstOrNull { it.key.equals(name, true) }?.value

    @Synchronized
    @Throws(InterruptedException::class)
    fun start(context: Context): Int {
        // A repeated call returns the already bound port instead of creating a second server.
        if (server != null) return port
        // Makes three bind attempts with a 300 ms pause after each failure, then gives up with a
        // RuntimeException.
        for (attempt in 0..2) {
            try {
                // Port 0 lets the OS pick any free port; the chosen one is read from listeningPort
                // after start.
                val s = object : NanoHTTPD(0) {
                    override fun serve(session: IHTTPSession): Response {
                        val path = session.uri
                        // Any method other than GET or HEAD gets 405.
                        if (session.method != Method.GET && session.method != Method.HEAD) {
                            return newFixedLengthResponse(
                                Response.Status.METHOD_NOT_ALLOWED,
                                "text/plain",
                                "Only GET/HEAD"
                            )
                        }
                        if (path.isNullOrEmpty() || path == "/") {
                            return newFixedLengthResponse(
                                Response.Status.BAD_REQUEST,
                                "text/plain",
                                "Missing path"
                            )
                        }
                        // The path after the leading slash must be URL-safe Base64 without padding
                        // or wrapping, the same flags urlFor uses; a decode failure returns 400.
                        val encoded = path.removePrefix("/")
                        val decoded: String = try {
                            val bytes = Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                            String(bytes, Charsets.UTF_8)
                        } catch (_: Throwable) {
                            return newFixedLengthResponse(
                                Response.Status.BAD_REQUEST,
                                "text/plain",
                                "Bad path encoding"
                            )
                        }
                        val isContentUri = decoded.startsWith("content://")
                        val contentUri: Uri? = if (isContentUri) Uri.parse(decoded) else null
                        val fileOnly: File? = if (!isContentUri) File(decoded) else null
                        // The name comes from the URI's last path segment or the file name, and is
                        // empty when neither exists, which leads to a 404 below.
                        val name = contentUri?.lastPathSegment
                            ?: fileOnly?.name
                            ?: ""
                        // For example, "Song.MP3" gives "mp3", while "track" has no dot and gives
                        // "", which fails the extension gate.
                        val ext = name.substringAfterLast('.', "").lowercase()
                        if (ext !in AUDIO_EXT) {
                            return newFixedLengthResponse(
                                Response.Status.NOT_FOUND,
                                "text/plain",
                                "Not found"
                            )
                        }
                        // Missing paths and directories get 404 here; content URIs are not probed
                        // until their length is resolved.
                        if (fileOnly != null && !fileOnly.isFile) {
                            return newFixedLengthResponse(
                                Response.Status.NOT_FOUND,
                                "text/plain",
                                "Not found"
                            )
                        }
                        // For content URIs the resolver's type wins over the extension table.
                        val mime = contentUri?.let { context.contentResolver.getType(it) }
                            ?: MIME[ext] ?: "audio/mpeg"

                        // Resolve total length without loading the whole file into memory.
                        // For content:// we ask the resolver; for files we stat.
                        val totalLength = when {
                            // The AssetFileDescriptor length can be negative when it is unknown;
                            // in that case the parcel descriptor's statSize is used. use closes
                            // the descriptor, and a null descriptor yields -1.
                            contentUri != null -> {
                                val afd = context.contentResolver.openAssetFileDescriptor(contentUri, "r")
                                afd?.use { it.length.takeIf { l -> l >= 0 } ?: it.parcelFileDescriptor.statSize } ?: -1L
                            }
                            fileOnly != null -> fileOnly.length()
                            else -> -1L
                        }

                        // Both response kinds need a fixed Content-Length, so an unknown length
                        // ends with 500.
                        if (totalLength < 0) {
                            return newFixedLengthResponse(
                                Response.Status.INTERNAL_ERROR,
                                "text/plain",
                                "Unknown content length"
                            )
                        }

                        // Helper — open a fresh stream from the start of the content URI (null when
                        // the resolver can't open it), or a FileInputStream on the file.
                        fun openStream(): InputStream? {
                            // Each call opens a new stream from byte 0, so the range and full
                            // paths each get their own stream to hand to the response.
                            if (contentUri != null) return context.contentResolver.openInputStream(contentUri)
                            return FileInputStream(fileOnly!!)
                        }

                        val rangeHeader = header(session, "range")
                        val rangeInfo = rangeHeader ?: "none"
                        Log.i(TAG, "${session.method} ${if (contentUri != null) "content URI" else "file"} ext=$ext range=$rangeInfo size=$totalLength")

                        if (rangeHeader != null) {
                            var opened: InputStream? = null
                            try {
                                // Parsing traces: "bytes=100-199" gives start 100, end 199 and a
                                // chunk of 100. "bytes=500-" runs to totalLength-1. A non-numeric
                                // start becomes 0. "bytes=0-1,5-9" splits into three parts, and
                                // "1,5" fails toLong, so the catch returns 400.
                                val parts = rangeHeader.replace("bytes=", "").split("-")
                                // "bytes=-N" asks for the last N bytes; an end past the file stops at its last byte.
                                val endGiven = parts.size > 1 && parts[1].isNotBlank()
                                val suffix = parts[0].isBlank() && endGiven
                                // With a suffix range and totalLength 1000, "bytes=-300" gives
                                // start 700, end 999; a suffix longer than the file clamps start
                                // to 0.
                                val start = if (suffix) maxOf(0L, totalLength - parts[1].toLong()) else parts[0].toLongOrNull() ?: 0L
                                val end = if (endGiven && !suffix) minOf(parts[1].toLong(), totalLength - 1) else totalLength - 1
                                val chunkSize = end - start + 1
                                // A start at or past the end, or an end before the start, gets
                                // 416; chunkSize is only used after this check.
                                if (start >= totalLength || end < start) {
                                    return newFixedLengthResponse(
                                        Response.Status.RANGE_NOT_SATISFIABLE,
                                        "text/plain",
                                        "Range not satisfiable"
                                    )
                                }
                                val baseStream = openStream()
                                    ?: return newFixedLengthResponse(
                                        Response.Status.NOT_FOUND,
                                        "text/plain",
                                        "Not found"
                                    )
                                // The stream is kept in opened so the catch can close it if
                                // skipping or building the response throws.
                                opened = baseStream
                                // skip may move less than asked; read steps over a byte where it moves none.
                                var left = start
                                // For example, with start 4096 and a skip that moves 1024, left
                                // becomes 3072 and the loop repeats. If skip moves nothing and
                                // read hits end of stream, the loop breaks with bytes still left.
                                while (left > 0) left -= baseStream.skip(left).takeIf { it > 0 } ?: if (baseStream.read() >= 0) 1L else break
                                // Caps the body at chunkSize even though the underlying stream
                                // continues to the end of the content.
                                val limited = object : FilterInputStream(baseStream) {
                                    // Counts bytes served and stops at the end of the requested range.
                                    private var served = 0L
                                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                                        if (served >= chunkSize) return -1
                                        // For example, with chunkSize 100, served 90 and len 8192,
                                        // only 10 bytes are requested.
                                        val toRead = minOf(len.toLong(), (chunkSize - served)).toInt()
                                        val n = super.read(b, off, toRead)
                                        if (n > 0) served += n
                                        return n
                                    }
                                    override fun read(): Int {
                                        if (served >= chunkSize) return -1
                                        val c = super.read()
                                        if (c >= 0) served++
                                        return c
                                    }
                                }
                                // chunkSize becomes the Content-Length of the 206 response.
                                val resp = newFixedLengthResponse(
                                    Response.Status.PARTIAL_CONTENT,
                                    mime,
                                    limited,
                                    chunkSize
                                )
                                // For example, "bytes 700-999/1000" for the suffix case above.
                                resp.addHeader("Content-Range", "bytes $start-$end/$totalLength")
                                resp.addHeader("Accept-Ranges", "bytes")
                                return resp
                            } catch (_: Throwable) {
                                // Any failure while parsing, opening or skipping closes the stream
                                // and reports 400.
                                try { opened?.close() } catch (_: Throwable) {}
                                return newFixedLengthResponse(
                                    Response.Status.BAD_REQUEST,
                                    "text/plain",
                                    "Bad range"
                                )
                            }
                        }

                        // Without a Range header, the whole content is sent as 200 with its full
                        // length, and Accept-Ranges advertises that seeking is possible.
                        val fullStream = openStream()
                            ?: return newFixedLengthResponse(
                                Response.Status.NOT_FOUND,
                                "text/plain",
                                "Not found"
                            )
                        val resp = newFixedLengthResponse(
                            Response.Status.OK,
                            mime,
                            fullStream,
                            totalLength
                        )
                        resp.addHeader("Accept-Ranges", "bytes")
                        return resp
                    }
                }
                // The second argument is NanoHTTPD's daemon flag, so the server threads it starts
                // are not daemon threads.
                s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
                // port and server are assigned only after start succeeds, so a failed attempt
                // leaves both unset.
                port = s.listeningPort
                server = s
                Log.i(TAG, "HttpFileServer listening on port $port")
                return port
            } catch (t: Throwable) {
                Log.w(TAG, "HttpFileServer bind attempt $attempt failed: ${t.message}")
                try { server?.stop() } catch (_: Throwable) {}
                server = null
                // An interrupt during this pause propagates as the declared InterruptedException.
                Thread.sleep(300)
            }
        }
        throw RuntimeException("HttpFileServer failed to bind after 3 attempts")
    }

    // Encode the raw track path (content:// URI or file path) as URL-safe Base64 without padding.
    fun urlFor(absolutePath: String, lanIp: String): String {
        // Uses the same Base64 flags that serve decodes with, and the port recorded by start.
        val encoded = Base64.encodeToString(absolutePath.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return "http://$lanIp:$port/$encoded"
    }

    @Synchronized
    fun stop() {
        // Errors while stopping are swallowed, and resetting both fields lets the next start bind
        // again.
        try { server?.stop() } catch (_: Throwable) {}
        server = null
        port = 0
    }
}
