package com.seltevel.ads.models.vast;

import java.util.LinkedHashMap;
import java.util.Map;

/** One VAST response, as VASTParser reads it. */
public class VASTModel {
    /**
     * These fields are package-private so VASTParser fills them directly. A response with no Ad
     * has only ad_filled set, to false.
     */
    boolean ad_filled;
    /**
     * The ids are 0 when their element has no id.
     */
    int campaign_id;
    int creative_id;
    String app_id;
    String static_resource;
    String click_through;
    String companion_click_through;
    String alternative_click_through;
    // MediaFile links by their id, which names the rendition ("original", "large", "small")
    final Map<String, String> media_files = new LinkedHashMap<>();

    public boolean adFilled() {
        return ad_filled;
    }

    public int getCampaignId() {
        return campaign_id;
    }

    public int getCreativeId() {
        return creative_id;
    }

    public String getAppId() {
        return app_id;
    }

    public String getStaticResource() {
        return static_resource;
    }

    public String getClickThrough() {
        return click_through;
    }

    public String getCompanionClickThrough() {
        return companion_click_through;
    }

    public String getAlternativeClickThrough() {
        return alternative_click_through;
    }

    /** The media file of the given rendition, else the first one; null when there is none. */
    public String getMediaFile(String rendition) {
        // For example, with "small" then "large" and "medium" asked for, "small" comes back
        // because it was inserted first.
        if (media_files.containsKey(rendition))
            return media_files.get(rendition);
        return media_files.isEmpty() ? null : media_files.values().iterator().next();
    }
}
