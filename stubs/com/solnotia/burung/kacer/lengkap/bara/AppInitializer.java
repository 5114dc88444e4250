// Stand-in for the ad network, which is not rebuilt: it loads and shows no ads, and the ad space
// stays hidden, and the interstitial helper it creates never has an ad ready.
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AppInitializer {
    private static InterstitialHelper interstitial;

    private AppInitializer() {
    }

    public static void init() {
        interstitial = new InterstitialHelper();
    }

    public static InterstitialHelperBase getInterstitial() {
        return interstitial;
    }

    public static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void reset() {
    }
}
