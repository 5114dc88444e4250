// Stand-in for the push-notification service's application base class, which is not rebuilt:
// it is a plain Application and registers for no pushes.
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.Application;

public class AirBopApplication extends Application {
}
