// Part of the stand-in for the Google Cast SDK, written for running here without Google Play
// services; the SDK has no class of this name. It is the simulated Cast device and receiver app
// behind one stand-in CastSession: it fetches the loaded URL once over HTTP (GET, read through;
// an HTTP error or a failed connection fails the load), plays in real time for the media's
// streamDuration (an unknown duration plays until stopped), pauses, seeks, stops, sets its stream
// volume, and goes IDLE with idle reason FINISHED at the end. Each change is sent as a MediaStatus
// to the RemoteMediaClient.Callbacks on the main looper; command results arrive there too.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SimulatedReceiver {
    // Cast status codes used in results.
    private static final int SUCCESS = 0;
    private static final int INVALID_REQUEST = 2001;
    private static final int APPLICATION_NOT_RUNNING = 2005;
    private static final int REPLACED = 2103;
    private static final int MEDIA_ERROR = 2104;

    private static volatile SimulatedReceiver latest;

    private final String routeId;
    private final String deviceName;
    private final String applicationId;
    private final CastDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "simulated-cast-receiver");
        t.setDaemon(true);
        return t;
    });

    // Receiver state, guarded by this.
    private MediaInfo media;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long positionMs;
    private long playingSince;
    private boolean playWhenReady;
    private double volume = 1.0;
    private int generation;
    private int endToken;
    private ScheduledFuture<?> endOfMedia;
    private boolean closed;
    private final List<String> fetchedUrls = new ArrayList<>();

    // Sender side, main thread: the last status received and when it was taken.
    private MediaStatus published;
    private long publishedAt;
    private final List<RemoteMediaClient.Callback> callbacks = new CopyOnWriteArrayList<>();

    /** A receiver for the route (device) [routeId], running receiver app [applicationId]. */
    public SimulatedReceiver(String routeId, String deviceName, String applicationId) {
        this.routeId = routeId;
        this.deviceName = deviceName;
        this.applicationId = applicationId;
        this.device = new CastDevice(routeId);
        latest = this;
    }

    /** The receiver of the last session started, for tests. */
    public static SimulatedReceiver latest() { return latest; }

    public String getRouteId() { return routeId; }

    public String getDeviceName() { return deviceName; }

    public String getApplicationId() { return applicationId; }

    /** URLs fetched by loads, in order. */
    public synchronized List<String> getFetchedUrls() { return new ArrayList<>(fetchedUrls); }

    public CastDevice getCastDevice() { return device; }

    /** Throws as the SDK does when a main-thread-only call comes from another thread. */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Must be called from the main thread.");
    }

    // ---------- sender side (main thread) ----------

    public void addCallback(RemoteMediaClient.Callback callback) { callbacks.add(callback); }

    public void removeCallback(RemoteMediaClient.Callback callback) { callbacks.remove(callback); }

    public MediaStatus getPublishedStatus() { return published; }

    /** The last reported position, advanced by the time since while playing. */
    public long getApproximatePosition() {
        MediaStatus s = published;
        if (s == null) return 0;
        if (s.getPlayerState() != MediaStatus.PLAYER_STATE_PLAYING) return s.getStreamPosition();
        long position = s.getStreamPosition() + (System.nanoTime() - publishedAt) / 1_000_000;
        long duration = s.getMediaInfo() == null ? -1 : s.getMediaInfo().getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    // ---------- commands ----------

    public synchronized PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
        Reply reply = new Reply();
        if (closed) return reply.finish(APPLICATION_NOT_RUNNING, "Receiver application is not running");
        MediaInfo info = request.getMediaInfo();
        if (info == null || info.getContentId() == null) return reply.finish(INVALID_REQUEST, "No media to load");
        int gen = ++generation;
        cancelEnd();
        media = info;
        playerState = MediaStatus.PLAYER_STATE_BUFFERING;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        positionMs = 0;
        playWhenReady = !Boolean.FALSE.equals(request.getAutoplay());
        publish();
        clock.execute(() -> {
            String error = fetch(info.getContentId());
            synchronized (this) {
                if (gen != generation) {
                    reply.finish(REPLACED, "Load interrupted");
                } else if (error != null) {
                    playerState = MediaStatus.PLAYER_STATE_IDLE;
                    idleReason = MediaStatus.IDLE_REASON_ERROR;
                    publish();
                    reply.finish(MEDIA_ERROR, "Receiver could not load media: " + error);
                } else {
                    playerState = playWhenReady ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                    playingSince = System.nanoTime();
                    scheduleEnd();
                    publish();
                    reply.finish(SUCCESS, null);
                }
            }
        });
        return reply;
    }

    public synchronized PendingResult<RemoteMediaClient.MediaChannelResult> play() {
        if (!hasMediaSession()) return noMediaSession();
        if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
            playWhenReady = true;
        } else if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
            playingSince = System.nanoTime();
            scheduleEnd();
        }
        publish();
        return new Reply().finish(SUCCESS, null);
    }

    public synchronized PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
        if (!hasMediaSession()) return noMediaSession();
        if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
            playWhenReady = false;
        } else if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            positionMs = currentPosition();
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
            cancelEnd();
        }
        publish();
        return new Reply().finish(SUCCESS, null);
    }

    public synchronized PendingResult<RemoteMediaClient.MediaChannelResult> seek(long position) {
        if (!hasMediaSession()) return noMediaSession();
        long duration = media.getStreamDuration();
        positionMs = Math.max(0, duration > 0 ? Math.min(position, duration) : position);
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            playingSince = System.nanoTime();
            scheduleEnd();
        }
        publish();
        return new Reply().finish(SUCCESS, null);
    }

    /** Stops the media; a load still fetching is abandoned. */
    public synchronized PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
        if (closed || media == null) return noMediaSession();
        generation++;
        cancelEnd();
        media = null;
        positionMs = 0;
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        idleReason = MediaStatus.IDLE_REASON_CANCELED;
        publish();
        return new Reply().finish(SUCCESS, null);
    }

    public synchronized PendingResult<RemoteMediaClient.MediaChannelResult> setStreamVolume(double level) {
        if (closed || media == null) return noMediaSession();
        volume = level;
        publish();
        return new Reply().finish(SUCCESS, null);
    }

    /** The session ended: the receiver app closes and reports nothing more. */
    public synchronized void shutdown() {
        closed = true;
        generation++;
        cancelEnd();
        clock.shutdownNow();
    }

    // ---------- internals ----------

    private boolean hasMediaSession() {
        return !closed && media != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    private PendingResult<RemoteMediaClient.MediaChannelResult> noMediaSession() {
        return new Reply().finish(INVALID_REQUEST, "No media session on the receiver");
    }

    private long currentPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return positionMs;
        long position = positionMs + (System.nanoTime() - playingSince) / 1_000_000;
        long duration = media.getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    /** While playing media of known duration, arranges the FINISHED status at its end. */
    private void scheduleEnd() {
        cancelEnd();
        long duration = media.getStreamDuration();
        if (duration <= 0 || playerState != MediaStatus.PLAYER_STATE_PLAYING) return;
        int token = endToken;
        endOfMedia = clock.schedule(() -> {
            synchronized (this) {
                if (token != endToken || playerState != MediaStatus.PLAYER_STATE_PLAYING) return;
                positionMs = duration;
                playerState = MediaStatus.PLAYER_STATE_IDLE;
                idleReason = MediaStatus.IDLE_REASON_FINISHED;
                publish();
            }
        }, Math.max(0, duration - currentPosition()), TimeUnit.MILLISECONDS);
    }

    private void cancelEnd() {
        endToken++;
        if (endOfMedia != null) endOfMedia.cancel(false);
        endOfMedia = null;
    }

    /** Sends the current state to the sender's callbacks, on the main looper. */
    private void publish() {
        MediaStatus status = new MediaStatus(media, playerState, idleReason, currentPosition(), volume);
        long at = System.nanoTime();
        main.post(() -> {
            published = status;
            publishedAt = at;
            for (RemoteMediaClient.Callback callback : callbacks) callback.onStatusUpdated();
        });
    }

    /** GETs [url] and reads it through; returns null, or why it could not. */
    private String fetch(String url) {
        synchronized (this) { fetchedUrls.add(url); }
        if (!url.startsWith("http://") && !url.startsWith("https://")) return "unsupported URL " + url;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            try {
                int code = conn.getResponseCode();
                if (code < 200 || code > 299) return "HTTP " + code;
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[16384];
                    while (in.read(buf) != -1) { /* read through, as a player buffering the file */ }
                }
                return null;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        }
    }

    /** A command's result, handed to its callback on the main looper. */
    private final class Reply extends PendingResult<RemoteMediaClient.MediaChannelResult> {
        private Status status;
        private ResultCallback<? super RemoteMediaClient.MediaChannelResult> callback;

        @Override
        public synchronized void setResultCallback(ResultCallback<? super RemoteMediaClient.MediaChannelResult> callback) {
            this.callback = callback;
            deliver();
        }

        synchronized Reply finish(int code, String message) {
            status = new Status(code, message);
            deliver();
            return this;
        }

        private void deliver() {
            if (status == null || callback == null) return;
            ResultCallback<? super RemoteMediaClient.MediaChannelResult> cb = callback;
            Status st = status;
            callback = null;
            RemoteMediaClient.MediaChannelResult result = () -> st;
            main.post(() -> cb.onResult(result));
        }
    }
}
