// Stand-in for the Google Cast SDK class
// com.google.android.gms.cast.framework.media.RemoteMediaClient, written for running here without
// Google Play services: the media channel of a CastSession. Commands go to the session's
// SimulatedReceiver and return a PendingResult; its status reports reach the registered
// Callbacks on the main looper.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.SimulatedReceiver;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public class RemoteMediaClient {
    private final SimulatedReceiver receiver;

    /** Stand-in plumbing: the client of [receiver]'s media channel. */
    public RemoteMediaClient(SimulatedReceiver receiver) { this.receiver = receiver; }

    public void registerCallback(Callback callback) {
        SimulatedReceiver.checkMainThread();
        receiver.addCallback(callback);
    }

    public void unregisterCallback(Callback callback) {
        SimulatedReceiver.checkMainThread();
        receiver.removeCallback(callback);
    }

    public MediaStatus getMediaStatus() {
        SimulatedReceiver.checkMainThread();
        return receiver.getPublishedStatus();
    }

    public MediaInfo getMediaInfo() {
        MediaStatus status = getMediaStatus();
        return status == null ? null : status.getMediaInfo();
    }

    public long getApproximateStreamPosition() {
        SimulatedReceiver.checkMainThread();
        return receiver.getApproximatePosition();
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData loadRequestData) {
        SimulatedReceiver.checkMainThread();
        return receiver.load(loadRequestData);
    }

    public PendingResult<MediaChannelResult> play() {
        SimulatedReceiver.checkMainThread();
        return receiver.play();
    }

    public PendingResult<MediaChannelResult> pause() {
        SimulatedReceiver.checkMainThread();
        return receiver.pause();
    }

    public PendingResult<MediaChannelResult> stop() {
        SimulatedReceiver.checkMainThread();
        return receiver.stop();
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        SimulatedReceiver.checkMainThread();
        return receiver.seek(options.getPosition());
    }

    public PendingResult<MediaChannelResult> setStreamVolume(double streamVolume) throws IllegalArgumentException {
        SimulatedReceiver.checkMainThread();
        if (Double.isNaN(streamVolume) || streamVolume < 0 || streamVolume > 1) {
            throw new IllegalArgumentException("Invalid volume value: " + streamVolume);
        }
        return receiver.setStreamVolume(streamVolume);
    }

    /** Receives the media channel's status changes. */
    public abstract static class Callback {
        public void onStatusUpdated() {}
    }

    /** The result of a media command. */
    public interface MediaChannelResult extends Result {}
}
