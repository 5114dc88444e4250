/*
 * Application object that installs MultiDex in attachBaseContext, before other app classes load.
 * Then, in onCreate, it stores the application context and resources in static fields and runs
 * AppInitializer.init(); getAppContext returns null until onCreate has run.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
    
    private static Context appContext;
    
    private static Resources resources;
    
    private Bus busInstance;

    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        busInstance = new Bus();

        resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.init();
    }
}
