/*
 * Ties a caller-supplied action to showing an interstitial ad. The subclass's getState() picks
 * when the action runs: before the show attempt, right after it, when the ad appears, or when the
 * ad appears or is dismissed. Subclasses implement tryShow and call finishShowing and
 * finishDismissing from their own callbacks. Static fields are shared by every instance and track
 * audio playback. A broadcast receiver registered here records the current audio item from a
 * paused-state broadcast.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    // state tracking variables
    static Context appContext;
    /**
     * At most one receiver exists at a time; null means none is registered.
     */
    private static AudioServiceReceiver audioReceiver;
    static boolean wasPlaying;
    static AudioItem currentItem;
    /**
     * Set elsewhere to request a one-time capture; the receiver clears it after copying the item
     * from the next paused broadcast.
     */
    static boolean awaitingCurrentItem;

    /**
     * Replaced on every show() call and cleared after running, so a stored action runs at most
     * once.
     */
    private Runnable pendingAction;

    boolean canShow = true;

    // must be subclassed
    protected abstract int getState();
    protected abstract boolean isAvailable();
    protected abstract boolean isReadyFor(Activity activity);
    protected abstract boolean tryShow(Activity activity);

    protected void onBeforeShow(Activity activity) {
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
    /**
     * A failed tryShow still runs the action, so a caller's follow-up is never stranded. With
     * BEFORE_SHOW, the action runs first and is cleared, so the later call finds nothing to run.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        // run pending action before showing
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AppInitializer.refresh();
        }
        boolean isShown = tryShow(activity);
        // run pending action after showing if it failed, or if it is meant to run right after showing
        if (!isShown || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AppInitializer.refresh();
        }
        return isShown;
    }

    /**
     * Called once the ad appears. The action runs only for the two on-show states; refresh is
     * called in every case.
     */
    protected final void finishShowing() {
        // run pending action once the ad is showing
        if (getState() == AdState.ON_SHOW || getState() == AdState.ON_SHOW_OR_DISMISS) {
            runPendingAction();
        }
        AppInitializer.refresh();
    }

    /**
     * With ON_SHOW_OR_DISMISS the action normally already ran in finishShowing, so this only
     * catches the case where showing never reported.
     */
    protected final void finishDismissing() {
        if (getState() == AdState.ON_SHOW_OR_DISMISS) {
            runPendingAction();
        }
        AppInitializer.refresh();
    }

    /**
     * Idempotent: a second call while registered does nothing, so the same receiver is never
     * registered twice.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnotia.burung.kacer.lengkap.bara.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next registerReceiver creates a fresh
            // receiver.
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || !"com.solnotia.burung.kacer.lengkap.bara.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            String stateName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.STATE");
            // A missing or unknown state name is ignored.
            AudioService.PlaybackState state;
            try {
                state = AudioService.PlaybackState.valueOf(stateName);
            } catch (IllegalArgumentException | NullPointerException e) {
                return;
            }
            switch (state) {
                case Paused: {
                    // The item is taken only once per request; later paused broadcasts leave
                    // currentItem unchanged until the flag is set again.
                    if (awaitingCurrentItem) {
                        currentItem = (AudioItem) intent.getParcelableExtra("com.solnotia.burung.kacer.lengkap.bara.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
