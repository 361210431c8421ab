package norvizo.study.bible.free;

import static norvizo.study.bible.free.Screens.menuItem;
import static norvizo.study.bible.free.Screens.rows;
import static norvizo.study.bible.free.Screens.verses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MarksTest {

    private static String mark(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.ver_mark)).getText().toString();
    }

    @Test
    public void tapOpensTheColourSheetAColourMarksAndASecondTapClears() throws Exception {
        VersesActivity genesis = verses(1, 1, 50, "Genesis");
        ListView list = genesis.findViewById(android.R.id.list);
        rows(list, 31);
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog);
        sheet.findViewById(R.id.yellow).performClick();
        int yellow = genesis.getResources().getColor(R.color.xmultiplyDisciples);
        Screens.waitFor(() -> mark(list, 1).equals(String.valueOf(yellow)));
        assertEquals(String.valueOf(yellow), mark(list, 1));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Screens.waitFor(() -> mark(list, 1).equals("0"));
        assertEquals("0", mark(list, 1));
    }

    @Test
    public void verseMenuFavoritesMarksAndOpensTheNote() throws Exception {
        VersesActivity genesis = verses(1, 1, 50, "Genesis");
        ListView list = genesis.findViewById(android.R.id.list);
        rows(list, 31);
        View row = list.getAdapter().getView(2, null, list);
        genesis.onContextItemSelected(menuItem(R.id.fav, row, 2));
        BibleDatabase db = Screens.database();
        assertTrue(db.isFavorite("2"));
        genesis.onContextItemSelected(menuItem(R.id.mark, row, 2));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        genesis.onContextItemSelected(menuItem(R.id.note, row, 2));
        assertEquals("1:", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ver_chap)).getText().toString());
        db.close();
    }

    @Test
    public void noteDialogSavesWithItsDateAndReopensTheChapter() {
        Activity host = verses(1, 1, 50, "Genesis");
        new NoteDialog(host).updateNote(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.note_date).getVisibility());
        ((EditText) dialog.findViewById(R.id.ver_nota)).setText("  Light first  ");
        dialog.findViewById(R.id.ok).performClick();
        BibleDatabase db = Screens.database();
        assertTrue(db.getNote(1, 1, 3).matches("Light first\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        Intent reopened = shadowOf(host).getNextStartedActivity();
        assertEquals(3, reopened.getIntExtra("Ver", 0));
        assertEquals(1, reopened.getIntExtra("Chap", 0));

        new NoteDialog(host).updateNote(3);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Light first", ((EditText) again.findViewById(R.id.ver_nota)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.note_date).getVisibility());

        new NoteDialog(host).updateNote(4);
        Dialog empty = ShadowDialog.getLatestDialog();
        ((EditText) empty.findViewById(R.id.ver_nota)).setText("   ");
        empty.findViewById(R.id.ok).performClick();
        assertNull(db.getNote(1, 1, 4));
        db.close();
    }

    @Test
    public void listsShowTheirVersesAndOpenThem() throws Exception {
        BibleDatabase db = Screens.database();
        db.toggleFavorite("1");
        db.setMark("2", 0xFF90CAF9);
        db.saveNote(1, 1, 3, "Light");
        db.close();
        for (Class<? extends Activity> screen : java.util.Arrays.asList(
                FavoritesActivity.class, SayingWithin.class, NotesActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ListView list = activity.findViewById(R.id.versiculosList);
            rows(list, 1);
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("\u200EGenesis", ((TextView) row.findViewById(R.id.ver_book)).getText().toString().replace("\u2588 ", ""));
            row.performClick();
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(VersesActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(50, open.getIntExtra("ChapQuant", 0));
            assertEquals(1, open.getIntExtra("Chap", 0));
        }
    }

    @Test
    public void emptyListSaysSo() throws Exception {
        Activity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = favorites.findViewById(R.id.versiculosList);
        Screens.waitFor(() -> favorites.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("No favorites yet", ((TextView) favorites.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertEquals(0, Screens.unwrap(list).getCount());
    }

    @Test
    public void highlightedListRecoloursThroughTheSheet() throws Exception {
        BibleDatabase db = Screens.database();
        db.setMark("5", 0xFF90CAF9);
        SayingWithin highlighted = Robolectric.buildActivity(SayingWithin.class).setup().get();
        ListView list = highlighted.findViewById(R.id.versiculosList);
        rows(list, 1);
        View row = list.getAdapter().getView(1, null, list);
        highlighted.onContextItemSelected(menuItem(R.id.mark, row, 1));
        assertEquals("0", db.getVerse(5).getString(5));
        highlighted.showColorSheet("5", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.pink).performClick();
        assertEquals(highlighted.getResources().getColor(R.color.moblationShould), db.getVerse(5).getInt(5));
        db.close();
    }

    @Test
    public void markAndFavoriteToggleAndNotesKeepTheirDate() {
        BibleDatabase db = Screens.database();
        assertTrue(db.setMark("7", 42));
        assertTrue(db.setMark("7", 43));
        assertFalse(db.setMark("7", 43));
        assertEquals(0, db.getVerse(7).getInt(5));
        assertTrue(db.setMark("7", 42));
        assertFalse(db.setMark("7", 0));
        assertTrue(db.toggleFavorite("7"));
        assertFalse(db.toggleFavorite("7"));
        assertFalse(db.isFavorite("7"));
        db.saveNote(43, 3, 16, "For God so loved");
        String[] note = db.getNote(43, 3, 16).split("\\|");
        assertEquals("For God so loved", note[0]);
        assertTrue(note[1].startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date())));
        db.close();
    }
}
