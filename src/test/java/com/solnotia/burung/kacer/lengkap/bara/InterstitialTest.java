package com.solnotia.burung.kacer.lengkap.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Test
    public void launcherEntryOpensOnceThroughTheHelperWithNoAd() {
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        ListView list = launcher.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowActivity shadow = shadowOf(launcher);
        assertEquals("market://details?id=com.solnotia.burung.kacer.lengkap.bara", shadow.getNextStartedActivity().getDataString());
        assertNull(shadow.getNextStartedActivity());
    }
}
