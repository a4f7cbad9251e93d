package com.seltevel.ads.capping;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The creatives, campaigns and apps of the ads loaded so far, per ad type, sent with later
 * requests so the server can cap them.
 */
public class Capping {
    /**
     * The sets keep insertion order and drop duplicates, so an ad loaded twice sends its id once.
     */
    private static final Map<Integer, Set<String>> creatives = new HashMap<>();
    private static final Map<Integer, Set<String>> campaigns = new HashMap<>();
    private static final Map<Integer, Set<String>> games = new HashMap<>();

    public static void addCreative(int creative_id, int ad_type) {
        add(creatives, String.valueOf(creative_id), ad_type);
    }

    public static void addCampaign(int campaign_id, int ad_type) {
        add(campaigns, String.valueOf(campaign_id), ad_type);
    }

    public static void addGame(String app_id, int ad_type) {
        // Null and empty ids are skipped, so the list never gets a blank entry between its
        // separators.
        if (app_id != null && !app_id.isEmpty())
            add(games, app_id, ad_type);
    }

    /** "" or a whole parameter, for example "&creative_ids=1;2". */
    public static String getCreativeList(int ad_type) {
        return parameter("&creative_ids=", creatives, ad_type);
    }

    /** "" or a whole parameter, for example "&campaign_ids=1;2". */
    public static String getCampaignList(int ad_type) {
        return parameter("&campaign_ids=", campaigns, ad_type);
    }

    /** The app ids joined with ";"; AdLoader adds the parameter's name itself. */
    public static synchronized String getGameList(int ad_type) {
        // A type with no app id gives "".
        return String.join(";", games.getOrDefault(ad_type, new LinkedHashSet<>()));
    }

    /**
     * Every access locks on the class, because loader threads add ids while requests read them.
     */
    private static synchronized void add(Map<Integer, Set<String>> lists, String id, int ad_type) {
        lists.computeIfAbsent(ad_type, type -> new LinkedHashSet<>()).add(id);
    }

    private static synchronized String parameter(String name, Map<Integer, Set<String>> lists, int ad_type) {
        Set<String> ids = lists.get(ad_type);
        // A type with no ids gives "", so the caller can append the result unconditionally.
        return ids == null ? "" : name + String.join(";", ids);
    }
}
