/*
 * Reports the device's current light or dark mode and, where the platform defines it, a system
 * accent color as a hex string, resolved to JavaScript as one object with isDark and an optional
 * accent.
 */
package com.minelio.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemTheme")
public class SystemThemePlugin extends Plugin {

    @PluginMethod
    public void getPalette(PluginCall call) {
        Context context = getContext();
        Resources resources = context.getResources();

        // Masking keeps only the night bits of uiMode, so other mode flags such as the device type
        // don't affect the comparison.
        int uiMode = resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = uiMode == Configuration.UI_MODE_NIGHT_YES;

        JSObject result = new JSObject();
        result.put("isDark", isDark);

        // system_accent1_500 is the system's mid-tone accent color.
        // Where the resource doesn't exist the identifier is 0 and no accent is returned.
        Resources systemResources = Resources.getSystem();
        int colorId = systemResources.getIdentifier(
            "system_accent1_500", "color", "android");

        if (colorId != 0) {
            try {
                int color = resources.getColor(colorId, context.getTheme());
                // Masking with 0xFFFFFF drops the alpha byte before formatting, so 0xFF3366CC
                // becomes "#3366CC"; %06X zero-pads short values, so 0xFF0000FF gives "#0000FF".
                String hex = String.format("#%06X", (0xFFFFFF & color));
                result.put("accent", hex);
            } catch (Resources.NotFoundException ignored) {
                // No accent is reported
            }
        }

        call.resolve(result);
    }
}
