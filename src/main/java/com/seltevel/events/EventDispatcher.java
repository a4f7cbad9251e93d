package com.seltevel.events;

import com.seltevel.utils.Logger;

/**
 * Hands the loader's events to the one listener that the app sets. Events are sent from the
 * loader's worker threads as well as from the calling thread.
 */
public class EventDispatcher {
    public static final String AD_LOADED = "loaded";
    public static final String AD_CACHED = "cached";
    public static final String NO_FILL = "no_fill";
    public static final String ERROR = "error";

    public interface Listener {
        // message is null for every event but ERROR
        void onAdEvent(String event, int ad_type, String message);
    }

    /**
     * The field is volatile so a listener set on one thread is seen by the worker threads.
     */
    private static volatile Listener listener;

    public static void setListener(Listener listener) {
        EventDispatcher.listener = listener;
    }

    public static void sendAdLoadedEvent(int ad_type) {
        send(AD_LOADED, ad_type, null);
    }

    public static void sendAdCachedEvent(int ad_type) {
        send(AD_CACHED, ad_type, null);
    }

    public static void sendNoFillEvent(int ad_type) {
        send(NO_FILL, ad_type, null);
    }

    public static void sendErrorEvent(int ad_type, String message) {
        send(ERROR, ad_type, message);
    }

    private static void send(String event, int ad_type, String message) {
        Logger.d("EventDispatcher", "Event: " + event + " AdType: " + ad_type + (message == null ? "" : " " + message));
        // Reading once into a local means a concurrent setListener(null) can't null it between the
        // check and the call.
        Listener current = listener;
        if (current != null)
            current.onAdEvent(event, ad_type, message);
    }
}
