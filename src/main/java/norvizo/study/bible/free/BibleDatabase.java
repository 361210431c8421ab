/*
 * Builds and queries the Bible database: onCreate runs the seed script once and records the book
 * count, then open() must be called before any query method. Verse lists share one SELECT and a
 * LEFT JOIN to marks so each row carries its colour. Notes, headings and commentaries match verses
 * through the book's number, which getNotes maps from the book id by joining libros. Single values
 * come through text and number, which close their cursors and return null or 0 when no row
 * matches, while the Cursor methods leave closing to the caller.
 */
package norvizo.study.bible.free;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's SQLite database, created from res/raw/bible.sql: books, verses, headings and
 * commentaries, and the user's favourites, marks and notes. Notes, headings and commentaries are
 * keyed by the book's number (getBookNumber), verses by the book's id.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /** The verse columns every list binds; "mark" is 0 when the verse has no colour. */
    private static final String VERSE_COLUMNS = "v._id AS _id, v.libro AS libro, v.capitulo AS capitulo, "
            + "v.numero AS numero, v.texto AS texto, IFNULL(m.color, 0) AS mark, v.bis AS bis";
    /**
     * The LEFT JOIN keeps verses that have no mark; their m.color is NULL, which VERSE_COLUMNS
     * turns into 0.
     */
    private static final String VERSES = " FROM versiculos v LEFT JOIN marcas m ON m.verso = v._id";

    private final Context context;
    /**
     * Null until open() runs; every query method reads it, so calling one before open() throws
     * NullPointerException.
     */
    private SQLiteDatabase db;

    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The seed is read whole in 8 KB chunks before splitting, so a statement across a chunk
        // boundary stays intact.
        try (InputStream in = context.getResources().openRawResource(R.raw.bible)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // Each statement ends with ";" at the end of its line.
            for (String statement : out.toString(StandardCharsets.UTF_8.name()).split(";\\s*\n")) {
                // Blank pieces, such as text after the last ";", are skipped because execSQL
                // rejects an empty statement.
                if (!statement.trim().isEmpty()) database.execSQL(statement);
            }
        } catch (IOException e) {
            // SQLiteOpenHelper runs onCreate in a transaction, so this exception rolls back the
            // partial seed and the next open tries again.
            throw new IllegalStateException("Cannot read the Bible seed", e);
        }
        long books = DatabaseUtils.queryNumEntries(database, "libros");
        // The count is stored in the shared preferences only here, when the database is first
        // created.
        AppSettingsHelper.INSTANCE.getPreferences(context).edit().putInt("bookTotal", (int) books).apply();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public Cursor getBooks(int from, int to) {
        // Both ends are inclusive: getBooks(1, 5) returns books 1 to 5 in id order.
        return db.rawQuery("SELECT _id, nombre FROM libros WHERE _id BETWEEN ? AND ? ORDER BY _id",
                args(from, to));
    }

    /** One row per chapter of the book, its number in "_id". */
    public Cursor getChapters(int book) {
        // Counts from 1 to the book's chapter total, so a book with 3 chapters gives rows 1, 2, 3;
        // the > 0 guard gives no rows for an unknown book or one with 0 chapters.
        return db.rawQuery("WITH RECURSIVE c(n) AS (SELECT 1 WHERE (SELECT capitulos FROM libros WHERE _id = ?) > 0"
                + " UNION ALL SELECT n + 1 FROM c WHERE n < (SELECT capitulos FROM libros WHERE _id = ?))"
                + " SELECT n AS _id FROM c", args(book, book));
    }

    public Cursor getVerses(int book, int chapter) {
        return db.rawQuery("SELECT " + VERSE_COLUMNS + VERSES + " WHERE v.libro = ? AND v.capitulo = ? ORDER BY v.numero",
                args(book, chapter));
    }

    public Cursor searchVerses(int book, int chapter, String query) {
        // The query is wrapped in "%", so it matches anywhere in the text; "%" or "_" typed by the
        // user also act as wildcards, and SQLite's LIKE ignores case only for ASCII letters.
        return db.rawQuery("SELECT " + VERSE_COLUMNS + VERSES
                        + " WHERE v.libro = ? AND v.capitulo = ? AND v.texto LIKE ? ORDER BY v.numero",
                new String[]{String.valueOf(book), String.valueOf(chapter), "%" + query + "%"});
    }

    public Cursor getFavorites() {
        return db.rawQuery("SELECT " + VERSE_COLUMNS + VERSES + " JOIN favoritos f ON f.verso = v._id ORDER BY v._id", null);
    }

    public Cursor getHighlights() {
        // Comparing with NULL is never true, so unmarked verses from the LEFT JOIN are left out
        // along with colour 0.
        return db.rawQuery("SELECT " + VERSE_COLUMNS + VERSES + " WHERE m.color <> 0 ORDER BY v._id", null);
    }

    public Cursor getNotes() {
        // Dates are stored as "yyyy-MM-dd HH:mm", so ordering the text descending lists the newest
        // notes first.
        return db.rawQuery("SELECT " + VERSE_COLUMNS + ", n.notas AS notas, n.date AS date" + VERSES
                + " JOIN libros b ON b._id = v.libro JOIN notas n ON n.libro = b.numero"
                + " AND n.capitulo = v.capitulo AND n.numero = v.numero ORDER BY n.date DESC", null);
    }

    /** The verse with this row id, already on its row. */
    public Cursor getVerse(int rowId) {
        Cursor cursor = db.rawQuery("SELECT " + VERSE_COLUMNS + VERSES + " WHERE v._id = ?", args(rowId));
        // When no verse has this id the cursor has no current row, and reading a column throws.
        cursor.moveToFirst();
        return cursor;
    }

    /** The first verse of the Bible, already on its row: the font-size preview. */
    public Cursor getPreviewVerse() {
        Cursor cursor = db.rawQuery("SELECT " + VERSE_COLUMNS + VERSES + " ORDER BY v._id LIMIT 1", null);
        cursor.moveToFirst();
        return cursor;
    }

    public String getBookName(int book) {
        return text("SELECT nombre FROM libros WHERE _id = ?", args(book));
    }

    public int getChapterCount(int book) {
        return number("SELECT capitulos FROM libros WHERE _id = ?", args(book));
    }

    /** The number that notes, headings and commentaries of this book are keyed by. */
    public int getBookNumber(int book) {
        // 0 when the book id is unknown, which matches no note, heading or commentary.
        return number("SELECT numero FROM libros WHERE _id = ?", args(book));
    }

    /** "text|date", or null when the verse has no note. */
    public String getNote(int bookNumber, int chapter, int verse) {
        // If the stored date is NULL, the concatenation is NULL too, and the note reads as
        // missing.
        return text("SELECT notas || '|' || date FROM notas WHERE libro = ? AND capitulo = ? AND numero = ?",
                args(bookNumber, chapter, verse));
    }

    public void saveNote(int bookNumber, int chapter, int verse, String note) {
        ContentValues values = new ContentValues();
        values.put("libro", bookNumber);
        values.put("capitulo", chapter);
        values.put("numero", verse);
        values.put("notas", note);
        // Locale.US keeps ASCII digits, so AppSettingsHelper.formatDate can parse the date back.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        // A row that conflicts with an existing key is replaced, not rejected, so saving again
        // overwrites the note and its date.
        db.insertWithOnConflict("notas", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getHeading(int bookNumber, int chapter, int verse) {
        return text("SELECT texto FROM titulos WHERE libro = ? AND capitulo = ? AND numero = ?",
                args(bookNumber, chapter, verse));
    }

    public String getCommentary(int bookNumber, int chapter, int verse) {
        return text("SELECT texto FROM comentarios WHERE libro = ? AND capitulo = ? AND numero = ?",
                args(bookNumber, chapter, verse));
    }

    public boolean isFavorite(String verseId) {
        return number("SELECT COUNT(*) FROM favoritos WHERE verso = ?", new String[]{verseId}) > 0;
    }

    /** Adds the verse to the favourites, or removes it; true when it was added. */
    public boolean toggleFavorite(String verseId) {
        // Checks and then changes in two separate statements, so the result is true only when this
        // call added the row.
        if (isFavorite(verseId)) {
            db.delete("favoritos", "verso = ?", new String[]{verseId});
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("verso", verseId);
        db.insert("favoritos", null, values);
        return true;
    }

    /**
     * Gives the verse this colour; 0, or the colour it already has, clears the mark. True when the
     * colour was set, false when the mark was cleared.
     */
    public boolean setMark(String verseId, int color) {
        // Counts a row only when the verse already has this exact colour: with colour 5,
        // setMark(id, 5) clears it and returns false, while setMark(id, 7) sets 7 and returns
        // true.
        boolean same = number("SELECT COUNT(*) FROM marcas WHERE verso = ? AND color = ?",
                new String[]{verseId, String.valueOf(color)}) > 0;
        if (color == 0 || same) {
            db.delete("marcas", "verso = ?", new String[]{verseId});
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("verso", verseId);
        values.put("color", color);
        // The old row is replaced when the insert conflicts, so the verse keeps one mark per key.
        db.insertWithOnConflict("marcas", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /** A random verse: verse number, book id, chapter, book name, text; empty when there is none. */
    public ArrayList<String> getDailyVerse() {
        // ORDER BY RANDOM() sorts every verse to pick one; all five columns come back as strings
        // through verseRow.
        return verseRow("SELECT v.numero, v.libro, v.capitulo, b.nombre, v.texto FROM versiculos v"
                + " JOIN libros b ON b._id = v.libro ORDER BY RANDOM() LIMIT 1", null);
    }

    /**
     * The first verse of the chapter last read ("lastBook" and "last" + its display name), else the first
     * verse of the Bible; in the order of getDailyVerse.
     */
    public ArrayList<String> getLastReadVerse() {
        SharedPreferences prefs = AppSettingsHelper.INSTANCE.getPreferences(context);
        // A missing "lastBook" reads as 0, which matches no book, so the name is null and the
        // fallback below is used.
        int book = prefs.getInt("lastBook", 0);
        // The name is localized because the "last" preference key was built from the displayed
        // name, direction mark included.
        String name = AppSettingsHelper.INSTANCE.localize(getBookName(book), AppSettingsHelper.INSTANCE.getLanguage(context));
        String chapter = name == null ? "1" : prefs.getString("last" + name, "1");
        String query = "SELECT v.numero, v.libro, v.capitulo, b.nombre, v.texto FROM versiculos v"
                + " JOIN libros b ON b._id = v.libro";
        // For example, "lastBook" 3 and "last" plus its name giving "5" return the first verse of
        // chapter 5 of book 3.
        ArrayList<String> verse = verseRow(query + " WHERE v.libro = ? AND v.capitulo = ? ORDER BY v.numero LIMIT 1",
                new String[]{String.valueOf(book), chapter});
        // An empty result falls back to the first verse by row id, so the list is empty only when
        // the verse table is empty.
        return verse.isEmpty() ? verseRow(query + " ORDER BY v._id LIMIT 1", null) : verse;
    }

    private ArrayList<String> verseRow(String sql, String[] selectionArgs) {
        ArrayList<String> row = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            if (cursor.moveToFirst()) {
                // Every column is read as a string, so numeric columns come back as their text
                // form.
                for (int i = 0; i < cursor.getColumnCount(); i++) row.add(cursor.getString(i));
            }
        }
        return row;
    }

    private String text(String sql, String[] selectionArgs) {
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            // try-with-resources closes the cursor on both the found and not-found paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private int number(String sql, String[] selectionArgs) {
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            // COUNT queries always return a row, so 0 here means either no match or no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private static String[] args(int... values) {
        String[] result = new String[values.length];
        // rawQuery binds only strings, so every int argument is turned to its decimal text.
        for (int i = 0; i < values.length; i++) result[i] = String.valueOf(values[i]);
        return result;
    }
}
