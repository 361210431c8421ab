/*
 * Shared helpers for the Robolectric tests: polling the main looper until loader-filled adapters
 * are ready, removing the header wrapper from list adapters, opening VersesActivity with the
 * extras it reads, opening the database, and building a context-menu item tied to a list row. rows
 * is built on waitFor and unwrap, and verses on chapter, so every test waits and opens screens the
 * same way.
 */
package norvizo.study.bible.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.function.BooleanSupplier;

/** Test helpers: waiting for the loaders' background queries and opening screens with extras. */
final class Screens {

    private Screens() {
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 250 times at 20 ms, about five seconds, then returns quietly even if the
        // condition never held; the caller's next assertion then reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            // The sleep lets the loader's background thread finish, and idle then runs the results
            // it posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the list's own adapter (without its header) holds this many rows. */
    static ListAdapter rows(AdapterView<?> list, int count) throws InterruptedException {
        // The adapter is unwrapped on every poll because the list may get or replace its adapter
        // only after the loader delivers.
        waitFor(() -> unwrap(list).getCount() == count);
        return unwrap(list);
    }

    static ListAdapter unwrap(AdapterView<?> list) {
        Object adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : (ListAdapter) adapter;
    }

    static VersesActivity verses(int book, int chapter, int chapters, String name) {
        return chapter(book, chapter, chapters, name).get();
    }

    static ActivityController<VersesActivity> chapter(int book, int chapter, int chapters, String name) {
        // These four extras are the ones the verse screen reads to pick the chapter and to know
        // the book's length and name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VersesActivity.class)
                .putExtra("Book", book).putExtra("Chap", chapter).putExtra("ChapQuant", chapters)
                .putExtra("BookName", name);
        // setup drives create, start and resume, so the returned controller holds a visible
        // screen.
        return Robolectric.buildActivity(VersesActivity.class, intent).setup();
    }

    static BibleDatabase database() {
        BibleDatabase db = new BibleDatabase(RuntimeEnvironment.getApplication());
        // The database must be opened before use, and callers close it themselves.
        db.open();
        return db;
    }

    /** A context-menu item chosen on this list row. */
    static MenuItem menuItem(int id, final View row, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The activity reads the row and position from this menu info, as it would from a
                // real long press; the id is 0.
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        };
    }
}
