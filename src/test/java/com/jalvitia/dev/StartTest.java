/*
 * Starts the app under Robolectric against a stub server, then checks the page it loads and that
 * the plugin manager serves the activity's own plugin object.
 */
package com.jalvitia.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTheLaunchUrlOfConfigXmlAndItsPlugin() throws Exception {
        StubServer server = StubServer.start();
        try {
            MainActivity activity = Start.startApp(server, new Intent(Intent.ACTION_MAIN));
            assertEquals("https://localhost/index.html", Start.launchUrl(activity));
            // assertSame checks identity, so a second plugin instance made by the manager would
            // fail here.
            assertSame(activity.fprPlugin, Start.appView(activity).getPluginManager().getPlugin("JalviTiaCordovaPlugin"));
        } finally {
            // Stopped in finally so a failed assertion still frees the server.
            server.stop();
        }
    }
}
