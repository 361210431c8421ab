/*
 * Binds cursor columns to row views exactly as SimpleCursorAdapter does. bindView adds nothing
 * visible beyond the base binding.
 */
package norvizo.study.bible.free;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

public class VerseCursorAdapter extends SimpleCursorAdapter implements Filterable {
    public VerseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // Each row layout must have a RelativeLayout root, or this cast throws ClassCastException.
        RelativeLayout layout = (RelativeLayout) view;
    }
}
