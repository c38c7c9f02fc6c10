package com.minelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.CapConfig;
import com.minelio.app.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the phone around the app: it starts the real MainActivity under Robolectric with the host facts that
 * Robolectric lacks (a WebView package, a ServiceWorkerController), posts the web layer's messages to the bridge's
 * "androidBridge" handler exactly as Capacitor's native-bridge.js does, and collects what the bridge sends back
 * (the payload of each window.Capacitor.fromNative(...)). Like Android, it runs the services that the app starts
 * (onCreate, then onStartCommand with the app's intent) and binds (the service's own binder to the app's
 * ServiceConnection). It records every activity that the app starts, and a system screen started for a result
 * returns through answer(). The shadows below are listed in robolectric.properties.
 */
public final class Host {
    private static final String PREFIX = "window.Capacitor.fromNative(";
    /** Every reply and event, in order. */
    public static final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    public static Consumer<JSONObject> onReply = r -> {};
    /** Every activity that the app starts, in order; the system's answers to them go through answer(). */
    public static final List<IntentForResult> started = new CopyOnWriteArrayList<>();
    public static Consumer<Intent> onStarted = i -> {};
    static final Map<Class<?>, Service> services = new HashMap<>();
    private static ActivityController<MainActivity> controller;
    private static int callbacks;

    private Host() {}

    /** Starts MainActivity; a non-null config is handed to the app as its capacitor.config.json. */
    public static MainActivity start(JSONObject config) throws Exception {
        replies.clear();
        services.clear();
        MediaHost.install();
        started.clear();
        Documents.register();
        Updates.register();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class);
        if (config != null) {
            File dir = Files.createTempDirectory("capacitor-config").toFile();
            Files.writeString(new File(dir, "capacitor.config.json").toPath(), config.toString());
            ReflectionHelpers.setField(controller.get(), "config", CapConfig.loadFromFile(controller.get(), dir.getPath()));
        }
        controller.setup();
        pump(100);
        return controller.get();
    }

    public static MainActivity activity() {
        return controller.get();
    }

    /** Posts one message as native-bridge.js does; returns its callbackId. */
    public static String post(JSONObject message) throws Exception {
        if (!message.has("callbackId")) message.put("callbackId", "host" + (++callbacks));
        message.put("type", "message");
        WebView webView = activity().getBridge().getWebView();
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, message.toString());
        return message.getString("callbackId");
    }

    public static String call(String pluginId, String method, JSONObject options) throws Exception {
        return post(new JSONObject().put("pluginId", pluginId).put("methodName", method).put("options", options));
    }

    /** Runs the main looper for about ms of real time, its clock moving with the wall clock. */
    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (IntentForResult next; (next = shadowOf(activity()).getNextStartedActivityForResult()) != null; ) {
                started.add(next);
                onStarted.accept(next.intent);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The first reply to callbackId that arrives after index from, pumping for up to timeoutMs. */
    public static JSONObject await(String callbackId, int from, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = from; i < replies.size(); i++) {
                if (callbackId.equals(replies.get(i).optString("callbackId"))) return replies.get(i);
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no reply to " + callbackId);
            pump(20);
        }
    }

    public static JSONObject await(String callbackId) {
        return await(callbackId, 0, 20000);
    }

    /** Calls a plugin method and waits for its reply. */
    public static JSONObject invoke(String pluginId, String method, JSONObject options) throws Exception {
        int from = replies.size();
        return await(call(pluginId, method, options), from, 20000);
    }

    /**
     * The system activity that the app's last pending start with action (awaited up to 10 s) returns from, with
     * resultCode and data; onScreen is what the user does on that screen before leaving it.
     */
    public static void answer(String action, Runnable onScreen, int resultCode, Intent data) {
        long end = System.currentTimeMillis() + 10000;
        do {
            pump(20);
            for (int i = started.size() - 1; i >= 0; i--) {
                IntentForResult start = started.get(i);
                if (start.requestCode >= 0 && action.equals(start.intent.getAction())) {
                    started.remove(i);
                    onScreen.run();
                    shadowOf(activity()).receiveResult(start.intent, resultCode, data);
                    pump(50);
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
        throw new IllegalStateException("the app has started no " + action);
    }

    /** Finishes the activity, as leaving the app does. */
    public static void finish() {
        controller.pause().stop().destroy();
        for (Service service : services.values()) service.onDestroy();
        services.clear();
    }

    static Service service(Intent intent) {
        Class<? extends Service> cls = ReflectionHelpers.loadClass(Host.class.getClassLoader(), intent.getComponent().getClassName()).asSubclass(Service.class);
        Service running = services.get(cls);
        if (running == null) {
            // create() idles the main looper, which may run a bind already posted for this service: it must find it.
            ServiceController<? extends Service> created = Robolectric.buildService(cls, intent);
            services.put(cls, running = created.get());
            created.create();
        }
        return running;
    }

    /** A WebView that keeps every script that the bridge evaluates, where Robolectric's keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (script.startsWith(PREFIX)) {
                try {
                    JSONObject reply = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
                    replies.add(reply);
                    onReply.accept(reply);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The WebView's service worker controller, which Robolectric does not provide. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Android's part in starting and binding the app's services, which Robolectric only records. */
    @Implements(className = "android.app.ContextImpl")
    public static class Services extends ShadowContextImpl {
        private static int startId;
        private final Handler main = new Handler(Looper.getMainLooper());

        @Implementation
        protected ComponentName startService(Intent intent) {
            main.post(() -> {
                Service running = services.get(ReflectionHelpers.loadClass(Host.class.getClassLoader(), intent.getComponent().getClassName()));
                if (running != null && shadowOf(running).isStoppedBySelf()) {
                    running.onDestroy();
                    services.remove(running.getClass());
                }
                service(intent).onStartCommand(intent, 0, ++startId);
            });
            return intent.getComponent();
        }

        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            main.post(() -> connection.onServiceConnected(intent.getComponent(), service(intent).onBind(intent)));
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {}
    }

    static Context context() {
        return activity().getApplicationContext();
    }
}
