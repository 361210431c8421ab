/*
 * Shows one chapter's verses in a ListView and lets the reader mark verses with colours, favourite
 * them, add notes, copy, share and hear them. The rows come from a CursorLoader with id 112 on
 * HundredSpoke.versUri. onCreate reads the intent extras and display preferences, then builds the
 * header, adapter, bottom icons and swipe handling. Every change to a mark or a favourite restarts
 * loader 112, so the rows redraw from the database. Moving to another chapter starts a fresh
 * instance of this activity with that chapter's extras. A TextToSpeech engine is built in onResume
 * and released on pause, stop, back and destroy, while an ad chain falls through several networks
 * to a web banner.
 */
package norvizo.study.bible.free;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.text.method.LinkMovementMethod;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Displays all verses from the selected chapter
 */
public class VersesActivity extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tinted primary while verse numbers are shown and black while they are hidden; a tap calls
     * toggleNumbers.
     */
    private ImageView numbersIcon;
    private BibleDatabase bibleDb;
    private SharedPreferences prefs;
    /**
     * Book id from the "Book" extra. Neighbouring books are reached as bookId plus or minus one,
     * with 1 as the first book and bookTotal as the last.
     */
    private Integer bookId;
    /**
     * Chapter from the "Chap" extra. It goes to the loader as its selection and is the value
     * stored under "last" + bookName when the reader moves.
     */
    private Integer chapterNumber;
    /**
     * Chapter count of this book, from "ChapQuant"; when chapterNumber equals it, a "next" move
     * crosses into the following book.
     */
    private Integer chapterCount;
    /**
     * Value returned by bibleDb.getBookNumber(bookId). getView uses it, not bookId, to look up
     * headings, commentaries and notes.
     */
    private Integer bookIndex;
    /**
     * Verse from the "Ver" extra, 0 when absent. A non-zero value scrolls the list to that verse,
     * and when Daily is 1 the matching row is drawn in the accent colour.
     */
    private Integer selectedVerse;
    /**
     * The "Daily" extra, 0 when absent. A value of 1 records the chapter as last read, cancels a
     * notification by its id and highlights selectedVerse. Any non-zero value makes chapter moves
     * finish this instance.
     */
    private Integer dailyFlag;
    private String bookName;
    private String translation;
    private String ttsLanguage;
    /**
     * Saved voice description with fields separated by ";". onResume parses it into a Voice; a
     * null value leaves the engine's default voice in place.
     */
    private String ttsVoiceList;
    private TextToSpeech tts;
    /**
     * Set once the engine's onInit reports SUCCESS. speakChapter and speakVerse speak nothing
     * until then.
     */
    private boolean ttsReady;
    /**
     * True while the search action view is expanded or after a query is submitted; collapsing the
     * search clears it. Both speak methods stay silent while it is true.
     */
    private boolean searchActive;
    /**
     * Display switches read from prefs in onCreate, each defaulting to true. The toggle methods
     * write the flipped value and recreate the activity, so these fields only change on a new
     * instance.
     */
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    /**
     * Same object as this, kept for calls made from anonymous listeners.
     */
    private Context context;
    /**
     * Also this. Anonymous classes pass it to LoaderManager.getInstance when they restart loader
     * 112.
     */
    private AppCompatActivity loaderOwner;
    /**
     * Rate and pitch given to the engine. onResume derives them from stored integers divided by
     * ten, with defaults of 1.1 and 0.8.
     */
    private double ttsSpeed;
    private double ttsPitch;
    /**
     * Media view of the bound AdMob native ad; onDestroy clears its children.
     */
    private MediaView mediaView;
    /**
     * Stored base text size, where 0 means every view keeps its layout size. A positive value sets
     * verse text to fontSize, numbers to fontSize + 2, headings to + 3, commentaries and notes to
     * - 4, and the chapter header to + 13.
     */
    private int fontSize;
    /**
     * Number of books, from the "bookTotal" preference with default 0. It is the upper bound for
     * moving to the next book and for greying the next icon.
     */
    private int bookTotal;
    /**
     * Colours resolved once in onCreate and reused by getView and the mark animations. whiteColor
     * also marks a row as unmarked when its background is read back.
     */
    private int accentColor;
    private int whiteColor;
    private int highlightColor;
    private int markColor;
    private int blackColor;
    /**
     * Value from appUtils.getImageBackground, passed as the "imgBg" extra when a verse is shared
     * as an image.
     */
    private int imageBackground;
    /**
     * Full-screen white overlay with a spinner, added over the content in onCreate and hidden in
     * onLoadFinished.
     */
    private RelativeLayout loadingLayout;
    /**
     * Top menu bar; an upward swipe on the list hides it and a downward swipe shows it again.
     */
    private LinearLayout topMenu;
    /**
     * Container for the AdMob and Facebook ad views. The ad loaders check it for null before
     * adding to it, and onDestroy empties it.
     */
    private LinearLayout adLayout;
    /**
     * Colour sheet currently open. Every showMarkSheet call replaces it, and onColorClick
     * dismisses it.
     */
    private BottomSheetDialog markSheet;
    /**
     * Ad objects are kept so that the lifecycle methods can pause, resume or destroy whichever one
     * was created.
     */
    private NativeBannerAd fbNativeAd;
    private NativeAdLayout fbAdContainer;
    private UnifiedNativeAdView admobNativeView;
    private AdView admobBanner;
    private WebView iframeBanner;
    private ListView verseList;
    /**
     * Adapter of the verse list. The loader swaps its cursor in, and its filter can replace that
     * cursor with search results.
     */
    private VerseCursorAdapter verseAdapter;
    private TextView titleView;
    /**
     * Progress listener attached to each new engine in onResume; releaseTts drops the reference.
     */
    private SpeechListener speechListener;
    private ImageView soundIcon;
    private ImageView commentsIcon;
    private ImageView notesIcon;

    /**
     * Count of ad steps taken, starting at 1. Each failure or skip that goes through
     * advanceAdStage adds one, and once the count passes 6 every ad loader goes straight to
     * loadWebBanner.
     */
    private int adAttempt = 1;
    /**
     * Inflated Facebook native banner content; it is removed from adLayout when that ad fails.
     */
    private LinearLayout fbNativeContent;

    /**
     * Dialog helpers built with this activity when the object is constructed; they are only shown
     * later, from click handlers.
     */
    private final FontSizeDialog fontDialog = new FontSizeDialog(this);
    private final ChapterDialog chapterDialog = new ChapterDialog(this);
    private final NoteDialog noteDialog = new NoteDialog(this);
    /**
     * Shared singleton instances used throughout the activity for analytics and app helpers.
     */
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppSettingsHelper appUtils = AppSettingsHelper.INSTANCE;

    /**
     * Cursor columns bound to row views. The column at entry i fills the view at entry i of
     * verseViewIds, so the two arrays must keep the same order. The mark and bis values are later
     * read back from the row as text.
     */
    private final String[] verseColumns = new String[]{
            "_id",
            "numero",
            "texto",
            "mark",
            "bis"
    };

    /**
     * Row view ids matched to verseColumns by index: _id to ver_id, numero to ver_numero, texto to
     * ver_texto, mark to ver_mark and bis to ver_bis.
     */
    private final int[] verseViewIds = new int[]{
            R.id.ver_id,
            R.id.ver_numero,
            R.id.ver_texto,
            R.id.ver_mark,
            R.id.ver_bis
    };

    // Up navigation behaves like the back button
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Flips the stored "showNumbers" flag and recreates the activity; the new instance reads the
     * flag in onCreate. For example, with numbers shown it writes false, and after the restart
     * getView sets each number to "0" and makes it invisible.
     */
    public void toggleNumbers() {
        boolean isEnabled = true;
        if (showNumbers) {
            isEnabled = false;
            numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        // apply() is issued before recreate(), so the new value is already in the preferences
        // object when the rebuilt activity reads it.
        prefs.edit()
                .putBoolean("showNumbers", isEnabled)
                .apply();
        recreate();
    }

    /**
     * Same pattern for "showNotes". The rebuilt rows show or hide ver_nota, and the options-menu
     * item then reads its hide title only when notes are on.
     */
    public void toggleNotes() {
        boolean isEnabled = true;
        if (showNotes) {
            isEnabled = false;
            notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit()
                .putBoolean("showNotes", isEnabled)
                .apply();
        recreate();
    }

    /**
     * Reads the chapter from the given cursor, normally the adapter's current one. It queues the
     * title "bookName chapter", a one-second silence, then each verse's texto followed by 800 ms
     * of silence, all with QUEUE_ADD. A call made while the engine is speaking only stops it.
     */
    public void speakChapter(Cursor mCursor) {
        if(analytics != null){
            analytics.trackEvent(context, "Chapter", "TTS", bookName + " " + chapterNumber);
        }
        // The low-volume hint shows even when nothing is spoken afterwards.
        if(appUtils.isVolumeLow(context)){
            appUtils.showMessage(context,findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }
        if (ttsReady && !searchActive) {
            HashMap<String, String> params = new HashMap<>();
            // Only the verse utterances carry this id, so SpeechListener.onDone runs after each
            // verse and not after the title or the silences.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                // Stopping returns the sound icon to the primary tint; starting speech turns it
                // black.
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                tts.speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                // The cursor is null until the loader delivers and may be closed after a swap. In
                // either case only the title and the first silence are queued.
                if (mCursor != null && !mCursor.isClosed()) {
                    if (mCursor.moveToFirst()) {
                        do {
                            // The texto column is looked up by name for each row.
                            int columnIndex = mCursor.getColumnIndex("texto");
                            String v_texto = mCursor.getString(columnIndex);
                            tts.speak(v_texto, TextToSpeech.QUEUE_ADD, params);
                            tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                        } while (mCursor.moveToNext());
                    }
                }
            }
        }
    }

    /**
     * Same pattern for "showComments": the stored flag flips and the activity restarts to redraw
     * the commentary lines.
     */
    public void toggleComments() {

        boolean isEnabled = true;
        if (showComments) {
            isEnabled = false;
            commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit()
                .putBoolean("showComments", isEnabled)
                .apply();
        recreate();
    }

    /**
     * Speaks one verse: first a reference made of bookName, chapter and verse number separated by
     * spaces, then a one-second silence, then the text. With bookName "Genesis", chapter 1 and
     * verse "3", the reference is "Genesis 1 3". As in speakChapter, a call made while speaking
     * only stops the engine.
     */
    public void speakVerse(String text, String verse) {
        if(appUtils.isVolumeLow(context)){
            appUtils.showMessage(context,findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }
        if (ttsReady && !searchActive) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                if (tts != null) {
                    tts.speak(bookName + " " + chapterNumber + " " + verse, TextToSpeech.QUEUE_ADD, null);
                    tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                    // Only the verse text carries the utterance id, so onDone resets the icon
                    // after it.
                    tts.speak(text, TextToSpeech.QUEUE_ADD, params);
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                }
            }
        }
    }

    // Loader finished: hide the spinner and show the verses
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        loadingLayout.setVisibility(View.INVISIBLE);
        // A cursor that is already closed is not swapped in, and the previous one stays.
        if (!cursor.isClosed()) verseAdapter.swapCursor(cursor);
    }

    /**
     * Saves the chosen verse in preferences before opening the colour sheet. The sheet's buttons
     * land in onColorClick, which receives only the clicked view and reads the verse back
     * from these keys. ver_prior_color holds the row's current background and is the starting
     * colour of the highlight animation.
     */
    public void showMarkSheet(String id, int position, int bgcolor, String number, String text) {
        int sheetLayout;
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("ver_id_color", id);
        editor.putInt("ver_position_color", position);
        editor.putInt("ver_prior_color", bgcolor);
        editor.putString("ver_number", number);
        editor.putString("ver_text", text);
        editor.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sheetLayout = R.layout.certain_hearers;
        } else {
            sheetLayout = R.layout.macedonia_strong;
        }

        View sheetView = getLayoutInflater().inflate(sheetLayout, null);
        // A new dialog is created on every call and kept in markSheet, so onColorClick can dismiss
        // whichever sheet is open.
        markSheet = new BottomSheetDialog(VersesActivity.this);
        markSheet.setContentView(sheetView);
        markSheet.show();
    }

    /**
     * Opens the neighbouring chapter in a new instance of this activity for the move "next" or
     * "prev"; any other string returns with no effect. It stops speech, records the target chapter
     * under "last" + book name, and passes Book, Chap, ChapQuant and BookName. Example: from
     * chapter 3 of a 5-chapter book, "next" stores "4" and opens Chap 4, while from chapter 5 it
     * opens chapter 1 of book bookId + 1.
     */
    public void navigateChapter(String move) {
        Intent intentTap = null;
        int enterAnimation = -1;
        int exitAnimation = -1;
        switch (move) {
            case "next":
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                // Integer.equals compares values, so the boxed chapter fields match whenever the
                // two numbers are equal.
                if (chapterNumber.equals(chapterCount)) {
                    int nextBookId = bookId + 1;
                    // Past the last book nothing happens. With bookTotal at its default 0 this
                    // holds for every book, so "next" from a last chapter does nothing.
                    if (nextBookId > bookTotal) {
                        return;
                    } else {
                        // The next book's name comes from the database, localised for the current
                        // translation. It becomes both the BookName extra and the suffix of the
                        // "last" key.
                        String nextBookName = appUtils.localize(bibleDb.getBookName(nextBookId),
                                translation);
                        int nextChapterCount = bibleDb.getChapterCount(nextBookId);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Entering a new book records chapter 1 as its last-read chapter.
                        editor.putString("last" + nextBookName, "1");
                        editor.apply();
                        intentTap = new Intent(VersesActivity.this, VersesActivity.class);
                        intentTap.putExtra("Book", nextBookId);
                        intentTap.putExtra("Chap", 1);
                        intentTap.putExtra("ChapQuant", nextChapterCount);
                        intentTap.putExtra("BookName", nextBookName);
                        enterAnimation = R.anim.slide_in_right;
                        exitAnimation = R.anim.slide_out_left;
                        // A non-zero Daily extra makes this instance finish, so it leaves the back
                        // stack. Without one, pressing back in the new chapter returns here.
                        if (dailyFlag != 0) {
                            finish();
                        }
                    }
                } else {
                    enterAnimation = R.anim.slide_in_right;
                    exitAnimation = R.anim.slide_out_left;
                    SharedPreferences.Editor editor = prefs.edit();
                    // Within the same book the stored chapter is chapterNumber + 1, for example
                    // "4" when leaving chapter 3.
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    editor.apply();
                    intentTap = new Intent(VersesActivity.this, VersesActivity.class);
                    intentTap.putExtra("Book", bookId);
                    intentTap.putExtra("Chap", chapterNumber + 1);
                    intentTap.putExtra("ChapQuant", chapterCount);
                    intentTap.putExtra("BookName", bookName);
                    if (dailyFlag != 0) {
                        finish();
                    }
                }
                break;
            case "prev":
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                // From chapter 1 the move crosses into the previous book. Book 1 has no
                // predecessor, so the method returns.
                if (chapterNumber == 1) {
                    int prevBookId = bookId - 1;
                    if (prevBookId == 0) {
                        return;
                    } else {
                        String prevBookName = appUtils.localize(bibleDb.getBookName(prevBookId),
                                translation);
                        int prevChapterCount = bibleDb.getChapterCount(prevBookId);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Coming from behind, the previous book opens at its final chapter, so
                        // Chap and ChapQuant both carry prevChapterCount. A 50-chapter book opens
                        // at chapter 50, and "50" is stored as its last chapter.
                        editor.putString("last" + prevBookName, String.valueOf(prevChapterCount));
                        editor.apply();
                        intentTap = new Intent(VersesActivity.this, VersesActivity.class);
                        intentTap.putExtra("Book", prevBookId);
                        intentTap.putExtra("Chap", prevChapterCount);
                        intentTap.putExtra("ChapQuant", prevChapterCount);
                        intentTap.putExtra("BookName", prevBookName);
                        // Backward moves slide the new screen in from the left; forward moves
                        // slide it in from the right.
                        enterAnimation = R.anim.slide_in_left;
                        exitAnimation = R.anim.slide_out_right;
                        if (dailyFlag != 0) {
                            finish();
                        }
                    }
                } else {
                    enterAnimation = R.anim.slide_in_left;
                    exitAnimation = R.anim.slide_out_right;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                    editor.apply();
                    intentTap = new Intent(VersesActivity.this, VersesActivity.class);
                    intentTap.putExtra("Book", bookId);
                    intentTap.putExtra("Chap", chapterNumber - 1);
                    intentTap.putExtra("ChapQuant", chapterCount);
                    intentTap.putExtra("BookName", bookName);
                    if (dailyFlag != 0) {
                        finish();
                    }
                }
                break;
            default:
                return;
        }
        // Every path that reaches this line has built intentTap, since the unknown move and the
        // first or last book returned earlier. overridePendingTransition follows startActivity so
        // that the chosen animation pair applies to this transition.
        startActivity(intentTap);
        overridePendingTransition(enterAnimation, exitAnimation);
    }

    /**
     * Click handler for the mark sheet's buttons, receiving only the clicked view. The verse id,
     * number, text, list position and prior colour come from the keys that showMarkSheet saved;
     * when a key is absent the fallbacks are id "1", number "1", empty text, position 0 and white.
     * The button id selects the action; afterwards the view is set selected, loader 112 restarts
     * so the rows redraw from the database, and the sheet is dismissed.
     */
    public void onColorClick(View view) {
        final String vers_id = prefs.getString("ver_id_color", "1");
        final String v_number = prefs.getString("ver_number", "1");
        final String v_text = prefs.getString("ver_text", "");
        final int table_position = prefs.getInt("ver_position_color", 0);
        final int previous_color = prefs.getInt("ver_prior_color", whiteColor);
        // Row view at the saved position, used as the target of the background animation.
        final View v = appUtils.getViewByPosition(table_position,
                verseList);
        // Share text in the "Other" format, used by the share button.
        final String text = appUtils.buildShareText(context,
                "Other", bookName, String.valueOf(chapterNumber), v_number, v_text);
        // The ten mark colours. The chosen int is what setMark stores and what getView later
        // parses from the mark column as the row background.
        int grey = getResources().getColor(R.color.ralsoBrass);
        int blue = getResources().getColor(R.color.tfaithfullyThence);
        int green = getResources().getColor(R.color.uperfectedDarkness);
        int skyblue = getResources().getColor(R.color.uhouseNeither);
        int marineblue = getResources().getColor(R.color.wamoritesPossess);
        int pink = getResources().getColor(R.color.moblationShould);
        int yellow = getResources().getColor(R.color.xmultiplyDisciples);
        int orange = getResources().getColor(R.color.vkingdomIsrael);
        int violet = getResources().getColor(R.color.runbelievingLeaders);
        int brown = getResources().getColor(R.color.nmahalathAccording);
        switch (view.getId()) {
            case R.id.btn_favorites:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Bottom menu", "Favorites");
                }
                // A true result from toggleFavorite shows fav_ok; a false result shows fav_ok_del.
                if (bibleDb.toggleFavorite(vers_id)) {
                    appUtils.showMessage(context,findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)),"SHORT");
                } else {
                    appUtils.showMessage(context,findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)),"SHORT");
                }

                break;
            case R.id.btn_note:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Bottom menu", "Notes");
                }
                // The saved id string is parsed to an int for the note dialog.
                noteDialog.updateNote(Integer.parseInt(vers_id));
                break;
            case R.id.btn_copy:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The sheet copies only the verse text, while the context-menu copy uses the
                    // full share text with its reference.
                    clipboard.setText(v_text);
                    appUtils.showMessage(context,findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)),"SHORT");
                }
                break;
            case R.id.btn_share:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Share");
                }
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                sharingIntent.setType("text/plain");
                Intent intent = Intent.createChooser(sharingIntent,
                        getResources().getString(R.string.share));
                startActivity(intent);
                break;
            case R.id.btn_img:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Share as img");
                }
                Intent intentImg = new Intent(context, MonthCuttings.class);
                intentImg.putExtra("ChapQuant", chapterCount);
                intentImg.putExtra("v_text", v_text);
                intentImg.putExtra("b_name", bookName);
                intentImg.putExtra("v_number", Integer.parseInt(v_number));
                intentImg.putExtra("c_number", chapterNumber);
                intentImg.putExtra("b_id", bookId);
                intentImg.putExtra("imgBg", imageBackground);
                intentImg.putExtra("ref", "Verses");
                intentImg.putExtra("from", "verse");
                // A timestamp used as the action makes each image intent distinct.
                intentImg.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(intentImg);
                break;
            case R.id.gray:
                // Every colour button follows the same rule. If setMark returns true, the row
                // animates from its previous colour to the new one over 300 ms and a confirmation
                // shows. Otherwise it animates from that colour back to the previous one.
                if (bibleDb.setMark(vers_id, grey)) {
                    appUtils.animateBackground(context,
                            v, previous_color, grey, 300, dailyFlag);
                    appUtils.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, grey, previous_color, 300, dailyFlag);
                }
                break;
            case R.id.yellow:
                if (bibleDb.setMark(vers_id, yellow)) {
                    appUtils.animateBackground(context,
                            v, previous_color, yellow, 300, dailyFlag);
                    appUtils.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, yellow, previous_color, 300, dailyFlag);
                }
                break;
            case R.id.marineblue:
                if (bibleDb.setMark(vers_id, marineblue)) {
                    appUtils.animateBackground(context,
                            v, previous_color, marineblue, 300, dailyFlag);
                    appUtils.showMessage(context,findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, marineblue, previous_color, 300, dailyFlag);
                }
                break;
            case R.id.green:
                if (bibleDb.setMark(vers_id, green)) {
                    appUtils.animateBackground(context,
                            v, previous_color, green, 300, dailyFlag);
                    appUtils.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, green, previous_color, 300, dailyFlag);
                }
                break;
            case R.id.blue:
                if (bibleDb.setMark(vers_id, blue)) {
                    appUtils.animateBackground(context,
                            v, previous_color, blue, 300, dailyFlag);
                    appUtils.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, blue, previous_color, 300, dailyFlag);
                }
                break;
            case R.id.pink:
                if (bibleDb.setMark(vers_id, pink)) {
                    appUtils.animateBackground(context,
                            v, previous_color, pink, 300, dailyFlag);
                    appUtils.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, pink, previous_color, 300, dailyFlag);
                }
                break;
            case R.id.violet:
                if (bibleDb.setMark(vers_id, violet)) {
                    appUtils.animateBackground(context,
                            v, previous_color, violet, 300, dailyFlag);
                    appUtils.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, violet, previous_color, 300, dailyFlag);
                }
                break;
            case R.id.orange:
                if (bibleDb.setMark(vers_id, orange)) {
                    appUtils.animateBackground(context,
                            v, previous_color, orange, 300, dailyFlag);
                    appUtils.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, orange, previous_color, 300, dailyFlag);
                }
                break;
            case R.id.skyblue:
                if (bibleDb.setMark(vers_id, skyblue)) {
                    appUtils.animateBackground(context,
                            v, previous_color, skyblue, 300, dailyFlag);
                    appUtils.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, skyblue, previous_color, 300, dailyFlag);
                }
                break;
            case R.id.brown:
                if (bibleDb.setMark(vers_id, brown)) {
                    appUtils.animateBackground(context,
                            v, previous_color, brown, 300, dailyFlag);
                    appUtils.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context,
                            v, brown, previous_color, 300, dailyFlag);
                }
                break;
        }
        // These final steps run after every button, including share and copy.
        view.setSelected(true);
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
        if (markSheet != null) {
            markSheet.dismiss();
        }
    }

    /**
     * Speech is released before leaving, and the slide pair is the same one used for a backward
     * chapter move.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        releaseTts();
        super.onBackPressed();
    }

    /**
     * Handles the long-press verse menu. The verse data comes from the hidden TextViews of the
     * pressed row, and three share strings are built first, in the FB, Other and WA formats, for
     * the items that need them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int table_position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        RelativeLayout v_holder = (RelativeLayout) info.targetView;
        TextView ver_id_view = v_holder.findViewById(R.id.ver_id);
        TextView ver_numero_view = v_holder.findViewById(R.id.ver_numero);
        TextView ver_texto_view = v_holder.findViewById(R.id.ver_texto);
        TextView ver_mark_view = v_holder.findViewById(R.id.ver_mark);
        TextView ver_bis_view = v_holder.findViewById(R.id.ver_bis);
        final String mark_id = String.valueOf(ver_mark_view.getText());
        final String vers_id = String.valueOf(ver_id_view.getText());
        final String v_number = String.valueOf(ver_numero_view.getText());
        final String v_text = String.valueOf(ver_texto_view.getText());
        String text_fb = appUtils.buildShareText(context,
                "FB", bookName, String.valueOf(chapterNumber), v_number, v_text);
        String text_other = appUtils.buildShareText(context,
                "Other", bookName, String.valueOf(chapterNumber), v_number, v_text);
        String text_wa = appUtils.buildShareText(context,
                "WA", bookName, String.valueOf(chapterNumber), v_number, v_text);
        switch (item.getItemId()) {
            case R.id.mark:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Mark");
                }
                // getView sets every row's background with setBackgroundColor, and this cast
                // relies on that. The colour read here is the starting point of the animation.
                int current = ((ColorDrawable) v_holder.getBackground()).getColor();
                // A mark of "0" means unmarked and opens the colour sheet. Any other value clears
                // the mark to 0 and fades the row to white, passing 0 as the last
                // animateBackground argument instead of dailyFlag.
                if (mark_id.equals("0")) {
                    showMarkSheet(vers_id, table_position, current, v_number, v_text);
                } else {
                    bibleDb.setMark(vers_id, 0);
                    appUtils.animateBackground(context,
                            v_holder, current, whiteColor, 300, 0);
                    appUtils.showMessage(context,findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok_del)),"SHORT");
                }
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            case R.id.whats:
                // When the app check fails nothing opens, and a missing target activity is caught;
                // the item counts as handled in every case.
                if (appUtils.isWhatsAppInstalled(context)) {
                    try {
                        if(analytics != null){
                            analytics.trackEvent(context, "Chapter", "Menu", "Whatsapp");
                        }
                        Intent wa = new Intent();
                        wa.setAction(Intent.ACTION_SEND);
                        wa.setPackage("com.whatsapp");
                        wa.putExtra(Intent.EXTRA_TEXT, text_wa);
                        wa.setType("text/plain");
                        startActivity(wa);
                    } catch (ActivityNotFoundException e) {
                        return true;
                    }
                }
                return true;
            case R.id.face:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Facebook");
                }
                // Shares the FB-format text as a quote together with a store listing link built
                // from this package's name, shown in the SDK's ShareDialog.
                ShareLinkContent.Builder builder =
                        new ShareLinkContent.Builder();
                builder.setQuote(text_fb);
                builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" +
                        getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" +
                        getPackageName()));
                ShareLinkContent content = builder.build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(content);
                return true;
            case R.id.share:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Share");
                }
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text_other);
                sharingIntent.setType("text/plain");
                Intent intent = Intent.createChooser(sharingIntent,
                        getResources().getString(R.string.share));
                startActivity(intent);
                return true;
            case R.id.share_as_img:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Share with img");
                }
                Intent intentImg = new Intent(context, MonthCuttings.class);
                intentImg.putExtra("ChapQuant", chapterCount);
                intentImg.putExtra("v_text", v_text);
                intentImg.putExtra("b_name", bookName);
                intentImg.putExtra("v_number", Integer.parseInt(v_number));
                intentImg.putExtra("c_number", chapterNumber);
                intentImg.putExtra("b_id", bookId);
                intentImg.putExtra("imgBg", imageBackground);
                intentImg.putExtra("ref", "Verses");
                intentImg.putExtra("from", "verse");
                intentImg.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(intentImg);
                return true;
            case R.id.copy:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Copies the Other-format share text, which includes the reference, unlike the
                    // sheet's copy button that copies only the verse.
                    clipboard.setText(text_other);
                    appUtils.showMessage(context,findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)),"SHORT");
                }
                return true;
            case R.id.listen:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Listen");
                }
                // Goes through the same speech guards as the chapter reading, so nothing is spoken
                // during a search.
                speakVerse(v_text, v_number);
                return true;
            case R.id.fav:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Favorites");
                }
                if (bibleDb.toggleFavorite(vers_id)) {
                    appUtils.showMessage(context,findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)),"SHORT");
                } else {
                    appUtils.showMessage(context,findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)),"SHORT");
                }
                // Reloads the list after the favourite change.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            case R.id.note:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Menu", "Notes");
                }
                noteDialog.updateNote(Integer.parseInt(vers_id));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen in this order: window and action bar setup, preferences, the shortcut
     * offer, ads, colours, then, only when the intent has extras, the list, loader, database and
     * all click handlers. The filter, title and swipe listeners are attached last.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.benhadad_innumerable);

        // Both fields point to this activity for use inside anonymous listeners.
        this.context = this;
        this.loaderOwner = this;

        ActionBar actionBar = getSupportActionBar();

        appUtils.setupWindow(context, getWindow());
        topMenu = findViewById(R.id.menuTop);
        adLayout = findViewById(R.id.adLayout);

        appUtils.setupActivity(this);

        imageBackground = appUtils.getImageBackground(context);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The action bar shows a custom view. Its toolbar_title TextView becomes titleView,
            // which later shows "bookName chapter" and opens the chapter dialog when tapped.
            View v = LayoutInflater.from(this).inflate(R.layout.maketh_ellasar, null);
            titleView = v.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        prefs = appUtils.getPreferences(context);
        translation = appUtils.getLanguage(context);

        // A fontSize of 0 keeps the layout text sizes, and the three show flags default to on.
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        // Night mode comes from "modType" with MODE_NIGHT_NO as the default and is applied after
        // the colours are read.
        int nightMode = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        boolean adRemoved = prefs.getBoolean("isPurchased", false);
        int shorcutInstalled = prefs.getInt("ShorcutInstalled", 0);
        // The shortcut is offered once FamiliesJudgments.versesOpened reaches 2, and only while the stored
        // shortcut version differs from the current one.
        FamiliesJudgments.versesOpened++;
        if (FamiliesJudgments.versesOpened >= 2) {
            if (shorcutInstalled != appUtils.getShortcutVersion(context)) {
                if(appUtils.canInstallShortcut(context)) {
                    appUtils.installShortcut(context, analytics);
                }
            }
        }

        if(analytics != null){
            analytics.trackScreen(this, "Verses");
        }

        LinearLayout footer = findViewById(R.id.footer);
        LinearLayout contenido = findViewById(R.id.contenido);
        // Ads run only when appUtils.isAdsEnabled holds, noBanner is false and no purchase is
        // stored. Placement 0 first empties adLayout, hides the footer and removes the content
        // padding when adLayout exists, then tries the Facebook banner. Placement 1 tries Facebook
        // and keeps the footer, 2 starts at AdMob native, and 3 goes straight to the web banner.
        // Any other value loads nothing.
        if (appUtils.isAdsEnabled(context) && !noBanner && !adRemoved) {
            int adType = appUtils.getAdPlacement(this);
            switch (adType) {
                case 0:
                    if (adLayout != null) {
                        adLayout.removeAllViews();
                        footer.setVisibility(View.GONE);
                        contenido.setPadding(0, 0, 0, 0);
                    }
                    loadFacebookBanner();
                    break;
                case 1:
                    loadFacebookBanner();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3:
                    loadWebBanner();
                    break;
            }
        }
        // With banners turned off or ads bought, the footer is hidden and the content loses its
        // padding.
        if (noBanner || adRemoved) {
            footer.setVisibility(View.GONE);
            contenido.setPadding(0, 0, 0, 0);
        }

        whiteColor = getResources().getColor(R.color.colorWhite);
        blackColor = getResources().getColor(R.color.colorBlack);
        markColor = getResources().getColor(R.color.colorMark);
        accentColor = getResources().getColor(R.color.colorPrimary);
        highlightColor = getResources().getColor(R.color.colorYellow);

        AppCompatDelegate.setDefaultNightMode(nightMode);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so an absent Ver or Daily extra leaves
            // scrolling and highlighting off.
            bookId = bundle.getInt("Book");
            chapterNumber = bundle.getInt("Chap");
            selectedVerse = bundle.getInt("Ver");
            chapterCount = bundle.getInt("ChapQuant");
            bookName = bundle.getString("BookName");
            dailyFlag = bundle.getInt("Daily");
            // Opening from the daily entry records this chapter as last read for the book, stores
            // lastBook, and cancels the notification with that id.
            if (dailyFlag == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookId);
                editor.apply();
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(3010);
                }
            }
            verseList = findViewById(android.R.id.list);
            // Text filtering routes queries through the adapter's FilterQueryProvider set further
            // down.
            verseList.setTextFilterEnabled(true);
            // A white overlay with a centred spinner covers the content until the loader delivers;
            // onLoadFinished hides it.
            loadingLayout = new RelativeLayout(this);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            spinner.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            spinner.setIndeterminate(true);
            // The spinner is also the list's empty view.
            verseList.setEmptyView(spinner);
            RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(100,100);
            spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.addView(spinner,spinnerParams);
            ((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);

            // Loader 112 is the only loader here. onColorClick, the row click, the context menu's
            // mark and favourite items and the search collapse all restart it to query the chapter
            // again.
            LoaderManager.getInstance(this).initLoader(112, null, this);
            // bibleDb is opened here and closed in onDestroy. getView, marks, favourites, search
            // and navigation all query it.
            bibleDb = new BibleDatabase(this);
            bibleDb.open();

            titleView.setText(bookName + " " + chapterNumber);

            bookIndex = bibleDb.getBookNumber(bookId);

            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.VERTICAL);
            TextView headerChapter = new TextView(this);
            headerChapter.setText(bookName + " " + chapterNumber);
            // Header size: a fontSize of 18 gives 31, and 0 keeps the default of 34.
            headerChapter.setTextSize(fontSize > 0 ? fontSize + 13 : 34);
            headerChapter.setTextColor(getResources().getColor(R.color.colorPrimary));
            headerChapter.setPadding(appUtils.dpToPx(context, 15), appUtils.dpToPx(context, 15), 0, appUtils.dpToPx(context, 15));
            headerChapter.setGravity(Gravity.START);
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) header.getLayoutParams();
            if(layoutParams != null) {
                layoutParams.width = ListView.LayoutParams.MATCH_PARENT;
                layoutParams.height = ListView.LayoutParams.WRAP_CONTENT;
            }else{
                layoutParams = new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);
            }
            header.setPadding(0,appUtils.dpToPx(context, 10),0,0);
            header.setLayoutParams(layoutParams);
            header.addView(headerChapter);
            // The header cannot be selected and takes list position 0, so the verse rows start at
            // position 1.
            verseList.addHeaderView(header, null, false);

            headerChapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chapterDialog.showChapterDialog(bookId, chapterCount, bookName);
                }
            });

            // Created without a cursor; onLoadFinished swaps in the loader's result.
            verseAdapter = new VerseCursorAdapter(this, R.layout.departed_testify, null, verseColumns, verseViewIds, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Decorates each row after the base adapter has bound the five columns. texto
                    // is rendered as HTML, the mark sets the background, and bis sets italics. The
                    // heading, commentary and note lines appear only when their resource flag is
                    // "1" and the database has text for this verse.
                    View v = super.getView(position, convertView, parent);
                    TextView ver_id_view = v.findViewById(R.id.ver_id);
                    TextView ver_texto_view = v.findViewById(R.id.ver_texto);
                    TextView ver_numero_view = v.findViewById(R.id.ver_numero);
                    TextView ver_mark_view = v.findViewById(R.id.ver_mark);
                    TextView ver_bis_view = v.findViewById(R.id.ver_bis);
                    TextView ver_com_view = v.findViewById(R.id.ver_com);
                    TextView ver_nota_view = v.findViewById(R.id.ver_nota);
                    TextView ver_head_view = v.findViewById(R.id.ver_head);
                    ImageView ver_menu_view = v.findViewById(R.id.ver_menu);
                    ImageView share_fb_view = v.findViewById(R.id.share_fb);
                    // The raw texto, markup included, is kept for the share text before the view
                    // receives the parsed HTML.
                    final String v_text = String.valueOf(ver_texto_view.getText());
                    ver_texto_view.setText(Html.fromHtml(v_text));
                    ver_menu_view.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    share_fb_view.setColorFilter(getResources().getColor(R.color.colorFB));
                    String v_mark = String.valueOf(ver_mark_view.getText());
                    String v_bis = String.valueOf(ver_bis_view.getText());
                    // numero and _id must be integer text. numero is the verse key used for
                    // headings, commentaries and notes.
                    int n_position = Integer.parseInt(ver_numero_view.getText().toString());
                    int ver_id_int = Integer.parseInt(ver_id_view.getText().toString());
                    String text_fb = appUtils.buildShareText(context,
                            "FB", bookName, String.valueOf(chapterNumber), String.valueOf(n_position), v_text);
                    // R.string.headers, commentaries and notary act as switches; only the value
                    // "1" enables the matching line.
                    String headers = getResources().getString(R.string.headers);
                    if (headers.equals("1")) {
                        String showTitle = bibleDb.getHeading(bookIndex,
                                chapterNumber, n_position);
                        if (showTitle != null) {
                            ver_head_view.setVisibility(View.VISIBLE);
                            ver_head_view.setText(showTitle);
                            if (fontSize > 0) {
                                ver_head_view.setTextSize(fontSize + 3);
                            }
                        } else {
                            ver_head_view.setVisibility(View.GONE);
                        }
                    } else {
                        ver_head_view.setVisibility(View.GONE);
                    }
                    String commentaries = getResources().getString(R.string.commentaries);
                    if (commentaries.equals("1")) {
                        // LinkMovementMethod makes the links inside the commentary HTML respond to
                        // taps.
                        ver_com_view.setMovementMethod(LinkMovementMethod.getInstance());
                        String showComment = bibleDb.getCommentary(bookIndex,
                                chapterNumber, n_position);
                        if (showComment != null) {
                            if (showComments) {
                                ver_com_view.setVisibility(View.VISIBLE);
                                ver_com_view.setText(Html.fromHtml(showComment));
                                if (fontSize > 0) {
                                    // Commentary text is four units below the verse size, for
                                    // example 14 when fontSize is 18.
                                    ver_com_view.setTextSize(fontSize - 4);
                                }
                            } else {
                                ver_com_view.setVisibility(View.GONE);
                            }
                        } else {
                            ver_com_view.setVisibility(View.GONE);
                        }
                    } else {
                        ver_com_view.setVisibility(View.GONE);
                    }
                    String notas = getResources().getString(R.string.notary);
                    if (notas.equals("1")) {
                        String showNote = bibleDb.getNote(bookIndex, chapterNumber, n_position);
                        if (showNote != null) {
                            if (showNotes) {
                                ver_nota_view.setVisibility(View.VISIBLE);
                                // Only the part before the first "|" is shown, so a stored note
                                // "a|b" displays "a".
                                String[] values = showNote.split("\\|");
                                ver_nota_view.setText(values[0]);
                                if (fontSize > 0) {
                                    ver_nota_view.setTextSize(fontSize - 4);
                                }
                            } else {
                                ver_nota_view.setVisibility(View.GONE);
                            }
                        } else {
                            ver_nota_view.setVisibility(View.GONE);
                        }
                    } else {
                        ver_nota_view.setVisibility(View.GONE);
                    }
                    // The daily verse is highlighted only when Daily is 1, this row's number
                    // equals selectedVerse and the verse has no mark. A marked verse keeps its
                    // mark colour instead.
                    if (dailyFlag == 1 && n_position == selectedVerse && v_mark.equals("0")) {
                        v.setBackgroundColor(accentColor);
                        ver_texto_view.setTextColor(whiteColor);
                        ver_numero_view.setTextColor(highlightColor);
                        ver_menu_view.setColorFilter(highlightColor);
                        share_fb_view.setColorFilter(getResources().getColor(R.color.colorSoft));
                    } else {
                        v.setBackgroundColor(whiteColor);
                        ver_texto_view.setTextColor(blackColor);
                        ver_numero_view.setTextColor(accentColor);
                        ver_menu_view.setColorFilter(accentColor);
                        share_fb_view.setColorFilter(getResources().getColor(R.color.colorFB));
                        // The mark column holds 0 for no mark, 1 for the default mark colour, or a
                        // colour int such as one stored by onColorClick. The parsed value becomes
                        // the background: "1" gives markColor, "0" gives white, and any other
                        // value is used as the colour itself.
                        int markBg = Integer.parseInt(v_mark);
                        if (markBg == 1) {
                            markBg = markColor;
                        }
                        v.setBackgroundColor(v_mark.equals("0") ? whiteColor : markBg);
                    }
                    // A bis value of "1" shows the text in italics; any other value resets the
                    // typeface, which matters because row views are reused.
                    if (v_bis.equals("1")) {
                        ver_texto_view.setTypeface(null, Typeface.ITALIC);
                    } else {
                        ver_texto_view.setTypeface(null, Typeface.NORMAL);
                    }
                    if (fontSize > 0) {
                        ver_numero_view.setTextSize(fontSize + 2);
                        ver_texto_view.setTextSize(fontSize);
                    }
                    // Hidden numbers are set to "0" and made invisible rather than gone, so the
                    // number still takes up its space.
                    if (!showNumbers) {
                        ver_numero_view.setText("0");
                        ver_numero_view.setVisibility(View.INVISIBLE);
                    }

                    ver_nota_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a note opens the note dialog for this verse's id.
                            noteDialog.updateNote(ver_id_int);
                        }
                    });
                    ver_menu_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row's menu icon opens the verse context menu built in
                            // onCreateContextMenu.
                            openContextMenu(v);
                        }
                    });
                    share_fb_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same Facebook share as the context-menu item, but logged under the
                            // "Verse" category.
                            if(analytics != null){
                                analytics.trackEvent(context, "Verse", "Menu", "Facebook");
                            }
                            ShareLinkContent.Builder builder =
                                    new ShareLinkContent.Builder();
                            builder.setQuote(text_fb);
                            builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" +
                                    getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" +
                                    getPackageName()));
                            ShareLinkContent content = builder.build();
                            ShareDialog shareDialog = new ShareDialog(VersesActivity.this);
                            shareDialog.show(content);
                        }
                    });
                    return v;
                }
            };
            verseList.setAdapter(verseAdapter);
            if (selectedVerse != 0) {
                // The selection is posted so that it runs after the list has been laid out with
                // its adapter. Because the header takes position 0, a Ver of 5 selects position 5,
                // the fifth row after the header.
                verseList.post(new Runnable() {
                    @Override
                    public void run() {
                        verseList.setSelection(selectedVerse);
                    }
                });
            }

            ImageView home_icon = findViewById(R.id.home);
            home_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VersesActivity.this, HomeActivity.class);
                    startActivity(intent);
                }
            });

            final ImageView prev_icon = findViewById(R.id.prev);
            final ImageView next_icon = findViewById(R.id.next);
            // Prev is greyed only at book 1 chapter 1, and next only at the last chapter of book
            // bookTotal. Both icons still take taps, and navigateChapter returns at those ends.
            prev_icon.setColorFilter(bookId == 1 && chapterNumber.equals(1) ?
                    getResources().getColor(R.color.colorGray) :
                    getResources().getColor(R.color.colorPrimary));
            next_icon.setColorFilter(bookId == bookTotal && chapterNumber.equals(chapterCount) ?
                    getResources().getColor(R.color.colorGray) :
                    getResources().getColor(R.color.colorPrimary));

            prev_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("prev");
                }
            });
            next_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("next");
                }
            });

            soundIcon = findViewById(R.id.sound);
            soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            soundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads whatever cursor the adapter holds at the moment of the tap.
                    speakChapter(verseAdapter.getCursor());
                }
            });

            commentsIcon = findViewById(R.id.comments);
            // The comments and notes icons are removed when their resource flag is "0"; otherwise
            // their tint shows the current setting.
            if (getResources().getString(R.string.commentaries).equals("0")) {
                commentsIcon.setVisibility(View.GONE);
            } else {
                commentsIcon.setColorFilter(showComments ?
                        getResources().getColor(R.color.colorPrimary) :
                        getResources().getColor(R.color.colorBlack));
                commentsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleComments();
                    }
                });
            }

            notesIcon = findViewById(R.id.notes);
            if (getResources().getString(R.string.notary).equals("0")) {
                notesIcon.setVisibility(View.GONE);
            } else {
                notesIcon.setColorFilter(showNotes ?
                        getResources().getColor(R.color.colorPrimary) :
                        getResources().getColor(R.color.colorBlack));
                notesIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotes();
                    }
                });
            }

            numbersIcon = findViewById(R.id.numbers);
            numbersIcon.setColorFilter(showNumbers ?
                    getResources().getColor(R.color.colorPrimary) :
                    getResources().getColor(R.color.colorBlack));
            numbersIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleNumbers();
                }
            });

            ImageView textIcon = findViewById(R.id.text);
            textIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            textIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(analytics != null){
                        analytics.trackEvent(context, "Chapter", "Click", "Font");
                    }
                    // The font dialog receives the current verse, book, chapter and daily values.
                    fontDialog.setFontSize(selectedVerse, bookId, chapterNumber, chapterCount, bookName, dailyFlag);
                }
            });

            // A long press on a row opens the verse context menu.
            registerForContextMenu(verseList);

            // A tap on a row toggles its mark. An unmarked row opens the colour sheet with its
            // position and current background; a marked row is cleared to 0 and faded to white. In
            // both cases the row is set selected and loader 112 restarts.
            verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, final int position, long id) {
                    RelativeLayout v_holder = view.findViewById(R.id.ver_holder);
                    TextView ver_id_view = v_holder.findViewById(R.id.ver_id);
                    TextView ver_mark_view = v_holder.findViewById(R.id.ver_mark);
                    TextView ver_texto_view = v_holder.findViewById(R.id.ver_texto);
                    TextView ver_numero_view = v_holder.findViewById(R.id.ver_numero);
                    String mark_id = String.valueOf(ver_mark_view.getText());
                    String vers_id = String.valueOf(ver_id_view.getText());
                    final String v_text = String.valueOf(ver_texto_view.getText());
                    final String v_number = String.valueOf(ver_numero_view.getText());
                    int current = ((ColorDrawable) view.getBackground()).getColor();
                    if (mark_id.equals("0")) {
                        showMarkSheet(vers_id, position, current, v_number, v_text);
                    } else {
                        bibleDb.setMark(vers_id, 0);
                        appUtils.animateBackground(context,
                                v_holder, current, whiteColor, 300, dailyFlag);
                        appUtils.showMessage(context, findViewById(android.R.id.content),
                                String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                    }
                    view.setSelected(true);
                    LoaderManager.getInstance(loaderOwner).restartLoader(112, null, VersesActivity.this);
                }
            });
        }

        // Filter queries: an empty query keeps the current cursor, one character reloads the whole
        // chapter, and two or more characters run searchVerses within this book and chapter. For
        // example, "lo" searches, while "l" shows every verse.
        verseAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence query) {
                if (query == null || query.length() == 0) {
                    return verseAdapter.getCursor();
                } else if (query.length() > 1) {
                    return bibleDb.searchVerses(bookId, chapterNumber, query.toString());
                } else {
                    return bibleDb.getVerses(bookId, chapterNumber);
                }
            }
        });

        // Tapping the action-bar title opens the same chapter picker as the list header.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chapterDialog.showChapterDialog(bookId, chapterCount, bookName);
            }
        });

        // Swipes on the list: right goes to the previous chapter and left to the next one, while
        // up and down hide and show the top menu.
        verseList.setOnTouchListener(new SwipeListener(this) {
            @Override
            public void onSwipeRight() {
                navigateChapter("prev");
            }

            @Override
            public void onSwipeLeft() {
                navigateChapter("next");
            }

            @Override
            public void onSwipeUp() {
                topMenu.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeDown() {
                topMenu.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Prepares the verse menu for the pressed row. The note item is hidden when R.string.notary is
     * "0", and the share-to-app item shows only when isWhatsAppInstalled returns true. The
     * favourite title switches when the verse is already a favourite, and the mark title depends
     * on the row colour.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.behold_anguish, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout v_holder = (RelativeLayout) info.targetView;
        TextView ver_id_view = v_holder.findViewById(R.id.ver_id);
        String vers_id = String.valueOf(ver_id_view.getText());
        String showNote = getResources().getString(R.string.notary);
        if (showNote.equals("0")) {
            note.setVisible(false);
        }
        if (appUtils.isWhatsAppInstalled(context)) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }
        if (bibleDb.isFavorite(vers_id)) {
            fav.setTitle(getResources().getText(R.string.fav_del));
        }
        // Only a row whose background is exactly whiteColor gets the mark title. Every other
        // colour, including the daily accent highlight, gets mark_del.
        int current = ((ColorDrawable) v_holder.getBackground()).getColor();
        mark.setTitle(current == whiteColor ? getResources().getText(R.string.mark) : getResources().getText(R.string.mark_del));
    }

    /**
     * Inflates the two options menus, connects the search view to this activity's query callbacks,
     * and switches each toggle title to its hide form when that setting is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.remain_themselves, menu);
        inflater.inflate(R.menu.almighty_inhabitants, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The hint adds the current reference, for example the search_verse text followed by "
        // Genesis 1...".
        searchView.setQueryHint(getResources().getString(R.string.search_verse) +
                " " + bookName + " " + chapterNumber + "...");

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }
        menu.findItem(R.id.notes);
        MenuItem menuComment = menu.findItem(R.id.comen);
        MenuItem menuNote = menu.findItem(R.id.note);
        MenuItem numbers = menu.findItem(R.id.numbers);
        if (showComments) {
            menuComment.setTitle(getResources().getString(R.string.menu_hide_com));
        }
        if (showNotes) {
            menuNote.setTitle(getResources().getString(R.string.menu_hide_note));
        }
        if (showNumbers) {
            numbers.setTitle(getResources().getString(R.string.hide_num));
        }
        // Expanding search sets searchActive and greys the sound icon. Collapsing clears it,
        // restores the tint and restarts loader 112, so the full chapter comes back after
        // filtering.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, VersesActivity.this);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Click", "Search");
                }
                searchActive = true;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorGray));
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases speech, every ad view that may exist and the database. Each can be null,
        // depending on which ad path ran and whether the chapter was given.
        releaseTts();
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
        }
        if (admobNativeView != null) {
            admobNativeView.destroy();
        }
        if (admobBanner != null) {
            admobBanner.destroy();
        }
        if (iframeBanner != null) {
            iframeBanner.destroy();
        }
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
        if(mediaView != null){
            mediaView.removeAllViews();
        }
        if (bibleDb != null) {
            bibleDb.close();
        }
        super.onDestroy();
    }

    /**
     * Routes the top-menu items: some open other activities, some open dialogs, listen reads the
     * chapter, and the three toggles reuse the bottom-bar methods. Unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intentTap;

        switch (item.getItemId()) {
            case R.id.text_size:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Text size");
                }
                fontDialog.setFontSize(selectedVerse, bookId, chapterNumber, chapterCount, bookName, dailyFlag);
                return true;
            case R.id.notes:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Notes");
                }
                intentTap = new Intent(VersesActivity.this, NotesActivity.class);
                startActivity(intentTap);
                return true;
            case R.id.listen:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Listen");
                }
                speakChapter(verseAdapter.getCursor());
                return true;
            case R.id.init:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Home");
                }
                intentTap = new Intent(VersesActivity.this, HomeActivity.class);
                startActivity(intentTap);
                return true;
            case R.id.chapters:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Chap modal");
                }
                chapterDialog.showChapterDialog(bookId, chapterCount, bookName);
                return true;
            case R.id.highlighted:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Highlighted");
                }
                intentTap = new Intent(VersesActivity.this, SayingWithin.class);
                startActivity(intentTap);
                return true;
            case R.id.menu_ads:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Remove ads");
                }
                intentTap = new Intent(VersesActivity.this, RemoveAdsActivity.class);
                startActivity(intentTap);
                return true;
            case R.id.favorites:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Favorites");
                }
                intentTap = new Intent(VersesActivity.this, FavoritesActivity.class);
                startActivity(intentTap);
                return true;
            case R.id.menu_settings:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Settings");
                }
                intentTap = new Intent(VersesActivity.this, SettingsActivity.class);
                startActivity(intentTap);
                return true;
            case R.id.numbers:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Show numbers");
                }
                toggleNumbers();
                return true;
            case R.id.note:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Show notes");
                }
                toggleNotes();
                return true;
            case R.id.comen:
                if(analytics != null){
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Show comments");
                }
                toggleComments();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Speech is shut down on every pause, and onResume builds a new engine. The web banner is
        // paused only under isAdsEnabled, the same condition under which it is created.
        releaseTts();
        if(appUtils.isAdsEnabled(this)){
            if (iframeBanner != null) {
                iframeBanner.onPause();
            }
        }
        if (admobBanner != null) {
            admobBanner.pause();
        }
        super.onPause();
    }

    /**
     * Resumes any banner, then builds a new TextToSpeech engine, since onPause released the
     * previous one. Language, voice, speed and pitch come from the default shared preferences. The
     * progress listener is attached at once, while language, pitch, voice and rate are applied in
     * onInit.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(admobBanner != null) {
            admobBanner.resume();
        }
        if(appUtils.isAdsEnabled(this)) {
            if (iframeBanner != null) {
                iframeBanner.onResume();
            }
        }
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        ttsLanguage = sharedPref.getString("pref_audio_lang", getString(R.string.tts_lang));
        ttsVoiceList = sharedPref.getString("pref_audio_voices", null);
        ttsSpeed = sharedPref.getInt("pref_audio_speed",0);
        ttsPitch = sharedPref.getInt("pref_audio_voice",0);

        // Stored values are tenths and are divided as doubles: 15 gives a rate of 1.5 and 8 gives
        // a pitch of 0.8. A stored 0 selects the defaults, 1.1 for speed and 0.8 for pitch.
        ttsSpeed = ttsSpeed == 0 ? 1.1 : (ttsSpeed/10);
        ttsPitch = ttsPitch == 0 ? 0.8 : (ttsPitch/10);

        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    try {
                        // Stored language tags use underscores, so "en_US" becomes "en-US" for
                        // Locale.forLanguageTag.
                        tts.setLanguage(Locale.forLanguageTag(ttsLanguage.replace('_', '-')));
                        tts.setPitch((float) ttsPitch);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if(ttsVoiceList != null){
                                // A voice entry has the form
                                // name;locale;quality;latency;requiresNetwork;[features]. The
                                // locale is split at "_" into language and country, and the
                                // features lose their first and last characters before being split
                                // at commas. A name containing "female" adds female; otherwise one
                                // containing "male" adds male. female is tested first because it
                                // contains "male".
                                if(ttsVoiceList.contains(";")) {
                                    String[] list = ttsVoiceList.split(";");
                                    String[] locale = list[1].split("_");
                                    String[] getFeatures = list[5].substring(1, list[5].length() - 1).split(",");
                                    Set<String> features = new HashSet<>(Arrays.asList(getFeatures));
                                    if(list[0].contains("female")){
                                        features.add("female");
                                    }else if(list[0].contains("male")){
                                        features.add("male");
                                    }
                                    Voice newVoice = new Voice(list[0], new Locale(locale[0], locale[1]),
                                            Integer.parseInt(list[2]), Integer.parseInt(list[3]),
                                            Boolean.parseBoolean(list[4]), features);
                                    tts.setVoice(newVoice);
                                }
                            }
                        }
                        // The speech rate is set last, after any voice change.
                        tts.setSpeechRate((float) ttsSpeed);
                    } catch (NullPointerException e) {
                    }
                }
            }
        }, "com.google.android.tts");

        // The listener is attached right after construction, before onInit has run.
        speechListener = new SpeechListener();
        tts.setOnUtteranceProgressListener(speechListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Speech also stops when the activity is no longer visible.
        releaseTts();
        super.onStop();
    }

    // Search submitted: filter the verse list
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchActive = true;
        verseAdapter.getFilter().filter(query);
        return true;
    }

    // Loads the verses of the current book and chapter
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The chapter goes to the provider in the selection slot and the book id in the sortOrder
        // slot, both as strings.
        Uri baseUri = HundredSpoke.versUri;
        return new CursorLoader(this, baseUri, null, String.valueOf(chapterNumber), null,
                String.valueOf(bookId));
    }

    // Query text changes are not handled
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    // Loader reset: drop the cursor
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        verseAdapter.swapCursor(null);
    }

    /**
     * Third ad step: an anchored adaptive AdMob banner sized by buildAdSize. The view is added to
     * adLayout before the request is sent. On failure it is removed, a step is counted, and the
     * chain returns to the Facebook banner.
     */
    private void loadAdmobBanner() {
        if(adAttempt <= 6) {
            // Both AdMob paths need FamiliesJudgments.showAdmobAds and an adLayout. Without them, this
            // one hands over to the Facebook banner without counting a step.
            if (FamiliesJudgments.showAdmobAds && adLayout != null) {
                admobBanner = new AdView(context.getApplicationContext());
                admobBanner.setAdSize(buildAdSize());
                admobBanner.setAdUnitId(getString(R.string.admob_banner));
                adLayout.setGravity(Gravity.CENTER);
                AdRequest.Builder builder = new AdRequest.Builder();
                // The last known location, when there is one, is attached to the request.
                Location lastLocation = FamiliesJudgments.lastLocation;
                if (lastLocation != null) {
                    builder.setLocation(lastLocation);
                }
                adLayout.addView(admobBanner);
                admobBanner.loadAd(builder.build());
                admobBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        adLayout.removeView(admobBanner);
                        analytics.trackEvent(context,
                                "Admob", "Banner", "Error: " + error.toString());
                        advanceAdStage();
                        loadFacebookBanner();
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.trackEvent(context,
                                "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.trackEvent(context,
                                "Admob", "Banner", "Closed");
                    }
                });
            } else {
                loadFacebookBanner();
            }
        }else{
            loadWebBanner();
        }
    }

    /**
     * First ad step: loads a Facebook native banner. onAdLoaded inflates treading_covetousness
     * into native_banner_ad_container, fills the title, body and call to action, adds an
     * AdOptionsView, and registers the icon, title, body and button as clickable. onError removes
     * the content, counts a step and moves on to AdMob native.
     */
    private void loadFacebookBanner() {
        if(adAttempt <= 6) {
            // Needs isFacebookAdsEnabled, FamiliesJudgments.showFacebookAds and an adLayout. If any is missing,
            // it counts a step and moves to AdMob native.
            if (appUtils.isFacebookAdsEnabled(this) && FamiliesJudgments.showFacebookAds && adLayout != null) {
                fbNativeAd = new NativeBannerAd(context.getApplicationContext(),
                        getString(R.string.fb_native));
                NativeAdListener listener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (fbNativeAd != null) {
                            // Any earlier registration is cleared before the views are bound
                            // again.
                            fbNativeAd.unregisterView();
                            fbAdContainer = findViewById(R.id.native_banner_ad_container);
                            fbAdContainer.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(VersesActivity.this);
                            fbNativeContent = (LinearLayout) inflater.inflate(R.layout.treading_covetousness, fbAdContainer, false);
                            if(fbNativeContent != null && fbAdContainer != null) {
                                fbAdContainer.addView(fbNativeContent);
                                com.facebook.ads.MediaView nativeAdIcon = fbNativeContent.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = fbNativeContent.findViewById(R.id.native_ad_title);
                                TextView nativeAdBody = fbNativeContent.findViewById(R.id.native_ad_body);
                                Button nativeAdCallToAction = fbNativeContent.findViewById(R.id.native_ad_call_to_action);

                                nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
                                nativeAdBody.setText(fbNativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());

                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                AdOptionsView adOptionsView = new AdOptionsView(VersesActivity.this,
                                        fbNativeAd, fbAdContainer);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                fbNativeAd.registerViewForInteraction(fbNativeContent, nativeAdIcon, clickableViews);
                            }
                        } else {
                            analytics.trackEvent(context, "Facebook",
                                    "Native", "Error: null onAdLoaded");
                            adLayout.removeView(fbNativeContent);
                            loadAdmobNative();
                        }

                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        analytics.trackEvent(context, "Facebook",
                                "Native", "Error: " + adError.getErrorMessage());
                        adLayout.removeView(fbNativeContent);
                        advanceAdStage();
                        loadAdmobNative();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.trackEvent(context, "Facebook", "Native", "Click");
                    }
                };
                fbNativeAd.loadAd(
                        fbNativeAd.buildLoadAdConfig()
                                .withAdListener(listener)
                                .build());
            } else {
                advanceAdStage();
                loadAdmobNative();
            }
        }else{
            loadWebBanner();
        }
    }

    /**
     * This is the last fallback, and also the first choice for ad type 3. It shows the WebView
     * from the layout and loads server_url + "a/" + the package name + ".banner.html". For this
     * package the path ends in "a/norvizo.study.bible.free.banner.html".
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if(appUtils.isAdsEnabled(this)) {
            iframeBanner = findViewById(R.id.iframe_banner);
            if (iframeBanner != null) {
                iframeBanner.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From KitKat on the banner draws on a hardware layer; earlier versions use a
                    // software layer.
                    iframeBanner.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                } else {
                    iframeBanner.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }

                WebSettings webSettings = iframeBanner.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies are accepted for the banner from Lollipop on.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(iframeBanner, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                iframeBanner.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links in the banner that start with http, https or market are handed to
                        // appUtils.openUrl and are not loaded in the WebView. Other schemes, and a
                        // null URL, stay with the WebView.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://")
                                || url.startsWith("market://"))) {
                            appUtils.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                iframeBanner.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Second ad step. With AdMob allowed and adLayout present, it requests a unified native ad
     * only when getAdNetwork returns 1; otherwise it hands over to the AdMob banner without
     * counting a step. A loaded ad is bound into manner_messengers and added to adLayout, and a
     * failure counts a step and tries the AdMob banner. When AdMob is not allowed, it counts a
     * step and goes back to Facebook.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if(adAttempt <= 6) {
            if (FamiliesJudgments.showAdmobAds && adLayout != null) {
                if (appUtils.getAdNetwork(context) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(context.getApplicationContext(),
                            getString(R.string.admob_native));
                    builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                            admobNativeView = (UnifiedNativeAdView) getLayoutInflater()
                                    .inflate(R.layout.manner_messengers, null);
                            bindAdmobNativeAd(ad, admobNativeView);
                            adLayout.addView(admobNativeView);
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            adLayout.removeView(admobNativeView);
                            analytics.trackEvent(context,
                                    "Admob", "Native", "Error: " + error.toString());
                            advanceAdStage();
                            loadAdmobBanner();
                        }

                        @Override
                        public void onAdClicked() {
                            analytics.trackEvent(context,
                                    "Admob", "Native", "Click");
                        }

                        @Override
                        public void onAdClosed() {
                            analytics.trackEvent(context,
                                    "Admob", "Native", "Closed");
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                            .build());

                    AdLoader adLoader = builder.build();
                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    Location lastLocation = FamiliesJudgments.lastLocation;
                    if (lastLocation != null) {
                        requestBuilder.setLocation(lastLocation);
                    }
                    adLoader.loadAd(requestBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                advanceAdStage();
                loadFacebookBanner();
            }
        }else{
            loadWebBanner();
        }
    }

    /**
     * The only place where adAttempt grows. Six calls take it from 1 to 7, which ends the chain at
     * the web banner.
     */
    private void advanceAdStage() {
        adAttempt++;
    }

    /**
     * Screen width in dp for the adaptive banner: 1080 px at density 2.625 gives 411 after
     * truncation.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Binds the ad's assets to the view. The icon falls back to the first image when the ad has no
     * icon, and the body and call to action become INVISIBLE when absent. setNativeAd comes last,
     * after every asset view has been registered.
     */
    private void bindAdmobNativeAd(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        mediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        if (unifiedNativeAd.getIcon() == null) {
            List<NativeAd.Image> images = unifiedNativeAd.getImages();
            // With neither an icon nor any image, the icon view keeps its layout content.
            if (images.size() > 0) {
                ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        if (unifiedNativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        }
        if (unifiedNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        }
        adView.setNativeAd(unifiedNativeAd);
    }

    /**
     * Listener for the Text to Speech
     */
    public class SpeechListener extends UtteranceProgressListener {

        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            // Utterance callbacks arrive off the main thread, so the icon tint is reset through
            // runOnUiThread.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
        }
    }

    /**
     * Called from onPause, onStop, onBackPressed and onDestroy. It stops the engine, shuts it down
     * and sets it to null, so a repeat call does nothing.
     */
    private void releaseTts(){
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
            if(speechListener != null){
                speechListener = null;
            }
    }
}
