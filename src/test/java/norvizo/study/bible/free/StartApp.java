/*
 * Walks the first two screens under Robolectric: it builds IntroActivity, clicks Continue, builds
 * HomeActivity from the intent that click started, and waits for the books grid to fill. After
 * each screen, show prints the visible texts and saves a 480x800 PNG in target/. Native graphics
 * mode lets drawing produce real pixels.
 */
package norvizo.study.bible.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the launcher screen, then home after a tap on Continue; prints each screen's
 * texts and saves its picture in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        show(intro, "intro");
        intro.findViewById(R.id.introContinue).performClick();
        // The click only records the intent, and this call takes it, so HomeActivity is built with
        // the same extras.
        Intent next = shadowOf(intro).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        GridView books = home.findViewById(R.id.librosList);
        // Runs up to 200 rounds of 20 ms, about 4 s, idling the main looper so posted results
        // land; a grid still empty after that is shown anyway.
        for (int i = 0; i < 200 && books.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(home, "home");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs size the tree to the bitmap, so draw fills the whole picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + ":" + texts);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and target/ must exist or opening the
        // stream fails.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // Returning here also skips the whole subtree, so the output reads like " [First]
        // [Second]".
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
