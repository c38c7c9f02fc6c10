// Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.CastContext,
// written for running here without Google Play services: the process-wide Cast entry point,
// holding the SessionManager and the receiver application id that new sessions launch.
package com.google.android.gms.cast.framework;

import android.content.Context;
import com.google.android.gms.cast.SimulatedReceiver;

public class CastContext {
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager(this);
    private volatile String receiverApplicationId;

    private CastContext() {}

    public static CastContext getSharedInstance(Context context) throws IllegalStateException {
        SimulatedReceiver.checkMainThread();
        synchronized (CastContext.class) {
            if (instance == null) instance = new CastContext();
            return instance;
        }
    }

    public SessionManager getSessionManager() throws IllegalStateException {
        SimulatedReceiver.checkMainThread();
        return sessionManager;
    }

    public void setReceiverApplicationId(String applicationId) {
        SimulatedReceiver.checkMainThread();
        receiverApplicationId = applicationId;
    }

    String receiverApplicationId() { return receiverApplicationId; }
}
