/*
 * A single enum instance of helpers that screens, receivers and dialogs call directly; its only
 * state is one shared Random. Most values persist in the private "BiblePreferences" store that
 * getPreferences returns, but the toolbar switch, the alarm times and "verFreq" live in the
 * default preference store, so a key must be read from the store it was written to. registerLaunch
 * writes "lastLaunch" before it calls scheduleReminder, and scheduleReminder always arms a
 * broadcast to IsraelProphets a day ahead. The exit-ad path clears "isRunning", which shouldClose
 * reports until BaseActivity sets it again.
 */
package norvizo.study.bible.free;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import pub.devrel.easypermissions.PermissionRequest;

/**
 * The helpers the screens, receivers and dialogs share: preferences, window and list helpers,
 * text forms, alarms, sharing, ads, links and the launch-time work.
 */
public enum AppSettingsHelper {

    /**
     * The single instance; its fields are built once, when the enum class is first used.
     */
    INSTANCE;

    /** The makers' autostart screens; the first that resolves is the one opened. */
    public final Intent[] autostartIntents = {
            autostart("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            autostart("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            autostart("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            autostart("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            autostart("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            autostart("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            autostart("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            autostart("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
    };

    /**
     * Both "he" and "iw" are listed because Java's Locale may report Hebrew under its older code.
     */
    private static final String[] RTL_LANGUAGES = {"ar", "fa", "he", "iw", "ur", "yi"};
    /**
     * The same pattern BibleDatabase.saveNote writes note dates in, so formatDate can parse them
     * back.
     */
    private static final String STORED_DATE = "yyyy-MM-dd HH:mm";
    /**
     * Shared by all callers through INSTANCE; used only to pick a verse background.
     */
    private final Random random = new Random();

    /**
     * An explicit component with no action, so it starts only if that exact activity exists on the
     * device.
     */
    private static Intent autostart(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    //region Preferences and window

    public SharedPreferences getPreferences(Context context) {
        // A private store separate from PreferenceManager's default one, which isToolbarEnabled
        // and scheduleAlarm use.
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /** Colours the status bar like the action bar. */
    public void setupWindow(Context context, Window window) {
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /** The volume keys of a reading screen control the speech volume. */
    public void setupActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void setRunning(Context context, boolean running) {
        getPreferences(context).edit().putBoolean("isRunning", running).apply();
    }

    /** True once the app was closed, for example when the exit ad is done. */
    public boolean shouldClose(Context context) {
        // When "isRunning" has never been written the default is true, so a fresh install never
        // reports a close.
        return !getPreferences(context).getBoolean("isRunning", true);
    }

    public boolean isTrackingEnabled(Context context) {
        // A null context returns false instead of throwing, and only the exact resource value "1"
        // enables tracking.
        return context != null && "1".equals(context.getString(R.string.tracking));
    }

    //endregion

    //region Views

    public void showMessage(Context context, View view, String text, String length) {
        // Any length other than "LONG", including null, gives the short duration.
        Snackbar.make(view, text, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    public void animateBackground(Context context, final View view, int from, int to, int duration, int delay) {
        // ArgbEvaluator blends each colour channel separately; from and to must be ARGB ints,
        // because the update listener casts every value back to Integer.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void animateView(View view, int duration) {
        // Fades the view in from fully transparent to opaque; the fade is not kept after it ends.
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(duration);
        view.startAnimation(fade);
    }

    /** The row at this list position, whether it is on screen or not. */
    public View getViewByPosition(int position, ListView list) {
        // Visible rows are children indexed from the first visible position, so position 12 with
        // first visible 10 is child 2.
        int first = list.getFirstVisiblePosition();
        int last = first + list.getChildCount() - 1;
        if (position < first || position > last) {
            // For an off-screen row the adapter builds a new, detached view with no view to reuse,
            // so changes to it never reach the screen.
            return list.getAdapter().getView(position, null, list);
        }
        return list.getChildAt(position - first);
    }

    public int dpToPx(Context context, int dp) {
        // For example, 16 dp at density 2.0 gives 32 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The ad area's height in dp, from its height in pixels. */
    public int getAdHeightTier(Context context, int heightPx) {
        // The inverse of dpToPx: 100 px at density 2.625 gives 38 dp after rounding.
        return Math.round(heightPx / context.getResources().getDisplayMetrics().density);
    }

    /** The verse picture's text size in sp: shorter verses get larger letters. */
    public float calculateTextSize(int baseSize, String text) {
        // The bands are checked from shortest to longest: a 100-character verse with base 14 gets
        // 20 sp, and one of 260 characters or more keeps 14.
        int length = text.length();
        if (length < 80) return baseSize + 10;
        if (length < 160) return baseSize + 6;
        if (length < 260) return baseSize + 2;
        return baseSize;
    }

    /** Colours each marker in the text. */
    public CharSequence highlightText(String text, String marker, int color) {
        SpannableString result = new SpannableString(text);
        // Each search resumes after the end of the previous match, so matches never overlap: in
        // "aaa" the marker "aa" is coloured only at 0 to 2.
        for (int i = text.indexOf(marker); i >= 0; i = text.indexOf(marker, i + marker.length())) {
            result.setSpan(new ForegroundColorSpan(color), i, i + marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    //endregion

    //region Texts

    /** The language of the Bible text. */
    public String getLanguage(Context context) {
        return context.getString(R.string.text_lang);
    }

    /** The display form of a stored text: trimmed and marked with the language's reading direction. */
    public String localize(String text, String language) {
        // Null passes through unchanged so that callers can localize a missing book name and still
        // test for null.
        if (text == null) return null;
        boolean rtl = Arrays.asList(RTL_LANGUAGES).contains(language);
        // The Unicode right-to-left or left-to-right mark fixes the paragraph direction when the
        // text begins with digits or punctuation.
        return (rtl ? "\u200F" : "\u200E") + text.trim();
    }

    public String stripNonDigits(String text) {
        return text.replaceAll("\\D", "");
    }

    /** "FB" is the quote of a link share, "WA" uses WhatsApp's bold, "Other" is the plain share text. */
    public String buildShareText(Context context, String target, String book, String chapter, String verse, String text) {
        String reference = book + " " + chapter + ":" + verse;
        // Html.fromHtml drops any markup in the stored verse before it is quoted.
        String plain = "\"" + Html.fromHtml(text).toString().trim() + "\"";
        String link = context.getString(R.string.title) + "\n\nhttps://play.google.com/store/apps/details?id="
                + context.getPackageName();
        // Any target other than "FB" and "WA" falls through to the default text, which starts with
        // a symbol and adds the store link.
        switch (target) {
            case "FB":
                return reference + " " + plain;
            case "WA":
                return "*" + reference + "*\n\n" + plain + "\n\n" + link;
            default:
                return "\u271D " + reference + "\n\n" + plain + "\n\n" + link;
        }
    }

    /** A note's stored date ("yyyy-MM-dd HH:mm") in the device's date and time format. */
    public String formatDate(String stored) {
        try {
            // The date is parsed with Locale.US so its ASCII digits always parse, then formatted
            // in the device locale with a medium date and a short time.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new SimpleDateFormat(STORED_DATE, Locale.US).parse(stored));
        } catch (ParseException e) {
            // Text that does not match the stored pattern is shown as it is, not dropped.
            return stored;
        }
    }

    /** "male 1 local" becomes "Male 1 Local", a region code such as "us" becomes "US". */
    public String formatVoiceRegion(String region) {
        String trimmed = region.trim();
        // Any trimmed value of exactly two characters counts as a region code, so "en" becomes
        // "EN".
        if (trimmed.length() == 2) return trimmed.toUpperCase(Locale.US);
        StringBuilder result = new StringBuilder();
        // Splitting on runs of whitespace collapses repeated spaces into one; an empty or blank
        // input gives an empty string.
        for (String word : trimmed.split("\\s+")) {
            if (word.isEmpty()) continue;
            if (result.length() > 0) result.append(' ');
            result.append(word.substring(0, 1).toUpperCase(Locale.US)).append(word.substring(1));
        }
        return result.toString();
    }

    /** The verse IsraelProphets stored: chapter count, text, book id, book name, verse, chapter, book number, background. */
    public ArrayList<String> getDailyVerse(Context context) {
        ArrayList<String> result = new ArrayList<>();
        String stored = getPreferences(context).getString("dailyVerse", "");
        // The limit of 8 keeps any later "|" inside the last field, the verse text; a missing or
        // shorter value gives fewer than 8 fields and an empty list.
        String[] f = stored.split("\\|", 8);
        if (f.length == 8) {
            // Stored order is book id, book number, chapter, verse, background, chapter count,
            // book name, text, so "3|4|2|7|1|50|N|t" becomes [50, t, 3, N, 7, 2, 4, 1].
            result.addAll(Arrays.asList(f[5], f[7], f[0], f[6], f[3], f[2], f[1], f[4]));
        }
        return result;
    }

    //endregion

    //region Navigation and links

    public void openVerse(Context context, String bookName, int chapter, int book, int verse, int chapterCount, int daily) {
        // The extra keys must match the ones VersesActivity reads; "Daily" marks an opening from
        // the daily verse.
        Intent intent = new Intent(context, VersesActivity.class);
        intent.putExtra("Book", book);
        intent.putExtra("Chap", chapter);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Ver", verse);
        intent.putExtra("Daily", daily);
        context.startActivity(intent);
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isInstagramInstalled(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this run from a service or receiver context, not only from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no app can open the link the request is silently dropped.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** "str" is the store link, "vid" the video link; either is offered only when it is set. */
    public boolean isLinkEnabled(Context context, String link) {
        // An unknown link name has no URL and is therefore disabled, as is an empty resource
        // string.
        return !TextUtils.isEmpty(linkUrl(context, link));
    }

    public void openLink(Context context, String link) {
        if (isLinkEnabled(context, link)) openUrl(context, linkUrl(context, link));
    }

    private String linkUrl(Context context, String link) {
        switch (link) {
            case "str":
                return context.getString(R.string.store_url);
            case "vid":
                return context.getString(R.string.video_url);
            default:
                return null;
        }
    }

    public void rateApp(Context context) {
        try {
            // The store app's scheme is tried first; when no app handles it, the web page opens
            // through openUrl.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    public void showPromo(final Analytics analytics, final Context context, Activity activity) {
        // The dialog needs the activity for its window, while the click handler uses context for
        // tracking and for the link.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.promo_title)
                .setMessage(R.string.promo_body)
                .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.trackEvent(context, "Promo", "Click", "Open");
                        openUrl(context, context.getString(R.string.exit_url));
                    }
                })
                .setNegativeButton(R.string.exit_no, null)
                .show();
    }

    //endregion

    //region Launch, toolbar and reminder

    /** Records a start of the app; "tool" also starts the toolbar notification and arms the reminder. */
    public void registerLaunch(Context context, Analytics analytics, String what) {
        // Written before the reminder check, so the scheduleReminder call below never sees a day's
        // gap and only re-arms the alarm.
        getPreferences(context).edit().putLong("lastLaunch", System.currentTimeMillis()).apply();
        analytics.trackEvent(context, "Launch", "Start", what);
        if ("tool".equals(what)) {
            startToolbarService(context);
            if (isReminderEnabled(context)) scheduleReminder(context);
        }
    }

    public boolean isToolbarEnabled(Context context) {
        boolean byDefault = "1".equals(context.getString(R.string.toolbar_notification));
        // The user's "pref_toolbar" choice wins; the resource value is only the default until the
        // user changes it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", byDefault);
    }

    public void startToolbarService(Context context) {
        // Nothing starts when the toolbar is switched off, so callers may call this on every
        // launch.
        if (isToolbarEnabled(context)) context.startService(new Intent(context, ToolbarService.class));
    }

    public boolean isReminderEnabled(Context context) {
        return "1".equals(context.getString(R.string.reminder));
    }

    /**
     * Reminds to read when the app has not been opened for a day, and arms the next check
     * (IsraelProphets, action "2") a day from now.
     */
    public void scheduleReminder(Context context) {
        // A missing "lastLaunch" reads as 0, so a reminder check before any recorded launch always
        // posts the notification.
        long lastLaunch = getPreferences(context).getLong("lastLaunch", 0);
        // INTERVAL_DAY is 86,400,000 ms: a launch 23 hours ago posts nothing, one 25 hours ago
        // posts the reminder.
        if (System.currentTimeMillis() - lastLaunch >= AlarmManager.INTERVAL_DAY) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channel = context.getString(R.string.sender_id);
            // Channels exist only from API 26; creating one with an existing id does not add a
            // second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(channel, context.getPackageName(),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Request code 2 and FLAG_UPDATE_CURRENT keep a single tap intent, replaced on each
            // post; FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            PendingIntent open = PendingIntent.getActivity(context, 2, new Intent(context, IntroActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The fixed notification id 3020 means a new reminder replaces the old one, and
            // auto-cancel removes it once tapped.
            manager.notify(3020, new NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_book)
                    .setContentTitle(context.getString(R.string.title))
                    .setContentText(context.getString(R.string.reminder_text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot alarm with no repeat, so each run must arm the next; without it the daily
        // checks stop after the first.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                receiverIntent(context, 2, "IsraelProphets", 2));
    }

    public String getDefaultVerseTime() {
        // Reads through FamiliesJudgments.getAppContext() and needs no context argument.
        return FamiliesJudgments.getAppContext().getString(R.string.verse_time);
    }

    /**
     * Repeats the receiver's action every "day" or "week" from the next "h:m", or cancels it for
     * "never"; stores the time under timeKey and the frequency under "verFreq".
     */
    public void scheduleAlarm(int id, String time, Context context, String frequency, String receiver, int action, String timeKey) {
        // Time and frequency are saved before scheduling, so even "never" is stored for the
        // settings screen to show.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(timeKey, time).putString("verFreq", frequency).apply();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = receiverIntent(context, id, receiver, action);
        if ("never".equals(frequency)) {
            // Cancelling works only because receiverIntent builds a PendingIntent with the same
            // id, action and receiver as the one scheduled.
            alarms.cancel(pending);
            return;
        }
        // Only "week" gives seven days; every value other than "never" or "week" repeats daily.
        long interval = "week".equals(frequency) ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY;
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, nextTime(time, System.currentTimeMillis()), interval, pending);
    }

    /** The first moment at "h:m" after now. */
    long nextTime(String time, long now) {
        // Expects "h:m" with numeric parts; a value without ":" or with non-digits throws instead
        // of scheduling.
        String[] parts = time.split(":");
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(now);
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to tomorrow: at 14:30, "9:05" gives tomorrow 09:05, and
        // "14:30" also gives tomorrow.
        if (next.getTimeInMillis() <= now) next.add(Calendar.DAY_OF_MONTH, 1);
        return next.getTimeInMillis();
    }

    private PendingIntent receiverIntent(Context context, int id, String receiver, int action) {
        // The action carries the number as a string, such as "2", so one receiver can tell its
        // jobs apart.
        Intent intent = new Intent(String.valueOf(action));
        // The receiver's class name is resolved in the package of BibleDatabase, so receiver must
        // be a simple class name there.
        intent.setClassName(context, BibleDatabase.class.getPackage().getName() + "." + receiver);
        // The id is the request code; with the same intent it returns the same PendingIntent,
        // whose extras FLAG_UPDATE_CURRENT updates.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    //endregion

    //region Permissions

    public PermissionRequest createPermissionRequest(Context context, Fragment fragment, int requestCode, String perm) {
        // Builds an EasyPermissions request whose rationale dialog reuses the app's yes and no
        // labels.
        return new PermissionRequest.Builder(fragment, requestCode, perm)
                .setRationale(context.getString(R.string.no_permission))
                .setPositiveButtonText(context.getString(R.string.exit_yes))
                .setNegativeButtonText(context.getString(R.string.exit_no))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    /** True when drawing over apps is allowed; otherwise opens its settings screen. */
    public boolean requestOverlayPermission(Context context, Fragment fragment) {
        // Below API 23 overlay drawing needs no runtime grant, so it is reported as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) return true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        try {
            // The result comes back to the fragment's onActivityResult with request code 45; the
            // caller must check again then, since this returns false even when the settings screen
            // opened.
            fragment.startActivityForResult(intent, 45);
        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }

    //endregion

    //region Pictures

    public int getImageBackground(Context context) {
        // An index from 0 to the array length minus one, for use with loadBackground.
        return random.nextInt(context.getResources().getIntArray(R.array.verse_backgrounds).length);
    }

    /** The plain background picture with this index. */
    public Bitmap loadBackground(Context context, int index) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.verse_backgrounds);
        // The index wraps around the colour list, so index 7 with 5 colours uses colour 2; the
        // TypedArray is recycled once read.
        int color = colors.getColor(Math.abs(index) % colors.length(), 0);
        colors.recycle();
        // Each background is a solid 480 by 320 picture filled with that colour.
        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public Drawable createBackground(Context context, int index) {
        return new BitmapDrawable(context.getResources(), loadBackground(context, index));
    }

    /** Scales a background down to notification size. */
    public Bitmap adjustBitmap(Bitmap bitmap) {
        int width = 256;
        // Height is multiplied before it is divided to keep the aspect ratio in integers: 480 by
        // 320 becomes 256 by 170.
        return Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
    }

    public Bitmap captureView(View view) {
        // Bitmap.createBitmap rejects a zero size, so a view not yet laid out is captured as one
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the picture and returns its shareable Uri, or null when it cannot be written. With the
     * storage permission the picture is kept in the app's pictures, otherwise in the share cache.
     */
    public Uri saveImage(Context context, Bitmap bitmap, boolean keep, String reference, String verseText,
                         String name, String suffix, boolean jpeg) {
        // Kept pictures go to the app's own external files folder; others go to a cache folder
        // under "shared".
        File dir = keep ? new File(context.getExternalFilesDir(null), "Pictures") : new File(context.getCacheDir(), "shared");
        File file = new File(dir, name + suffix + (jpeg ? ".jpg" : ".png"));
        // Returns null when the folder is missing and cannot be created.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality 95 affects only JPEG; PNG is lossless and ignores it.
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
        } catch (IOException e) {
            return null;
        }
        // The authority must match a FileProvider declared for this package, and the folder must
        // be one of its shared paths, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    //endregion

    //region Shortcut

    public int getShortcutVersion(Context context) {
        try {
            // versionCode identifies the build whose shortcut was offered; 0 if the package lookup
            // fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public boolean canInstallShortcut(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /** Offers the home-screen shortcut and remembers for which version it was offered. */
    public void installShortcut(Context context, Analytics analytics) {
        Intent start = new Intent(context, IntroActivity.class).setAction(Intent.ACTION_MAIN);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "read")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                .setIntent(start)
                .build();
        // Only asks the launcher to pin; the user may still refuse, and the version below is
        // stored either way.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        // The key is spelled "ShorcutInstalled" and must be read with that exact spelling.
        getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
        analytics.trackEvent(context, "Shortcut", "Install", String.valueOf(getShortcutVersion(context)));
    }

    //endregion

    //region Ads

    /** Ads show until the removal was purchased. */
    public boolean isAdsEnabled(Context context) {
        return !getPreferences(context).getBoolean("isPurchased", false);
    }

    public boolean isFacebookAdsEnabled(Context context) {
        return isAdsEnabled(context) && !TextUtils.isEmpty(context.getString(R.string.fb_native));
    }

    /** Where the ad chain starts: 0 and 1 Facebook, 2 AdMob native, 3 the web banner. */
    public int getAdPlacement(Context context) {
        // The resource must hold an integer, or parseInt throws NumberFormatException.
        return Integer.parseInt(context.getString(R.string.ad_type));
    }

    /** 1 asks AdMob for native ads, anything else for banners. */
    public int getAdNetwork(Context context) {
        return Integer.parseInt(context.getString(R.string.native_mode));
    }

    /** Loads the interstitial and shows it once it arrives. */
    public InterstitialAd loadAd(Context context) {
        // The listener is set before the load so that the ad shows as soon as it arrives.
        final InterstitialAd ad = interstitial(context);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ad.show();
            }
        });
        // With ads disabled no request is made, the listener never fires, and an unloaded ad is
        // returned.
        if (isAdsEnabled(context)) ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    /** Shows the exit ad (one fewer is left) and closes the app when it is done or none comes. */
    public void showExitAd(int exitCount, final Context context) {
        // The remaining count is stored before any ad loads, so it drops by one even when no ad is
        // shown.
        getPreferences(context).edit().putInt("exits", exitCount - 1).apply();
        final InterstitialAd ad = interstitial(context);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ad.show();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // A failed load also closes the app, so exiting never waits on the ad network.
                close();
            }

            @Override
            public void onAdClosed() {
                close();
            }

            private void close() {
                // Clearing "isRunning" lets any screen still alive see shouldClose as true;
                // finishAffinity then closes this task's activities when the context is an
                // activity.
                setRunning(context, false);
                if (context instanceof Activity) ((Activity) context).finishAffinity();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    private InterstitialAd interstitial(Context context) {
        InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(context.getString(R.string.admob_inter));
        return ad;
    }

    //endregion

    public boolean isVolumeLow(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Integer division: with a maximum of 15 the threshold is 3, so volumes 0 to 2 count as
        // low.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4;
    }
}
