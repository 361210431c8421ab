/*
 * Enum singleton that sends screen views and events to Firebase Analytics and to the Facebook
 * app-events logger. Each back end only receives data after its init method has set its client.
 * Both tracking methods first check the tracking flag in AppSettingsHelper. Events go to both back
 * ends, while screen views go to Firebase only.
 */
package norvizo.study.bible.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public enum Analytics {

    INSTANCE;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Static, unlike the Firebase field, but with a single enum constant both act as one shared
     * value for the whole process.
     */
    private static AppEventsLogger facebookLogger;

    public void initFirebase(Context context) {

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void initFacebook(Context context) {

        facebookLogger = AppEventsLogger.newLogger(context);
    }

    public void trackScreen(Activity activity, String name) {

        // Screen views sent before initFirebase, or while tracking is off, are dropped silently.
        if(firebaseAnalytics != null && AppSettingsHelper.INSTANCE.isTrackingEnabled(activity)) {

            Bundle bundle = new Bundle();

            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getLocalClassName());

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }

    }

    public void trackEvent(Context context, String event, String action, String label) {

        if(AppSettingsHelper.INSTANCE.isTrackingEnabled(context)) {

            if(firebaseAnalytics != null) {

                Bundle bundle = new Bundle();
                bundle.putString("Action", action);
                bundle.putString("Label", label);
                // Spaces become underscores for the Firebase event name, so "Permission Request"
                // is logged as "Permission_Request".
                firebaseAnalytics.logEvent(event.replaceAll(" ", "_"), bundle);
            }

            if(facebookLogger != null) {

                Bundle bundle = new Bundle();
                // Facebook uses the action as the parameter key and the label as its value, e.g.
                // {Click: Never permissions}. The event name is kept unchanged, spaces included.
                bundle.putString(action, label);
                facebookLogger.logEvent(event, bundle);
            }
        }
    }
}
