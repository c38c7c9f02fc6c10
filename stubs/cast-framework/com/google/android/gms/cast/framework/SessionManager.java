// Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.SessionManager,
// written for running here without Google Play services: keeps the one current CastSession.
// startSession(Intent) takes the route (device) from the intent's
// CAST_INTENT_TO_CAST_ROUTE_ID_KEY extra, ends any current session, and connects a new session
// to a SimulatedReceiver for that route; listeners hear each step on the main looper.
package com.google.android.gms.cast.framework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.cast.SimulatedReceiver;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SessionManager {
    private final CastContext castContext;
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private volatile CastSession current;

    SessionManager(CastContext castContext) { this.castContext = castContext; }

    public CastSession getCurrentCastSession() {
        SimulatedReceiver.checkMainThread();
        return current;
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        SimulatedReceiver.checkMainThread();
        if (!listeners.contains(listener)) listeners.add((SessionManagerListener<Session>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        SimulatedReceiver.checkMainThread();
        listeners.remove(listener);
    }

    public void startSession(Intent startSessionIntent) {
        SimulatedReceiver.checkMainThread();
        Bundle extras = startSessionIntent.getExtras();
        String routeId = extras == null ? null : extras.getString("CAST_INTENT_TO_CAST_ROUTE_ID_KEY");
        if (routeId == null) return;
        String deviceName = extras.getString("CAST_INTENT_TO_CAST_DEVICE_NAME_KEY");
        endCurrentSession(true);
        CastSession session = new CastSession(
            new SimulatedReceiver(routeId, deviceName, castContext.receiverApplicationId()));
        current = session;
        notifyListeners(l -> l.onSessionStarting(session));
        // The receiver application is launched on the device, then the session connects.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current == session) session.setConnected(true);
        });
        notifyListeners(l -> {
            if (current == session) l.onSessionStarted(session, session.sessionId);
        });
    }

    public void endCurrentSession(boolean stopCasting) {
        SimulatedReceiver.checkMainThread();
        CastSession session = current;
        if (session == null) return;
        current = null;
        notifyListeners(l -> l.onSessionEnding(session));
        session.setConnected(false);
        session.receiver.shutdown();
        notifyListeners(l -> l.onSessionEnded(session, 0));
    }

    /** Calls [event] for each listener, later, on the main looper. */
    private void notifyListeners(Consumer<SessionManagerListener<Session>> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SessionManagerListener<Session> listener : listeners) event.accept(listener);
        });
    }
}
