/*
 * Marks the app as running again in every screen's onCreate, undoing a close that shouldClose
 * would report, and makes the up arrow simply finish the screen.
 */
package norvizo.study.bible.free;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens: a screen that opens marks the app as running again, and the
 * action bar's up arrow closes the screen.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettingsHelper.INSTANCE.setRunning(this, true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
