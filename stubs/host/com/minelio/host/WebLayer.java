package com.minelio.host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the app's web layer (its JavaScript is not in this repository): the start. It starts the real
 * MainActivity through {@link Host}, then reads the JSON-lines file named by -Dcalls. Each line is a message exactly
 * as Capacitor's native-bridge.js posts it ({"type":"message","callbackId":..,"pluginId":..,"methodName":..,
 * "options":{..}}), {"wait": ms}, {"host":"press","key":..,"positionMs":..}, which presses a lock-screen control
 * through {@link MediaHost#press}, or {"host":"lockscreen"}, which prints one JSON line of what the lock screen, the
 * media notification and the audio output show and play ({@link MediaHost#lockscreen}). Every reply and event that
 * the bridge sends back is printed, one JSON line each, as it comes. At the end the activity is finished.
 * Host lines answer the system screens that the app opens: {"host":"pick","folder":PATH} picks a folder in the
 * folder picker ({@link Documents#pick}; without "folder" it is cancelled), {"host":"installPermission","granted":
 * true|false} returns from the "install unknown apps" screen, and {"host":"installed","apk":PATH} makes the installed
 * app's signers those of that APK ({@link Updates}). Every activity that the app starts is printed as
 * {"host":"started","action":..,"data":..,"type":..}.
 * With -Dmusic.dir=FOLDER (and optionally -Dmusic.token=TOKEN) it first starts a {@link MusicServer} for that folder
 * at http://127.0.0.1:8765/, so that the calls file can name its files' URLs.
 * The app is handed a capacitor.config.json (a real app's is generated from its web project) whose plugins section
 * points the plugins at the stand-in servers started here: Metadata at {@link LrclibServer} and {@link AudioDbServer}
 * over the data file named by -Dmetadata.data (default stubs/metadata.json). It runs the LAN's cast devices ({@link Lan}).
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayer {
    @Test
    public void run() throws Exception {
        Host.onReply = reply -> System.out.println(reply);
        Host.onStarted = intent -> System.out.println("{\"host\":\"started\",\"action\":" + JSONObject.quote(intent.getAction())
            + ",\"data\":" + JSONObject.quote(intent.getDataString()) + ",\"type\":" + JSONObject.quote(intent.getType()) + "}");
        String music = System.getProperty("music.dir", "");
        MusicServer server = music.isEmpty() ? null : new MusicServer(new File(music), System.getProperty("music.token"), 8765);
        JSONObject plugins = new JSONObject();
        JSONObject metadata = new JSONObject(Files.readString(Path.of(System.getProperty("metadata.data", "stubs/metadata.json"))));
        plugins.put("Metadata", new JSONObject().put("lrclibUrl", new LrclibServer(metadata.getJSONArray("lrclib")).url())
            .put("audioDbUrl", new AudioDbServer(metadata.getJSONArray("audiodb")).url()));
        Lan.start();
        Host.start(new JSONObject().put("plugins", plugins));
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            if (message.has("wait")) Host.pump(message.getLong("wait"));
            else if ("press".equals(message.optString("host"))) MediaHost.press(message.getString("key"), message.optLong("positionMs"));
            else if ("lockscreen".equals(message.optString("host"))) System.out.println(MediaHost.lockscreen());
            else if ("pick".equals(message.optString("host"))) Documents.pick(message.optString("folder", null));
            else if ("installPermission".equals(message.optString("host"))) Updates.installPermission(message.getBoolean("granted"));
            else if ("installed".equals(message.optString("host"))) Updates.installedAs(message.getString("apk"));
            else Host.post(message);
            Host.pump(50);
        }
        Host.pump(500);
        Host.finish();
        Lan.stop();
        if (server != null) server.stop();
    }
}
