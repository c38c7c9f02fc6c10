/*
 * Bridges the web layer to a bound MediaPlayerService that does the actual playback. create starts
 * and binds the service once, and the connection callback stores the service reference. Until that
 * has happened, every other plugin method rejects with "Service not bound"; after that, each
 * forwards its arguments to the service. Service events come back as local broadcasts, registered
 * in load and unregistered in handleOnDestroy. They are re-emitted to JavaScript listeners under
 * lower-case event names.
 */
package com.minelio.plugins.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "Media")
public class MediaPlugin extends Plugin {
    private static final String TAG = "MediaPlugin";
    /**
     * Set only by the connection callback and cleared on disconnect; plugin methods check it
     * together with isBound.
     */
    private MediaPlayerService mediaService;
    private boolean isBound = false;
    /**
     * Marks that bindService was issued, whereas isBound marks that the connection has arrived;
     * create tests this flag to avoid binding twice.
     */
    private boolean isCreated = false;

    @Override
    public void load() {
        super.load();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaPlayerService.EVENT_STATE_CHANGE);
        filter.addAction(MediaPlayerService.EVENT_TIME_UPDATE);
        filter.addAction(MediaPlayerService.EVENT_TRACK_ENDED);
        filter.addAction(MediaPlayerService.EVENT_CAN_PLAY);
        filter.addAction(MediaPlayerService.EVENT_ERROR);
        filter.addAction(MediaPlayerService.EVENT_SKIP_NEXT);
        filter.addAction(MediaPlayerService.EVENT_SKIP_PREVIOUS);
        filter.addAction(MediaPlayerService.EVENT_QUEUE_ADVANCED);

        // The receiver is registered when the plugin loads, before any service exists, and the
        // same instance is unregistered in handleOnDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(serviceStateReceiver, filter);
        Log.d(TAG, "Registered LocalBroadcastManager receiver for MediaPlayerService events.");
    }

    @Override
    protected void handleOnDestroy() {
        Log.d(TAG, "MediaPlugin handleOnDestroy called.");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serviceStateReceiver);
        // isCreated is set once bindService is issued, so a binding whose connection has not arrived
        // yet, or was lost, is released too.
        if (isCreated) {
            try {
                getContext().unbindService(serviceConnection);
                Log.d(TAG, "Unbound MediaPlayerService.");
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Service was not registered or already unbound.", e);
            } catch (Exception e) {
                Log.e(TAG, "Error during unbindService: " + e.getMessage());
            }
            // isBound is cleared here because onServiceDisconnected is not called for an explicit
            // unbind.
            isBound = false;
        }
        super.handleOnDestroy();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            mediaService = binder.getService();
            // isBound turns true only here, after create has already resolved, so calls made right
            // after create may still be rejected.
            isBound = true;
            Log.d(TAG, "MediaPlayerService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            isBound = false;
            Log.d(TAG, "MediaPlayerService disconnected");
            mediaService = null;
        }
    };

    @PluginMethod
    public void create(PluginCall call) {
        // A second create resolves without starting or binding again.
        if (isCreated) {
            Log.d(TAG, "MediaPlayerService already created.");
            call.resolve();
            return;
        }

        if (!isBound) {
            try {
                Intent intent = new Intent(getContext(), MediaPlayerService.class);
                // From Android O, startForegroundService is required to start a service from the
                // background, and it expects the service to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(intent);
                } else {
                    getContext().startService(intent);
                }
                // Starting before binding keeps the service alive after unbinding, since a started
                // service is not destroyed just because its last client leaves.
                getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                isCreated = true;
                Log.d(TAG, "MediaPlayerService bound.");
            } catch (Exception e) {
                Log.e(TAG, "Failed to bind service: " + e.getMessage());
                call.reject("Failed to bind service: " + e.getMessage());
                return;
            }
        }
        // Resolves once the bind request is issued, not when the service is connected.
        call.resolve();
    }

    @PluginMethod
    public void load(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }

        String url = call.getString("url", "");
        String title = call.getString("title", "");
        String artist = call.getString("artist", "");
        String album = call.getString("album", "");
        String artwork = call.getString("artwork", "");
        Boolean shouldPlay = call.getBoolean("shouldPlay", true);
        Double seekTimeMs = call.getDouble("seekTimeMs", 0.0);

        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        // seekTimeMs is truncated toward zero, so 1500.9 becomes 1500; a null shouldPlay counts as
        // false even though its default is true.
        mediaService.loadMedia(url, title, artist, album, artwork, 
            shouldPlay != null && shouldPlay, 
            seekTimeMs != null ? seekTimeMs.intValue() : 0);
        call.resolve();
    }

    @PluginMethod
    public void updateArtwork(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }
        String artwork = call.getString("artwork", "");
        String trackUrl = call.getString("trackUrl", null);
        mediaService.updateArtwork(artwork, trackUrl);
        call.resolve();
    }

    @PluginMethod
    public void setQueue(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }

        JSArray tracksJson = call.getArray("tracks");
        // -1 is passed through when startIndex is absent, and setNativeQueue decides what it
        // means.
        int startIndex = call.getInt("startIndex", -1);
        String repeatMode = call.getString("repeatMode", "off");

        List<MediaPlayerService.QueueItem> queue = new ArrayList<>();
        if (tracksJson != null) {
            for (int i = 0; i < tracksJson.length(); i++) {
                JSONObject obj = tracksJson.optJSONObject(i);
                if (obj != null) {
                    String url = obj.optString("url", "");
                    if (!url.isEmpty()) {
                        queue.add(new MediaPlayerService.QueueItem(
                            url,
                            obj.optString("title", "No Title"),
                            obj.optString("artist", "Unknown Artist"),
                            obj.optString("album", "Unknown Album")
                        ));
                    }
                }
            }
        }

        mediaService.setNativeQueue(queue, startIndex, repeatMode);
        call.resolve();
    }

    @PluginMethod
    public void getPlaybackState(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("trackUrl", mediaService.getLoadedUrl());
        ret.put("index", mediaService.getQueueIndex());
        ret.put("isPlaying", mediaService.isActivelyPlaying());
        ret.put("currentTime", mediaService.getPositionSecondsPublic());
        ret.put("duration", mediaService.getDurationSeconds());
        call.resolve(ret);
    }

    @PluginMethod
    public void play(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }
        mediaService.playMedia();
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }
        mediaService.pauseMedia();
        call.resolve();
    }

    @PluginMethod
    public void seek(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }
        // Fractional seconds are truncated, so 12.7 seeks to 12; a missing time is ignored, but
        // the call still resolves.
        Double seconds = call.getDouble("time");
        if (seconds != null) {
            mediaService.seekMedia(seconds.intValue());
        }
        call.resolve();
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }
        Double gain = call.getDouble("volume");
        if (gain != null) {
            // The double is narrowed to float without a range check here.
            mediaService.setVolume(gain.floatValue());
        }
        call.resolve();
    }

    @PluginMethod
    public void updatePlaybackControls(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }
        boolean canNext = call.getBoolean("canSkipNext", false);
        boolean canPrev = call.getBoolean("canSkipPrevious", false);

        mediaService.setPlaybackActions(canNext, canPrev);
        call.resolve();
    }

    @PluginMethod
    public void setEqBand(PluginCall call) {
        if (!isBound || mediaService == null) {
            call.reject("Service not bound");
            return;
        }
        Integer bandIndex = call.getInt("bandIndex");
        Double gainDb = call.getDouble("gainDb");

        // bandIndex is required, while a missing gainDb falls back to 0 dB.
        if (bandIndex == null) {
            call.reject("bandIndex required");
            return;
        }

        float gain = gainDb != null ? gainDb.floatValue() : 0.0f;
        mediaService.setEqBand(bandIndex, gain);
        call.resolve();
    }

    /**
     * Translates each service broadcast into a JavaScript event; every event carries trackUrl,
     * which is null when the broadcast has none.
     */
    private final BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            JSObject detail = new JSObject();
            detail.put("trackUrl", intent.getStringExtra("trackUrl"));

            // Any unlisted action produces no event, and the filter in load admits only these
            // eight.
            switch (action) {
                case MediaPlayerService.EVENT_STATE_CHANGE:
                    detail.put("isPlaying", intent.getBooleanExtra("isPlaying", false));
                    notifyListeners("playstatechanged", detail);
                    break;
                case MediaPlayerService.EVENT_TIME_UPDATE:
                    // Numeric extras default to 0 when absent, while index below defaults to -1.
                    detail.put("currentTime", intent.getDoubleExtra("currentTime", 0));
                    detail.put("duration", intent.getDoubleExtra("duration", 0));
                    notifyListeners("timeupdate", detail);
                    break;
                case MediaPlayerService.EVENT_TRACK_ENDED:
                    notifyListeners("ended", detail);
                    break;
                case MediaPlayerService.EVENT_CAN_PLAY:
                    detail.put("duration", intent.getDoubleExtra("duration", 0));
                    notifyListeners("canplay", detail);
                    break;
                case MediaPlayerService.EVENT_ERROR:
                    detail.put("message", intent.getStringExtra("message"));
                    notifyListeners("error", detail);
                    break;
                case MediaPlayerService.EVENT_SKIP_NEXT:
                    notifyListeners("skipnext", detail);
                    break;
                case MediaPlayerService.EVENT_SKIP_PREVIOUS:
                    notifyListeners("skipprevious", detail);
                    break;
                case MediaPlayerService.EVENT_QUEUE_ADVANCED:
                    detail.put("index", intent.getIntExtra("index", -1));
                    notifyListeners("queueadvanced", detail);
                    break;
            }
        }
    };
}
