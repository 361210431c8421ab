package norvizo.study.bible.free;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The launcher: shows the permission slides still to do, then goes on to HomeActivity.
 */
public class IntroActivity extends BaseActivity {

    private final AppSettingsHelper helper = AppSettingsHelper.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Integer> steps = remainingSteps();
        if (helper.getPreferences(this).getBoolean("neverPermissions", false) || steps.isEmpty()) {
            openHome();
            return;
        }
        setContentView(R.layout.intro);
        // The welcome slide first and the finish slide last, the steps still to do between.
        List<Integer> slides = new ArrayList<>();
        slides.add(0);
        slides.addAll(steps);
        slides.add(5);
        ViewPager pager = findViewById(R.id.introPager);
        pager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT, slides));
        findViewById(R.id.introContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHome();
            }
        });
    }

    /** The slide indexes of PermissionFragment whose step is not done yet. */
    List<Integer> remainingSteps() {
        List<Integer> steps = new ArrayList<>();
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) steps.add(1);
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) steps.add(2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) steps.add(3);
        SharedPreferences prefs = helper.getPreferences(this);
        if (prefs.getInt("chinesePermission", 0) != 1) {
            for (Intent intent : helper.autostartIntents) {
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    steps.add(4);
                    break;
                }
            }
        }
        return steps;
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class).putExtra("Ref", "IntroActivity"));
        finish();
    }
}
