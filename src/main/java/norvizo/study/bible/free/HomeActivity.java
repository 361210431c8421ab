/*
 * Shows a grid of books loaded from a content URI through a loader, with three tabs (all, old,
 * new) that are switched by tapping or by swiping over the grid. onCreate reads saved state (last
 * book, last tab, run count, night mode) and copies the current permission grants into the default
 * preferences. On a fresh launch from Splash or IntroActivity it also counts the run, schedules
 * the daily alarm once and may show a promo, then wires the tabs, grid and toolbar. A tab click
 * saves the tab, calls selectTab to set currentTabUri, and restarts loader 112; onCreateLoader
 * then queries that URI and onLoadFinished swaps the cursor into the adapter. onResume opens one
 * screen named by a pending ExtraData value, and the back key opens an exit dialog.
 */
package norvizo.study.bible.free;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.InterstitialAd;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds an AppCompatDelegate night-mode constant, read from "modType" in onCreate and flipped
     * by the night menu item before recreate() applies it.
     */
    int modType;
    private TextView selectedBookView;
    private TextView selectedBookName;
    private TextView toolbarTitle;
    private Context context;
    private AppCompatActivity loaderContext;
    private GridView bookGrid;
    private VerseCursorAdapter bookAdapter;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Paired by index with toViews: "_id" is bound into lremainedThousand and "nombre" into
     * libro_name. The item click handler parses lremainedThousand as an int, so that column must
     * hold whole numbers.
     */
    private final String[] fromColumns = {"_id", "nombre"};
    private final int[] toViews = {R.id.lremainedThousand, R.id.libro_name};
    private TextView allBooksTab;
    private TextView oldBooksTab;
    private TextView newBooksTab;
    /**
     * Launch counter stored as "numRun"; it is raised only on fresh launches that come from Splash
     * or IntroActivity.
     */
    int runCount;
    private SharedPreferences prefs;
    /**
     * Set only by selectTab to one of the three HundredSpoke URIs; clickAdjacentTab compares it by
     * identity and onCreateLoader queries it.
     */
    private Uri currentTabUri;
    private boolean purchased;
    /**
     * Pending destination name read from "ExtraData" once in onCreate; onResume consumes it and
     * clears both this field and the stored value.
     */
    private String extraData;
    private InterstitialAd adHolder;
    /**
     * Fallback used when the launching intent carries no usable "Ref" extra.
     */
    private String referrer = "nulo";
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppSettingsHelper helper = AppSettingsHelper.INSTANCE;
    /**
     * Used only to post and cancel delayedAdRunnable.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private Runnable delayedAdRunnable;
    /**
     * 0 means the daily alarm has not been scheduled yet; after scheduling, the stored "isAlarm"
     * becomes 1.
     */
    int alarmFlag;
    /**
     * Read from "exits", with its default parsed from R.string.exit_inter; a positive value is one
     * of the conditions for the exit ad path in onBackPressed.
     */
    int exitCount;
    /**
     * Book number saved by the last grid tap; selectTab turns it into a scroll position for the
     * chosen list.
     */
    int lastBook;
    /**
     * Static boundary between the old and new lists, parsed from R.string.last_nt_book in
     * onCreate; that resource must be an integer or parseInt throws.
     */
    public static int lastOldBook;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pharisees_honoreth);
        context = this;
        loaderContext = this;
        helper.setupWindow(this, getWindow());
        allBooksTab = findViewById(R.id.allBooks);
        oldBooksTab = findViewById(R.id.oldBooks);
        newBooksTab = findViewById(R.id.newBooks);
        lastOldBook = Integer.parseInt(context.getString(R.string.last_nt_book));
        LinearLayout topMenu = findViewById(R.id.topMenu);
        // Values below 30 hide the whole tab row, but swipes on the grid still call
        // clickAdjacentTab.
        if (lastOldBook < 30) {
            topMenu.setVisibility(View.GONE);
        }
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs = helper.getPreferences(context);
        int fontSize = prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "allBooks");
        runCount = prefs.getInt("numRun", 0);
        alarmFlag = prefs.getInt("isAlarm", 0);
        modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        // This is read before setDefaultValues runs below, so on a first run the fallback from
        // helper.getDefaultVerseTime() is what gets used.
        String timeOfDay = defaultPrefs.getString("verTime", helper.getDefaultVerseTime());
        exitCount = prefs.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));
        purchased = prefs.getBoolean("isPurchased", false);
        extraData = prefs.getString("ExtraData", "");
        // The three grant states are rewritten into the default preferences on every creation, so
        // they follow grants changed outside the app. canDrawOverlays exists only from API 23, so
        // the version check short-circuits first and older devices record false.
        boolean perLoc = EasyPermissions.hasPermissions(loaderContext.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean perState = EasyPermissions.hasPermissions(loaderContext.getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE);
        boolean perOverlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context);
        defaultPrefs.edit().putBoolean("pref_perm_location", perLoc).apply();
        defaultPrefs.edit().putBoolean("pref_perm_state", perState).apply();
        defaultPrefs.edit().putBoolean("pref_perm_overlay", perOverlay).apply();
        // With readAgain false, defaults from R.xml.pref are written only if they have not been
        // applied before; existing values are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        // Shared by the tab and grid click handlers below, and each of them calls apply after its
        // put.
        prefsEditor = prefs.edit();
        AppCompatDelegate.setDefaultNightMode(modType);
        // getString returns null when "Ref" is absent, and that null is replaced with "nulo" just
        // below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (!extras.isEmpty()) {
                referrer = extras.getString("Ref");
            }
        }
        if (referrer == null || referrer.isEmpty()) {
            referrer = "nulo";
        }
        if (analytics != null) analytics.trackScreen(this, "Home");
        // savedInstanceState is non-null after a configuration change or recreate(), such as the
        // night toggle, so those passes skip run counting. Requiring Splash or IntroActivity as
        // the referrer means that returning from other screens does not count either.
        if (savedInstanceState == null && (referrer.equals("Splash") ||
                referrer.equals("IntroActivity"))) {

            helper.registerLaunch(context, analytics, "tool");

            runCount++;
            prefs.edit().putInt("numRun", runCount).apply();
            String alarm = getResources().getString(R.string.notification);
            // The alarm is scheduled only while it has not been scheduled before and only when
            // R.string.notification is exactly "1".
            if (alarmFlag == 0 && alarm.equals("1")) {
                // verTime must contain a colon with integer parts on both sides. Parsing and
                // rebuilding drops leading zeros; for example "07:05" is passed on as "7:5".
                String[] items = timeOfDay.split(":");
                String timeHour = items[0];
                String timeMin = items[1];
                int min = Integer.parseInt(timeMin);
                int hour = Integer.parseInt(timeHour);
                String minText = "" + min;
                String hourText = "" + hour;
                helper.scheduleAlarm(1, hourText + ":" + minText, context, "day", "IsraelProphets", 1, "verTime");
                // Stores the flag so that later launches skip scheduling. The alarmFlag field
                // itself keeps its old value until the next onCreate.
                prefs.edit().putInt("isAlarm", 1).apply();
            }

            // The promotion is only shown on selected launch counts
            if ((runCount == 3 || runCount == 5 || runCount == 7 || runCount == 9 || runCount == 12
                    || runCount == 15 || runCount == 18 || runCount == 22 || runCount == 27
                    || runCount == 33 || runCount == 38) && helper.isOnline(context) && referrer != null) {
                if(analytics != null) helper.showPromo(analytics,context,this);
            }
        }

        // Replaces the default title with an inflated custom view whose toolbar_title text doubles
        // as a tap target for the promo.
        ActionBar customActionBar = getSupportActionBar();

        if (customActionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams") View titleView = inflater.inflate(R.layout.maketh_ellasar, null);
            toolbarTitle = titleView.findViewById(R.id.toolbar_title);
            customActionBar.setDisplayShowTitleEnabled(false);
            customActionBar.setCustomView(titleView);
            customActionBar.setDisplayShowCustomEnabled(true);
            customActionBar.setElevation(0);
            toolbarTitle.setText(getResources().getString(R.string.title));
        }
        bookGrid = findViewById(R.id.librosList);
        bookGrid.setTextFilterEnabled(true);

        selectTab(lastTab);

        // selectTab must run before this call. onCreateLoader reads currentTabUri when it is called, and an
        // unknown lastTab leaves it null.
        LoaderManager.getInstance(loaderContext).initLoader(112, null, this);

        // The adapter starts with no cursor; rows appear only when onLoadFinished swaps one in.
        bookAdapter = new VerseCursorAdapter(this,
                R.layout.offering_children, null, fromColumns, toViews, 0) {
            @Override
            public View getView (int pos, View inView, ViewGroup parent) {
                // super.getView binds both columns first, so the name read here is the raw
                // "nombre" value, and it is replaced with its localized text every time the row is
                // drawn.
                View v = super.getView(pos, inView, parent);
                TextView number = v.findViewById(R.id.lremainedThousand);
                TextView name = v.findViewById(R.id.libro_name);
                name.setText(helper.localize(name.getText().toString(),
                        helper.getLanguage(context)));

                return v;
            }
        };

        bookGrid.setAdapter(bookAdapter);

        allBooksTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The grid is animated before its data changes, and it then shows the restarted
                // query's results.
                helper.animateView(bookGrid, 1000);
                // Order matters: save the tab, then selectTab sets currentTabUri, then id 112 is
                // restarted so onCreateLoader queries the new URI.
                prefsEditor.putString("lastTab", "allBooks").apply();
                selectTab("allBooks");
                LoaderManager.getInstance(loaderContext).restartLoader(112, null, HomeActivity.this);
            }
        });

        oldBooksTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                helper.animateView(bookGrid, 1000);
                // Same save, selectTab and restart sequence as the all-books tab, for the
                // old-books URI.
                prefsEditor.putString("lastTab", "oldBooks").apply();
                selectTab("oldBooks");
                LoaderManager.getInstance(loaderContext).restartLoader(112, null, HomeActivity.this);
            }
        });

        newBooksTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                helper.animateView(bookGrid, 1000);
                // Same sequence for the new-books URI.
                prefsEditor.putString("lastTab", "newBooks").apply();
                selectTab("newBooks");
                LoaderManager.getInstance(loaderContext).restartLoader(112, null, HomeActivity.this);
            }
        });

        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {

                // The book number is parsed from the bound "_id" text. The name passed on is the
                // localized text that getView put in place.
                selectedBookView = view.findViewById(R.id.lremainedThousand);
                int selectedBook = Integer.parseInt(selectedBookView.getText().toString());
                selectedBookName = view.findViewById(R.id.libro_name);
                String bookName = selectedBookName.getText().toString();
                // Only the stored "lastBook" changes here; the lastBook field is reloaded from
                // preferences on the next onCreate.
                prefsEditor.putInt("lastBook", selectedBook);
                prefsEditor.apply();
                view.setSelected(true);
                // ChaptersActivity receives the book number as "Book" and the displayed name as
                // "BookName".
                Intent intent = new Intent(HomeActivity.this, ChaptersActivity.class);
                intent.putExtra("Book", selectedBook);
                intent.putExtra("BookName", bookName);
                startActivity(intent);
            }
        });

        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (analytics != null) {
                    analytics.trackEvent(context,
                            "Home title", "Click", "Play");
                    // The promo from a title tap runs only when analytics is available, the same
                    // condition as the launch-time promo.
                    helper.showPromo(analytics,context,HomeActivity.this);
                }
            }
        });

        // Swiping over the grid switches to the neighbouring tab
        bookGrid.setOnTouchListener(new SwipeListener(HomeActivity.this) {
            // A right swipe moves to the previous tab and a left swipe to the next one, using the
            // order defined in clickAdjacentTab.
            @Override
            public void onSwipeRight() {
                clickAdjacentTab("prev");
            }
            @Override
            public void onSwipeLeft() {
                clickAdjacentTab("next");
            }
        });

        // The ad loads 7000 ms after creation. onPause and onDestroy remove this runnable and
        // nothing posts it again, so leaving within 7 s means no ad is loaded for this instance.
        handler.postDelayed(delayedAdRunnable = new Runnable() {
            public void run () {
                adHolder = helper.loadAd(context);
            }}, 7000);
    }

    /**
     * Works through performClick, so a swipe runs the same full click path as a tap: animation,
     * saving the tab, selectTab and the loader restart. Any direction other than "prev" or "next"
     * does nothing.
     */
    public void clickAdjacentTab(String dir) {
        switch (dir) {
            case "prev" :
                // Tab order is all, old, new, and it wraps at both ends. The == checks work
                // because selectTab stores the HundredSpoke constants themselves. A null
                // currentTabUri makes both directions do nothing.
                if (currentTabUri != HundredSpoke.booksUri) {
                    if (currentTabUri == HundredSpoke.booksOldUri) allBooksTab.performClick();
                    else if (currentTabUri == HundredSpoke.booksNewUri) oldBooksTab.performClick();
                }
                else newBooksTab.performClick();
                break;
            // Forward order wraps: all goes to old, old to new, and new back to all.
            case "next" :
                if (currentTabUri == HundredSpoke.booksUri) oldBooksTab.performClick();
                else if (currentTabUri == HundredSpoke.booksOldUri) newBooksTab.performClick();
                else if (currentTabUri == HundredSpoke.booksNewUri) allBooksTab.performClick();
                break;
        }
    }

    /**
     * After a 200 ms delay, position is treated as 1-based: item position-1 is selected and
     * checked, and the grid scrolls so that item position-3 is at the top over 120 ms. For
     * example, position 10 checks index 9 and brings index 7 to the top. A position of 0 skips the
     * selection.
     */
    public void scrollToPosition(final GridView grid, final int position) {
        grid.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position > 0) {
                    grid.setSelection(position-1);
                    grid.setItemChecked(position-1, true);
                }
                grid.smoothScrollToPositionFromTop(position - 3, 0, 120);
            }
        }, 200);
    }

    /**
     * Highlights the chosen tab, resets the other two tabs, stores the matching URI in
     * currentTabUri and schedules a scroll. It does not restart the loader itself; the callers do
     * that. Any other tab string changes nothing.
     */
    public void selectTab(String tab) {
        switch (tab) {
            case "allBooks":
                allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(Color.WHITE);
                // In the full list, lastBook is used directly as the 1-based position.
                currentTabUri = HundredSpoke.booksUri;
                scrollToPosition(bookGrid,lastBook);
                break;
            case "oldBooks":
                oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                currentTabUri = HundredSpoke.booksOldUri;
                // Books numbered up to lastOldBook are scrolled to in this list. Higher numbers
                // fall back to position 0.
                if(lastBook<=lastOldBook) scrollToPosition(bookGrid,lastBook);
                else scrollToPosition(bookGrid,0);
                break;
            case "newBooks":
                newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                allBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(Color.WHITE);
                currentTabUri = HundredSpoke.booksNewUri;
                // In the new-books list positions are offset by lastOldBook. For example, with
                // lastOldBook 39 and lastBook 43 this scrolls to position 4. When lastBook equals
                // lastOldBook it scrolls to 0 here, while the old-books tab selects it.
                if(lastBook>=lastOldBook) scrollToPosition(bookGrid,lastBook-lastOldBook);
                else scrollToPosition(bookGrid,0);
                break;
        }
    }

    /**
     * Hides the store and video items when their links are disabled. While night mode is on, the
     * night item is retitled with the day-mode text so that it names the mode it will switch to.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.captivity_young, menu);
        MenuItem mNight = menu.findItem(R.id.menu_night);
        MenuItem mNotes = menu.findItem(R.id.notes);
        MenuItem mstore = menu.findItem(R.id.menu_store);
        MenuItem mVideo = menu.findItem(R.id.menu_video);
        if (!helper.isLinkEnabled(context, "str")) mstore.setVisible(false);
        if (!helper.isLinkEnabled(context, "vid")) mVideo.setVisible(false);
        if ( modType == AppCompatDelegate.MODE_NIGHT_YES) {
            mNight.setTitle(getResources().getString(R.string.menu_day));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each branch logs an analytics event when analytics is present and then acts. Every path,
        // including ids not listed here, returns true.
        switch (item.getItemId()){
            case R.id.menu_rateus: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Rate Us");
                helper.rateApp(context);
                return true;
            }
            case R.id.menu_share: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Share app");
                // The shared text is share_app_body followed by a store details link built from
                // this app's package name.
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.share_app_title));
                intent.putExtra(Intent.EXTRA_TEXT,
                        getResources().getString(R.string.share_app_body) +
                                "\n https://play.google.com/store/apps/details?id=" +
                                getApplicationContext().getPackageName());
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_share)));
                return true;
            }
            case R.id.menu_feedback: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Feedback");
                // The "message/rfc822" type together with the chooser offers mail-capable apps;
                // the subject ends with the package name so feedback can be told apart.
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        getResources().getString(R.string.email)});
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.feedback_title) + ": " + getPackageName());
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent,
                        getResources().getString(R.string.feedback_client)));
                return true;
            }
            case R.id.menu_more: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "More apps");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.exit_url)));
                startActivity(intent);
                return true;
            }
            case R.id.menu_night : {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Night");
                // Any mode other than MODE_NIGHT_NO, including follow-system values, switches to
                // NO; only NO switches to YES. The choice is saved before recreate() so that the
                // next onCreate reads it.
                if ( modType != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    modType = AppCompatDelegate.MODE_NIGHT_NO;
                }
                else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    modType = AppCompatDelegate.MODE_NIGHT_YES;
                }
                prefs.edit().putInt("modType",
                        modType).apply();
                recreate();
                return true;
            }
            case R.id.menu_high: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Marked");
                intent = new Intent(HomeActivity.this, SayingWithin.class);
                startActivity(intent);
                return true;
            }
            case R.id.menu_settings: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Settings");
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.menu_notes: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Notes");
                intent = new Intent(this, NotesActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.menu_ads: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Remove ads");
                // If either billing resource is empty, the item only logs the event and opens
                // nothing.
                if (getResources().getString(R.string.product_id).equals("") ||
                        getResources().getString(R.string.merchant_id).equals("")) {
                    return true;
                }
                intent = new Intent(this, RemoveAdsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.menu_store: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Store");
                helper.openLink(context, "str");
                return true;
            }
            case R.id.menu_video: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Video");
                helper.openLink(context, "vid");
                return true;
            }
            case R.id.menu_fav: {
                if (analytics != null) analytics.trackEvent(context,
                        "Home menu", "Click", "Favorites");
                intent = new Intent(this, FavoritesActivity.class);
                startActivity(intent);
                return true;
            }
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the helper reports the app should close, this instance finishes before it becomes
        // visible.
        if (helper.shouldClose(this)) finish();
    }

    @Override
    public void onDestroy() {
        // Marks the app as not running, drops the pending destination and any loaded ad, and
        // cancels the delayed ad load.
        super.onDestroy();
        helper.setRunning(this, false);
        extraData = null;
        if (adHolder != null) adHolder.destroy(this);
        handler.removeCallbacks(delayedAdRunnable);
        // Clears "ExtraData" in "BiblePreferences" so that a request left unhandled is not acted
        // on by the next instance.
        getApplicationContext().getSharedPreferences("BiblePreferences",
                MODE_MULTI_PROCESS).edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (helper.shouldClose(this)) finish();

        Intent intent = null;
        // extraData is read only in onCreate, so a value stored after that is not seen until the
        // activity is created again.
        if (extraData != null && !extraData.equals("")) {
            // An unrecognised value leaves intent null, so nothing is cleared and the same value
            // is checked again on each resume.
            switch (extraData) {
                case "Favorites":
                    intent = new Intent(context, FavoritesActivity.class);
                    break;
                case "Notes":
                    intent = new Intent(context, NotesActivity.class);
                    break;
                case "Daily":
                    intent = new Intent(context, MonthCuttings.class);
                    // The list must hold at least 8 entries in this order, and numeric ones must
                    // parse as ints. An empty list opens MonthCuttings without extras.
                    ArrayList<String> verData = helper.getDailyVerse(context);
                    if (verData.size() > 0) {
                        // Index mapping: 0 is the chapter count, 1 the verse text, 2 the book id
                        // ("b_id"), 3 the book name, 4 the verse number, 5 the chapter number and
                        // 7 the background image.
                        int chapterQuant = Integer.parseInt(verData.get(0));
                        String text = verData.get(1);
                        int bookNumber = Integer.parseInt(verData.get(2));
                        String book = verData.get(3);
                        int verseNumber = Integer.parseInt(verData.get(4));
                        int chapterNumber = Integer.parseInt(verData.get(5));
                        int bookInt = Integer.parseInt(verData.get(6));
                        int imgBg = Integer.parseInt(verData.get(7));
                        intent.putExtra("ChapQuant", chapterQuant);
                        intent.putExtra("v_text", text);
                        intent.putExtra("b_name", book);
                        intent.putExtra("v_number", verseNumber);
                        intent.putExtra("c_number", chapterNumber);
                        intent.putExtra("b_id", bookNumber);
                        intent.putExtra("imgBg", imgBg);
                        intent.putExtra("from", "daily");
                    }
                    break;
                case "Random":
                    intent = new Intent(context, MonthCuttings.class);
                    break;
                case "Settings":
                    intent = new Intent(context, SettingsActivity.class);
                    break;
            }

            // Clearing before startActivity makes each destination open only once, even though
            // onResume runs again when the user comes back.
            if (intent != null) {
                extraData = null;
                prefs.edit().putString("ExtraData", "").apply();
                // FLAG_ACTIVITY_NEW_TASK is added to each of these intents before launch.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the 7000 ms ad load if it has not fired yet; onResume does not repost it.
        handler.removeCallbacks(delayedAdRunnable);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(
                loaderContext,
                currentTabUri,
                null,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                  Cursor cursor) {
        // A cursor that is already closed is ignored, and the adapter keeps showing its previous
        // rows.
        if (!cursor.isClosed()) bookAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter's cursor when the loader is reset, so the adapter holds none of its
        // data.
        bookAdapter.swapCursor(null);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action with a cancelable three-button dialog; tapping outside
        // it or pressing back again just dismisses it.
        final Dialog dialog = new Dialog(this, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout)
                inflater.inflate(R.layout.whither_brought, null);
        final Button yes = layout.findViewById(R.id.yes);
        final Button more = layout.findViewById(R.id.more);
        final Button no = layout.findViewById(R.id.no);
        dialog.setContentView(layout);
        dialog.show();

        yes.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dialog.dismiss();
                // Because of short-circuit evaluation, nextCounter() on the FamiliesJudgments
                // application is called only after the first three conditions hold. In the ad
                // branch this method does not finish the activity; showExitAd handles what comes
                // next.
                if (exitCount > 0 && helper.isOnline(context) &&
                        !purchased && ((FamiliesJudgments) getApplication()).nextCounter() > 1) {
                    helper.showExitAd(exitCount,context);
                }
                else {
                    helper.setRunning(
                            getApplicationContext(), false);
                    // finishAffinity closes this activity and every activity below it in the task
                    // that shares its affinity.
                    finishAffinity();
                }
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dialog.dismiss();
                if (analytics != null) analytics.trackEvent(context,
                        "Exit menu", "Button", "More");
                // Opens the exit_url page first and then closes the task, so the viewer app stays
                // in front.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        getString(R.string.exit_url)));
                startActivity(intent);
                helper.setRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Only closes the dialog; the user stays on the home screen.
                dialog.dismiss();}
        });
    }

    /**
     * Keeps no reference to the activity; it exists only to post and remove delayedAdRunnable. The
     * no-argument Handler constructor binds it to the looper of the thread that creates the
     * activity, which is the main thread.
     */
    private static class WeakHandler extends Handler {
        @SuppressWarnings("unused")
        public WeakHandler(HomeActivity activity) {
            new WeakReference<>(activity);
        }
    }
}
