package norvizo.study.bible.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final String BANNER = "http://127.0.0.1:8080/a/norvizo.study.bible.free.banner.html";
    private final Application app = RuntimeEnvironment.getApplication();

    private static long logged(String event, String value) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith(event + " {") && log.msg.contains(value)).count();
    }

    @Test
    public void versesAdChainTriesEachNetworkTwiceThenShowsTheWebBanner() {
        VersesActivity verses = Screens.verses(1, 1, 50, "Genesis");
        for (int i = 0; i < 8; i++) shadowOf(Looper.getMainLooper()).idle();
        WebView banner = verses.findViewById(R.id.iframe_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(BANNER, shadowOf(banner).getLastLoadedUrl());
        assertEquals(2, logged("Facebook", "Action=Native"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("Facebook {") || msg.startsWith("Admob {"))
                .findFirst().get().startsWith("Facebook {"));
        assertEquals(2, logged("Admob", "Action=Native"));
        assertEquals(2, logged("Admob", "Action=Banner"));
    }

    @Test
    public void pictureAdChainEndsInTheWebBannerToo() {
        MonthCuttings picture = Robolectric.buildActivity(MonthCuttings.class).setup().get();
        for (int i = 0; i < 8; i++) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BANNER, shadowOf((WebView) picture.findViewById(R.id.iframe_view)).getLastLoadedUrl());
        assertTrue(logged("Facebook", "Action=Native") > 0);
    }

    @Test
    public void noAdsOnceRemovedOrWithoutBanner() {
        AppSettingsHelper.INSTANCE.getPreferences(app).edit().putBoolean("isPurchased", true).apply();
        VersesActivity verses = Screens.verses(1, 1, 50, "Genesis");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, verses.findViewById(R.id.footer).getVisibility());
        assertNull(shadowOf((WebView) verses.findViewById(R.id.iframe_banner)).getLastLoadedUrl());

        AppSettingsHelper.INSTANCE.getPreferences(app).edit().putBoolean("isPurchased", false).putBoolean("noBanner", true).apply();
        MonthCuttings picture = Robolectric.buildActivity(MonthCuttings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((WebView) picture.findViewById(R.id.iframe_view)).getLastLoadedUrl());
    }

    @Test
    public void eventsAreTrackedOnlyWhenTrackingIsOn() {
        Analytics.INSTANCE.trackEvent(app, "Home menu", "Click", "Notes");
        assertEquals(1, logged("Home_menu", "Label=Notes"));
        Analytics.INSTANCE.trackEvent(null, "Home menu", "Click", "Favorites");
        assertEquals(0, logged("Home_menu", "Label=Favorites"));
        assertFalse(AppSettingsHelper.INSTANCE.isTrackingEnabled(null));
        Screens.verses(1, 1, 50, "Genesis");
        assertTrue(logged("screen_view", "screen_name=Verses") > 0);
    }

    @Test
    public void locationSlideStartsUpdatesThatFillTheSharedLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        PermissionFragment slide = PermissionFragment.newInstance(1, 3);
        intro.getSupportFragmentManager().beginTransaction().add(slide, "location").commitNow();
        slide.goToStep(1);
        Location here = new Location("fused");
        here.setLatitude(31.77);
        here.setLongitude(35.21);
        LocationTracker.getInstance().onLocationResult(LocationResult.create(Collections.singletonList(here)));
        assertSame(here, FamiliesJudgments.lastLocation);
        // The manifest declares Play services' version, so requests fail only for the host's missing services.
        assertEquals(ConnectionResult.SERVICE_INVALID, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app));
    }
}
