// Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.CastSession,
// written for running here without Google Play services: a session with one simulated receiver
// (com.google.android.gms.cast.SimulatedReceiver), giving its device and its media channel.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.SimulatedReceiver;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.util.UUID;

public class CastSession extends Session {
    final SimulatedReceiver receiver;
    final String sessionId = UUID.randomUUID().toString();
    private final RemoteMediaClient remoteMediaClient;

    CastSession(SimulatedReceiver receiver) {
        this.receiver = receiver;
        this.remoteMediaClient = new RemoteMediaClient(receiver);
    }

    public CastDevice getCastDevice() { return receiver.getCastDevice(); }

    public RemoteMediaClient getRemoteMediaClient() {
        SimulatedReceiver.checkMainThread();
        return isConnected() ? remoteMediaClient : null;
    }
}
