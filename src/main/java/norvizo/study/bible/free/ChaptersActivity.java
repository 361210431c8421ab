package norvizo.study.bible.free;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * The chapters of the book given by the extras Book and BookName; a chapter opens its verses.
 */
public class ChaptersActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private final AppSettingsHelper helper = AppSettingsHelper.INSTANCE;
    private int bookId;
    private String bookName;
    private SimpleCursorAdapter chapterAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapters);
        helper.setupWindow(this, getWindow());
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bookId = getIntent().getIntExtra("Book", 1);
        bookName = getIntent().getStringExtra("BookName");
        setTitle(bookName);
        ((TextView) findViewById(R.id.chapterTitle)).setText(R.string.chapters);
        Analytics.INSTANCE.trackScreen(this, "Chapters");

        GridView grid = findViewById(R.id.chapterGrid);
        chapterAdapter = new SimpleCursorAdapter(this, R.layout.chapter_item, null,
                new String[]{"_id"}, new int[]{R.id.chapterNumber}, 0);
        grid.setAdapter(chapterAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is the chapter number; the row count is the book's chapter count.
                helper.openVerse(ChaptersActivity.this, bookName, (int) id, bookId, 0, chapterAdapter.getCount(), 0);
            }
        });

        LoaderManager.getInstance(this).initLoader(112, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The provider reads the book id from the sort order slot.
        return new CursorLoader(this, HundredSpoke.chapsUri, null, null, null, String.valueOf(bookId));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        chapterAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        chapterAdapter.swapCursor(null);
    }
}
