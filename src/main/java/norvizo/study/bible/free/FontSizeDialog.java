/*
 * Shows a dialog that previews a sample verse while a seek bar sets the reading font size. The
 * size is stored in the app preferences only when OK is pressed. OK then restarts VersesActivity
 * with the caller's position extras so the chapter redraws at the new size. The database and
 * preview cursor are used only to fill the preview and are closed before setFontSize returns. The
 * listeners keep only the editor, the views and the final arguments they capture.
 */
package norvizo.study.bible.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSizeDialog {
    private final AppSettingsHelper utils = AppSettingsHelper.INSTANCE;
    SeekBar fontSeekBar;
    private Context context;
    private TextView scripture;
    private TextView verse_number;

    public FontSizeDialog(Context context) {
        this.context = context;
    }

    /**
     * The arguments are passed on unchanged, so VersesActivity reopens at the same place once a
     * size is confirmed.
     */
    public void setFontSize(final int oldverse, final int book, final int chapter,
                            final int chapterQuant, final String bookname, final int daily) {
        // Open database
        BibleDatabase db = new BibleDatabase(context);
        db.open();
        // Load a sample verse for the preview
        Cursor cursor = db.getPreviewVerse();

        SharedPreferences prefs = utils.getPreferences(context);
        final SharedPreferences.Editor prefEditor = prefs.edit();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.generation_destruction, null);

        // Dividing by scaledDensity means denser screens get a smaller pixel minimum, e.g. 4000 /
        // 2.0 gives 2000 px.
        int height = (int) (4000 / context.getResources().getDisplayMetrics().scaledDensity);
        relativeLayout.setMinimumHeight(height);

        verse_number = relativeLayout.findViewById(R.id.ver_numero_font);
        scripture = relativeLayout.findViewById(R.id.ver_texto_font);

        Button ok = relativeLayout.findViewById(R.id.ok);
        Button cancel = relativeLayout.findViewById(R.id.cancel);

        // The cursor from getPreviewVerse must already sit on a row. The text is copied into the
        // views, so closing the cursor at the end does not blank the preview.
        final String scrip = utils.localize(cursor.getString(cursor.getColumnIndex("texto")), utils.getLanguage(context));
        scripture.setText(scrip);
        verse_number.setText(cursor.getString(cursor.getColumnIndex("numero")));

        dialog.setContentView(relativeLayout);
        dialog.show();

        fontSeekBar = relativeLayout.findViewById(R.id.fontSeekBar);
        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Each seek bar step adds 4 sp to a 16 sp base: progress 0 gives 16 and progress 3
                // gives 28. The verse number is drawn 2 sp larger.
                int size = 16 + (progress * 4);

                // Only staged in the editor. Cancel, back or an outside touch writes nothing, so
                // the stored size stays as it was.
                prefEditor.putInt("fontSize", size);
                scripture.setTextSize(size);
                verse_number.setTextSize(size + 2);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // apply updates the in-memory preferences at once, so the restarted VersesActivity
                // reads the new size even before the disk write ends.
                prefEditor.apply();
                dialog.dismiss();
                Intent intent = new Intent(context,
                        VersesActivity.class);
                // CLEAR_TOP removes any activities above an existing VersesActivity, so the
                // chapter is shown again with the new size.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // context must be an Activity here, since it is cast to one below to switch off
                // the transition animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Ver", oldverse);
                intent.putExtra("Book", book);
                intent.putExtra("Chap", chapter);
                intent.putExtra("ChapQuant", chapterQuant);
                intent.putExtra("BookName", bookname);
                intent.putExtra("Daily", daily);

                // Together with the zero transition below, the chapter appears to redraw in place
                // rather than open as a new screen.
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(0, 0);

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Close cursor
        cursor.close();

        // Close database
        db.close();
    }
}
