/*
 * Robolectric tests for the dashboard's third list entry and the interstitial helper's state
 * receiver. The first test checks that tapping that entry starts exactly one activity, a market
 * link, with no ad screen before it. The second checks that STATE_CHANGED broadcasts without a
 * usable state are passed over, while one with a state and an item sets the helper's current item.
 * The helper keeps its receiver state in static fields, so each test sets them up itself.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.solnotia.burung.kacer.lengkap.bara.AudioScreenTestBase.PACKAGE_PREFIX;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Test
    public void launcherEntryOpensOnceThroughTheHelperWithNoAd() {
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        ListView list = launcher.findViewById(R.id.list);
        // Position and id 2 select the third row; getChildAt only finds it because setupActivity
        // has already laid out the list.
        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowActivity shadow = shadowOf(launcher);
        assertEquals("market://details?id=com.solnotia.burung.kacer.lengkap.bara", shadow.getNextStartedActivity().getDataString());
        // A second started activity here would mean an ad screen or a repeated launch.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void stateBroadcastWithoutAKnownStateIsIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerReceiver(app);
        // The test sets this static flag before any broadcast is sent, because the receiver reads
        // the helper's static fields when it handles one.
        InterstitialHelperBase.awaitingCurrentItem = true;
        // The first broadcast has no state extra, and the second has the unrecognized state
        // "Gone"; only the third carries both a state and an item.
        app.sendBroadcast(new Intent(PACKAGE_PREFIX + "broadcast.STATE_CHANGED"));
        app.sendBroadcast(new Intent(PACKAGE_PREFIX + "broadcast.STATE_CHANGED").putExtra(PACKAGE_PREFIX + "extra.STATE", "Gone"));
        app.sendBroadcast(new Intent(PACKAGE_PREFIX + "broadcast.STATE_CHANGED").putExtra(PACKAGE_PREFIX + "extra.STATE", "Paused")
                .putExtra(PACKAGE_PREFIX + "extra.CURRENT_ITEM", new AudioItem("One", "", "one.ogg", AudioItem.Type.ASSET)));
        // Broadcasts are delivered on the main looper, so they must be run before the receiver is
        // unregistered.
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialHelperBase.unregisterReceiver(app);
        assertEquals("One", InterstitialHelperBase.currentItem.title);
    }
}
