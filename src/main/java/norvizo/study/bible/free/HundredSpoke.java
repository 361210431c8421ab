/*
 * Read-only content provider over BibleDatabase: query maps each of eight content URIs to a
 * numeric code and then to one database getter, returning its cursor, or null for an unknown URI.
 * Insert, delete, update and getType do nothing. The chapter and verse URIs take their integer
 * keys through the sortOrder and selection arguments rather than as SQL, so callers must put
 * numeric strings there.
 */
package norvizo.study.bible.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class HundredSpoke extends ContentProvider {

    public static final Uri booksUri = Uri.parse("content://norvizo.study.bible.free/books");
    public static final Uri chapsUri = Uri.parse("content://norvizo.study.bible.free/chaps");
    public static final Uri versUri = Uri.parse("content://norvizo.study.bible.free/vers");
    public static final Uri favsUri = Uri.parse("content://norvizo.study.bible.free/favs");
    public static final Uri notsUri = Uri.parse("content://norvizo.study.bible.free/nots");
    public static final Uri highUri = Uri.parse("content://norvizo.study.bible.free/high");
    public static final Uri booksOldUri = Uri.parse("content://norvizo.study.bible.free/books_old");
    public static final Uri booksNewUri = Uri.parse("content://norvizo.study.bible.free/books_new");

    /**
     * Refreshed from the last_nt_book string on every query; books up to it go to books_old and
     * the rest to books_new.
     */
    public static int lastOldBook;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The codes are not in path order (high is 8, books_old 6, books_new 7); the switch in
        // query keys on these numbers.
        uriMatcher.addURI("norvizo.study.bible.free", "books", 1);
        uriMatcher.addURI("norvizo.study.bible.free", "chaps", 2);
        uriMatcher.addURI("norvizo.study.bible.free", "vers", 3);
        uriMatcher.addURI("norvizo.study.bible.free", "favs", 4);
        uriMatcher.addURI("norvizo.study.bible.free", "nots", 5);
        uriMatcher.addURI("norvizo.study.bible.free", "high", 8);
        uriMatcher.addURI("norvizo.study.bible.free", "books_old", 6);
        uriMatcher.addURI("norvizo.study.bible.free", "books_new", 7);
    }

    BibleDatabase dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new BibleDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int uriType = uriMatcher.match(uri);
        // Parsed on every call, so a non-numeric resource throws NumberFormatException here.
        lastOldBook = Integer.parseInt(FamiliesJudgments.getAppContext().getString(R.string.last_nt_book));

        // Opened on every query before any getter runs; the provider never closes it.
        dbHelper.open();

        Cursor cursor;

        switch (uriType) {
            case 1: cursor = dbHelper.getBooks(0, 100); break;
            // sortOrder carries a book id, so "1" gives getChapters(1); a null or non-numeric
            // value throws NumberFormatException.
            case 2: cursor = dbHelper.getChapters(Integer.valueOf(sortOrder)); break;
            // sortOrder and selection carry two integers, passed to getVerses in that order.
            case 3: cursor = dbHelper.getVerses(Integer.valueOf(sortOrder),
                    Integer.valueOf(selection)); break;
            case 4: cursor = dbHelper.getFavorites(); break;
            case 5: cursor = dbHelper.getNotes(); break;
            // With last_nt_book = 39, books_old calls getBooks(0, 39) and books_new calls
            // getBooks(40, 100).
            case 6: cursor = dbHelper.getBooks(0, lastOldBook); break;
            // Starts one past lastOldBook so it begins where books_old stops.
            case 7: cursor = dbHelper.getBooks(lastOldBook + 1, 100); break;
            case 8: cursor = dbHelper.getHighlights(); break;
            // An unmatched URI yields a null cursor rather than an exception.
            default: cursor = null; break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report 0 rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
