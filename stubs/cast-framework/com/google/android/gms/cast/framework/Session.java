// Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.Session, written
// for running here without Google Play services: a session with a receiver device, connected or
// not.
package com.google.android.gms.cast.framework;

public abstract class Session {
    private volatile boolean connected;

    Session() {}

    public boolean isConnected() { return connected; }

    void setConnected(boolean connected) { this.connected = connected; }
}
