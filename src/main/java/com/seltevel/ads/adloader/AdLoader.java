/*
 * Fetches VAST ad responses over HTTP, turns them into AdModel objects and keeps two in-memory
 * collections: a queue of loaded ads waiting to be shown, and a bounded list of ads kept so they
 * can be shown again. A Handler tick every second checks whether the app is in the foreground and,
 * when it is, periodically starts automatic loads. Each load runs on its own thread, is gated by
 * AdLoadState and per-type cache limits, and reports its outcome through EventDispatcher. Requests
 * carry device data, capping lists, installed package names and filters in the query string. All
 * state is static, so init must run before any loading or lookup call.
 */
package com.seltevel.ads.adloader;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.seltevel.ads.capping.Capping;
import com.seltevel.ads.models.AdModel;
import com.seltevel.ads.models.vast.VASTModel;
import com.seltevel.ads.models.vast.VASTParser;
import com.seltevel.events.EventDispatcher;
import com.seltevel.tools.utils.Data;
import com.seltevel.tools.utils.DataStructures.AppData;
import com.seltevel.tools.utils.InstalledAppsUtils;
import com.seltevel.utils.Logger;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class AdLoader {
    /**
     * Filter strings sent with every request. The set is created in init, so addFilter,
     * removeFilter and request building need init to have run first.
     */
    private static Set<String> ad_filters;
    /**
     * Loaded ads not yet handed out. getAdModel takes the newest matching entry and removes it.
     */
    private static ArrayList<AdModel> ad_models;
    /**
     * Ads kept for reshowing, capped per type family by cached_shown_ads_limit.
     * getCachedShownAdModel never removes entries from this list.
     */
    private static ArrayList<AdModel> cached_shown_ad_models;
    private static Context context;
    private static Handler handler;

    /**
     * Round-robin position for getCachedShownAdModel. It is shared by all ad types and grows on
     * every successful pick.
     */
    private static int shown_cached_ads_counter;
    private static int cached_shown_ads_limit = 1;
    private static boolean cache_shown_ads = true;
    /**
     * The timers below count ticks of the update Runnable, which runs once per second, so the
     * timeouts are in seconds.
     */
    private static int cache_handle_timer = 0;
    private static int cache_handle_timeout = 5;
    private static int cache_idle_timer = 0;
    private static int cache_idle_timeout = 20;
    private static int cache_failed_timeout = 60;
    private static int cache_static_limit = 1;
    private static int cache_video_limit = 1;
    private static int cache_panel_limit = 1;
    private static int cache_playable_limit = 1;
    /**
     * Milliseconds. It is used for both the connect timeout and the read timeout.
     */
    private static int connection_timeout = 30000;
    private static boolean auto_cache_static = false;
    private static boolean auto_cache_video = false;
    private static boolean auto_cache_panel = false;
    private static boolean is_caching_allowed = false;
    private static boolean installed_apps_tracking = true;

    private static String vast_load_url = "https://get.tutoads.tv/v3/load/";
    private static String game_id_list = "";
    private static String target_campaign = "";
    private static String target_creatives = "";
    /**
     * Passed to each AdModel as its quality level. init overwrites it with CONNECTION_MEDIUM.
     */
    private static String connection_speed = "small";

    public static final int AD_TYPE_STATIC = 0;
    public static final int AD_TYPE_VIDEO = 1;
    /**
     * Both video types share one cache limit, and each counts and selects the other's models as
     * well.
     */
    public static final int AD_TYPE_VIDEO_INTERSTITIAL = 2;
    public static final int AD_TYPE_PANEL = 3;
    public static final int AD_TYPE_PLAYABLE = 4;

    public static final String CONNECTION_HIGH = "original";
    public static final String CONNECTION_MEDIUM = "large";
    public static final String CONNECTION_SLOW = "small";

    /**
     * Must be called on a thread that has a Looper, because the Handler created here binds to the
     * calling thread and the update loop runs there.
     */
    public static void init(Context context){
        AdLoadState.init();
        ad_filters = new HashSet<>();
        ad_models = new ArrayList<>();
        cached_shown_ad_models = new ArrayList<>();

        AdLoader.context = context;
        cache_handle_timer = 0;
        // Starting the idle timer at the timeout means the first tick that allows caching goes
        // straight past the threshold and loads at once, instead of waiting a full idle period.
        cache_idle_timer = cache_idle_timeout;
        connection_speed = CONNECTION_MEDIUM;
        is_caching_allowed = false;

        // The installed-package list is built once here and reused for every request; it is not
        // refreshed later.
        generateGameLists(context);

        handler = new Handler();
        // Starts the once-per-second loop. The Runnable re-posts itself, so it keeps running for
        // as long as the Looper does.
        handler.post(update);
    }

    private static void generateGameLists(Context context) {
        // Collects non-null app ids joined by ';'. An app whose id lookup throws is logged and
        // skipped, and the rest are still listed.
        ArrayList<AppData> apps_info_list = InstalledAppsUtils.getAppList(context);

        List<String> game_id_list_arr = new ArrayList<>();
        for (AppData app : apps_info_list) {
           try {
               String pkg_name = app.getAppId();
               if(pkg_name != null)
                   game_id_list_arr.add(pkg_name);
           } catch (Exception e){
                Logger.d("TutoAds", "AdLoader: Failed to get game list.");
           }
        }
        game_id_list = String.join(";", game_id_list_arr);
    }

    /**
     * Every tick first refreshes is_caching_allowed, then counts idle seconds only while caching
     * is allowed. With the default timeout of 20, auto-loads fire on the 21st allowed tick after
     * the previous batch.
     */
    final static Runnable update = new Runnable() {
        @Override
        public void run() {
            handleCache(context);
            if(is_caching_allowed) {
                cache_idle_timer++;

                if (cache_idle_timer > cache_idle_timeout) {
                    if (auto_cache_static)
                        loadAd(context, AD_TYPE_STATIC);

                    if (auto_cache_video)
                        loadAd(context, AD_TYPE_VIDEO);

                    if (auto_cache_panel)
                        loadAd(context, AD_TYPE_PANEL);

                    // Resetting after the batch keeps auto-loads at least cache_idle_timeout ticks
                    // apart. loadAd itself still refuses types that are loading or already full.
                    cache_idle_timer = 0;
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Gatekeeper for loading. It refuses when the type is not idle or its cache is full. Otherwise
     * it marks the type as loading and does the network work on a new thread, so the caller never
     * blocks.
     */
    public static void loadAd(Context context, int ad_type) {
        if(canLoadAd(ad_type) == false){
            Logger.d("TutoAds", "Cannot load ad: " + AdLoadState.getAdLoadState(ad_type));
            // A refused request that still has cached ads reports them as loaded, so a caller
            // waiting for a load event still learns an ad is ready.
            if(getCachedAdsCount(ad_type) > 0){
                EventDispatcher.sendAdLoadedEvent(ad_type);
            }
            return;
        }

        // The state is set before the thread starts, so a second loadAd for the same type made
        // meanwhile sees a non-idle state and is refused.
        AdLoadState.setStateToLoading(ad_type);

        Thread thread = new Thread(() -> loadVastXmlOnOtherThread(context, ad_type));
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Runs on the loader thread. Each failure path marks the type as failed, and success resets it
     * to its normal state, so the state for this type never stays in loading after this method
     * returns.
     */
    private static void loadVastXmlOnOtherThread(Context context, int ad_type) {
        String ad_request_url = getAdLoadURL(context, ad_type) + "?" + getURLParameters(context, ad_type);
        if(Logger.print_debug_logs)
            Logger.d("TutoAds", "URL:" + ad_request_url.replace("&", "&\n"));

        try {
            VASTModel vast = getVastModel(ad_request_url);

            // getVastModel returns null for network, HTTP or XML errors too, so this branch covers
            // more than a malformed VAST structure.
            if(vast == null) {
                Logger.d("TutoAds", "AdType: " + ad_type + " VAST url:" +ad_request_url + " VAST is null, reason: error occurred in VAST structure");
                EventDispatcher.sendErrorEvent(ad_type,"VAST is null, reason: error occurred in VAST structure");
                AdLoadState.setStateToFailed(ad_type);
                return;
            }

            if(vast.adFilled() == false){
                Logger.d("TutoAds", "AdType: " + ad_type + " VAST url:" +ad_request_url + " Server didn't returned an ad");
                EventDispatcher.sendNoFillEvent(ad_type);
                AdLoadState.setStateToFailed(ad_type);
                return;
            }

            // The AdModel is built from the parsed VAST, and isAdModelValid then checks the files
            // and click links it prepares.
            AdModel ad = new AdModel(context, ad_type, vast, connection_speed);
            if(isAdModelValid(ad) == false){
                Logger.d("TutoAds", "AdType: " + ad_type + " VAST url:" +ad_request_url + " VAST model is not valid");
                AdLoadState.setStateToFailed(ad_type);
                return;
            }
            // The ad is added to ad_models from the loader thread while readers run on the handler
            // thread. The lists change only under the class lock, which getAdModel and
            // getCachedShownAdModel also take; counting takes no lock and guards against exceptions.
            synchronized (AdLoader.class) {
                ad_models.add(ad);

                if (cache_shown_ads)
                    cacheShownAd(ad);
            }

            // Capping is updated only after a valid ad is stored, so later requests exclude this
            // creative, campaign and app.
            addCappingParams(ad.adType(), ad.getVastModel().getCreativeId(), ad.getVastModel().getCampaignId(), ad.getVastModel().getAppId());

            EventDispatcher.sendAdLoadedEvent(ad_type);
            Logger.d("TutoAds", "AdType: " + ad.adType() + " CreativeID: " +
                    ad.getVastModel().getCreativeId() + " CampaignID: " + ad.getVastModel().getCampaignId());
            AdLoadState.resetState(ad_type);
        }
        catch (Exception e)
        {
            String stacktrace = Log.getStackTraceString(e);
            Logger.d("TutoAds", "AdType: " + ad_type + " VAST url:" +ad_request_url + " Error while loading an ad");
            Logger.d("TutoAds", "Stacktrace: \n" + stacktrace);
            EventDispatcher.sendErrorEvent(ad_type,"Error while loading an ad");
            AdLoadState.setStateToFailed(ad_type);
        }
    }

    /**
     * Opens a GET with the configured timeouts, parses the response body as XML and hands it to
     * VASTParser. Any exception is logged and yields null, and the connection is always
     * disconnected in finally.
     */
    private static VASTModel getVastModel(String ad_request_url) {
        VASTModel vast = null;
        HttpURLConnection connection = null;
        try
        {
            Logger.d("TutoAds", "URL:\n" + ad_request_url);
            URL new_url = new URL(ad_request_url);

            connection = (HttpURLConnection)new_url.openConnection();
            connection.setConnectTimeout(connection_timeout);
            connection.setReadTimeout(connection_timeout);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities; parsers that don't know these features keep their defaults
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(connection.getInputStream());
            // Normalizing merges adjacent text nodes so the parser sees each element's text as a
            // single node.
            doc.getDocumentElement().normalize();
            vast = VASTParser.Parse(doc);
        } catch (Exception e)
        {
            String stacktrace = Log.getStackTraceString(e);
            Logger.d("TutoAds", "Stacktrace: \n" + stacktrace);
            Logger.d("TutoAds", "AdLoader: Failed to load VAST url: " + ad_request_url);
        }
        finally {
            if(connection != null)
                connection.disconnect();
        }
        return vast;
    }

    /**
     * Picks the endpoint suffix by type; both video types use the same video endpoint. An unknown
     * type gets the bare base URL.
     */
    private static String getAdLoadURL(Context context, int ad_type){
        String load_url = vast_load_url;
        switch (ad_type){
            case AD_TYPE_STATIC:
                load_url += "interstitial";
                break;
            case AD_TYPE_PANEL:
                load_url += "panel";
                break;
            case AD_TYPE_VIDEO:
            case AD_TYPE_VIDEO_INTERSTITIAL:
                load_url += "video";
                break;
            case AD_TYPE_PLAYABLE:
                load_url += "playable";
                break;
        }
        if(load_url.length() > 2000)
            return load_url.substring(0, 2000); // Make sure that the URL is not longer than 2000 characters
        return load_url;
    }

    /**
     * Builds the query string in a fixed order: device and app fields, then the capping lists,
     * then the optional parts, each added only when it is non-empty.
     */
    private static String getURLParameters(Context context, int ad_type){
        String game_list = getGameList(ad_type);
        StringBuilder url = new StringBuilder();
        url.append("platform=");
        url.append(Data.getPlatformName());

        url.append("&app_id=");
        url.append(Data.getAppId(context));

        url.append("&app_version=");
        url.append(Data.getAppVersion(context));

        url.append("&sdk_minor_v=0");

        url.append("&android_version=");
        url.append(Build.VERSION.RELEASE);

        url.append("&android_api_level=");
        url.append(Build.VERSION.SDK_INT);

        url.append("&memory=");
        url.append(Data.getTotalRAM());

        url.append("&opengl_v=");
        url.append(Data.getOpenGLVersion(context));

        url.append("&screen_h=");
        url.append(Data.getScreenHeight(context));

        url.append("&screen_w=");
        url.append(Data.getScreenWidth(context));

        url.append("&screen_dpi=");
        url.append(Data.getScreenDPI(context));

        // capping
        url.append(Capping.getCreativeList(ad_type));
        url.append(Capping.getCampaignList(ad_type));

        if(game_list.isEmpty() == false) {
            url.append("&app_ids=");
            url.append(game_list);
        }

        if(ad_filters.isEmpty() == false){
            url.append("&ad_filters=");
            url.append(getAdFilterParameters());
        }

        if(target_campaign != null && target_campaign.isEmpty() == false) {
            url.append("&get_campaign_by_id=");
            url.append(target_campaign);
        }

        if(target_creatives != null && target_creatives.isEmpty() == false) {
            url.append("&ad_creative_ids=");
            url.append(target_creatives);
        }

        return url.toString();
    }
    
    /**
     * Joins installed packages before the capped games. For example, installed "a;b" and capping
     * "c" give "a;b;c". When tracking is off or nothing is installed, only the capping list is
     * used.
     */
    private static String getGameList(int ad_type) {
        String game_list = Capping.getGameList(ad_type);
        if (installed_apps_tracking && !game_id_list.isEmpty()){
            if (!game_list.isEmpty()){
                game_list = game_id_list + ";" + game_list;
            } else {
                game_list = game_id_list;
            }
        }
        return game_list;
    }

    /**
     * Allows a load only when the type's state is idle and fewer ads of its family are cached than
     * its limit. For example, with a video limit of 1, one cached interstitial video blocks a
     * VIDEO load.
     */
    private static boolean canLoadAd(int ad_type) {
        int count = getCachedAdsCount(ad_type);
        // A negative count means counting hit an exception, and the load is refused rather than
        // risking going over the limit.
        if (count < 0) return false;
        switch (ad_type) {
            case AD_TYPE_PANEL:
                if (AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_IDLE && count < cache_panel_limit)
                    return true;
                break;
            case AD_TYPE_PLAYABLE:
                if(AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_IDLE && count < cache_playable_limit) {
                    return true;
                }
                break;
            case AD_TYPE_VIDEO:
                if (AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_IDLE && count < cache_video_limit)
                    return true;
                break;
            case AD_TYPE_VIDEO_INTERSTITIAL:
                if (AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_IDLE && count < cache_video_limit)
                    return true;
                break;
            case AD_TYPE_STATIC:
                if (AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_IDLE && count < cache_static_limit)
                    return true;
                break;
        }
        return false;
    }

    /**
     * Checks that the ad's media files exist and that it has a usable click link. Panels accept
     * either an image or a video file, videos require a video file plus one of the two video click
     * links, and any other type needs a click link and an image. Most failures also send an error
     * event.
     */
    private static boolean isAdModelValid(AdModel ad) {
        if(ad == null)
            return false;

        int ad_type = ad.adType();
        switch (ad_type) {
            case AD_TYPE_PLAYABLE:
                if(isValidClickThrough(ad) == false){
                    return false;
                }
                if(fileExists(ad.getPlayableLink()) == false) {
                    EventDispatcher.sendErrorEvent(ad_type,"AdLoader: AdType: " + ad_type + " Ad Playable files doesn't exist");
                    return false;
                }
                break;

            case AD_TYPE_PANEL: {
                if (isValidClickThrough(ad) == false) {
                    return false;
                }

                if (fileExists(ad.getImageLink()) == false && fileExists(ad.getVideoLink()) == false) {
                    EventDispatcher.sendErrorEvent(ad_type, "AdLoader: AdType: " + ad_type + " Ad Panel files don't exist");
                    return false;
                }

            } break;

            case AD_TYPE_VIDEO:
            case AD_TYPE_VIDEO_INTERSTITIAL:
                if(fileExists(ad.getVideoLink()) == false) {
                    EventDispatcher.sendErrorEvent(ad_type,"AdLoader: AdType: " + ad_type + " Ad Video files doesn't exist");
                    return false;
                }

                if(((ad.getClickThroughVideoLink() == null || ad.getClickThroughVideoLink().equals("")) &&
                    (ad.getClickThroughVideoInterstitialLink() == null || ad.getClickThroughVideoInterstitialLink().equals("")))) {
                    EventDispatcher.sendErrorEvent(ad_type, "AdLoader: AdType: " + ad_type + " Ad click links is null or empty");
                    return false;
                }
                break;

            default:
                if(isValidClickThrough(ad) == false || fileExists(ad.getImageLink()) == false) {
                    EventDispatcher.sendErrorEvent(ad.adType(),"AdLoader: AdType: " + ad_type + " Ad static resources are missing.");
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * A missing file has length 0 in java.io.File, so this test rejects null paths, missing files,
     * empty files and directories.
     */
    private static Boolean fileExists(String path) {
        if(path == null)
            return false;
        File file = new File(path);
        return file.length() > 0 && file.isDirectory() == false;
    }

    /**
     * Passes when either the main click-through or the alternative is non-empty, and sends an
     * error event when both are null or empty.
     */
    private static Boolean isValidClickThrough(AdModel ad) {
        String click_through = ad.getClickThroughLink();
        String fallback_click_through = ad.getClickThroughAlternativeLink();

        int ad_type = ad.adType();

        if(((click_through == null || click_through.equals("")) &&
                (fallback_click_through == null || fallback_click_through.equals("")))) {
            EventDispatcher.sendErrorEvent(ad_type, "AdLoader: AdType: " + ad_type + " Ad click links is null or empty");
            return false;
        }
        return true;
    }
    
    public static void setTargetAdCampaign(String campaign_id){
        target_campaign = campaign_id;
    }

    public static String getTargetAdCampaign(){
        return target_campaign;
    }

    public static void setTargetAdCreatives(String creatives_ids){
        target_creatives = creatives_ids;
    }

    public static String getTargetAdCreatives(){
        return target_creatives;
    }

    public static void addFilter(String filter){
        ad_filters.add(filter);
    }
    
    public static void removeFilter(String filter){
        ad_filters.remove(filter);
    }

    /**
     * Returns the live set itself, so changes made by the caller affect later requests.
     */
    public static Set<String> getFilters(){
        return ad_filters;
    }

    /**
     * Joins the filters with ';' and removes the trailing separator; filters {x, y} give "x;y".
     * Because the set is a HashSet, the order is not fixed.
     */
    private static String getAdFilterParameters(){
        if(ad_filters.isEmpty())
            return "";
        StringBuilder ad_filters_list = new StringBuilder();
        for(String filter : ad_filters){
            ad_filters_list.append(filter);
            ad_filters_list.append(";");
        }

        // remove last ";"
        return ad_filters_list.substring(0, ad_filters_list.length()-1);
    }

    private static void addCappingParams(int ad_type, int creative_id, int campaign_id, String app_id)
    {
        Capping.addCreative(creative_id, ad_type);
        Capping.addCampaign(campaign_id, ad_type);
        Capping.addGame(app_id, ad_type);
    }

    /**
     * Counts the ads in the queue waiting to be shown; video and interstitial video count
     * together.
     */
    public static int getCachedAdsCount(int ad_type) {
        return getCachedAdsCount(ad_models, ad_type);
    }

    private static int getCachedShownAdsCount(int ad_type) {
        return getCachedAdsCount(cached_shown_ad_models, ad_type);
    }

    /**
     * Returns -1 if iteration throws, for example when the list changes under a reader that holds
     * no lock. A null list also ends up here.
     */
    private static int getCachedAdsCount(ArrayList<AdModel> models, int ad_type) {
        int count = 0;
        try {
            for (int i = 0; i < models.size(); i++) {
                switch (ad_type) {
                    case AD_TYPE_PANEL:
                    case AD_TYPE_PLAYABLE:
                    case AD_TYPE_STATIC:
                        if (models.get(i).adType() == ad_type)
                            count += 1;
                        break;

                    case AD_TYPE_VIDEO:
                    case AD_TYPE_VIDEO_INTERSTITIAL:
                        if (models.get(i).adType() == AD_TYPE_VIDEO || models.get(i).adType() == AD_TYPE_VIDEO_INTERSTITIAL)
                            count += 1;
                        break;
                }
            }
        }
        catch (Exception e)
        {
            // Callers treat a negative count as unknown; canLoadAd refuses on it.
            return -1;
        }
        return count;
    }

    /**
     * Finds the oldest entry of the type's family, because lists grow by appending. cacheShownAd
     * uses it to evict.
     */
    private static int getFirstAdIndexInCollection(ArrayList<AdModel> models, int ad_type) {
        for (int i = 0; i < models.size(); i++) {
            switch (ad_type) {
                case AD_TYPE_PANEL:
                case AD_TYPE_PLAYABLE:
                case AD_TYPE_STATIC:
                    if (models.get(i).adType() == ad_type) {
                        return i;
                    }
                    break;

                case AD_TYPE_VIDEO:
                case AD_TYPE_VIDEO_INTERSTITIAL:
                    if (models.get(i).adType() == AD_TYPE_VIDEO || models.get(i).adType() == AD_TYPE_VIDEO_INTERSTITIAL) {
                        return i;
                    }
                    break;
            }
        }
        return -1;
    }

    /**
     * Drops ads whose files or links are no longer valid, then hands out the newest matching ad,
     * removes it from the queue and marks it as shown. It returns null when nothing matches.
     */
    public static synchronized AdModel getAdModel(int ad_type) {
        if(ad_models == null) {
            Logger.d("TutoAds", "AdLoader::getAdModel ad_models ArrayList is null");
            return null;
        }
        // The validity sweep can send error events for stale models even when a valid one is
        // returned afterwards.
        removeInvalidAdModels(ad_models);

        AdModel selected_model = null;
        //cached, newest
        switch (ad_type) {
            case AD_TYPE_PANEL:
            case AD_TYPE_PLAYABLE:
            case AD_TYPE_STATIC:
                selected_model = selectFirstAdModelByTypes(ad_models, ad_type);
                break;

            case AD_TYPE_VIDEO:
            case AD_TYPE_VIDEO_INTERSTITIAL:
                selected_model = selectFirstAdModelByTypes(ad_models, AD_TYPE_VIDEO, AD_TYPE_VIDEO_INTERSTITIAL);
                break;
        }

        if(selected_model != null) {
            // model is removed from ad_models queue but not from cached_shown_ad_models queue
            ad_models.remove(selected_model);
            // The shown flag tells cacheShownAd that the ad's files are in use and must not be
            // deleted straight away.
            selected_model.setIsShownState(true);
        }
        return selected_model;
    }

    // AdModels are not removed after getting from cache
    public static synchronized AdModel getCachedShownAdModel(int ad_type) {
        if(cached_shown_ad_models == null) {
            Logger.d("TutoAds", "AdLoader::getCachedAdModel cached_ad_models ArrayList is null");
            return null;
        }
        // The sweep here removes entries from the kept list, so invalid ads cannot come back
        // through round-robin.
        removeInvalidAdModels(cached_shown_ad_models);

        ArrayList<AdModel> selected_models = new ArrayList<>();
        AdModel selected_model = null;
        //cached, newest
        switch (ad_type) {
            case AD_TYPE_PANEL:
            case AD_TYPE_PLAYABLE:
            case AD_TYPE_STATIC:
                selected_models = selectAdModelsByTypes(cached_shown_ad_models, ad_type);
                break;

            case AD_TYPE_VIDEO:
            case AD_TYPE_VIDEO_INTERSTITIAL:
                selected_models = selectAdModelsByTypes(cached_shown_ad_models, AD_TYPE_VIDEO, AD_TYPE_VIDEO_INTERSTITIAL);
                break;
        }

        if (selected_models != null && selected_models.size() != 0) {
            // Cycles through matches ordered newest first. With 3 matches and the counter at 4,
            // index 1 is used and the counter becomes 5.
            int counter = (shown_cached_ads_counter++) % (selected_models.size());
            selected_model = selected_models.get(counter);
        }
        return selected_model;
    }

    /**
     * Scans from the end so the most recently added match wins; it returns null when none match.
     */
    private static AdModel selectFirstAdModelByTypes(ArrayList<AdModel> models, int... types) {
        for (int i = models.size() - 1; i >= 0; i--) {
            AdModel model = models.get(i);
            for (int type : types) {
                if (model.adType() == type) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Collects matches newest first. The caller's round-robin index is taken from this order.
     */
    private static ArrayList<AdModel> selectAdModelsByTypes(ArrayList<AdModel> models, int... types) {
        ArrayList<AdModel> selected_models = new ArrayList<>();
        for (int i = models.size() - 1; i >= 0; i--) {
            AdModel model = models.get(i);
            for (int type : types) {
                if (model.adType() == type) {
                    selected_models.add(model);
                }
            }
        }
        return selected_models;
    }

    /**
     * Walks backwards so removing an element does not shift the indexes still to be visited.
     */
    private static void removeInvalidAdModels(ArrayList<AdModel> models){
        for (int i = models.size() - 1; i >= 0; i--) {
            if(!isAdModelValid(models.get(i))){
                models.remove(i); // remove found element
            }
        }
    }

    /**
     * Adds the new ad to the kept list. When its family is at the limit, it first evicts the
     * oldest one.
     */
    private static void cacheShownAd(AdModel ad) {
        int ad_type = ad.adType();
        int cached_ads_count = getCachedShownAdsCount(ad_type);

        if (cached_ads_count >= cached_shown_ads_limit) {
            int element_index = getFirstAdIndexInCollection(cached_shown_ad_models, ad_type);
            if (element_index >= 0) {
                AdModel removedModel = cached_shown_ad_models.remove(element_index); // gets removed and returned

                // if removed AdModel is shown being shown right now or still waits in ad_models then their files has to be deleted after closing the ad
                // otherwise we can delete them right away
                if(removedModel.getIsShownState() || ad_models.contains(removedModel)) {
                    removedModel.setShouldDeleteFilesAfterClosingAd(true);
                } else {
                    removedModel.deleteAllMediaFiles();
                }
            }
        }
        // A newly kept ad must keep its files, since the kept list can show it again later.
        ad.setShouldDeleteFilesAfterClosingAd(false);
        cached_shown_ad_models.add(ad);
        EventDispatcher.sendAdCachedEvent(ad_type);
    }

    public static int getLoadFailedTimeout(){
        return cache_failed_timeout;
    }

    public static boolean canAutoCacheStatic(){
        return auto_cache_static;
    }

    public static boolean canAutoCacheVideo(){
        return auto_cache_video;
    }

    public static boolean canAutoCachePanel(){
        return auto_cache_panel;
    }

    /**
     * Once the counter reaches cache_handle_timeout ticks, every later tick sets caching to follow
     * whether the app is in the foreground. Before that point, caching stays off.
     */
    public static void handleCache(Context context){
        cache_handle_timer++;
        if(cache_handle_timer >= cache_handle_timeout){
            if(Data.inForeground(context))
                is_caching_allowed = true;
            else
                is_caching_allowed = false;
        }
    }

    public static void setCacheStaticLimit(int limit){
        cache_static_limit = limit;
    }

    public static void setCacheVideoLimit(int limit){
        cache_video_limit = limit;
    }

    public static void setCachePanelLimit(int limit){
        cache_panel_limit = limit;
    }

    /**
     * The limit applies per type family. Lowering it does not evict anything until the next ad is
     * kept.
     */
    public static void setCachedAdsQueueLimit(int limit){cached_shown_ads_limit = limit;}

    public static void setConnectionTimeout(int time){
        // The argument is in seconds; 30 becomes 30000 ms.
        connection_timeout = time * 1000;
    }

    /**
     * Type suffixes such as "video" are appended directly, so the URL given here should end where
     * the suffix belongs.
     */
    public static void setVastUrl(String url){
        vast_load_url = url;
    }

    public static void setCacheIdleTimeout(int time){
        cache_idle_timeout = time;
    }

    public static void setCacheFailedTimeout(int time){
        cache_failed_timeout = time;
    }
    
    public static void setCacheHandleTimeout(int time){
        cache_handle_timeout = time;
    }

    public static void setAutoCacheStaticState(boolean state){
        auto_cache_static = state;
    }

    public static void setAutoCacheVideoState(boolean state){
        auto_cache_video = state;
    }

    public static void setAutoCachePanelState(boolean state){
        auto_cache_panel = state;
    }

    public static void setCachedAdsQueueState(boolean state){cache_shown_ads = state;}

    public static void setInstalledAppsTracking(boolean state){
        // When off, only the capping game list is sent as app_ids.
        installed_apps_tracking = state;
    }

}
