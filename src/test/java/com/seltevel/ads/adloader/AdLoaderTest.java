/*
 * Exercises the static AdLoader API end to end under Robolectric, against a local AdServer that
 * serves VAST documents and media from a folder. setUp resets the settings, records each event as
 * "event type", points the VAST URL at the server and calls init. load calls loadAd and polls
 * AdLoadState until the type leaves STATE_LOADING, then returns the events gathered. Tests change
 * what the next request receives with serve, and move the main Looper's clock with idleFor to
 * drive the loader's timed behaviour.
 */
package com.seltevel.ads.adloader;

import static com.seltevel.ads.adloader.AdLoader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.seltevel.ads.models.AdModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.utils.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private static final File ADS = new File("stubs/adserver/ads");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A blocking queue because the listener is called from the loader's worker threads while the
     * test thread drains it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private AdServer server;

    @Before
    public void setUp() throws IOException {
        // the loader's settings are static and outlive each test
        setCacheStaticLimit(1);
        // A limit of one makes a second load of the same type find its queue full, as
        // refusesWhileLoadingOrFull expects.
        setCachedAdsQueueLimit(1);
        setCachedAdsQueueState(true);
        setConnectionTimeout(30);
        setInstalledAppsTracking(true);
        setAutoCacheStaticState(false);
        setCacheHandleTimeout(5);
        setCacheIdleTimeout(20);
        setTargetAdCampaign("");
        setTargetAdCreatives("");
        Logger.print_debug_logs = false;
        // The message is dropped, so an error is matched only by its type, for example "error 3"
        // for a panel.
        EventDispatcher.setListener((event, ad_type, message) -> events.add(event + " " + ad_type));
        serve(ADS);
        init(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(File folder) throws IOException {
        if (server != null)
            server.stop();
        server = new AdServer(folder);
        setVastUrl(server.getVastUrl());
    }

    /** Loads as the game does, and waits until the loader thread is done. */
    private List<String> load(int ad_type) throws InterruptedException {
        // loadAd returns before the loader thread finishes, which is why settle waits on the load
        // state.
        loadAd(context, ad_type);
        return settle(ad_type);
    }

    private List<String> settle(int ad_type) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, about ten seconds, then fails the test if the
        // type is still loading.
        for (int i = 0; i < 1000 && AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_LOADING; i++)
            Thread.sleep(10);
        assertTrue(AdLoadState.getAdLoadState(ad_type) != AdLoadState.STATE_LOADING);
        return drain();
    }

    private List<String> drain() {
        List<String> drained = new ArrayList<>();
        events.drainTo(drained);
        return drained;
    }

    private File folder(String... names_and_documents) throws IOException {
        File folder = temp.newFolder();
        Files.copy(new File(ADS, "image.png").toPath(), new File(folder, "image.png").toPath());
        // Arguments alternate file name and content: folder("video.xml", "<html/>") writes one
        // file beside image.png.
        for (int i = 0; i < names_and_documents.length; i += 2)
            Files.write(new File(folder, names_and_documents[i]).toPath(), names_and_documents[i + 1].getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    // a static ad other than the stand-in's own, with creative id 2001
    private File otherStaticAd() throws IOException {
        // The Ad id 201 becomes the campaign id and 2001 the creative id through VASTParser's id;
        // there is no MediaFile, so only the image is downloaded.
        return folder("interstitial.xml", "<VAST><Ad id='201'><Creative id='2001'><StaticResource>{server}/image.png</StaticResource>"
                + "<CompanionClickThrough>https://example.com/b</CompanionClickThrough></Creative></Ad></VAST>");
    }

    @Test
    public void loadsAnAdOfEachTypeWithItsMedia() throws Exception {
        for (int ad_type : new int[]{AD_TYPE_STATIC, AD_TYPE_VIDEO, AD_TYPE_VIDEO_INTERSTITIAL, AD_TYPE_PANEL, AD_TYPE_PLAYABLE}) {
            assertEquals(Arrays.asList("cached " + ad_type, "loaded " + ad_type), load(ad_type));
            AdModel ad = getAdModel(ad_type);
            assertEquals(ad_type, ad.adType());
            // The path checked follows AdModel's switch: the image for static, the playable file
            // for playable, and the video for the rest, panel included.
            String media = ad_type == AD_TYPE_STATIC ? ad.getImageLink() : ad_type == AD_TYPE_PLAYABLE ? ad.getPlayableLink() : ad.getVideoLink();
            assertTrue(media, new File(media).length() > 0);
        }
        // the connection speed set by init names the "large" rendition
        assertArrayEquals(Files.readAllBytes(new File(ADS, "video.mp4").toPath()),
                Files.readAllBytes(new File(getCachedShownAdModel(AD_TYPE_VIDEO).getVideoLink()).toPath()));
        assertTrue(server.last_query, server.last_query.startsWith(
                "platform=android&app_id=com.seltevel.app.junglefloof&app_version=6.0.1&sdk_minor_v=0&android_version=15&android_api_level=35&memory="));
        assertTrue(server.last_query, server.last_query.contains("&opengl_v=0.0&screen_h=470&screen_w=320&screen_dpi=160"));
    }

    @Test
    public void reportsNoFillAndErrorsAndQueuesNothing() throws Exception {
        // The folder has no interstitial.xml, the document otherStaticAd uses for static ads, and
        // the static load expects no_fill; video.xml isn't VAST, so VASTParser.Parse returns null;
        // the panel's gone.png isn't served, so its image download fails.
        serve(folder(
                "video.xml", "<html/>",
                "panel.xml", "<VAST><Ad id='1'><Creative id='2'><StaticResource>{server}/gone.png</StaticResource>"
                        + "<CompanionClickThrough>https://example.com</CompanionClickThrough></Creative></Ad></VAST>",
                "playable.xml", "<VAST><Ad id='1'><Creative id='2'><MediaFile>{server}/image.png</MediaFile></Creative></Ad></VAST>"));
        assertEquals(Collections.singletonList("no_fill 0"), load(AD_TYPE_STATIC));
        assertEquals(Collections.singletonList("error 1"), load(AD_TYPE_VIDEO));
        assertEquals(Collections.singletonList("error 3"), load(AD_TYPE_PANEL));
        assertEquals(Collections.singletonList("error 4"), load(AD_TYPE_PLAYABLE));
        // Relies on the type constants running consecutively, 0 for static to 4 for playable, as
        // the event strings above show.
        for (int ad_type = AD_TYPE_STATIC; ad_type <= AD_TYPE_PLAYABLE; ad_type++)
            assertEquals(0, getCachedAdsCount(ad_type));
    }

    @Test
    public void refusesWhileLoadingOrFullAndRetriesAfterTheFailedTimeout() throws Exception {
        // Started without waiting, so the load call below finds the type loading and is turned
        // away; the cached and loaded events it drains belong to this first load.
        loadAd(context, AD_TYPE_STATIC);
        // refused while the first load is in flight
        assertEquals(Arrays.asList("cached 0", "loaded 0"), load(AD_TYPE_STATIC));
        // refused with a full queue, and the waiting ad is reported loaded
        assertEquals(Collections.singletonList("loaded 0"), load(AD_TYPE_STATIC));
        assertEquals(1, getCachedAdsCount(AD_TYPE_STATIC));
        // the two video types share one queue
        load(AD_TYPE_VIDEO);
        // Refused because the video ad already fills the shared queue; the loaded event carries
        // the interstitial's type, 2.
        assertEquals(Collections.singletonList("loaded 2"), load(AD_TYPE_VIDEO_INTERSTITIAL));

        // An empty folder gives playable no fill, and AdLoadState then holds it at STATE_FAILED.
        serve(temp.newFolder());
        assertEquals(Collections.singletonList("no_fill 4"), load(AD_TYPE_PLAYABLE));
        // Failure age is measured with SystemClock.elapsedRealtime, which idleFor advances: after
        // 59 s the failure still stands and the load is turned away silently, while one more
        // second reaches the timeout, so the checks pin it at 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(Collections.emptyList(), load(AD_TYPE_PLAYABLE));
        // getAdLoadState would itself reset an expired failure, so reading STATE_FAILED confirms
        // the timeout hasn't passed.
        assertEquals(AdLoadState.STATE_FAILED, AdLoadState.getAdLoadState(AD_TYPE_PLAYABLE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("no_fill 4"), load(AD_TYPE_PLAYABLE));
    }

    @Test
    public void givesTheNewestValidAdOnceAndDropsAdsWithoutMedia() throws Exception {
        setCacheStaticLimit(2);
        setCachedAdsQueueLimit(2);
        load(AD_TYPE_STATIC);
        serve(otherStaticAd());
        load(AD_TYPE_STATIC);
        assertEquals(2, getCachedAdsCount(AD_TYPE_STATIC));

        // getAdModel hands out the newest ad, 2001 rather than the default 1001, marks it shown
        // and takes it off the queue.
        AdModel newest = getAdModel(AD_TYPE_STATIC);
        assertEquals(2001, newest.getVastModel().getCreativeId());
        assertTrue(newest.getIsShownState());
        assertEquals(1, getCachedAdsCount(AD_TYPE_STATIC));

        // With the cache files gone the remaining ad has no image, so getAdModel drops it and
        // returns null instead of an ad without media.
        for (File file : context.getCacheDir().listFiles())
            file.delete();
        assertNull(getAdModel(AD_TYPE_STATIC));
        assertEquals(0, getCachedAdsCount(AD_TYPE_STATIC));

        serve(ADS);
        load(AD_TYPE_VIDEO);
        // The interstitial type reads the queue filled by the video load, and the ad keeps its own
        // type.
        assertEquals(AD_TYPE_VIDEO, getAdModel(AD_TYPE_VIDEO_INTERSTITIAL).adType());
    }

    @Test
    public void rotatesShownAdsAndEvictsTheOldest() throws Exception {
        setCacheStaticLimit(4);
        setCachedAdsQueueLimit(2);
        load(AD_TYPE_STATIC);
        serve(otherStaticAd());
        load(AD_TYPE_STATIC);
        // Repeated calls cycle through the two queued ads: the first two differ and the third
        // returns the first again.
        AdModel first = getCachedShownAdModel(AD_TYPE_STATIC);
        AdModel second = getCachedShownAdModel(AD_TYPE_STATIC);
        assertEquals(new HashSet<>(Arrays.asList(1001, 2001)),
                new HashSet<>(Arrays.asList(first.getVastModel().getCreativeId(), second.getVastModel().getCreativeId())));
        assertEquals(first, getCachedShownAdModel(AD_TYPE_STATIC));
        AdModel oldest = first.getVastModel().getCreativeId() == 1001 ? first : second;
        AdModel other = first == oldest ? second : first;

        // a third ad evicts the oldest, which is still queued and keeps its files
        load(AD_TYPE_STATIC);
        assertTrue(new File(oldest.getImageLink()).exists());

        // a shown ad that is evicted keeps its files until it closes
        getAdModel(AD_TYPE_STATIC);
        // The previous call took the third ad, the newest, so this one returns other, which is now
        // marked shown.
        assertEquals(other, getAdModel(AD_TYPE_STATIC));
        load(AD_TYPE_STATIC);
        assertTrue(new File(other.getImageLink()).exists());

        // With the queue turned off the expected events hold no cached, so no ad is fetched for
        // the queue.
        setCachedAdsQueueState(false);
        assertEquals(Collections.singletonList("loaded 0"), load(AD_TYPE_STATIC));
    }

    @Test
    public void countsQueuedAdsPerType() throws Exception {
        load(AD_TYPE_STATIC);
        load(AD_TYPE_VIDEO_INTERSTITIAL);
        assertEquals(1, getCachedAdsCount(AD_TYPE_STATIC));
        assertEquals(1, getCachedAdsCount(AD_TYPE_VIDEO));
        assertEquals(0, getCachedAdsCount(AD_TYPE_PANEL));
    }

    @Test
    public void sendsTargetsFiltersCappingAndInstalledAppsWithTheNextRequest() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(context.getPackageManager()).installPackage(installed);
        // init runs again after the install so that the new package reaches app_ids.
        init(context);
        load(AD_TYPE_STATIC);
        // Taking the ad frees the one-slot queue; otherwise the next load would be refused and
        // send no request.
        getAdModel(AD_TYPE_STATIC);
        setTargetAdCampaign("7");
        setTargetAdCreatives("8;9");
        // Filters form a set: adding a and b then removing b leaves {a}, which the query's
        // ad_filters=a confirms.
        addFilter("a");
        addFilter("b");
        removeFilter("b");
        assertEquals(Collections.singleton("a"), getFilters());

        load(AD_TYPE_STATIC);
        String query = server.last_query;
        // [^&]* keeps each match inside one parameter, and \b makes 1001 a whole id in Capping's
        // ;-joined list, such as creative_ids=1001.
        assertTrue(query, query.matches(".*&creative_ids=[^&]*\\b1001\\b.*"));
        assertTrue(query, query.matches(".*&campaign_ids=[^&]*\\b101\\b.*"));
        // The installed package comes before the loaded ad's app, com.example.staticgame, in the
        // ;-joined list, and the trailing & shows that more parameters follow.
        assertTrue(query, query.matches(".*&app_ids=[^&]*com\\.example\\.installed;[^&]*com\\.example\\.staticgame&.*"));
        // Filters, target campaign and target creatives close the query in this order.
        assertTrue(query, query.endsWith("&ad_filters=a&get_campaign_by_id=7&ad_creative_ids=8;9"));

        setInstalledAppsTracking(false);
        getAdModel(AD_TYPE_STATIC);
        load(AD_TYPE_STATIC);
        assertTrue(server.last_query, server.last_query.contains("&app_ids=com.example.staticgame&"));
        // capping is kept per ad type
        load(AD_TYPE_PANEL);
        assertFalse(server.last_query, server.last_query.matches(".*_ids=[^&]*\\b1001\\b.*"));
    }

    @Test
    public void autoCachesInTheForegroundAfterTheHandleTimeoutOncePerIdlePeriod() throws Exception {
        setAutoCacheStaticState(true);
        setCacheHandleTimeout(3);
        setCacheIdleTimeout(4);
        // ticks at 0 and 1 s are within the handle timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AdLoadState.STATE_IDLE, AdLoadState.getAdLoadState(AD_TYPE_STATIC));
        // One more second brings the tick that starts an automatic load; settle waits for it and
        // collects its events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("cached 0", "loaded 0"), settle(AD_TYPE_STATIC));

        getAdModel(AD_TYPE_STATIC);
        // For four seconds no load starts; the fifth second brings one, so automatic loads wait
        // out the idle timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Collections.emptyList(), settle(AD_TYPE_STATIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("cached 0", "loaded 0"), settle(AD_TYPE_STATIC));

        // in the background, nothing is cached
        getAdModel(AD_TYPE_STATIC);
        // The shadow ActivityManager now lists the app's process as IMPORTANCE_CACHED, so
        // Data.inForeground returns false and ten seconds pass with no load.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Collections.emptyList(), settle(AD_TYPE_STATIC));
    }

    @Test
    public void settingsTimeOutTheConnectionAndPrintTheRequestUrl() throws Exception {
        // With debug logs on, the request URL is logged with a line break after each &, hence the
        // "&\napp_id=" check.
        Logger.print_debug_logs = true;
        load(AD_TYPE_STATIC);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("URL:http://127.0.0.1:") && log.msg.contains("&\napp_id=")));

        setConnectionTimeout(1);
        // Port 0 picks a free port; the socket accepts connections but never answers, so the
        // one-second timeout turns the panel load into an error.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            setVastUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
            assertEquals(Collections.singletonList("error 3"), load(AD_TYPE_PANEL));
        }
    }
}
