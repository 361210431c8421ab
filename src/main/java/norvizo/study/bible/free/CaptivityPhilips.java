package norvizo.study.bible.free;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The verse text of the share picture: white letters with a dark shadow, readable on any
 * background.
 */
public class CaptivityPhilips extends AppCompatTextView {

    public CaptivityPhilips(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setShadowLayer(4f, 1f, 1f, Color.BLACK);
    }
}
