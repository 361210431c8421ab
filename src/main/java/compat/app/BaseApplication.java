/*
 * Initialises the Facebook SDK once the platform's own start-up has run, so it is ready before any
 * screen starts.
 */
package compat.app;

import android.app.Application;

import com.facebook.FacebookSdk;

/**
 * The Application base: starts the libraries the app needs before any screen runs.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // facebook-core's own start-up provider is not merged into this manifest.
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
