/*
 * Robolectric tests of the reading path: the home book grid and its tabs, a book's chapter grid, a
 * chapter's verse list with headings, notes, search and speech, the arrows and dialogs that move
 * between chapters, the swipe listener and the content provider's URIs. Each test builds real
 * activities and waits on loader-filled adapters through Screens.rows. Tests never let one screen
 * launch the next. They read the started intent off the activity's shadow and pass that intent to
 * buildActivity, so extras are checked and reused. Preferences written through AppSettingsHelper
 * carry state between screens and across simulated restarts.
 */
package norvizo.study.bible.free;

import static android.os.Looper.getMainLooper;
import static norvizo.study.bible.free.Screens.rows;
import static norvizo.study.bible.free.Screens.verses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Test
    public void homeTabsListTheirBooksAndTheTabIsRemembered() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.librosList);
        // The grid fills from a background query, so rows polls until all 66 books arrive before
        // any tab is clicked.
        rows(grid, 66);
        home.findViewById(R.id.oldBooks).performClick();
        assertEquals("\u200EMalachi", ((TextView) rows(grid, 39).getView(38, null, grid).findViewById(R.id.libro_name)).getText());
        home.findViewById(R.id.newBooks).performClick();
        // The new tab holds 27 rows and its first one shows 40, the book's number among all 66,
        // since the 39 old books come first.
        assertEquals("40", ((TextView) rows(grid, 27).getView(0, null, grid).findViewById(R.id.lremainedThousand)).getText());
        // The clicked tab is stored under lastTab, which the restart below depends on to reopen on
        // the 27-book tab.
        assertEquals("newBooks", AppSettingsHelper.INSTANCE.getPreferences(home).getString("lastTab", ""));
        // From the new tab, next leads to the 66-book tab and prev returns to the 27-book one, so
        // each step is confirmed by the row count.
        home.clickAdjacentTab("next");
        rows(grid, 66);
        home.clickAdjacentTab("prev");
        rows(grid, 27);
        // Position 3 of the new tab is passed with id 43, its number among all books (40 + 3);
        // this is the book the restarted screen must show checked.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 43);

        // After a restart the remembered book, John, is drawn checked and no other is.
        GridView again = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.librosList);
        // A fresh HomeActivity reopens on the remembered tab, so 27 rows appear without any click.
        rows(again, 27);
        // Advancing the main looper by a second runs work posted while the grid was laid out,
        // before the cells are inspected.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < again.getChildCount(); i++) {
            View cell = again.getChildAt(i);
            // getChildAt counts only drawn cells, so adding getFirstVisiblePosition turns the
            // child index into an adapter position; position 3 is the remembered book.
            boolean john = again.getFirstVisiblePosition() + i == 3;
            assertEquals(john, cell.isActivated());
            // Reading the background through getCurrent gives the color that the drawable's
            // current state selects, soft for the activated cell and dark gray for the rest.
            assertEquals(again.getResources().getColor(john ? R.color.colorSoft : R.color.colorDarkGray),
                    ((ColorDrawable) cell.getBackground().getCurrent()).getColor());
        }
    }

    @Test
    public void bookOpensItsChaptersAndAChapterItsVerses() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView books = home.findViewById(R.id.librosList);
        rows(books, 66);
        // Position 0 with id 1 is the first book; the click must start the chapter screen with
        // Book 1 and store lastBook 1.
        books.performItemClick(books.getAdapter().getView(0, null, books), 0, 1);
        Intent chapters = shadowOf(home).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals(1, chapters.getIntExtra("Book", 0));
        assertEquals(1, AppSettingsHelper.INSTANCE.getPreferences(home).getInt("lastBook", 0));

        // The captured intent opens the chapter screen, so the Book extra set by the home screen
        // is what fills the 50-chapter grid.
        ChaptersActivity list = Robolectric.buildActivity(ChaptersActivity.class, chapters).setup().get();
        GridView grid = list.findViewById(R.id.chapterGrid);
        rows(grid, 50);
        // Position 1 is chapter 2; the intent also carries ChapQuant 50 so the verse screen knows
        // where the book ends.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 2);
        Intent verses = shadowOf(list).getNextStartedActivity();
        assertEquals(2, verses.getIntExtra("Chap", 0));
        assertEquals(50, verses.getIntExtra("ChapQuant", 0));

        VersesActivity chapter = Robolectric.buildActivity(VersesActivity.class, verses).setup().get();
        // Chapter 2 of the first book lists 25 verses, which shows that Book and Chap reached the
        // verse query.
        rows(chapter.findViewById(android.R.id.list), 25);
    }

    @Test
    public void chapterShowsHeadingsCommentariesNotesAndItalics() throws Exception {
        BibleDatabase db = Screens.database();
        // The note is stored against the database's own number for book 1 (from getBookNumber),
        // chapter 1, verse 2, before the screen loads.
        db.saveNote(db.getBookNumber(1), 1, 2, "Before the light");
        VersesActivity genesis = verses(1, 1, 50, "Genesis");
        ListView list = genesis.findViewById(android.R.id.list);
        rows(list, 31);
        // list.getAdapter() is the header-wrapping adapter, so position 1 is verse 1 and position
        // 2 is verse 2, while rows counted the 31 verses without the header.
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("The Creation", ((TextView) first.findViewById(R.id.ver_head)).getText().toString());
        // Verse 1 carries the section heading and a visible commentary view.
        assertEquals(View.VISIBLE, first.findViewById(R.id.ver_com).getVisibility());
        View second = list.getAdapter().getView(2, null, list);
        // Verse 2 has no heading, so its view is GONE and takes no space; its row shows the note
        // saved above.
        assertEquals(View.GONE, second.findViewById(R.id.ver_head).getVisibility());
        assertEquals("Before the light", ((TextView) second.findViewById(R.id.ver_nota)).getText().toString());

        // The notes button toggles the showNotes preference, whose default is true, to false.
        genesis.findViewById(R.id.notes).performClick();
        assertEquals(false, AppSettingsHelper.INSTANCE.getPreferences(genesis).getBoolean("showNotes", true));

        VersesActivity psalm = verses(19, 23, 150, "Psalms");
        ListView psalmList = psalm.findViewById(android.R.id.list);
        // Book 19, chapter 23 has 6 verses.
        rows(psalmList, 6);
        TextView shepherd = psalmList.getAdapter().getView(1, null, psalmList).findViewById(R.id.ver_texto);
        // Masking with ITALIC checks only the italic bit, so the assertion holds whether or not
        // bold is also set.
        assertEquals(Typeface.ITALIC, shepherd.getTypeface().getStyle() & Typeface.ITALIC);
        db.close();
    }

    @Test
    public void arrowsMoveAcrossBookEndsAndStopAtTheFirstChapter() throws Exception {
        Screens.database().close();
        VersesActivity lastOfGenesis = verses(1, 50, 50, "Genesis");
        // Next from chapter 50 of 50 crosses into book 2 at chapter 1 and passes that book's 40
        // chapters.
        lastOfGenesis.findViewById(R.id.next).performClick();
        Intent next = shadowOf(lastOfGenesis).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("Book", 0));
        assertEquals(1, next.getIntExtra("Chap", 0));
        assertEquals(40, next.getIntExtra("ChapQuant", 0));

        VersesActivity exodus = verses(2, 1, 40, "Exodus");
        // Prev from chapter 1 goes back to the previous book's last chapter, 50.
        exodus.findViewById(R.id.prev).performClick();
        Intent prev = shadowOf(exodus).getNextStartedActivity();
        assertEquals(1, prev.getIntExtra("Book", 0));
        assertEquals(50, prev.getIntExtra("Chap", 0));

        VersesActivity first = verses(1, 1, 50, "Genesis");
        first.findViewById(R.id.prev).performClick();
        // Chapter 1 of book 1 has nothing before it, so prev starts no activity.
        assertNull(shadowOf(first).getNextStartedActivity());
        first.findViewById(R.id.home).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipesAreToldApart() {
        final StringBuilder seen = new StringBuilder();
        // The anonymous subclass appends each callback's name in order, so one string records
        // which gestures were recognized.
        SwipeListener listener = new SwipeListener(RuntimeEnvironment.getApplication()) {
            @Override public void onSwipeLeft() { seen.append("left "); }
            @Override public void onSwipeRight() { seen.append("right "); }
            @Override public void onSwipeUp() { seen.append("up "); }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        // A 350 px right-to-left move is a left swipe, and the reverse a right swipe.
        fling(listener, view, 400, 300, 50, 300);
        fling(listener, view, 50, 300, 400, 300);
        // A 500 px upward move counts as up; the 30 px sideways move after it fires nothing, so
        // only three words are recorded.
        fling(listener, view, 200, 600, 200, 100);
        fling(listener, view, 200, 300, 230, 300);
        assertEquals("left right up ", seen.toString());
    }

    /**
     * Sends a down, a midpoint move and an up event 20 ms apart with one shared down time, so each
     * call is one complete 40 ms gesture; for the 350 px flings that is about 8.75 px per ms.
     */
    private static void fling(SwipeListener listener, View view, float x1, float y1, float x2, float y2) {
        long start = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x1, y1, 0));
        listener.onTouch(view, MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        listener.onTouch(view, MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void chapterAndFontDialogsReopenTheChapter() throws Exception {
        VersesActivity genesis = verses(1, 1, 50, "Genesis");
        // Tapping the title opens a dialog whose grid lists all 50 chapters of the current book.
        genesis.findViewById(R.id.toolbar_title).performClick();
        GridView chapters = ShadowDialog.getLatestDialog().findViewById(R.id.chapterGrid);
        assertEquals(50, chapters.getCount());
        // Position 2 is chapter 3, and the click reopens the verse screen with Chap 3.
        chapters.performItemClick(chapters.getAdapter().getView(2, null, chapters), 2, 3);
        assertEquals(3, shadowOf(genesis).getNextStartedActivity().getIntExtra("Chap", 0));

        genesis.findViewById(R.id.text).performClick();
        android.app.Dialog font = ShadowDialog.getLatestDialog();
        ((SeekBar) font.findViewById(R.id.fontSeekBar)).setProgress(3);
        ((Button) font.findViewById(R.id.ok)).performClick();
        assertEquals(28, AppSettingsHelper.INSTANCE.getPreferences(genesis).getInt("fontSize", 0));
        assertEquals(VersesActivity.class.getName(), shadowOf(genesis).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFiltersTheChapterByQueryLength() throws Exception {
        // The controller is kept, not just the activity, so the test can later drive the screen
        // through stop and restart.
        ActivityController<VersesActivity> screen = Screens.chapter(1, 1, 50, "Genesis");
        VersesActivity genesis = screen.get();
        ListView list = genesis.findViewById(android.R.id.list);
        ListAdapter adapter = rows(list, 31);
        android.widget.FilterQueryProvider filter = ((VerseCursorAdapter) adapter).getFilterQueryProvider();
        // A one-letter query still returns all 31 verses, so short queries do not narrow the
        // chapter.
        assertEquals(31, filter.runQuery("a").getCount());
        // Submitting filters on a background thread, so waitFor polls until the count drops below
        // 31.
        genesis.onQueryTextSubmit("darkness");
        Screens.waitFor(() -> adapter.getCount() < 31);
        assertTrue(adapter.getCount() > 0);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Column 4 of each remaining row holds the verse text, which must contain the query.
            assertTrue(((Cursor) adapter.getItem(i)).getString(4).contains("darkness"));
        }
        // Leaving and coming back: the loader delivers again the cursor that the filter closed.
        screen.pause().stop().restart().start().resume();
        // Idling the main looper delivers the loader's cursor, which must still show the filtered
        // verses and not an empty list.
        shadowOf(getMainLooper()).idle();
        assertTrue(list.getChildCount() > 0);
        assertTrue(((Cursor) adapter.getItem(0)).getString(4).contains("darkness"));
    }

    @Test
    public void listenQueuesTheChapterWithTheSpeechSettings() throws Exception {
        // Language and speed are written before the screen opens because the speech engine is
        // created and configured as the chapter loads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_audio_lang", "es_ES").putInt("pref_audio_speed", 15).apply();
        VersesActivity genesis = verses(1, 1, 50, "Genesis");
        rows(genesis.findViewById(android.R.id.list), 31);
        // The screen's engine is the last TextToSpeech instance built; the shadow never calls
        // onInit on its own, so the test reports SUCCESS to make the screen apply es_ES.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("es_ES", tts.getCurrentLanguage().toString());
        genesis.findViewById(R.id.sound).performClick();
        List<String> spoken = tts.getSpokenTextList();
        // 32 entries are one title, the book name and chapter, followed by the chapter's 31
        // verses.
        assertEquals(32, spoken.size());
        assertEquals("Genesis 1", spoken.get(0));
        assertEquals("In the beginning God created the heaven and the earth.", spoken.get(1));
        // A single verse is queued after the chapter as a title made of book, chapter and verse
        // number, then its text, at positions 32 and 33.
        genesis.speakVerse("Let there be light.", "3");
        assertEquals(Arrays.asList("Genesis 1 3", "Let there be light."), tts.getSpokenTextList().subList(32, 34));
    }

    @Test
    public void providerAnswersEveryUri() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals(66, count(resolver, HundredSpoke.booksUri, null, null));
        assertEquals(39, count(resolver, HundredSpoke.booksOldUri, null, null));
        assertEquals(27, count(resolver, HundredSpoke.booksNewUri, null, null));
        // For chapsUri the sortOrder argument carries the book number; 19 gives 150 chapters.
        assertEquals(150, count(resolver, HundredSpoke.chapsUri, null, "19"));
        // For versUri the selection carries the chapter, 22, and sortOrder the book, 66; the
        // chapter has 21 verses.
        assertEquals(21, count(resolver, HundredSpoke.versUri, "22", "66"));
        BibleDatabase db = Screens.database();
        // One favorite, one mark and one note each produce exactly one row in their own URI.
        db.toggleFavorite("1");
        db.setMark("2", 5);
        db.saveNote(1, 1, 3, "Light");
        assertEquals(1, count(resolver, HundredSpoke.favsUri, null, null));
        assertEquals(1, count(resolver, HundredSpoke.highUri, null, null));
        assertEquals(1, count(resolver, HundredSpoke.notsUri, null, null));
        // A path the provider does not know yields null instead of an exception.
        assertNull(resolver.query(Uri.parse("content://norvizo.study.bible.free/other"), null, null, null, null));
        db.close();
    }

    /**
     * Closes the cursor through try-with-resources; a null cursor would throw here, so only URIs
     * the provider answers are passed.
     */
    private static int count(ContentResolver resolver, Uri uri, String selection, String sortOrder) {
        try (Cursor cursor = resolver.query(uri, null, selection, null, sortOrder)) {
            return cursor.getCount();
        }
    }
}
