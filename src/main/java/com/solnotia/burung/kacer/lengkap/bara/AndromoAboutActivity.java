package com.solnotia.burung.kacer.lengkap.bara;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about_layout);
        
        // setSupportActionBar must run before getSupportActionBar, so that the toolbar and not a
        // theme action bar is the one configured below; without a toolbar the theme's bar, if any,
        // is used.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Configure the action bar display options and title.
            actionBar.setDisplayUseLogoEnabled(false);
            // Shows the up arrow, whose click arrives as android.R.id.home in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView)findViewById(R.id.app_version);
        if(appVersion != null) {
            // Html.fromHtml lets the version and developer format strings carry markup such as
            // bold text; the version name itself comes from VersionInfo.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
        }

        TextView appDeveloper = (TextView)findViewById(R.id.app_developer);
        if(appDeveloper != null) {
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>sample-dev</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView)findViewById(R.id.build_version);
        if(buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        TextView copyright = (TextView)findViewById(R.id.copyright);
        if(copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // From here on each optional view gets a fixed visibility: only the separator is shown,
        // and the analytics notice, logo, banner, about section and custom text are hidden.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if(analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if(aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if(aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if(andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if(andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView)findViewById(R.id.custom_text);
        if(customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Up finishes the activity instead of navigating to a parent. The call still falls
            // through to the superclass, whose result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}
