package com.minelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.minelio.plugins.media.MediaPlayerService;

import org.jaudiotagger.audio.AudioFileIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the parts of the phone around media playback that Robolectric leaves out. The audio decoder:
 * Robolectric's MediaPlayer plays a data source only once it is told its length, so this tells it the file's real
 * length, read with jaudiotagger; a source that is not a readable audio file fails in setDataSource, as on a device.
 * The system's media session service (SessionService, listed in robolectric.properties): a controller's commands
 * reach the session's callback, the volume keys move the music stream, or go to the session's VolumeProvider
 * while it plays remotely, and a controller reads the metadata that the session last set. The system UI: press()
 * works the lock screen's and the notification's controls through the session's controller; lockscreen() reads what
 * the lock screen, the media notification and the audio output show and play.
 */
public final class MediaHost {
    private static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");
    private static final String[] STATES = {"none", "stopped", "paused", "playing", "fastForwarding", "rewinding", "buffering",
        "error", "connecting", "skippingToPrevious", "skippingToNext", "skippingToQueueItem"};

    private MediaHost() {}

    /** Installed by Host.start. */
    static void install() {
        TAG_LOG.setLevel(Level.OFF);
        // A phone's player starts at full volume (Robolectric's at 0).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> player.setVolume(1f, 1f));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Uri uri = Uri.parse(ReflectionHelpers.getField(source, "dataSource"));
            try {
                if (!"file".equals(uri.getScheme())) throw new IllegalArgumentException("not a file");
                double seconds = AudioFileIO.read(new File(uri.getPath())).getAudioHeader().getPreciseTrackLength();
                return new ShadowMediaPlayer.MediaInfo((int) Math.round(seconds * 1000), 0);
            } catch (Exception e) {
                throw new IllegalArgumentException("can't read " + uri + ": " + e.getMessage(), e);
            }
        });
    }

    /** The controller of the running MediaPlayerService's session, as the system UI holds it. */
    public static MediaControllerCompat controller() {
        MediaSessionCompat session = ReflectionHelpers.getField(Host.services.get(MediaPlayerService.class), "mediaSession");
        return new MediaControllerCompat(Host.context(), session.getSessionToken());
    }

    /** Presses a lock-screen or notification control: play, pause, seek (to positionMs), next, previous, volumeUp or volumeDown. */
    public static void press(String key, long positionMs) {
        MediaControllerCompat controller = controller();
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        switch (key) {
            case "play": controls.play(); break;
            case "pause": controls.pause(); break;
            case "seek": controls.seekTo(positionMs); break;
            case "next": controls.skipToNext(); break;
            case "previous": controls.skipToPrevious(); break;
            case "volumeUp": controller.adjustVolume(AudioManager.ADJUST_RAISE, 0); break;
            case "volumeDown": controller.adjustVolume(AudioManager.ADJUST_LOWER, 0); break;
            default: throw new IllegalArgumentException("no such control: " + key);
        }
    }

    /**
     * What the system shows and plays now: the media session's metadata and playback state as its controller reads
     * them (the lock screen), the posted media notification, and the running player's volume and the band levels (mB)
     * of the equalizer on its audio session (null where there is none).
     */
    public static JSONObject lockscreen() throws JSONException {
        MediaControllerCompat controller = controller();
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata == null) metadata = new MediaMetadataCompat.Builder().build();
        PlaybackStateCompat state = controller.getPlaybackState();
        if (state == null) state = new PlaybackStateCompat.Builder().build();
        JSONObject session = new JSONObject()
            .put("title", JSONObject.wrap(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)))
            .put("artist", JSONObject.wrap(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)))
            .put("album", JSONObject.wrap(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)))
            .put("durationMs", metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
            .put("art", size(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)))
            .put("state", STATES[state.getState()])
            .put("positionMs", state.getPosition())
            .put("previous", (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
            .put("next", (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
        Object shown = JSONObject.NULL;
        for (Notification notification : shadowOf(Host.context().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (!notification.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) continue;
            JSONArray actions = new JSONArray();
            for (Notification.Action action : notification.actions) actions.put(action.title.toString());
            shown = new JSONObject().put("title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                .put("text", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .put("largeIcon", size(notification.getLargeIcon() == null ? null : notification.getLargeIcon().getBitmap()))
                .put("actions", actions);
        }
        Service service = Host.services.get(MediaPlayerService.class);
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        // Robolectric keeps no list of the effects on an audio session under SDK 35: the equalizer is the one that the
        // service attached to its player's session.
        Equalizer equalizer = ReflectionHelpers.getField(service, "equalizer");
        Object bands = JSONObject.NULL;
        if (equalizer != null) {
            JSONArray levels = new JSONArray();
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) levels.put(equalizer.getBandLevel(band));
            bands = levels;
        }
        return new JSONObject().put("host", "lockscreen").put("session", session).put("notification", shown)
            .put("player", new JSONObject().put("volume", Double.valueOf(Float.toString(shadowOf(player).getLeftVolume()))).put("eq", bands));
    }

    /** A picture's width×height, or null where there is none. */
    private static Object size(Bitmap picture) {
        return picture == null ? JSONObject.NULL : picture.getWidth() + "x" + picture.getHeight();
    }

    /** The system's media session service: each session gets a system side that passes its controllers' commands on. */
    @Implements(MediaSessionManager.class)
    public static class SessionService extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle info) {
            boolean[] remote = {false};
            MediaMetadata[] metadata = {null};
            ISessionController controller = binder(ISessionController.class, (method, args) -> {
                String name = method.getName();
                if (name.equals("getMetadata")) return metadata[0];
                if (name.equals("adjustVolume") && !remote[0]) {
                    RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)
                        .adjustStreamVolume(AudioManager.STREAM_MUSIC, (int) args[2], (int) args[3]);
                    return null;
                }
                if (name.equals("adjustVolume")) args = new Object[] {args[0], args[2]};
                // A command (packageName, more...) reaches the callback as on<Command>(packageName, pid, uid, more...).
                for (Method on : MediaSession.CallbackStub.class.getMethods()) {
                    if (on.getName().equalsIgnoreCase("on" + name) && on.getParameterCount() == args.length + 2) {
                        Object[] all = new Object[args.length + 2];
                        all[0] = args[0];
                        all[1] = Process.myPid();
                        all[2] = Process.myUid();
                        System.arraycopy(args, 1, all, 3, args.length - 1);
                        on.invoke(callback, all);
                    }
                }
                return null;
            });
            return binder(ISession.class, (method, args) -> {
                if (method.getName().equals("getController")) return controller;
                if (method.getName().startsWith("setPlaybackTo")) remote[0] = method.getName().endsWith("Remote");
                if (method.getName().equals("setMetadata")) metadata[0] = (MediaMetadata) args[0];
                return null;
            });
        }
    }

    /** The system UI's controller of a session: it reads the metadata that the session last set, as Android does. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController real;

        @Implementation
        protected MediaMetadata getMetadata() {
            try {
                return ReflectionHelpers.<ISessionController>getField(real, "mSessionBinder").getMetadata();
            } catch (RemoteException e) {
                return null;
            }
        }
    }

    interface Handler {
        Object on(Method method, Object[] args) throws Exception;
    }

    /** A system-side binder interface answered by handler; calls it does not answer return null, 0 or false. */
    static <T> T binder(Class<T> type, Handler handler) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return binder;
                case "hashCode": return binder.hashCode();
                case "equals": return proxy == args[0];
                case "toString": return type.getSimpleName();
            }
            Object result = handler.on(method, args == null ? new Object[0] : args);
            Class<?> r = method.getReturnType();
            return result == null && r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : result;
        }));
    }
}
