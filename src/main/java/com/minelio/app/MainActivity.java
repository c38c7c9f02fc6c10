/*
 * Starts the app's Capacitor bridge activity with seven custom native plugins made available to
 * the web layer.
 */
package com.minelio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.minelio.plugins.cast.CastPlugin;
import com.minelio.plugins.directorypicker.DirectoryPickerPlugin;
import com.minelio.plugins.download.DownloadPlugin;
import com.minelio.plugins.media.MediaPlugin;
import com.minelio.plugins.metadata.MetadataPlugin;
import com.minelio.plugins.updater.AppUpdaterPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because the Capacitor bridge is built there
        // and picks up only the plugins registered by then.
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(DirectoryPickerPlugin.class);
        registerPlugin(MediaPlugin.class);
        registerPlugin(MetadataPlugin.class);
        registerPlugin(CastPlugin.class);
        registerPlugin(DownloadPlugin.class);
        registerPlugin(SystemThemePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
