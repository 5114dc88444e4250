/*
 * Launches the app the way the launcher does and prints what its first screen shows, without
 * asserting anything. The intent resolved through the package manager decides which activity is
 * built, and setup() takes that activity through create, start and resume. The run fails only if a
 * step throws: with no launcher activity, with a screen that is not an AppCompatActivity or has no
 * action bar, or with a screen that lacks R.id.list.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the system does: resolves the launcher intent, starts that screen and prints
 * what it shows. Run it with the README's start command (surefire leaves it out of the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // An explicit component makes the screen receive the same intent it would get from the
        // launcher.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        // getSupportActionBar gives null when the theme has no action bar, and this line then
        // throws.
        System.out.println("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle() + " (" + info.activityInfo.name + ")");
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry is printed through its toString.
            System.out.println("  * " + list.getAdapter().getItem(i));
        }
    }
}
