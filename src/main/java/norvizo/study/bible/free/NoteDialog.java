/*
 * Shows one verse with its book name, chapter and number, plus an editable note read from the
 * database. Saving a non-empty note stores it and opens VersesActivity at that verse. The database
 * is held in a field and the verse cursor stays open while the dialog is shown. The note is read
 * and saved under the book number from getBookNumber, while the book name and chapter count use
 * the row's own book value.
 */
package norvizo.study.bible.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class NoteDialog {
    private final AppSettingsHelper utils = AppSettingsHelper.INSTANCE;
    private Context context;
    private EditText input;
    private BibleDatabase db;

    public NoteDialog(Context context) {
        this.context = context;
    }

    /**
     * Opens its own database for this dialog; OK, Cancel, back and a touch outside close both the
     * cursor and the database opened here.
     */
    public void updateNote(final int rowId) {
        // Kept in a field so the OK handler and the cancel listener can close it after updateNote
        // has returned.
        db = new BibleDatabase(context);
        db.open();

        final Cursor cursor = db.getVerse(rowId);

        utils.getPreferences(context);
        final String appLang = utils.getLanguage(context);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        ScrollView scrollbar = (ScrollView) inflater.inflate(R.layout.offering_writing, null);

        // Set a custom min height to our dialog
        int height = (int) (3000f / context.getResources().getDisplayMetrics().scaledDensity);
        scrollbar.setMinimumHeight(height);

        // The cursor must be on a row. "libro" must hold digits, as must chapter and verse when
        // parsed below, or parseInt throws NumberFormatException.
        final String verse = cursor.getString(cursor.getColumnIndex("numero"));
        final int book = Integer.parseInt(cursor.getString(cursor.getColumnIndex("libro")));
        final String chapter = cursor.getString(cursor.getColumnIndex("capitulo"));
        final String bookname = utils.localize(db.getBookName(book), appLang);

        int bookNumber = db.getBookNumber(book);
        final String scripture = utils.localize(cursor.getString(cursor.getColumnIndex("texto")), appLang);

        String note = db.getNote(bookNumber, Integer.parseInt(chapter), Integer.parseInt(verse));

        TextView scrip = scrollbar.findViewById(R.id.ver_texto);
        TextView ver = scrollbar.findViewById(R.id.ver_num);
        TextView chap = scrollbar.findViewById(R.id.ver_chap);
        TextView book_name = scrollbar.findViewById(R.id.ver_book);
        input = scrollbar.findViewById(R.id.ver_nota);
        final TextView date = scrollbar.findViewById(R.id.note_date);
        Button ok = scrollbar.findViewById(R.id.ok);
        Button cancel = scrollbar.findViewById(R.id.cancel);

        book_name.setText(bookname);
        chap.setText(chapter + ":");
        ver.setText(verse);
        scrip.setText(scripture);

        if (note != null) {
            // Stored notes are read as text, a pipe, then a date. The pipe is escaped because
            // split takes a regex. For "Pray daily|<date>", the first part fills the input and the
            // second is formatted by formatDate.
            String data[] = note.split("\\|");
            input.setText(data[0]);
            date.setText("(" + utils.formatDate(data[1]) + ")");
        } else date.setVisibility(View.GONE);

        dialog.setContentView(scrollbar);
        // Fires for back, an outside touch and the Cancel button's dialog.cancel(), but not for
        // dismiss(). That is why OK closes the cursor and database itself.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                cursor.close();
                db.close();
            }
        });
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String newtext = input.getText().toString().trim();

                // Blank or whitespace-only input saves nothing and leaves any existing note as it
                // is. The dialog still closes, without reopening the chapter.
                if (!newtext.equals("")) {
                    // Call update method
                    db.saveNote(bookNumber, Integer.parseInt(chapter), Integer.parseInt(verse), newtext);
                    Intent intent = new Intent(context, VersesActivity.class);
                    intent.putExtra("Book", book);
                    intent.putExtra("Chap", Integer.parseInt(chapter));
                    // Read while the database is still open, since it is closed only after this
                    // block.
                    intent.putExtra("ChapQuant", db.getChapterCount(book));
                    intent.putExtra("BookName", bookname);
                    intent.putExtra("Ver", Integer.parseInt(verse));
                    // No flags are set, so a new VersesActivity opens on top. The cast below
                    // requires context to be an Activity.
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }

                dialog.dismiss();
                cursor.close();
                db.close();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel() rather than dismiss(), so the cancel listener releases the cursor and
                // the database.
                dialog.cancel();
            }
        });
    }
}
