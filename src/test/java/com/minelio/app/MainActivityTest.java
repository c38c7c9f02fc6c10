package com.minelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.minelio.host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void finish() {
        Host.finish();
    }

    @Test
    public void startsWithAllSevenPlugins() throws Exception {
        MainActivity activity = Host.start(null);
        for (String name : new String[] {"AppUpdater", "DirectoryPicker", "Media", "Metadata", "Cast", "Download", "SystemTheme"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
    }

    @Test
    @Config(qualifiers = "night")
    public void paletteIsDarkAtNight() throws Exception {
        Host.start(null);
        JSONObject reply = Host.invoke("SystemTheme", "getPalette", new JSONObject());
        assertEquals(true, reply.getJSONObject("data").getBoolean("isDark"));
    }

    @Test
    @Config(qualifiers = "notnight")
    public void paletteIsLightByDay() throws Exception {
        Host.start(null);
        JSONObject reply = Host.invoke("SystemTheme", "getPalette", new JSONObject());
        assertEquals(false, reply.getJSONObject("data").getBoolean("isDark"));
    }
}
