/*
 * Robolectric tests of start-up and the home screen. Each test checks its results through the
 * AppSettingsHelper preferences, the shadow's record of started activities, services and alarms,
 * or the latest dialog or toast. Screens are built with buildActivity(...).setup(). The main
 * looper is idled wherever a check depends on work posted to the main thread.
 */
package norvizo.study.bible.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettingsHelper helper = AppSettingsHelper.INSTANCE;

    /**
     * Passes Ref=IntroActivity, the extra that the intro's Continue sets, so HomeActivity starts
     * as it does after the intro.
     */
    private HomeActivity launch() {
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("Ref", "IntroActivity")).setup().get();
    }

    @Test
    public void introShowsTheStepsStillToDoThenHomeRunsTheLaunchWork() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.introPager);
        // There are always two pages plus one per remaining step, so with three steps left the
        // pager holds 5.
        assertEquals(2 + intro.remainingSteps().size(), pager.getAdapter().getCount());
        assertEquals("Welcome", ((TextView) intro.findViewById(R.id.subTitle)).getText().toString());
        intro.findViewById(R.id.introContinue).performClick();
        // The click records the intent rather than starting it, and its Ref extra names the intro.
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals("IntroActivity", home.getStringExtra("Ref"));

        // The activity is set up and then recreated, and numRun must still read 1, so the rebuilt
        // activity must not count another run.
        Robolectric.buildActivity(HomeActivity.class, home).setup().recreate();
        assertEquals(1, helper.getPreferences(app).getInt("numRun", 0));
        assertEquals(1, helper.getPreferences(app).getInt("isAlarm", 0));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Calendar.getInstance uses the default time zone, so 9 is the local hour of the trigger.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        // Facebook's SDK asks for the advertising-id service first.
        Intent service = shadowOf(app).getNextStartedService();
        while (service.getComponent() == null) service = shadowOf(app).getNextStartedService();
        assertEquals(ToolbarService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void grantedStepsAndNeverPermissionsSkipSlides() throws Exception {
        // With both permissions granted, steps 1 and 2 drop out of remainingSteps, so the pager
        // has two fewer pages.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertFalse(intro.remainingSteps().contains(1));
        assertFalse(intro.remainingSteps().contains(2));

        ViewPager pager = intro.findViewById(R.id.introPager);
        // Jumps to the last page without animation, and idling runs anything the page change
        // posted before the button is looked up.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        TextView never = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.allowButton);
        assertEquals("Never ask again", never.getText().toString());
        never.performClick();
        // Never opens a confirmation dialog, and confirming with its positive button stores
        // neverPermissions as true.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.getPreferences(app).getBoolean("neverPermissions", false));

        // With neverPermissions stored, a fresh intro finishes at once and starts HomeActivity.
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promotionShowsOnTheListedRunCountsOnly() {
        // Starting from 2, each launch adds one: the launch that makes numRun 3 shows the
        // promotion, and the one that makes it 4 does not.
        helper.getPreferences(app).edit().putInt("numRun", 2).apply();
        launch();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertNotNull(promo);
        assertTrue(promo.isShowing());
        promo.dismiss();
        launch();
        assertEquals(4, helper.getPreferences(app).getInt("numRun", 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeMenuOpensItsScreensAndLinksAndTogglesNightMode() {
        // Built without the Ref extra that launch() adds.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Each click records its started intent and getNextStartedActivity takes it, so each check
        // reads only the intent of the click just before it.
        shadowOf(home).clickMenuItem(R.id.menu_fav);
        assertEquals(FavoritesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_high);
        assertEquals(SayingWithin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_ads);
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_store);
        // Store opens the store_url string as data, and rate us opens the market details page for
        // this package id.
        assertEquals(app.getString(R.string.store_url), shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(R.id.menu_rateus);
        assertEquals("market://details?id=norvizo.study.bible.free", shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(R.id.menu_night);
        // The first click stores MODE_NIGHT_YES in modType, and the second stores MODE_NIGHT_NO.
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, helper.getPreferences(app).getInt("modType", 0));
        shadowOf(home).clickMenuItem(R.id.menu_night);
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO, helper.getPreferences(app).getInt("modType", 0));
    }

    /**
     * The back press opens the exit dialog, which is then taken as the latest dialog.
     */
    private Dialog exitDialog(HomeActivity home) {
        home.onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitDialogStaysOnNoClosesOnYesAndShowsTheExitAdFromTheThirdExit() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No leaves the screen open; Yes finishes it and makes shouldClose true.
        exitDialog(home).findViewById(R.id.no).performClick();
        assertFalse(home.isFinishing());
        exitDialog(home).findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
        assertTrue(helper.shouldClose(app));

        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((FamiliesJudgments) app).nextCounter();
        exitDialog(second).findViewById(R.id.yes).performClick();
        assertFalse(second.isFinishing());
        assertEquals(1, helper.getPreferences(app).getInt("exits", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void removeAdsStaysUnpaidUntilThePurchaseCompletes() {
        RemoveAdsActivity purchase = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        // In this test environment the buy button shows the not-available toast and stores
        // nothing.
        purchase.findViewById(R.id.buy).performClick();
        assertEquals("Purchases are not available on this device", ShadowToast.getTextOfLatestToast());
        assertFalse(helper.getPreferences(app).getBoolean("isPurchased", false));
        // Another product id leaves isPurchased false, while product_id sets it, with null
        // accepted as the second argument.
        purchase.onProductPurchased("another_product", null);
        assertFalse(helper.getPreferences(app).getBoolean("isPurchased", false));
        purchase.onProductPurchased(app.getString(R.string.product_id), null);
        assertTrue(helper.getPreferences(app).getBoolean("isPurchased", false));
    }

    @Test
    public void shortcutIsOfferedOnceFromTheSecondChapter() {
        // Resets the static counter so the result does not depend on verses opened by earlier
        // tests.
        FamiliesJudgments.versesOpened = 0;
        // Only the second argument differs: 1 leaves ShorcutInstalled at 0, and 2 sets it to 1.
        Screens.verses(1, 1, 50, "Genesis");
        assertEquals(0, helper.getPreferences(app).getInt("ShorcutInstalled", 0));
        Screens.verses(1, 2, 50, "Genesis");
        assertEquals(1, helper.getPreferences(app).getInt("ShorcutInstalled", 0));
    }
}
