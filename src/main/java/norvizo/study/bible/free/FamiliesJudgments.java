/*
 * Application subclass whose onCreate runs when the app process starts. It enables vector
 * drawables from resources, publishes the application context through a static getter and starts
 * the Firebase and Facebook analytics with that context. It then reads the two ad switches from
 * string resources and adjusts the overflow menu and, on Android P and later, the WebView data
 * directory. Other classes read and write its public static fields as process-wide display and ad
 * settings, which keep Java defaults until assigned.
 */
package norvizo.study.bible.free;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import compat.app.BaseApplication;

import java.lang.reflect.Field;

public class FamiliesJudgments extends BaseApplication {

    /**
     * Set in onCreate and returned by getAppContext; it is null until onCreate has run, and the
     * content provider's query depends on it.
     */
    private static Context appContext;
    private int pageIndex;
    public static int fontSize;
    public static int lineSpacing;
    public static boolean fullScreen;
    public static int columnCount;
    public static boolean showAdmobAds;
    public static boolean showFacebookAds;
    public static boolean showNotes;
    public static boolean nightMode;
    public static boolean keepScreenOn;
    public static int marginSize;
    public static int versesOpened;
    public static Location lastLocation;
    private int counter;
    /**
     * Scans the running app processes for the entry whose pid equals Process.myPid() and returns
     * its name; returns null when the context or ActivityManager is null or no entry matches.
     */
    private String findProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager aMan = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (aMan != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : aMan.getRunningAppProcesses()) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }
    public static Context getAppContext() {
        return appContext;
    }
    public void setPageIndex(int p) {
        pageIndex = p;
    }
    public int getPageIndex() {
        return pageIndex;
    }
    /**
     * Post-increment returns the value before incrementing: the first call gives 0, the next 1.
     */
    public int nextCounter() {
        return counter++;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        appContext = getApplicationContext();

        Analytics.INSTANCE.initFirebase(appContext);
        Analytics.INSTANCE.initFacebook(appContext);

        // Switches of the ad chains: AdMob's steps need showAdmobAds, Facebook's showFacebookAds.
        showAdmobAds = getResources().getString(R.string.admob_ads).equals("1");
        showFacebookAds = getResources().getString(R.string.facebook_ads).equals("1");

        try { // Force the overflow menu even on devices with a hardware menu key
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reads a private framework field by reflection; any failure is swallowed and the menu
            // behaviour is left unchanged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ignored) {}

        // From Android P, WebView cannot share one data directory across processes of an app, so
        // any process whose name differs from the package name gets its own directory suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            String processName = findProcessName(this);
            if(!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }
}
