/*
 * Runs MainActivity under Robolectric against a local HTTP ad server and checks the events and ad
 * query that result. Each dispatched event is queued as "event ad_type". The server's URL is given
 * to AdLoader, an extra package is installed, and then the main looper is advanced so the update
 * loop ticks. The test expects ad type 0 to be cached and then loaded.
 */
package com.seltevel.app.junglefloof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.events.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheAppListAndRunsTheUpdateLoop() throws Exception {
        AdServer server = new AdServer(new File("stubs/adserver/ads"));
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The message argument is dropped, so the assertions compare only the event name and the
        // ad type, e.g. "cached 0".
        EventDispatcher.setListener((event, ad_type, message) -> events.add(event + " " + ad_type));
        AdLoader.setVastUrl(server.getVastUrl());
        AdLoader.setAutoCacheStaticState(true);
        AdLoader.setCacheHandleTimeout(5);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        Robolectric.buildActivity(MainActivity.class).setup();
        // the fifth tick passes the handle timeout, finds the app in the foreground and caches
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // poll returns null if no event arrives within ten seconds, so a silent loader fails this
        // equality rather than hanging.
        assertEquals("cached 0", events.poll(10, TimeUnit.SECONDS));
        assertEquals("loaded 0", events.poll(10, TimeUnit.SECONDS));
        // The whole query is the failure message, so a mismatch shows what the loader actually
        // sent.
        assertTrue(server.last_query, server.last_query.contains("&app_id=com.seltevel.app.junglefloof&app_version=6.0.1&"));
        assertTrue(server.last_query, server.last_query.contains("com.example.installed"));
        AdLoader.setAutoCacheStaticState(false);
        server.stop();
    }
}
