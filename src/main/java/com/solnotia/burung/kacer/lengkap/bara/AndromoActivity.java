/*
 * Sets up every screen in a fixed order. onCreate calls the subclass's setContentView and then,
 * when the subclass enables a toolbar and the layout has R.id.toolbar, makes that toolbar the
 * action bar, with Up shown only when a parent is reachable. onPostCreate then resolves the
 * toolbar_theme style and passes its background colour and a contrasting foreground to
 * onToolbarSwatchReady. An Up press starts the first class named by getParentClassNamesArray and
 * closes this screen.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, its Toolbar as action bar, Up
 * navigation to the parent screen and the toolbar theme's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null until onCreate finds it, and it stays null when the toolbar is disabled or the layout
     * has no R.id.toolbar view.
     */
    protected Toolbar toolbar;

    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which only searches the layout that this call installs.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar cannot be null here because setSupportActionBar has just
                // installed the toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The swatch is handed on once the subclass's onCreate has finished building its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 stands for no background colour: the toolbar theme is missing.
        int backgroundColor = -1;
        int foregroundColor = -1;
        int theme = AppThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
        // 0 means the attribute resolved to no style, so the -1 defaults are handed on unchanged.
        if (theme != 0) {
            backgroundColor = AppThemeHelper.getBackgroundColor(this, theme);
            foregroundColor = AppThemeHelper.getContrastColor(backgroundColor);
        }
        onToolbarSwatchReady(backgroundColor, foregroundColor);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Ends the menu set-up that a subclass began with its own inflater.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                // Only the first parent name is used; if Class.forName finds no such class, the
                // exception falls through to the default handling below. CLEAR_TOP brings back a
                // parent already in the back stack and drops the screens above it.
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go Up to: the first of its parent class names,
     * when that is not the screen itself.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            // For example, a screen whose first parent name is its own class name has no Up
            // target, and a null or empty array gives none either.
            return parents != null && parents.length > 0 && !activity.getClass().getName().equals(parents[0]);
        }
    }
}
