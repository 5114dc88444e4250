// Stand-in for the ad network's interstitial, which is not rebuilt: it never has an ad ready, so
// show() runs each action at once.
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.Activity;

public final class InterstitialHelper extends InterstitialHelperBase {
    @Override
    protected int getState() {
        return AdState.AFTER_SHOW;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean isReadyFor(Activity activity) {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }
}
