/*
 * Smoke tests for the app's shared parts: the application object, the launcher's About and store
 * entries, the screen base class, image loading, preferences and the aspect-ratio image view.
 * Screens are reached as a user reaches them, by clicking a launcher entry and building the
 * activity from the intent it started. Private members are reached by reflection where no accessor
 * exists. Static flags that a test changes are reset in a finally block, so later tests see the
 * defaults.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.squareup.otto.Bus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    private static ListView entries(Activity launcher) {
        return launcher.findViewById(R.id.list);
    }

    /**
     * Clicks every entry whose text equals title and returns the first intent the launcher
     * started, or null when nothing matched.
     */
    private static Intent tap(Activity launcher, String title) {
        ListView list = entries(launcher);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void applicationStartsWithBus() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        // busInstance is private, so it is read by reflection.
        Field bus = AndromoApplication.class.getDeclaredField("busInstance");
        bus.setAccessible(true);
        assertTrue(bus.get(app) instanceof Bus);
    }

    @Test
    public void launcherOpensAbout() {
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        Intent next = tap(launcher, "About");
        assertEquals(AndromoAboutActivity.class.getName(), next.getComponent().getClassName());

        // setup takes the screen through create, start and resume, so its views and action bar are
        // ready.
        ActivityController<AndromoAboutActivity> about = Robolectric.buildActivity(AndromoAboutActivity.class, next).setup();
        AndromoAboutActivity screen = about.get();
        assertEquals("About Bird Songs", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.0.8/428", ((TextView) screen.findViewById(R.id.build_version)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_developer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.custom_text).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.andromo_logo).getVisibility());
        // Home acts as Up here and finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storeLinkOpensMarketThenWebPage() {
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        Intent market = tap(launcher, "Rate this app");
        assertEquals("market://details?id=com.solnotia.burung.kacer.lengkap.bara", market.getDataString());

        // With activity checking on, starting an intent that no activity handles throws, as on a
        // device without a store. runIntent must then start nothing and show the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        new Market140181().runIntent(launcher);
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonLinkNeedsAnAppId() {
        Activity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        // This flag is static; the finally block restores the default for other tests.
        MarketLauncher.amazonBuild = true;
        try {
            new Market140181().runIntent(activity);
            assertEquals("amzn://apps/com.solnotia.burung.kacer.lengkap.bara", shadowOf(activity).getNextStartedActivity().getDataString());
            // The input holds no app id, and the result is an empty string, not null.
            assertEquals("", MarketLauncher.extractAppId("developer?name=someone"));
        } finally {
            MarketLauncher.amazonBuild = false;
        }
    }

    /** A screen with a parent, as the audio screens are: Up goes to the launcher. */
    public static class ChildScreen extends DashboardActivity {
        /**
         * Colors received by onToolbarSwatchReady, kept for the test to read.
         */
        int swatchBackground;
        int swatchForeground;

        @Override
        protected void setContentView() {
            setContentView(R.layout.dashboard_list);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Naming the launcher as parent is what makes Up start it.
            return new String[] {MainDashboardActivity.class.getName()};
        }

        @Override
        protected boolean isParentReachable() {
            // The launcher itself names no parent, so the same check on it returns false.
            return new AndromoActivity.ParentChecker().isReachable(this, "material");
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
            swatchBackground = backgroundColor;
            swatchForeground = foregroundColor;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.about_title);
        }
    }

    @Test
    public void screenBaseSetsToolbarTitleSwatchAndUp() {
        ChildScreen screen = Robolectric.setupActivity(ChildScreen.class);
        assertEquals("About", screen.getSupportActionBar().getTitle().toString());
        // The expected swatch is the primary color with a white foreground.
        assertEquals(screen.getResources().getColor(R.color.primary), screen.swatchBackground);
        assertEquals(Color.WHITE, screen.swatchForeground);

        // The base class handles Up and starts the parent named above.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainDashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new AndromoActivity.ParentChecker().isReachable(Robolectric.setupActivity(MainDashboardActivity.class), "material"));
    }

    @Test
    public void glideAppliesTheModulesDecodeFormat() throws Exception {
        // getDecodeFormat is not public, so it is called by reflection on the app's Glide
        // instance.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void preferencesFragmentAttaches() {
        MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so its list view exists when checked.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsAttributes() {
        Activity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        // The matchAspect flags name which sides follow the drawable's 2:1 ratio.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchAspect, "width|height").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Trace: with at most 300 on each side, the width takes 300 and the height follows the
        // ratio as 300 / 2 = 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        LinearLayout parent = new LinearLayout(activity);
        // The id lets parentViewId find this layout as the reference parent.
        parent.setId(R.id.list);
        parent.setLayoutParams(new LinearLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchAspect, "height").addAttribute(R.attr.parentViewId, "@id/list")
                .addAttribute(R.attr.parentHeightRatio, "0.25").build());
        capped.setImageDrawable(drawable);
        parent.addView(capped);
        // The expected width 200 is 400 × 0.25 = 100 of parent height kept at the 2:1 ratio, not
        // the exact 300 offered.
        capped.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(200, capped.getMeasuredWidth());
    }
}
