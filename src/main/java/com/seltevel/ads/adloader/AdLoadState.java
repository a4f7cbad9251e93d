package com.seltevel.ads.adloader;

import android.os.SystemClock;

import java.util.Arrays;

/**
 * The load state of each ad type. Loader threads write it while the handler thread reads it.
 */
public class AdLoadState {
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_FAILED = 2;

    /**
     * These arrays are indexed by ad type, so types run from 0 to AD_TYPE_PLAYABLE.
     */
    private static final int[] states = new int[AdLoader.AD_TYPE_PLAYABLE + 1];
    private static final long[] failed_at = new long[AdLoader.AD_TYPE_PLAYABLE + 1];

    /**
     * failed_at is left alone; a timestamp only matters while its type is FAILED.
     */
    public static synchronized void init() {
        Arrays.fill(states, STATE_IDLE);
    }

    /** A failed type is idle again once AdLoader.getLoadFailedTimeout() seconds have passed. */
    public static synchronized int getAdLoadState(int ad_type) {
        // For example, a timeout of 60 turns into 60 000 ms. Checking here makes expiry lazy, so
        // it happens only when someone reads the state.
        if (states[ad_type] == STATE_FAILED &&
                SystemClock.elapsedRealtime() - failed_at[ad_type] >= AdLoader.getLoadFailedTimeout() * 1000L)
            states[ad_type] = STATE_IDLE;
        return states[ad_type];
    }

    public static synchronized void setStateToLoading(int ad_type) {
        states[ad_type] = STATE_LOADING;
    }

    public static synchronized void setStateToFailed(int ad_type) {
        states[ad_type] = STATE_FAILED;
        // elapsedRealtime ignores wall-clock changes and keeps counting in deep sleep.
        failed_at[ad_type] = SystemClock.elapsedRealtime();
    }

    public static synchronized void resetState(int ad_type) {
        states[ad_type] = STATE_IDLE;
    }
}
