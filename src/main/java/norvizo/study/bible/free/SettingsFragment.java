/*
 * Builds the app's settings screen and reacts to every change made on it. onCreatePreferences
 * loads a preference XML chosen by SDK level, hides entries the device or stored flags do not
 * support, starts a TextToSpeech engine whose onInit callback later fills the audio language and
 * voice lists, and wires the time and subscribe buttons. Edits come back through
 * onSharedPreferenceChanged, which requests runtime permissions through EasyPermissions, starts or
 * stops the toolbar service, toggles night mode and reschedules the daily verse alarm through
 * helper. Permission results return through onRequestPermissionsResult and the EasyPermissions
 * callbacks, which uncheck the matching switch on denial; the context field lives from onAttach to
 * onDetach.
 */
package norvizo.study.bible.free;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The fragment is its own listener for four sources: shared preference edits, the stock
 * TimePickerDialog (onTimeSet), the TextToSpeech engine (onInit) and EasyPermissions results
 * (onPermissionsGranted and onPermissionsDenied).
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    /**
     * Request code for the location permission; the phone state permission uses this plus 10
     */
    private static final int RC_DEVICE_PERM = 25;
    /**
     * Shared singleton that the fragment relies on for its own preference store, alarm scheduling,
     * permission requests, the toolbar service, autostart intents and voice label formatting.
     */
    private final AppSettingsHelper helper = AppSettingsHelper.INSTANCE;
    private final Analytics tracker = Analytics.INSTANCE;
    // 1 = day mode, 2 = night mode
    int nightModeType;
    /**
     * Set in onAttach, replaced by the application context in onCreatePreferences when still null,
     * and set back to null in onDetach.
     */
    private Context context;
    /**
     * These three switches are looked up in onCreatePreferences and may be null when the loaded
     * XML lacks them; denial and overlay checks uncheck them.
     */
    private SwitchPreference locationPerm;
    private SwitchPreference statePerm;
    private SwitchPreference overlayPerm;
    /**
     * Becomes true when any of helper.autostartIntents resolves to an activity; it only decides
     * whether the autostart switch is shown.
     */
    private boolean hasAutostart = false;
    private Activity activity;
    /**
     * Last "verTime" value read, in "hour:minute" form such as "7:30"; rewritten each time the
     * picker opens or the daily verse frequency changes.
     */
    private String dailyVerseTime;
    /**
     * Default shared preferences, which hold the switch values, "verTime" and the audio language;
     * separate from the store returned by helper.getPreferences.
     */
    private SharedPreferences preferences;
    /**
     * Created in onCreatePreferences with this fragment as its init listener; stopped and shut
     * down in onPause, onDestroyView, onDestroy and onDetach.
     */
    private TextToSpeech tts;
    /**
     * Frequency list whose value "0" means daily and "1" weekly when scheduling;
     * onSharedPreferenceChanged also handles "2".
     */
    private ListPreference dailyVersePref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicePref;

    /**
     * Inclusive at both ends, so isSdkBetween(21, 22) is true on API 21 and on API 22.
     */
    private static boolean isSdkBetween(int min, int max) {
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion >= min && sdkVersion <= max;
    }

    /**
     * True only on API 21 and 22, the two Lollipop levels.
     */
    private static boolean isLollipopDevice() {
        return isSdkBetween(
                Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Lollipop and Marshmallow get a spinner dialog instead of the stock time picker.
     */
    private void showTimePicker() {
        dailyVerseTime =
                PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", helper.getDefaultVerseTime());
        // A stored "0:00" counts as unset and is replaced with the helper default, just like a
        // missing key.
        if (dailyVerseTime.equals("0:00")) dailyVerseTime = helper.getDefaultVerseTime();
        // The time must hold a colon with integers on both sides; "7:30" gives hour 7 and minute
        // 30.
        String[] time = dailyVerseTime.split(":");
        int minute = Integer.parseInt(time[1]);
        int hour = Integer.parseInt(time[0]);
        if (!isLollipopDevice() && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            // Theme 0 keeps the default dialog theme and the last argument requests a 24-hour
            // view; the chosen time returns through onTimeSet.
            TimePickerDialog timePicker = new TimePickerDialog(getActivity(), 0, SettingsFragment.this, hour, minute, true);
            timePicker.show();
        } else {
            String meridiem;
            // Converts to 12-hour form for the spinners, e.g. 14 becomes 2 with "PM", while 9
            // stays 9 with "AM".
            if (hour > 12) {
                meridiem = "PM";
                hour -= 12;
            } else meridiem = "AM";
            // Padding to two digits lets the text match an adapter entry exactly, e.g. 9 becomes
            // "09" and 30 stays "30".
            String hourTxt = hour < 10 ? "0" + hour : String.valueOf(hour);
            String minuteTxt = minute < 10 ? "0" + minute : String.valueOf(minute);
            ArrayList<String> hours = new ArrayList<>();
            // Thirteen entries "00" to "12", so both an hour of 0 and an hour of 12 can be
            // selected.
            for (int i = 0; i <= 12; i++) {
                String m = Integer.toString(i);
                if (i < 10) m = "0" + m;
                hours.add(m);
            }
            ArrayAdapter hourAdapter = new ArrayAdapter(context, R.layout.spinner_item, hours);
            // Minute picker
            ArrayList<String> minutes = new ArrayList<>();
            // Sixty entries "00" to "59", matching the padded minuteTxt built above.
            for (int i = 0; i <= 59; i++) {
                String m = Integer.toString(i);
                if (i < 10) m = "0" + m;
                minutes.add(m);
            }
            ArrayAdapter minuteAdapter = new ArrayAdapter(context, R.layout.spinner_item, minutes);
            // AM/PM picker
            ArrayList<String> formats = new ArrayList<>();
            formats.add("AM");
            formats.add("PM");
            ArrayAdapter timeAdapter = new ArrayAdapter(context, R.layout.spinner_item, formats);
            // Build the dialog
            final Dialog dialog = new Dialog(context, R.style.popupRationaleStyle);
            dialog.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout content = (LinearLayout) inflater.inflate(R.layout.dialog_time_picker, null);
            Spinner hourSpinner = content.findViewById(R.id.hourSpinner);
            hourSpinner.setAdapter(hourAdapter);
            Spinner minuteSpinner = content.findViewById(R.id.minuteSpinner);
            minuteSpinner.setAdapter(minuteAdapter);
            Spinner timeSpinner = content.findViewById(R.id.timeSpinner);
            timeSpinner.setAdapter(timeAdapter);
            // Preselection finds the entry by string equality, which is why the hour and minute
            // texts were padded to the list format.
            hourSpinner.setSelection(hourAdapter.getPosition(hourTxt));
            minuteSpinner.setSelection(minuteAdapter.getPosition(minuteTxt));
            timeSpinner.setSelection(timeAdapter.getPosition(meridiem));
            Button cancel = content.findViewById(R.id.promptCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button save = content.findViewById(R.id.promptSave);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Converts the spinner choice back to 24-hour form: "03" with "PM" gives 15,
                    // while "12" with "PM" stays 12; the minute string stays padded, giving e.g.
                    // "15:05".
                    int hr = Integer.parseInt(hourSpinner.getSelectedItem().toString());
                    String tm = timeSpinner.getSelectedItem().toString();
                    if (tm.equals("PM") && hr < 12) hr += 12;
                    // Value "0" schedules a daily alarm and "1" a weekly one; any other frequency
                    // value saves nothing from this dialog.
                    if (dailyVersePref.getValue().equals("0"))
                        helper.scheduleAlarm(1, hr + ":" + minuteSpinner.getSelectedItem().toString(), context,
                                "day", "IsraelProphets", 1, "verTime");
                    else if (dailyVersePref.getValue().equals("1"))
                        helper.scheduleAlarm(1, hr + ":" + minuteSpinner.getSelectedItem().toString(), context,
                                "week", "IsraelProphets", 1, "verTime");
                    dialog.dismiss();
                }
            });
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            // The window is stretched to full width with height fitted to the content; getWindow
            // can return null, hence the check.
            if (window != null) window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }
    }

    /**
     * Runs from onInit once the engine reports success: it lists every JVM locale the engine can
     * speak, sorted by label, then lists the engine voices whose locale starts with the stored
     * language code.
     */
    private void populateTtsOptions() {
        List<ListOption> lang = new ArrayList<>();
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            // Locales that report LANG_AVAILABLE, LANG_COUNTRY_AVAILABLE or
            // LANG_COUNTRY_VAR_AVAILABLE are kept.
            if (tts != null && tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                // Upper-cases only the first character of the display name; the stored value is
                // Locale.toString, such as "en_US".
                String displayName =
                        locale.getDisplayName().substring(0, 1).toUpperCase() + locale.getDisplayName().substring(1);
                lang.add(new ListOption(String.valueOf(locale), displayName));
            }
        }
        Collections.sort(lang, ListOption.labelComparator);
        // Copies the sorted list into the parallel label and value arrays that ListPreference
        // needs, keeping both at the same index.
        int i = 0;
        final CharSequence[] entries = new CharSequence[lang.size()];
        final CharSequence[] entryValues = new CharSequence[lang.size()];
        for (ListOption option : lang) {
            entries[i] = lang.get(i).label;
            entryValues[i] = lang.get(i).value;
            i++;
        }
        // With no available locale the language list keeps its XML entries and is not enabled
        // here.
        if (lang.size() > 0) {
            audioLangPref.setEntries(entries);
            audioLangPref.setEntryValues(entryValues);
            audioLangPref.setEnabled(true);
        }
        // Set the default language if there is no user preference set
        String currentLang = preferences.getString("pref_audio_lang", null);
        // The resource default is applied only when the user has never stored a language.
        if (currentLang == null) audioLangPref.setValue(getString(R.string.tts_lang));
        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ListOption> voiceOptions = new ArrayList<>();
            // getVoices exists only from API 21, which the enclosing check guarantees.
            Set<Voice> voices = tts.getVoices();
            for (Voice voice : voices) {
                String currentLng = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("pref_audio_lang", getString(R.string.tts_lang));
                // Reduces "en_US" to "en" so that the voices of every region of that language pass
                // the prefix test below.
                if (currentLng.contains("_")) {
                    String[] splitLng = currentLng.split("_");
                    currentLng = splitLng[0];
                } // Cover for en_US, en_GB
                if (voice.getLocale().toString().startsWith(currentLng)) {
                    // The stored value packs name, locale, quality, latency, network flag and
                    // features joined by ";", while the label starts as the bare voice name.
                    String vName = voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() +
                            ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";" +
                            voice.getFeatures();
                    voiceOptions.add(new ListOption(vName, voice.getName()));
                }
            }
            Collections.sort(voiceOptions, ListOption.labelComparator);
            int ind = 0;
            final CharSequence[] vEntries = new CharSequence[voiceOptions.size()];
            final CharSequence[] vEntryValues = new CharSequence[voiceOptions.size()];
            for (ListOption option : voiceOptions) {
                // Third field for those specifying where the speaker comes from
                if (option.getLabel().contains("#")) {
                    String[] splitVoice = option.getLabel().split("#");
                    String vop = splitVoice[1];
                    vop = vop.replace("_", " ");
                    vop = vop.replace("-", " ");
                    // Display language version and country specified
                    splitVoice = splitVoice[0].split("-");
                    option.label = splitVoice[0] + "_" + splitVoice[1].toUpperCase() + " (" +
                            helper.formatVoiceRegion(vop) + ")";
                }
                // Still some English-based languages have the code format after x-
                if (option.getLabel().contains("-x-")) {
                    // For "ab-cd-x-ef-gh" the prefix "ab-cd" becomes "ab_CD" and the tail "ef-gh"
                    // becomes "ef gh" before formatting.
                    String[] splitVoice = option.getLabel().split("-x-");
                    // Display language version and country specified
                    String[] newSplitVoice = splitVoice[0].split("-");
                    String rgn = splitVoice[1];
                    rgn = rgn.replace("-", " ");
                    option.label = newSplitVoice[0] + "_" + newSplitVoice[1].toUpperCase() + " (" +
                            helper.formatVoiceRegion(rgn) + ")";
                }
                // If a voice has dd specified as 3rd field, pattern is language-LPC-dd
                // or language-LPC-gender
                if (option.getLabel().contains(("-"))) {
                    String[] splitVoice = option.getLabel().split("-");
                    if (splitVoice.length == 2) {
                        // Display language region or country specified
                        option.label = splitVoice[0] + " (" + helper.formatVoiceRegion(splitVoice[1]) + ")";
                    } else if (splitVoice.length == 3) {
                        // Display language version and region or country specified
                        option.label = splitVoice[0] + "_" + splitVoice[1] + " (" +
                                helper.formatVoiceRegion(splitVoice[2]) + ")";
                    }
                }
                vEntries[ind] = option.label;
                // The value is read by index from the same list being iterated, so each rewritten
                // label stays paired with its own packed value.
                vEntryValues[ind] = voiceOptions.get(ind).value;
                ind++;
            }
            if (voiceOptions.size() > 0) {
                audioVoicePref.setEntries(vEntries);
                audioVoicePref.setEntryValues(vEntryValues);
                audioVoicePref.setEnabled(true);
            }
        } else audioVoicePref.setVisible(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so no edits are delivered while the fragment is
        // not in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The request code selects which stored flag and switch are reset; the no-permission toast
     * appears for every denied request, including unknown codes.
     */
    @Override
    public void onPermissionsDenied(int reqCode, List<String> perms) {
        switch (reqCode) {
            case RC_DEVICE_PERM:
                tracker.trackEvent(context, "Permission", "Location", "Denied");
                // If this write changes the stored value while the listener is registered,
                // onSharedPreferenceChanged reads false and also shows the revoke toast.
                preferences.edit().putBoolean("pref_perm_location", false).apply();
                locationPerm.setChecked(false);
                break;
            case RC_DEVICE_PERM + 10:
                tracker.trackEvent(context, "Permission", "State", "Denied");
                preferences.edit().putBoolean("pref_perm_state", false).apply();
                statePerm.setChecked(false);
                break;
        }
        Toast.makeText(context, getResources().getText(R.string.no_permission_alert) + "", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Pre-Lollipop devices get pref_low, whose entries are CheckBoxPreference rather than
     * SwitchPreference, so the two branches below look up the same keys with different types to
     * match each XML.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        int res = R.xml.pref;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) res = R.xml.pref_low;
        addPreferencesFromResource(res);
        // This can run before onAttach sets the field, and the field is nulled again in onDetach, so the
        // application context is the fallback.
        if (context == null) context = FamiliesJudgments.getAppContext();
        // The helper store holds "modType", "state", "find", "toolbar" and "chinesePermission",
        // apart from the default preferences.
        SharedPreferences settings = helper.getPreferences(context);
        nightModeType = settings.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "state" and "find" fall back to integer resource strings; a value of 0 hides the caller,
        // phone-state and overlay entries, or the location switch, respectively.
        int ready = settings
                .getInt("state", Integer.parseInt(context.getString(R.string.state)));
        int service = settings
                .getInt("find", Integer.parseInt(context.getString(R.string.find)));
        locationPerm = findPreference("pref_perm_location");
        statePerm = findPreference("pref_perm_state");
        overlayPerm = findPreference("pref_perm_overlay");
        SwitchPreference chinesePerm = findPreference("pref_perm_autostart");
        dailyVersePref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        audioVoicePref = findPreference("pref_audio_voices");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SwitchPreference toolbarPref = findPreference("pref_toolbar");
            SwitchPreference callPref = findPreference("pref_caller");
            SwitchPreference nightModeM = findPreference("pref_night_mode");
            if (toolbarPref != null) {
                int toolbar = settings
                        .getInt("toolbar",
                                Integer.parseInt(context.getString(R.string.toolbar_notification)));
                // A stored "toolbar" value of 0 hides the toolbar switch entirely.
                if (toolbar == 0) toolbarPref.setVisible(false);
            }
            if (ready == 0) {
                if (callPref != null) callPref.setVisible(false);
                if (statePerm != null) statePerm.setVisible(false);
                if (overlayPerm != null) overlayPerm.setVisible(false);
            }
            // Only the night mode switch is set from the stored mode; any other value leaves the
            // XML default.
            if (nightModeType == AppCompatDelegate.MODE_NIGHT_YES && nightModeM != null)
                nightModeM.setChecked(true);
        } else {
            CheckBoxPreference toolbarPref = findPreference("pref_toolbar");
            CheckBoxPreference callPref = findPreference("pref_caller");
            CheckBoxPreference nightModeM = findPreference("pref_night_mode");
            if (toolbarPref != null) {
                int toolbar = settings
                        .getInt("toolbar",
                                Integer.parseInt(context.getString(R.string.toolbar_notification)));
                if (toolbar == 0) toolbarPref.setVisible(false);
            }
            if (ready == 0) {
                if (callPref != null) callPref.setVisible(false);
                if (statePerm != null) statePerm.setVisible(false);
                if (overlayPerm != null) overlayPerm.setVisible(false);
            }
            if (nightModeType == AppCompatDelegate.MODE_NIGHT_YES && nightModeM != null)
                nightModeM.setChecked(true);
        }
        // Permission prefs only exist for Marshmallow and up
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (locationPerm != null) locationPerm.setVisible(false);
            if (statePerm != null) statePerm.setVisible(false);
            if (overlayPerm != null) overlayPerm.setVisible(false);
            if (chinesePerm != null) chinesePerm.setVisible(false);
            PreferenceCategory permisN = findPreference("pref_permissions");
            if (permisN != null) permisN.setVisible(false);
        } else if (service == 0) locationPerm.setVisible(false);
        // Stops at the first autostart intent that resolves to an activity with the default
        // category.
        for (Intent intent : helper.autostartIntents) {
            PackageManager pm = context.getPackageManager();
            ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null) {
                hasAutostart = true;
                break;
            }
        }
        // Hide autostart on devices without an autostart screen
        if (chinesePerm != null) {
            if (hasAutostart) chinesePerm.setVisible(true);
            else chinesePerm.setVisible(false);
        }
        NotificationManager mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears a notification with a fixed id whenever the settings screen is built.
        if (mNotifyManager != null) mNotifyManager.cancel(3010);
        // Pre-load TTS engine
        tts = new TextToSpeech(FamiliesJudgments.getAppContext(), this, "com.google.android.tts");
        tracker.trackScreen(activity, "Settings");
        // Registers on the default preferences here as well as on the screen's preferences in
        // onResume.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).
                registerOnSharedPreferenceChangeListener(this);
        Preference buttonDate = findPreference("btnDateFilter");
        if (buttonDate != null)
            buttonDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTimePicker();
                    // Returning false leaves the click unconsumed so default preference handling
                    // still runs.
                    return false;
                }
            });
        Preference subscribeButton = findPreference("pref_subscribe");
        if (subscribeButton != null)
            subscribeButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    tracker.trackEvent(context, "Preferences", "Button", "Subscribe");
                    // Opens RemoveAdsActivity from the activity saved in onAttach; returning true
                    // consumes the click.
                    Intent billing = new Intent(activity, RemoveAdsActivity.class);
                    startActivity(billing);
                    return true;
                }
            });
    }

    /**
     * Grants are only tracked, as the switch is already on when the request is made.
     */
    @Override
    public void onPermissionsGranted(int reqCode, List<String> perms) {
        switch (reqCode) {
            case RC_DEVICE_PERM:
                tracker.trackEvent(context, "Permission", "Location", "Granted");
                break;
            case RC_DEVICE_PERM + 10:
                tracker.trackEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the attached context and its activity for listeners and dialogs that run later.
        this.context = context;
        activity = getActivity();
    }

    @Override
    public void onInit(int status) {
        // The lists are filled only once the engine is ready.
        if (status == TextToSpeech.SUCCESS) populateTtsOptions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied
        // with the same request code.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Writes made here ("chinesePermission", "modType") go to the helper store, while the key
        // values are read from the prefs argument.
        SharedPreferences settings = helper.getPreferences(FamiliesJudgments.getAppContext());
        String perm = Manifest.permission.ACCESS_COARSE_LOCATION;
        // Turning location on requests the coarse permission only when it is not already held;
        // turning it off shows the revoke_permissions text, as nothing here withdraws a
        // permission.
        if (key.equals("pref_perm_location")) {
            if (prefs.getBoolean("pref_perm_location", true)) {
                if (!EasyPermissions.hasPermissions(
                        context, perm)) {
                    EasyPermissions.requestPermissions(
                            helper.createPermissionRequest(context, this, RC_DEVICE_PERM, perm));
                }
            } else
                Toast.makeText(
                        context,
                        getResources().getText(R.string.revoke_permissions) + "", Toast.LENGTH_LONG)
                        .show();
        }
        // Same flow for phone state, using request code RC_DEVICE_PERM + 10 so the result
        // callbacks can tell the two requests apart.
        if (key.equals("pref_perm_state")) {
            if (prefs.getBoolean("pref_perm_state", true)) {
                if (!EasyPermissions.hasPermissions(
                        context, Manifest.permission.READ_PHONE_STATE)) {
                    EasyPermissions.requestPermissions(
                            helper.createPermissionRequest(context, this, RC_DEVICE_PERM + 10,
                                    Manifest.permission.READ_PHONE_STATE));
                }
            } else
                Toast.makeText(
                        context,
                        getResources().getText(R.string.revoke_permissions) + "", Toast.LENGTH_LONG)
                        .show();
        }
        // The overlay grant is checked later in onActivityResult, which unchecks the switch if it
        // is still missing.
        if (key.equals("pref_perm_overlay"))
            if (prefs.getBoolean("pref_perm_overlay", true))
                helper.requestOverlayPermission(context, this);
        // Runs on every change of the switch, on or off: opens the first resolvable autostart
        // screen and stores "chinesePermission" as 1.
        if (key.equals("pref_perm_autostart"))
            for (Intent intent : helper.autostartIntents) {
                PackageManager pm = context.getPackageManager();
                ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (ri != null) {
                    startActivity(intent);
                    settings.edit().
                            putInt("chinesePermission", 1).apply();
                    break;
                }
            }
        if (key.equals("pref_toolbar")) {
            // The helper decides whether the toolbar is enabled, and the service is started or
            // stopped to match.
            boolean isToolbarEnabled = helper.isToolbarEnabled(context);
            if (!isToolbarEnabled)
                context.stopService(new Intent(context, ToolbarService.class));
            else helper.startToolbarService(context);
            tracker.trackEvent(context, "Preferences", "Toolbar", String.valueOf(isToolbarEnabled));
        }
        // The caller switch shows or hides the phone-state and overlay switches together.
        if (key.equals("pref_caller")) {
            boolean flag = prefs.getBoolean("pref_caller", true);
            if (statePerm != null) statePerm.setVisible(flag);
            if (overlayPerm != null) overlayPerm.setVisible(flag);
        }
        if (key.equals("pref_night_mode")) {
            // Acts as a toggle without reading the switch value: any mode other than MODE_NIGHT_NO
            // becomes MODE_NIGHT_NO, so 2 becomes 1 and 1 becomes 2.
            if (nightModeType == AppCompatDelegate.MODE_NIGHT_YES || nightModeType != AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
                nightModeType = AppCompatDelegate.MODE_NIGHT_NO;
            } else {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
                nightModeType = AppCompatDelegate.MODE_NIGHT_YES;
            }
            // Saving "modType" lets onCreatePreferences check the switch correctly the next time
            // the screen is built.
            settings.edit().putInt("modType", nightModeType).
                    apply();
            tracker.trackEvent(FamiliesJudgments.getAppContext(), "Preferences", "Action",
                    "NightMode");
        }
        // Voice selected by user changed
        if (key.equals("pref_audio_voices") && audioVoicePref != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pref_audio_voices", audioVoicePref.getValue());
                editor.apply();
            }
        }
        // A frequency change reschedules with the stored time, so the hour and minute are parsed
        // as in showTimePicker.
        if (key.equals("pref_daily_verses") && dailyVersePref != null) {
            dailyVerseTime =
                    prefs.getString("verTime", helper.getDefaultVerseTime());
            if (dailyVerseTime.equals("0:00")) dailyVerseTime = helper.getDefaultVerseTime();
            String[] time = dailyVerseTime.split(":");
            int minute = Integer.parseInt(time[1]);
            int hour = Integer.parseInt(time[0]);
            int group = 0;
            // Maps the list value to a group; "0", "1" and "2" map to themselves and anything else
            // to -1, which schedules nothing.
            switch (dailyVersePref.getValue()) {
                case "0":
                    group = 0;
                    break;
                case "1":
                    group = 1;
                    break;
                case "2":
                    group = 2;
                    break;
                default:
                    group = -1;
                    break;
            }
            switch (group) {
                case 0:
                    // Minutes are joined without padding here, so 7:05 is passed as "7:5", unlike
                    // the spinner dialog's "7:05".
                    helper.scheduleAlarm(1, hour + ":" + minute, context,
                            "day", "IsraelProphets", 1, "verTime");
                    tracker.trackEvent(context, "Alarm", "Set", "day");
                    break;
                case 1:
                    helper.scheduleAlarm(1, hour + ":" + minute, context,
                            "week", "IsraelProphets", 1, "verTime");
                    tracker.trackEvent(context, "Alarm", "Set", "week");
                    break;
                case 2:
                    tracker.trackEvent(context, "Alarm", "Set", "never");
                    helper.scheduleAlarm(1, hour + ":" + minute, context,
                            "never", "IsraelProphets", 1, "verTime");
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Runs for every activity result, but only checks the overlay permission; when it is
        // missing on API 23 and up, the stored flag and switch are turned off and the toast is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context.getApplicationContext())) {
            preferences.edit().putBoolean("pref_perm_overlay", false).apply();
            overlayPerm.setChecked(false);
            Toast.makeText(context, getResources().getText(R.string.no_permission_alert) + "", Toast.LENGTH_LONG)
                    .show();
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    /**
     * Receives 24-hour values from the stock dialog; only frequencies "0" (daily) and "1" (weekly)
     * schedule an alarm.
     */
    @Override
    public void onTimeSet(final TimePicker view, int hourOfDay, int minute) {
        if (dailyVersePref.getValue().equals("0"))
            helper.scheduleAlarm(1, hourOfDay + ":" + minute, context,
                    "day", "IsraelProphets", 1, "verTime");
        else if (dailyVersePref.getValue().equals("1"))
            helper.scheduleAlarm(1, hourOfDay + ":" + minute, context,
                    "week", "IsraelProphets", 1, "verTime");
    }

    @Override
    public void onDestroy() {
        // The engine is stopped and released in several teardown callbacks; the field keeps its
        // reference, so later callbacks call stop and shutdown on it again.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Later callbacks see a null context. onCreatePreferences covers that by falling back to the application
        // context.
        context = null;
    }

    /**
     * Pairs a stored value with its display label; the outer class rewrites label directly when
     * formatting voice names.
     */
    static class ListOption implements Comparable<ListOption> {
        /**
         * Orders options by label ignoring case; it is used for both the language and the voice
         * sorts.
         */
        public static Comparator<ListOption> labelComparator =
                new Comparator<ListOption>() {
                    @Override
                    public int compare(ListOption o1, ListOption o2) {
                        return o1.getLabel().toUpperCase().compareToIgnoreCase(
                                o2.getLabel().toUpperCase());
                    }
                };
        private String value;
        private String label;

        ListOption(String value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public int compareTo(ListOption o) {
            return 0;
        }

        public String getLabel() {
            return label;
        }
    }
}
