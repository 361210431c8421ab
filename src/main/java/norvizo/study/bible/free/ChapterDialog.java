package norvizo.study.bible.free;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChapterDialog {
    private final AppSettingsHelper utils = AppSettingsHelper.INSTANCE;
    private Context context;

    public ChapterDialog(Context context) {
        this.context = context;
    }

    /**
     * Lists the book's chapters; the chosen one opens in VersesActivity at its first verse.
     */
    public void showChapterDialog(final int book, final int chapterCount, final String bookName) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.chapters, null);

        TextView title = layout.findViewById(R.id.chapterTitle);
        GridView grid = layout.findViewById(R.id.chapterGrid);
        title.setText(bookName);

        List<String> chapters = new ArrayList<>();
        for (int i = 1; i <= chapterCount; i++) {
            chapters.add(String.valueOf(i));
        }
        grid.setAdapter(new ArrayAdapter<>(context, R.layout.chapter_item, R.id.chapterNumber, chapters));

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                utils.openVerse(context, bookName, position + 1, book, 0, chapterCount, 0);
            }
        });

        dialog.setContentView(layout);
        dialog.show();
    }
}
