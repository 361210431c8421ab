/*
 * Robolectric tests of sharing verses. They cover the text forms built for each target app, the
 * verse context menu (copy, share chooser, WhatsApp, picture, Facebook), and the MonthCuttings
 * screen that saves the verse as a picture and shares it. They also cover the daily-verse
 * notification, alarm scheduling and boot re-arming that lead to that screen. AppSettingsHelper
 * methods are called directly with fixed inputs. Screens are opened with hand-built intents or
 * with intents taken from the previous screen, so a verse's book, chapter and number travel in the
 * same extras the app uses.
 */
package norvizo.study.bible.free;

import static norvizo.study.bible.free.Screens.menuItem;
import static norvizo.study.bible.free.Screens.rows;
import static norvizo.study.bible.free.Screens.verses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final AppSettingsHelper helper = AppSettingsHelper.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shareTextsHaveTheirForms() {
        // The app name and store link appended to every form except FB.
        String link = "Holy Bible\n\nhttps://play.google.com/store/apps/details?id=norvizo.study.bible.free";
        // The FB form is the reference plus the quoted text, with the HTML tags removed and no
        // link.
        assertEquals("John 3:16 \"For God so loved the world\"",
                helper.buildShareText(app, "FB", "John", "3", "16", "For God so <b>loved</b> the world"));
        assertEquals("*John 3:16*\n\n\"Amen\"\n\n" + link, helper.buildShareText(app, "WA", "John", "3", "16", "Amen"));
        assertEquals("\u271D John 3:16\n\n\"Amen\"\n\n" + link, helper.buildShareText(app, "Other", "John", "3", "16", "Amen"));
    }

    @Test
    public void verseMenuCopiesSharesAndOpensThePicture() throws Exception {
        // A package named com.whatsapp is installed so the WhatsApp menu item finds a target to
        // open.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        VersesActivity genesis = verses(1, 1, 50, "Genesis");
        ListView list = genesis.findViewById(android.R.id.list);
        rows(list, 31);
        // list.getAdapter() includes the header, so position 3 is verse 3, as the copied reference
        // Genesis 1:3 confirms.
        View row = list.getAdapter().getView(3, null, list);
        genesis.onContextItemSelected(menuItem(R.id.copy, row, 3));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().toString().startsWith("\u271D Genesis 1:3\n\n\"And God said"));

        genesis.onContextItemSelected(menuItem(R.id.share, row, 3));
        Intent chooser = shadowOf(genesis).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        genesis.onContextItemSelected(menuItem(R.id.whats, row, 3));
        // The WhatsApp item targets that package directly rather than showing a chooser.
        assertEquals("com.whatsapp", shadowOf(genesis).getNextStartedActivity().getPackage());
        genesis.onContextItemSelected(menuItem(R.id.share_as_img, row, 3));
        Intent picture = shadowOf(genesis).getNextStartedActivity();
        assertEquals(MonthCuttings.class.getName(), picture.getComponent().getClassName());
        // The picture screen receives the verse number, 3, among its extras.
        assertEquals(3, picture.getIntExtra("v_number", 0));
        // Installed apps hold INTERNET; Robolectric grants it only when asked.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        genesis.onContextItemSelected(menuItem(R.id.face, row, 3));
        assertEquals("com.facebook.FacebookActivity", shadowOf(genesis).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the picture screen for John 11:35 (book 43, 21 chapters) with background 2; ref is
     * passed through unchanged, null included.
     */
    private MonthCuttings picture(String ref) {
        Intent intent = new Intent(app, MonthCuttings.class).putExtra("v_text", "Jesus wept.")
                .putExtra("b_name", "John").putExtra("v_number", 35).putExtra("c_number", 11)
                .putExtra("b_id", 43).putExtra("ChapQuant", 21).putExtra("imgBg", 2).putExtra("ref", ref);
        return Robolectric.buildActivity(MonthCuttings.class, intent).setup().get();
    }

    @Test
    public void pictureScreenSharesASavedPictureOfTheVerse() throws Exception {
        MonthCuttings screen = picture("Verses");
        assertEquals("\"Jesus wept.\"", ((TextView) screen.findViewById(R.id.verseTitle)).getText().toString());
        assertEquals("John 11:35", ((TextView) screen.findViewById(R.id.verseNumber)).getText().toString());
        // The layout check sizes the text for the ad area's height tier: 9 sp + 10 for a short verse.
        assertEquals(19f, ((TextView) screen.findViewById(R.id.verseTitle)).getTextSize()
                / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        // Storage access is granted first so the picture is written to the shared location.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("norvizo.study.bible.free.fileprovider", picture.getAuthority());
        // The file name joins the package name with the book, chapter and verse digits: 43, 11 and
        // 35 give 431135.
        assertTrue(picture.getPath().endsWith("norvizo.study.bible.free_431135.jpg"));
        // The saved file can be opened through the file provider, so the receiving app can read
        // the stream.
        assertNotNull(app.getContentResolver().openInputStream(picture));

        // Denying storage (request code 15) still shares, using a copy whose path contains shared.
        screen.onPermissionsDenied(15, Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        Intent cached = ((Intent) shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertTrue(((Uri) cached.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().contains("shared"));
    }

    @Test
    public void pictureScreenReloadsAndGoesHome() {
        MonthCuttings screen = picture(null);
        // Reload restarts the screen for the same verse and adds an imgBg extra so a background is
        // chosen again.
        screen.findViewById(R.id.btn_reload).performClick();
        Intent reload = shadowOf(screen).getNextStartedActivity();
        assertEquals(35, reload.getIntExtra("v_number", 0));
        assertTrue(reload.hasExtra("imgBg"));
        // Tapping the picture and pressing back both lead to HomeActivity.
        screen.findViewById(R.id.imgVerse).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dailyVerseNotificationOpensTheVersePicture() {
        // Action 1 is the daily-verse broadcast; it posts notification 3010 and stores the chosen
        // verse.
        new IsraelProphets().onReceive(app, new Intent("1"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(3010);
        // The notification may use either the expanded or the plain custom view, so either one
        // being present passes.
        assertNotNull(notification.bigContentView != null ? notification.bigContentView : notification.contentView);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MonthCuttings.class.getName(), open.getComponent().getClassName());

        String[] stored = helper.getPreferences(app).getString("dailyVerse", "").split("\\|");
        ArrayList<String> daily = helper.getDailyVerse(app);
        // getDailyVerse reorders the stored pipe-separated fields: list index k takes stored field
        // 5, 7, 0, 6, 3, 2, 1, 4 in turn, so index 1 is field 7, the verse text, and index 5 is
        // field 2, the chapter number.
        assertEquals(Arrays.asList(stored[5], stored[7], stored[0], stored[6], stored[3], stored[2], stored[1], stored[4]), daily);
        assertEquals(open.getStringExtra("v_text"), daily.get(1));
        assertEquals(open.getIntExtra("c_number", 0), Integer.parseInt(daily.get(5)));
    }

    @Test
    public void alarmRepeatsDailyOrWeeklyAndNeverCancels() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The hour and minute are given unpadded, 7:5, and the first argument becomes the alarm
        // intent's action, 1; week gives a seven-day interval.
        helper.scheduleAlarm(1, "7:5", app, "week", "IsraelProphets", 1, "verTime");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertEquals("1", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The time is also saved under the key named by the last argument, verTime.
        assertEquals("7:5", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", ""));

        helper.scheduleAlarm(1, "7:5", app, "day", "IsraelProphets", 1, "verTime");
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().getIntervalMs());
        // Frequency never cancels the alarm, so nothing stays scheduled.
        helper.scheduleAlarm(1, "7:5", app, "never", "IsraelProphets", 1, "verTime");
        assertNull(alarms.getNextScheduledAlarm());

        // nextTime returns the next moment the clock shows the given time after the reference
        // instant of 10:00. 9:00 has already passed, so it falls on the next day. 11:30 stays on
        // the same day.
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.DECEMBER, 15, 10, 0, 0);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(helper.nextTime("9:00", now.getTimeInMillis()));
        assertEquals(16, next.get(Calendar.DAY_OF_MONTH));
        next.setTimeInMillis(helper.nextTime("11:30", now.getTimeInMillis()));
        assertEquals(15, next.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void bootRearmsTheDailyVerseAtItsFrequency() {
        // Time and frequency are stored as the settings screen stores them, so the boot receiver
        // reads the same keys.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "20:15").putString("verFreq", "week").apply();
        new FindestChariot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean weekly = false;
        // Every scheduled alarm is searched because the boot receiver may arm more than one; only
        // a seven-day interval proves the week frequency was read.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            weekly |= alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY * 7;
        }
        assertTrue(weekly);
    }

    @Test
    public void homeRoutesDailyAndRandomToTheVersePicture() throws Exception {
        // The daily broadcast runs first so a stored daily verse exists before ExtraData routes
        // the home screen to it.
        new IsraelProphets().onReceive(app, new Intent("1"));
        helper.getPreferences(app).edit().putString("ExtraData", "Daily").apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent daily = shadowOf(home).getNextStartedActivity();
        assertEquals(MonthCuttings.class.getName(), daily.getComponent().getClassName());
        assertEquals(helper.getDailyVerse(app).get(1), daily.getStringExtra("v_text"));

        // Random opens the chapter last read: Psalms 22 from the grid, then the next arrow.
        GridView books = home.findViewById(R.id.librosList);
        rows(books, 66);
        // Position 18 with id 19 is book 19, whose grid then holds 150 chapters; position 21 is
        // chapter 22.
        books.performItemClick(books.getAdapter().getView(18, null, books), 18, 19);
        ChaptersActivity psalms = Robolectric.buildActivity(ChaptersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        GridView chapters = psalms.findViewById(R.id.chapterGrid);
        rows(chapters, 150);
        chapters.performItemClick(chapters.getAdapter().getView(21, null, chapters), 21, 22);
        // The next arrow moves the reading on to chapter 23.
        Robolectric.buildActivity(VersesActivity.class, shadowOf(psalms).getNextStartedActivity()).setup().get()
                .findViewById(R.id.next).performClick();

        helper.getPreferences(app).edit().putString("ExtraData", "Random").apply();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent random = shadowOf(again).getNextStartedActivity();
        MonthCuttings verse = Robolectric.buildActivity(MonthCuttings.class, random).setup().get();
        // With ExtraData set to Random, the picture shows the first verse of the chapter last
        // reached, Psalms 23:1.
        assertEquals("Psalms 23:1", ((TextView) verse.findViewById(R.id.verseNumber)).getText().toString());
    }
}
