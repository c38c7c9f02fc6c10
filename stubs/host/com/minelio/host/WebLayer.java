package com.minelio.host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the app's web layer (its JavaScript is not in this repository): the start. It starts the real
 * MainActivity through {@link Host}, then reads the JSON-lines file named by -Dcalls. Each line is a message exactly
 * as Capacitor's native-bridge.js posts it ({"type":"message","callbackId":..,"pluginId":..,"methodName":..,
 * "options":{..}}), or {"wait": ms}. Every reply and event that the bridge sends back is printed, one JSON line each,
 * as it comes. At the end the activity is finished.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayer {
    @Test
    public void run() throws Exception {
        Host.onReply = reply -> System.out.println(reply);
        Host.start(null);
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            if (message.has("wait")) Host.pump(message.getLong("wait"));
            else Host.post(message);
            Host.pump(50);
        }
        Host.pump(500);
        Host.finish();
    }
}
