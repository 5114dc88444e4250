/*
 * Fixes the base activity's switches for the launcher: analytics type "Dashboard", toolbar on, no
 * custom window color and not a detail screen. The parent list is empty and no parent is
 * reachable, so there is no Up target. The empty onToolbarSwatchReady means swatch colors are
 * never applied here.
 */
package com.solnotia.burung.kacer.lengkap.bara;

/**
 * Base of the launcher screen: the top of the app, with no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }
}
