/*
 * Starts the app on the Robolectric host, putting SoLoader in test mode before the app's own
 * startup runs.
 */
package com.wellaren;

import com.facebook.soloader.SoLoader;
import com.wellaren.context.ApplicationContext;

/** The app on the Robolectric host, which has no native library folder: SoLoader loads from the JVM's path. */
public class HostApplication extends ApplicationContext {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
