/*
 * Robolectric tests of the settings screen and the background parts it drives: the night-mode
 * switch, the daily-verse frequency and time that arm AlarmManager, the speech language and voice
 * lists, permission switches, the subscribe entry, the notification toolbar service and the
 * inactivity reminder. Most tests open the screen through open() and change a preference the way a
 * user would, by setting a switch or list value. They then check the side effect through
 * Robolectric shadows and the stored preferences.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The settings fragment sits in android.R.id.content, so it is found by that id and not by a
     * tag.
     */
    private SettingsFragment open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void nightModeSwitchesAndIsKept() {
        SettingsFragment settings = open();
        SwitchPreference night = settings.findPreference("pref_night_mode");
        night.setChecked(true);
        // Checking the switch stores modType 2 and sets the app's default night mode; unchecking
        // stores 1 and clears it.
        assertEquals(2, AppSettingsHelper.INSTANCE.getPreferences(app).getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        night.setChecked(false);
        assertEquals(1, AppSettingsHelper.INSTANCE.getPreferences(app).getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void dailyVerseListAndTimePickerScheduleTheAlarm() {
        SettingsFragment settings = open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ListPreference daily = settings.findPreference("pref_daily_verses");
        // List value 1 arms a repeating alarm with a seven-day interval.
        daily.setValue("1");
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarms.getNextScheduledAlarm().getIntervalMs());
        // The time is stored without padding the hour, so 6 and 30 become 6:30, and the frequency
        // is stored as week to match value 1.
        settings.onTimeSet(null, 6, 30);
        assertEquals("6:30", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", ""));
        assertEquals("week", PreferenceManager.getDefaultSharedPreferences(app).getString("verFreq", ""));
        daily.setValue("2");
        // Value 2 cancels the alarm, so no scheduled alarm remains.
        assertNull(alarms.getNextScheduledAlarm());
        settings.findPreference("btnDateFilter").performClick();
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void speechListsAreFilledFromTheEngineWithReadableVoiceLabels() {
        // The shadow's language and voice lists are static, so they are filled before the fragment
        // creates its engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg", Locale.US, 400, 200, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-gb#male_1-local", Locale.UK, 400, 200, false, Collections.emptySet()));
        SettingsFragment settings = open();
        ListPreference languages = settings.findPreference("pref_audio_lang");
        // An engine that failed to start has no voices to list: the lists stay as they are.
        settings.onInit(TextToSpeech.ERROR);
        // The language list starts disabled and stays disabled after ERROR.
        assertFalse(languages.isEnabled());
        // 0 is TextToSpeech.SUCCESS, which enables the list and fills it from the engine.
        settings.onInit(0);
        assertTrue(languages.isEnabled());
        // en_GB is offered even though only US was added as a language, so entries also come from
        // voice locales; fr_FR, which nothing provides, is absent.
        assertTrue(Arrays.asList(languages.getEntryValues()).contains("en_GB"));
        assertFalse(Arrays.asList(languages.getEntryValues()).contains("fr_FR"));
        ListPreference voices = settings.findPreference("pref_audio_voices");
        // Each label is the voice's locale followed by the part of its name after the locale
        // marker, split and capitalized: male_1-local becomes Male 1 Local and sfg becomes Sfg;
        // en_GB sorts before en_US.
        assertEquals(Arrays.asList("en_GB (Male 1 Local)", "en_US (Sfg)"), Arrays.asList(voices.getEntries()));
        // The entry value joins the name, locale, quality 400, latency 200 and network flag with
        // semicolons, so the voice can be rebuilt from the stored string.
        assertTrue(voices.getEntryValues()[1].toString().startsWith("en-us-x-sfg;en_US;400;200;false;"));
        // formatVoiceRegion upper-cases the region code, us giving US.
        assertEquals("US", AppSettingsHelper.INSTANCE.formatVoiceRegion("us"));
    }

    @Test
    public void permissionSwitchesAskAndSubscribeOpensThePurchase() {
        SettingsFragment settings = open();
        ((SwitchPreference) settings.findPreference("pref_perm_location")).setChecked(true);
        // Turning the location switch on asks for ACCESS_COARSE_LOCATION at runtime.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(settings.requireActivity()).getLastRequestedPermission().requestedPermissions[0]);
        ((SwitchPreference) settings.findPreference("pref_perm_overlay")).setChecked(true);
        // The overlay permission cannot be requested in a dialog, so the switch opens the system's
        // manage-overlay screen for a result instead.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(settings.requireActivity()).getNextStartedActivityForResult().intent.getAction());
        settings.findPreference("pref_subscribe").performClick();
        assertEquals(RemoveAdsActivity.class.getName(),
                shadowOf(settings.requireActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolbarShortcutsStoreTheirRouteAndHomeOpensIt() {
        ServiceController<ToolbarService> service = Robolectric.buildService(ToolbarService.class).create();
        // Starting with no action posts an ongoing foreground notification, which the user cannot
        // swipe away.
        service.startCommand(0, 1);
        Notification toolbar = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((toolbar.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // An action of Notes stores that route under ExtraData and starts HomeActivity.
        service.withIntent(new Intent(app, ToolbarService.class).setAction("Notes")).startCommand(0, 2);
        assertEquals("Notes", AppSettingsHelper.INSTANCE.getPreferences(app).getString("ExtraData", ""));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The new home screen forwards to NotesActivity and clears ExtraData; the default x in the
        // next check proves an empty string was written and not that the key was removed.
        assertEquals(NotesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppSettingsHelper.INSTANCE.getPreferences(app).getString("ExtraData", "x"));

        SettingsFragment settings = open();
        ((SwitchPreference) settings.findPreference("pref_toolbar")).setChecked(false);
        // Turning the toolbar switch off stops the service.
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void reminderNotifiesOnlyAfterADayWithoutReading() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A launch time of now means the user read today, so action 2 posts no reminder.
        AppSettingsHelper.INSTANCE.getPreferences(app).edit().putLong("lastLaunch", System.currentTimeMillis()).apply();
        new IsraelProphets().onReceive(app, new Intent("2"));
        assertNull(shadowOf(manager).getNotification(3020));
        // A launch time of 0 is far more than a day ago, so the same broadcast posts notification
        // 3020 and re-arms an alarm carrying action 2.
        AppSettingsHelper.INSTANCE.getPreferences(app).edit().putLong("lastLaunch", 0).apply();
        new IsraelProphets().onReceive(app, new Intent("2"));
        assertNotNull(shadowOf(manager).getNotification(3020));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals("2", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertFalse(AppSettingsHelper.INSTANCE.shouldClose(app));
    }
}
