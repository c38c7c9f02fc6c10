/*
 * Runs background audio playback as a started and bound Android service: one MediaPlayer plays one
 * track at a time, a MediaSessionCompat and a media-style notification expose transport controls,
 * and LocalBroadcastManager intents report time, play state, errors and queue moves to in-process
 * listeners. Loading is asynchronous: loadMedia resets the player and calls prepareAsync, and the
 * prepared listener then applies any pending seek and play request, sets up the equalizer and
 * broadcasts can-play. An optional native queue lets completion and the skip buttons load the next
 * item without an outside caller. While cast mode is set, transport and volume requests go to a
 * CastBridge and the local player stays silent, and static entry points push cast state into the
 * running instance. Wake locks, a Wi-Fi lock and audio focus are taken around playback and given
 * up on pause, error or teardown.
 */
package com.minelio.plugins.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.VolumeProviderCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Broadcast action names sent through LocalBroadcastManager; every event carries a "trackUrl"
     * extra, so receivers can drop events for a track they no longer expect.
     */
    public static final String EVENT_CAN_PLAY = "com.minelio.app.EVENT_CAN_PLAY";
    public static final String EVENT_STATE_CHANGE = "com.minelio.app.EVENT_STATE_CHANGE";
    public static final String EVENT_TIME_UPDATE = "com.minelio.app.EVENT_TIME_UPDATE";
    public static final String EVENT_TRACK_ENDED = "com.minelio.app.EVENT_TRACK_ENDED";
    public static final String EVENT_ERROR = "com.minelio.app.EVENT_ERROR";
    public static final String EVENT_SKIP_NEXT = "com.minelio.app.EVENT_SKIP_NEXT";
    public static final String EVENT_SKIP_PREVIOUS = "com.minelio.app.EVENT_SKIP_PREVIOUS";
    public static final String EVENT_QUEUE_ADVANCED = "com.minelio.app.EVENT_QUEUE_ADVANCED";

    /**
     * The same NOTIFICATION_ID is used for the foreground start and every later notify call, so
     * each update replaces the one ongoing media notification.
     */
    private static final String CHANNEL_ID = "MineLioMediaChannel";
    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = "MediaPlayerService";

    // Transport actions offered while casting.
    private static final long BASE_ACTIONS = PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_PLAY_PAUSE;

    /**
     * Handed back by onBind; in-process clients cast it to LocalBinder to call the public playback
     * methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private MediaPlayer player;
    private MediaSessionCompat mediaSession;
    /**
     * Bound to the main looper, so the time updater and every Runnable posted by the static cast
     * entry points run on the main thread, whatever thread called them.
     */
    private final Handler timeUpdateHandler = new Handler(Looper.getMainLooper());
    /**
     * Held only while local audio is actually playing; acquirePlaybackLocks and
     * releasePlaybackLocks keep it paired with the Wi-Fi lock.
     */
    private PowerManager.WakeLock playbackWakeLock;
    /**
     * Timed lock held across the gap between tracks (skip, completion, load) and released once the
     * next track is prepared or fails, so the device stays awake until playback resumes.
     */
    private PowerManager.WakeLock transitionWakeLock;
    private WifiManager.WifiLock wifiLock;
    private AudioManager audioManager;

    /**
     * Both are consumed by handlePlayerPrepared: a play or seek request that arrives before the
     * track is prepared is parked here instead of touching the player; the seek value is in
     * milliseconds.
     */
    private boolean shouldPlayAfterPrepare = false;
    private int seekTimeAfterPrepare = 0;
    /**
     * Volatile because the player listeners, the binder callers and the timed cast posts may read
     * it; false between loadMedia and the prepared callback, and after any release or error.
     */
    private volatile boolean isPrepared = false;
    private String loadedUrl;

    /**
     * Duration from the last prepare, in milliseconds; reused when artwork arrives later so
     * metadata keeps its duration.
     */
    private long lastKnownDurationMs = 0;
    private String currentTitle = "No Title";
    private String currentArtist = "Unknown Artist";
    private String currentAlbum = "Unknown Album";
    private Bitmap currentArtwork = null;

    private AudioFocusRequest audioFocusRequest;
    /**
     * Set only on a transient or full focus loss and cleared on the next gain, so regaining focus
     * resumes playback only if it was running when focus was lost.
     */
    private boolean wasPlayingBeforeLoss = false;
    /**
     * Base volume for both channels; ducking scales it down and a focus gain restores it, so a
     * user volume is not lost across a duck.
     */
    private float masterVolume = 1.0f;
    /**
     * Decide whether the skip-next and skip-previous actions are advertised in the session state;
     * set from the native queue when one is present, otherwise through setPlaybackActions.
     */
    private boolean canSkipNext = false;
    private boolean canSkipPrevious = false;

    /**
     * Items the service can advance through by itself; nativeIndex is the position of the loaded
     * item, with -1 meaning no valid cursor, which disables native advancing.
     */
    private final List<QueueItem> nativeQueue = new ArrayList<>();
    private int nativeIndex = -1;
    /**
     * Only "one" and "all" are checked by the code; any other value behaves like no repeat.
     */
    private String repeatMode = "off";

    private static final int EQ_BAND_COUNT = 10;
    /**
     * Band gains in millibels, kept even when no Equalizer exists so initEqualizer can reapply
     * them on the next prepared track.
     */
    private final short[] eqBandLevels = new short[EQ_BAND_COUNT];
    private android.media.audiofx.Equalizer equalizer = null;

    // Cast support: when castMode is true the local player must never produce audio.
    // The static instance lets the static cast entry points reach the running service.
    private static volatile CastBridge castBridge;
    private static volatile boolean castMode;
    private static volatile MediaPlayerService instance;
    /**
     * Created in onCreate and attached to the session only while casting; its 0 to 100 scale is
     * the range the cast volume uses.
     */
    private VolumeProviderCompat castVolumeProvider;

    /**
     * Receives transport commands from the lock screen, headsets, the notification buttons
     * (through onStartCommand) and other session controllers. Each handler forwards to the
     * CastBridge when cast mode is on and a bridge is set, otherwise it drives the local player.
     */
    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            if (castMode && castBridge != null) { castBridge.onPlay(); return; }
            playMedia();
        }

        @Override
        public void onPause() {
            super.onPause();
            if (castMode && castBridge != null) { castBridge.onPause(); return; }
            pauseMedia();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            if (castMode && castBridge != null) { castBridge.onSeekTo(pos); return; }
            // The session gives milliseconds and seekMedia takes whole seconds, so the sub-second
            // part is dropped: pos 61500 becomes 61 and the player seeks to 61000 ms.
            seekMedia((int) (pos / 1000));
        }

        @Override
        public void onStop() {
            super.onStop();
            if (castMode && castBridge != null) { castBridge.onStop(); return; }
            pauseMedia();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            if (castMode && castBridge != null) { castBridge.onSkipNext(); return; }
            Log.d(TAG, "MediaSession onSkipToNext: holding transition wake lock");
            // The lock covers the load and prepare of the next track; a false return from
            // advanceNativeQueue means no queue target, so the skip is handed to listeners as an
            // event.
            acquireTransitionWakeLock(30000L);
            if (!advanceNativeQueue(1)) {
                sendEvent(EVENT_SKIP_NEXT, loadedUrl);
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            if (castMode && castBridge != null) { castBridge.onSkipPrevious(); return; }
            Log.d(TAG, "MediaSession onSkipToPrevious: holding transition wake lock");
            acquireTransitionWakeLock(30000L);
            // Past three seconds into a track, "previous" restarts it: at 5 s the player seeks to
            // 0, at 2 s the queue moves back one item or the event is sent.
            if (getPositionSeconds() > 3) {
                seekMedia(0);
                return;
            }
            if (!advanceNativeQueue(-1)) {
                sendEvent(EVENT_SKIP_PREVIOUS, loadedUrl);
            }
        }
    };

    /**
     * Broadcasts position and duration in seconds every 500 ms while the player is playing and
     * refreshes the session state each tick. It stops rescheduling itself once playback stops or
     * the player throws, so playMedia must post it again on every start.
     */
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                timeUpdateHandler.removeCallbacks(this);
                return;
            }
            try {
                if (player.isPlaying()) {
                    Intent intent = new Intent(EVENT_TIME_UPDATE);
                    // Positions are sent as fractional seconds: 12345 ms becomes 12.345.
                    intent.putExtra("currentTime", player.getCurrentPosition() / 1000.0);
                    intent.putExtra("duration", player.getDuration() / 1000.0);
                    intent.putExtra("trackUrl", loadedUrl);
                    LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
                    updatePlaybackState();
                    timeUpdateHandler.postDelayed(this, 500);
                } else {
                    timeUpdateHandler.removeCallbacks(this);
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "TimeUpdater: Player in illegal state, removing callbacks: " + e.getMessage());
                timeUpdateHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Stores the bridge for every instance; the session callbacks, volume provider and playback
     * methods read it only while castMode is true.
     */
    public static void setCastBridge(CastBridge bridge) {
        castBridge = bridge;
    }

    /**
     * The flag is set even with no running service, so a service created later still sees cast
     * mode; a running one is silenced at once.
     */
    public static void enterCastMode() {
        castMode = true;
        MediaPlayerService service = instance;
        if (service != null) {
            service.applyCastMode();
        }
    }

    public static void exitCastMode() {
        castMode = false;
        MediaPlayerService service = instance;
        if (service != null) {
            // Routes the session back to the local music stream, so the volume keys control device
            // volume again instead of the cast provider.
            service.mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
            service.updatePlaybackState();
        }
    }

    /**
     * Callable from any thread: the work is posted onto the main-thread handler, and it is
     * silently dropped when no service instance is running.
     */
    public static void updateCastPlayback(boolean playing, long positionMs, long durationMs) {
        MediaPlayerService service = instance;
        if (service == null) return;
        service.timeUpdateHandler.post(() -> service.applyCastPlaybackState(playing, positionMs, durationMs));
    }

    public static void updateCastMetadata(String title, String artist, String album, long durationMs, String artworkBase64) {
        MediaPlayerService service = instance;
        if (service == null) return;
        service.timeUpdateHandler.post(() -> service.applyCastMetadata(title, artist, album, durationMs, artworkBase64));
    }

    public static void updateCastVolume(int volume) {
        MediaPlayerService service = instance;
        if (service == null) return;
        service.timeUpdateHandler.post(() -> {
            VolumeProviderCompat provider = service.castVolumeProvider;
            if (provider != null) {
                // The value is clamped to the provider range before it is shown: 130 becomes 100
                // and -5 becomes 0.
                provider.setCurrentVolume(Math.max(0, Math.min(100, volume)));
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    /**
     * Both wake locks and the Wi-Fi lock are non-reference-counted, so repeated acquire calls
     * don't stack and a single release frees them. Each creation step is wrapped separately; a
     * failure leaves that lock null, and every later use checks for null.
     */
    private void initLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                playbackWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MineLio:MediaPlayback");
                playbackWakeLock.setReferenceCounted(false);
                transitionWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MineLio:MediaTransition");
                transitionWakeLock.setReferenceCounted(false);
            }
        } catch (Exception e) { Log.w(TAG, "Error initializing PowerManager wake locks", e); }
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // WIFI_MODE_FULL_LOW_LATENCY is available from API 29; older devices use WIFI_MODE_FULL.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "MineLio:MediaWifi");
                } else {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MineLio:MediaWifi");
                }
                wifiLock.setReferenceCounted(false);
            }
        } catch (Exception e) { Log.w(TAG, "Error initializing WifiLock", e); }
    }

    /**
     * The isHeld checks make this idempotent, so playMedia can call it on every start.
     */
    private void acquirePlaybackLocks() {
        try { if (playbackWakeLock != null && !playbackWakeLock.isHeld()) playbackWakeLock.acquire(); }
        catch (Exception e) { Log.w(TAG, "Error acquiring playbackWakeLock", e); }
        try { if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire(); }
        catch (Exception e) { Log.w(TAG, "Error acquiring wifiLock", e); }
    }

    private void releasePlaybackLocks() {
        try { if (playbackWakeLock != null && playbackWakeLock.isHeld()) playbackWakeLock.release(); }
        catch (Exception e) { Log.w(TAG, "Error releasing playbackWakeLock", e); }
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); }
        catch (Exception e) { Log.w(TAG, "Error releasing wifiLock", e); }
    }

    /**
     * Acquired with a timeout, so even if no prepare, error or load failure releases it, the
     * device is let go after the given milliseconds (30000 at every call here).
     */
    private void acquireTransitionWakeLock(long timeout) {
        try {
            if (transitionWakeLock != null) {
                transitionWakeLock.acquire(timeout);
                Log.d(TAG, "Acquired transition wake lock for " + timeout + "ms");
            }
        } catch (Exception e) { Log.w(TAG, "Error acquiring transitionWakeLock", e); }
    }

    private void releaseTransitionWakeLock() {
        try {
            if (transitionWakeLock != null && transitionWakeLock.isHeld()) {
                transitionWakeLock.release();
                Log.d(TAG, "Released transition wake lock");
            }
        } catch (Exception e) { Log.w(TAG, "Error releasing transitionWakeLock", e); }
    }

    /**
     * Publishes this instance first so the static cast entry points can reach it, then builds the
     * locks, channel and session before the first player exists.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initLocks();
        createNotificationChannel();

        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // The media button receiver component lets hardware and notification button intents be
        // routed back to this session.
        mediaSession = new MediaSessionCompat(getApplicationContext(), "MineLioMediaSession", mediaButtonReceiver, null);

        // Remote volume control used while the MediaSession is routed to a cast device.
        castVolumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, 100) {
            @Override
            public void onSetVolumeTo(int volume) {
                Log.i(TAG, "cast volume provider onSetVolumeTo=" + volume);
                CastBridge bridge = castBridge;
                if (castMode && bridge != null) {
                    bridge.onSetVolume(volume);
                }
            }
            @Override
            public void onAdjustVolume(int direction) {
                Log.i(TAG, "cast volume provider onAdjustVolume dir=" + direction);
                CastBridge bridge = castBridge;
                if (castMode && bridge != null) {
                    bridge.onAdjustVolume(direction);
                }
            }
        };

        mediaSession.setCallback(mediaSessionCallback);
        // The session is marked active up front so media buttons reach the callback before any
        // track is played.
        mediaSession.setActive(true);
        initPlayer();
    }

    /**
     * Any previous player is discarded with its exceptions swallowed; the new one gets a partial
     * wake mode and the shared listeners, but no data source, so loadMedia must configure it
     * before playback.
     */
    private void initPlayer() {
        if (player != null) { try { player.reset(); player.release(); } catch (Exception e) { } }
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        setupPlayerListeners(player);
    }

    // ---- Cast mode ---------------------------------------------------------

    // Silences the local player and routes the MediaSession to the cast device.
    private void applyCastMode() {
        // Pausing rather than stopping keeps the local track prepared, so playback can resume
        // locally after casting ends.
        try { if (player != null && player.isPlaying()) player.pause(); }
        catch (IllegalStateException ignored) {}
        releasePlaybackLocks();
        timeUpdateHandler.removeCallbacks(timeUpdater);
        // Remote playback makes the system volume keys drive the cast volume provider.
        mediaSession.setPlaybackToRemote(castVolumeProvider);
        updatePlaybackState();
    }

    /**
     * Builds the session state from what the cast side reports: playing gives STATE_PLAYING at
     * speed 1.0, otherwise STATE_PAUSED at speed 0. Calls arriving after cast mode has ended are
     * ignored.
     */
    private void applyCastPlaybackState(boolean playing, long posMs, long durMs) {
        if (!castMode) return;
        // Negative positions are reported as unknown (-1).
        long safePos = posMs < 0 ? -1L : posMs;
        int state = playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        PlaybackStateCompat.Builder psb = new PlaybackStateCompat.Builder()
            .setActions(BASE_ACTIONS)
            .setState(state, safePos, playing ? 1.0f : 0.0f);
        mediaSession.setPlaybackState(psb.build());

        // Mirror metadata so the lockscreen and notification show the current cast track.
        MediaMetadataCompat.Builder mb = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentAlbum);
        // Duration is added only when positive, so an unknown cast duration leaves the key out
        // instead of showing zero.
        if (durMs > 0) mb.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durMs);
        if (currentArtwork != null) mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentArtwork);
        mediaSession.setMetadata(mb.build());

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Null text fields get fallbacks, but unlike loadMedia empty strings are kept as they are;
     * updates arriving after cast mode ends are ignored.
     */
    private void applyCastMetadata(String title, String artist, String album, long durMs, String artworkBase64) {
        if (!castMode) return;
        currentTitle = title != null ? title : "MineLio";
        currentArtist = artist != null ? artist : "";
        currentAlbum = album != null ? album : "";
        // Missing or undecodable artwork keeps the current image.
        if (artworkBase64 != null && !artworkBase64.isEmpty()) {
            try {
                byte[] imageBytes = Base64.decode(artworkBase64, Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (bm != null) currentArtwork = bm;
            } catch (Exception e) { Log.w(TAG, "Error decoding cast artwork", e); }
        }
        MediaMetadataCompat.Builder mb = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentAlbum);
        if (durMs > 0) mb.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durMs);
        if (currentArtwork != null) mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentArtwork);
        mediaSession.setMetadata(mb.build());

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The listeners are attached to each new player from initPlayer; they read the service fields
     * rather than the passed player, so they always act on the current track state.
     */
    private void setupPlayerListeners(MediaPlayer currentPlayer) {
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and trigger a queue advance. The player is torn down and replaced,
        // and the state event goes out only if a track was loaded.
        currentPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "MediaPlayer Error: what=" + what + ", extra=" + extra + ", URL: " + loadedUrl);
            sendErrorEvent("Media player error: what=" + what + ", extra=" + extra, loadedUrl);
            // releasePlayer() clears loadedUrl, so keep the failing URL for the state event.
            String failedUrl = loadedUrl;
            releasePlayer();
            if (failedUrl != null) sendPlayStateChangeEvent(false, failedUrl);
            loadedUrl = null;
            isPrepared = false;
            updatePlaybackState();
            releaseTransitionWakeLock();
            releasePlaybackLocks();
            return true;
        });

        currentPlayer.setOnPreparedListener(mp -> {
            Log.d(TAG, "MediaPlayer prepared, duration: " + mp.getDuration() + ", URL: " + loadedUrl);
            handlePlayerPrepared(mp);
        });

        // Completion keeps the device awake for the change of track, then tries repeat-one, then
        // the native queue, and only if both fail tells listeners the track ended.
        currentPlayer.setOnCompletionListener(mp -> {
            Log.d(TAG, "MediaPlayer finished playback, URL: " + loadedUrl);
            acquireTransitionWakeLock(30000);
            if ("one".equals(repeatMode)) {
                try {
                    // After completion the player is still prepared, so seeking to 0 and calling
                    // playMedia restarts the same track without a reload.
                    mp.seekTo(0);
                    playMedia();
                    return;
                } catch (IllegalStateException e) {
                    Log.w(TAG, "repeat-one restart failed", e);
                }
            }
            if (advanceNativeQueue(1)) {
                return;
            }
            sendEvent(EVENT_TRACK_ENDED, loadedUrl);
        });
        currentPlayer.setOnSeekCompleteListener(mp -> updatePlaybackState());
    }

    /**
     * Media button intents from the notification and headset arrive here and are passed to the
     * session callback. The service is promoted to foreground on every start, and START_STICKY
     * asks the system to recreate it if it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) { MediaButtonReceiver.handleIntent(mediaSession, intent); }
        startForegroundServiceNotification();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Cleared before teardown so static cast calls arriving during or after destroy find no
        // service and return.
        instance = null;
        releasePlayer();
        // releasePlayer() leaves a fresh player behind, which nothing uses after destroy.
        player.release();
        player = null;
        releaseTransitionWakeLock();
        releasePlaybackLocks();
        timeUpdateHandler.removeCallbacksAndMessages(null);
        abandonAudioFocus();
        // Deactivating and releasing the session removes its controls from the lock screen and
        // other controllers.
        if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); }
        stopForeground(true);
    }

    /**
     * Always leaves behind a fresh, unconfigured player from initPlayer and clears the track
     * fields, so callers can set a data source straight away; the equalizer and playback locks go
     * first because they belong to the old player.
     */
    private void releasePlayer() {
        releaseEqualizer();
        releasePlaybackLocks();
        if (player != null) {
            try {
                if (player.isPlaying()) player.stop();
                player.reset();
                player.release();
            } catch (Exception e) { Log.w(TAG, "Exception during player release()", e); }
            player = null;
        }
        initPlayer();
        loadedUrl = null;
        isPrepared = false;
        lastKnownDurationMs = 0;
    }

    // === Audio focus ===

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes only adjust the local player. A transient duck lowers volume to 30% of
        // masterVolume (0.8 gives 0.24); transient and full losses pause after remembering whether
        // audio was playing; a gain restores masterVolume and resumes if it was.
        if (player == null) return;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            player.setVolume(masterVolume * 0.3f, masterVolume * 0.3f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            wasPlayingBeforeLoss = player != null && player.isPlaying();
            pauseMedia();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            wasPlayingBeforeLoss = player != null && player.isPlaying();
            pauseMedia();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (player != null) player.setVolume(masterVolume, masterVolume);
            if (wasPlayingBeforeLoss && player != null && !player.isPlaying()) playMedia();
            // Cleared once used, so a later gain (after a duck) doesn't restart what the user paused.
            wasPlayingBeforeLoss = false;
        }
    }

    /**
     * Uses AudioFocusRequest from API 26 and the stream-based call below it; only an immediate
     * grant returns true, so playMedia does not start when focus is denied or delayed.
     */
    private boolean requestAudioFocus() {
        int result;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The request is kept in a field so abandonAudioFocus can give up the same request
            // later.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    // === Public playback API ===

    public synchronized void loadMedia(String url, String title, String artist, String album, String artworkBase64, boolean shouldPlay, int seekTimestamp) {
        // Synchronized with the queue methods, so a load cannot interleave with a queue change or
        // another load. The transition wake lock is taken first to cover the whole asynchronous
        // prepare.
        Log.d(TAG, "loadMedia called for URL: " + url + ", shouldPlay: " + shouldPlay);
        acquireTransitionWakeLock(30000);

        String playableUrl = url;
        if (url != null && !url.contains("://") && url.startsWith("/")) playableUrl = "file://" + url;

        this.loadedUrl = url;
        this.isPrepared = false;
        // These pending values are applied by handlePlayerPrepared once prepareAsync completes.
        this.shouldPlayAfterPrepare = shouldPlay;
        this.seekTimeAfterPrepare = seekTimestamp;

        // Null or empty text falls back to fixed labels, so the notification and session never
        // show a blank title.
        currentTitle = (title != null && !title.isEmpty()) ? title : "No Title";
        currentArtist = (artist != null && !artist.isEmpty()) ? artist : "Unknown Artist";
        currentAlbum = (album != null && !album.isEmpty()) ? album : "Unknown Album";
        // Artwork is cleared for every load; undecodable data leaves it null, and it can be
        // supplied later through updateArtwork.
        currentArtwork = null;
        if (artworkBase64 != null && !artworkBase64.isEmpty()) {
            try {
                byte[] imageBytes = Base64.decode(artworkBase64, Base64.DEFAULT);
                currentArtwork = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            } catch (Exception e) { Log.e(TAG, "Error decoding artwork", e); }
        }

        try {
            if (player == null) { initPlayer(); }
            else {
                // The existing player is reset rather than recreated so its listeners stay
                // attached; reset returns it to the idle state that setDataSource needs.
                if (player.isPlaying()) player.stop();
                player.reset();
                player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            }
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            player.setAudioAttributes(attrs);
            player.setDataSource(this, Uri.parse(playableUrl));
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Error in loadMedia", e);
            // One retry on a brand-new player: releasePlayer clears loadedUrl, so it is restored
            // before retrying. If the retry also throws, listeners get an error event and the
            // transition lock is released.
            releasePlayer();
            this.loadedUrl = url;
            try {
                player.setDataSource(this, Uri.parse(playableUrl));
                player.prepareAsync();
            } catch (Exception e2) {
                sendErrorEvent("Failed to set data source: " + e2.getMessage(), url);
                releaseTransitionWakeLock();
            }
        }
    }

    /**
     * Replaces the whole queue and recomputes the skip flags from it. An out-of-range index
     * becomes -1: three items with index 5 give -1, so neither completion nor skip can advance
     * natively. A null repeat mode becomes "off".
     */
    public synchronized void setNativeQueue(List<QueueItem> items, int index, String repeat) {
        nativeQueue.clear();
        if (items != null) nativeQueue.addAll(items);
        nativeIndex = (index < 0 || index >= nativeQueue.size()) ? -1 : index;
        repeatMode = repeat != null ? repeat : "off";
        canSkipNext = resolveTargetIndex(1) != -1;
        canSkipPrevious = nativeIndex > 0 || !nativeQueue.isEmpty();
        updatePlaybackState();
    }

    /**
     * Returns the index one step in the given direction, or -1 when there is no move. With 3 items
     * at index 2, +1 gives 3, which is out of range: repeat "all" wraps to 0, any other mode
     * returns -1; at index 0, -1 wraps to 2 under "all".
     */
    private int resolveTargetIndex(int direction) {
        if (nativeQueue.isEmpty() || nativeIndex < 0) return -1;
        int next = nativeIndex + direction;
        if (next >= 0 && next < nativeQueue.size()) return next;
        // Under repeat=all the queue wraps around in both directions; otherwise it stops.
        if (!"all".equals(repeatMode)) return -1;
        return next < 0 ? nativeQueue.size() - 1 : 0;
    }

    /**
     * Returns false with no side effects when there is no target, so callers fall back to sending
     * a skip or end event. On success the cursor moves before loadMedia (the re-entrant call on
     * the same lock is allowed) and listeners learn the new index.
     */
    private synchronized boolean advanceNativeQueue(int direction) {
        int target = resolveTargetIndex(direction);
        if (target == -1) return false;
        nativeIndex = target;
        QueueItem item = nativeQueue.get(target);
        // Queue advances always start playback of the new item.
        loadMedia(item.url, item.title, item.artist, item.album, null, true, 0);
        canSkipNext = resolveTargetIndex(1) != -1;
        canSkipPrevious = true;
        Intent intent = new Intent(EVENT_QUEUE_ADVANCED);
        intent.putExtra("trackUrl", item.url);
        intent.putExtra("index", target);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        return true;
    }

    /**
     * Whole seconds with truncation, 4999 ms gives 4; reports 0 whenever nothing is prepared or
     * the player is in an invalid state.
     */
    private int getPositionSeconds() {
        if (!isPrepared || player == null || loadedUrl == null) return 0;
        try { return player.getCurrentPosition() / 1000; }
        catch (IllegalStateException e) { return 0; }
    }

    // Read-only accessors for the current playback state.
    public String getLoadedUrl() { return loadedUrl; }
    public int getQueueIndex() { return nativeIndex; }
    public int getPositionSecondsPublic() { return getPositionSeconds(); }
    /**
     * Truncates to whole seconds: 215999 ms gives 215.
     */
    public int getDurationSeconds() { return (int) (lastKnownDurationMs / 1000); }
    public boolean isActivelyPlaying() { return isPlayerPlaying(); }

    // Accepts base64-encoded artwork; artwork meant for a track that is no longer
    // loaded is ignored.
    public synchronized void updateArtwork(String artworkBase64, String forUrl) {
        // Empty input returns early. The staleness check applies only when both URLs are known; a
        // null forUrl is applied to whatever is loaded. Undecodable data leaves the current
        // artwork unchanged.
        if (artworkBase64 == null || artworkBase64.isEmpty()) return;
        if (forUrl != null && loadedUrl != null && !forUrl.equals(loadedUrl)) {
            Log.d(TAG, "Ignoring stale artwork for " + forUrl + "; now playing " + loadedUrl);
            return;
        }
        try {
            byte[] imageBytes = Base64.decode(artworkBase64, Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bm == null) return;
            currentArtwork = bm;
            updateMetadata(lastKnownDurationMs);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
        } catch (Exception e) { Log.e(TAG, "Error updating artwork", e); }
    }

    /**
     * isPrepared is set before playMedia runs, so a pending play request starts instead of being
     * parked again. The seek position is one-shot and reset to 0 after use.
     */
    private void handlePlayerPrepared(MediaPlayer mp) {
        long durationMs = mp.getDuration();
        isPrepared = true;
        lastKnownDurationMs = durationMs;
        try {
            updateMetadata(durationMs);
            initEqualizer();
            if (seekTimeAfterPrepare > 0) {
                mp.seekTo(seekTimeAfterPrepare);
                seekTimeAfterPrepare = 0;
            }
            if (shouldPlayAfterPrepare) playMedia();
            else updatePlaybackState();
        } catch (Exception e) {
            Log.e(TAG, "Post-prepare setup failed; still reporting canplay", e);
        } finally {
            releaseTransitionWakeLock();
            sendCanPlayEvent(durationMs, loadedUrl);
        }
    }

    /**
     * In cast mode a play request only goes to the bridge; the local player is never started.
     */
    public void playMedia() {
        if (castMode) {
            CastBridge bridge = castBridge;
            if (bridge != null) bridge.onPlay();
            return;
        }
        if (player == null || loadedUrl == null) { Log.w(TAG, "playMedia called but no track is loaded."); return; }
        // A track still preparing can't start yet; it starts once prepared.
        if (!isPrepared) { shouldPlayAfterPrepare = true; return; }
        // Does nothing if already playing or if focus is not granted. Locks are taken before start
        // so the device stays awake from the first sample, and the time updater is posted again
        // because it stops itself on pause.
        if (!player.isPlaying() && requestAudioFocus()) {
            acquirePlaybackLocks();
            player.start();
            timeUpdateHandler.post(timeUpdater);
            sendPlayStateChangeEvent(true, loadedUrl);
            updatePlaybackState();
            startForegroundServiceNotification();
        }
    }

    /**
     * In cast mode a pause only goes to the bridge.
     */
    public void pauseMedia() {
        if (castMode) {
            CastBridge bridge = castBridge;
            if (bridge != null) bridge.onPause();
            return;
        }
        // A pause while a track is still preparing cancels its start.
        if (!isPrepared) shouldPlayAfterPrepare = false;
        // Nothing changes unless the player is playing; the foreground notification stays but is
        // rebuilt as not ongoing by updatePlaybackState.
        if (player != null && player.isPlaying()) {
            player.pause();
            releasePlaybackLocks();
            timeUpdateHandler.removeCallbacks(timeUpdater);
            sendPlayStateChangeEvent(false, loadedUrl);
            updatePlaybackState();
        }
    }

    public void seekMedia(int seconds) {
        if (castMode) {
            CastBridge bridge = castBridge;
            if (bridge != null) bridge.onSeekTo((long) seconds * 1000L);
            return;
        }
        if (player != null) {
            // The value is turned into milliseconds up front so a pending seek matches the units
            // handlePlayerPrepared passes to seekTo.
            int ms = seconds * 1000;
            // A track still preparing takes the position once prepared.
            if (!isPrepared) { seekTimeAfterPrepare = ms; return; }
            try { player.seekTo(ms); }
            catch (IllegalStateException e) { Log.e(TAG, "Seek called on player in invalid state: " + e.getMessage()); }
        }
    }

    /**
     * The value is passed to the player unchanged; storing it lets ducking and focus regain scale
     * from it.
     */
    public void setVolume(float volume) {
        this.masterVolume = volume;
        if (player != null) player.setVolume(volume, volume);
    }

    // === 10-band equalizer ===

    // Wraps android.media.audiofx.Equalizer on the player's audio session. Stored band
    // levels are applied to the bands the device exposes, up to EQ_BAND_COUNT.
    public void initEqualizer() {
        // Any previous equalizer is released first so only one is bound at a time. It is created
        // at priority 0 on the player audio session; stored levels go to the first min(device
        // bands, 10) bands, so a 5-band device uses levels 0 to 4 and keeps the rest stored. One
        // failing band does not stop the others.
        try {
            if (player == null) { Log.w(TAG, "Cannot init equalizer: player is null"); return; }
            releaseEqualizer();
            int sessionId = player.getAudioSessionId();
            if (sessionId <= 0) { Log.w(TAG, "Cannot init equalizer: invalid audio session"); return; }
            equalizer = new android.media.audiofx.Equalizer(0, sessionId);
            int bands = equalizer.getNumberOfBands();
            int available = Math.min(bands, EQ_BAND_COUNT);
            for (short i = 0; i < available; i++) {
                try { equalizer.setBandLevel(i, eqBandLevels[i]); }
                catch (Exception e) { Log.w(TAG, "Failed to set band " + i + ": " + e.getMessage()); }
            }
            equalizer.setEnabled(true);
            Log.d(TAG, "Equalizer initialized with " + bands + " bands, using " + available);
        } catch (Exception e) { Log.e(TAG, "Failed to init equalizer: " + e.getMessage()); equalizer = null; }
    }

    /**
     * Disables before release, and nulls the field even if release throws so later calls don't
     * reuse a dead instance.
     */
    public void releaseEqualizer() {
        if (equalizer != null) {
            try { equalizer.setEnabled(false); equalizer.release(); }
            catch (Exception e) { Log.w(TAG, "Error releasing equalizer: " + e.getMessage()); }
            equalizer = null;
        }
    }

    // Gain arrives in dB; Equalizer.setBandLevel expects millibels, so the gain is
    // multiplied by 100 and clamped to -1500..1500.
    public void setEqBand(int bandIndex, float gainDb) {
        // Out-of-range indexes are logged and ignored. 3.456 dB gives 346 mB; 20 dB gives 2000,
        // clamped to 1500. The level is stored first so it survives even when there is no
        // equalizer or the device has fewer bands.
        if (bandIndex < 0 || bandIndex >= EQ_BAND_COUNT) { Log.w(TAG, "setEqBand: invalid band index " + bandIndex); return; }
        short level = (short) Math.max(-1500, Math.min(1500, Math.round(gainDb * 100)));
        eqBandLevels[bandIndex] = level;
        if (equalizer != null) {
            try { if (bandIndex < equalizer.getNumberOfBands()) equalizer.setBandLevel((short) bandIndex, level); }
            catch (Exception e) { Log.w(TAG, "setEqBand failed: " + e.getMessage()); }
        }
    }

    public void setPlaybackActions(boolean canSkipNext, boolean canSkipPrevious) {
        // Ignore the JS bridge while the native queue is active; those flags are
        // recomputed internally from the native queue cursor position.
        if (!nativeQueue.isEmpty()) return;
        this.canSkipNext = canSkipNext;
        this.canSkipPrevious = canSkipPrevious;
        updatePlaybackState();
    }

    /**
     * The duration key is always written, even when zero or negative, unlike the cast metadata
     * path, which skips it.
     */
    private void updateMetadata(long durationMs) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentAlbum)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        if (currentArtwork != null) builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentArtwork);
        mediaSession.setMetadata(builder.build());
    }

    /**
     * Maps the player to a session state: prepared gives PLAYING or PAUSED with the real position,
     * loaded but not prepared gives BUFFERING, nothing loaded gives PAUSED, and a player exception
     * gives STOPPED. Position stays -1, meaning unknown, except in the prepared case. The
     * notification is re-posted on every call, including each 500 ms tick.
     */
    private void updatePlaybackState() {
        long position = -1;
        int state;
        if (castMode) {
            // Cast position and play state are reported by applyCastPlaybackState.
            state = PlaybackStateCompat.STATE_PAUSED;
        } else if (isPrepared && player != null && loadedUrl != null) {
            try {
                position = player.getCurrentPosition();
                state = player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            } catch (IllegalStateException e) {
                Log.w(TAG, "updatePlaybackState: player in illegal state, assuming stopped.");
                state = PlaybackStateCompat.STATE_STOPPED;
            }
        } else if (player != null && loadedUrl != null) {
            state = PlaybackStateCompat.STATE_BUFFERING;
        } else {
            state = PlaybackStateCompat.STATE_PAUSED;
        }
        // Play, pause, play/pause and seek are always offered; skip actions only when available.
        long actions = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_SEEK_TO;
        if (canSkipNext) actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        if (canSkipPrevious) actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1.0f);
        mediaSession.setPlaybackState(builder.build());
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Channels exist only from API 26; low importance with no sound keeps the frequent updates
     * from alerting the user.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "MineLio Playback", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    /**
     * Failures are logged instead of thrown, so a refused foreground start does not crash
     * playMedia or onStartCommand.
     */
    private void startForegroundServiceNotification() {
        try {
            Notification notification = buildNotification();
            // From Android 14 the foreground service is started with the media playback type.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start foreground service", e);
        }
    }

    /**
     * Rebuilt from the current fields on every update. Actions are added as previous, play/pause,
     * next, which is why the compact view shows indexes 0, 1 and 2. Each action is a media button
     * PendingIntent that returns through onStartCommand to the session callback.
     */
    private Notification buildNotification() {
        Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (castMode && openIntent != null) {
            // While casting, the notification opens the app with a VIEW minelio://cast intent.
            openIntent.setAction(Intent.ACTION_VIEW);
            openIntent.setData(Uri.parse("minelio://cast"));
        }
        PendingIntent pendingIntent = null;
        if (openIntent != null) {
            // FLAG_IMMUTABLE keeps other apps from changing the intent, and FLAG_UPDATE_CURRENT
            // swaps in the current extras and action, such as the cast link.
            pendingIntent = PendingIntent.getActivity(
                this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        boolean isPlaying = isPlayerPlaying();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(currentTitle)
            .setContentText(currentArtist + " - " + currentAlbum)
            .setLargeIcon(currentArtwork)
            .setContentIntent(pendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(isPlaying)
            .setShowWhen(false)
            .setOnlyAlertOnce(true);
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession.getSessionToken())
            .setShowActionsInCompactView(0, 1, 2));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_previous_24, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        builder.addAction(new NotificationCompat.Action(isPlaying ? R.drawable.ic_pause_24 : R.drawable.ic_play_arrow_24, isPlaying ? "Pause" : "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_next_24, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        return builder.build();
    }

    /**
     * Reports false when no track is loaded, even if a player exists, and when the player throws,
     * so notification building never fails on player state.
     */
    private boolean isPlayerPlaying() {
        if (player == null || loadedUrl == null) return false;
        try { return player.isPlaying(); } catch (IllegalStateException e) { return false; }
    }

    // === Broadcast helpers ===

    private void sendEvent(String action, String trackUrl) {
        // Used for skip and track-ended events, which carry only the track URL.
        Intent intent = new Intent(action);
        intent.putExtra("trackUrl", trackUrl);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendPlayStateChangeEvent(boolean isPlaying, String trackUrl) {
        Intent intent = new Intent(EVENT_STATE_CHANGE);
        intent.putExtra("isPlaying", isPlaying);
        intent.putExtra("trackUrl", trackUrl);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Duration is sent in seconds: 215000 ms gives 215.0.
     */
    private void sendCanPlayEvent(long durationMs, String trackUrl) {
        Intent intent = new Intent(EVENT_CAN_PLAY);
        intent.putExtra("duration", durationMs / 1000.0);
        intent.putExtra("trackUrl", trackUrl);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendErrorEvent(String error, String trackUrl) {
        Intent intent = new Intent(EVENT_ERROR);
        intent.putExtra("message", error);
        intent.putExtra("trackUrl", trackUrl);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * getService is package-private, so only code in this package can reach the service through
     * the binder.
     */
    public class LocalBinder extends Binder { MediaPlayerService getService() { return MediaPlayerService.this; } }

    /**
     * Fields are package-private and final; advanceNativeQueue reads them to call loadMedia,
     * passing url, title, artist and album in that order.
     */
    public static final class QueueItem {
        final String url;
        final String title;
        final String artist;
        final String album;
        public QueueItem(String url, String title, String artist, String album) {
            this.url = url;
            this.title = title;
            this.artist = artist;
            this.album = album;
        }
    }

    /**
     * Receives what the session, the cast volume provider and the public playback methods would
     * otherwise do locally while cast mode is on. Seek positions are in milliseconds, set-volume
     * values follow the provider 0 to 100 scale, and adjust directions are passed on unchanged
     * from the volume provider.
     */
    public interface CastBridge {
        void onAdjustVolume(int direction);

        void onPause();

        void onPlay();

        void onSeekTo(long positionMs);

        void onSetVolume(int volume);

        void onSkipNext();

        void onSkipPrevious();

        void onStop();
    }
}
