package com.solnotia.burung.kacer.lengkap.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    @Test
    public void launcherOpensAbout() {
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        ListView list = launcher.findViewById(R.id.list);
        int about = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(about), about, about);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), next.getComponent().getClassName());

        AndromoAboutActivity aboutScreen = Robolectric.buildActivity(AndromoAboutActivity.class, next).setup().get();
        assertEquals("About Bird Songs", aboutScreen.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", ((TextView) aboutScreen.findViewById(R.id.app_version)).getText().toString());
        assertEquals(View.GONE, aboutScreen.findViewById(R.id.custom_text).getVisibility());
        assertNotNull(aboutScreen);
    }
}
