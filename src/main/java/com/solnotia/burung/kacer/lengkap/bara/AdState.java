/*
 * Int constants rather than an enum; each state is a distinct value from 0 to 3 and is compared
 * with ==.
 */
package com.solnotia.burung.kacer.lengkap.bara;

/**
 * When an interstitial helper runs its pending action, as read by InterstitialHelperBase.getState().
 */
public final class AdState {
    /** Before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is asked to show. */
    public static final int AFTER_SHOW = 1;
    /** Once the ad is showing. */
    public static final int ON_SHOW = 2;
    /** Once the ad is showing, or when it is dismissed. */
    public static final int ON_SHOW_OR_DISMISS = 3;

    /**
     * Private, so no instance can be made outside this class.
     */
    private AdState() {
    }
}
