/*
 * One slide of the intro pager. The slide index picks a title, description, icon and background
 * from parallel arrays. The title id then decides what the slide asks for: location, phone state,
 * overlay drawing or an autostart settings screen. A tap on the icon or the allow button runs
 * goToStep for the slide. When the slide becomes visible, handleSetupStep runs for the step stored
 * in the FamiliesJudgments application, and the slide's title id is saved there as the page index.
 * Results come back through EasyPermissions callbacks, LocationTracker and onActivityResult.
 */
package norvizo.study.bible.free;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionFragment extends Fragment implements EasyPermissions.PermissionCallbacks, LocationTracker.LocationListener {

    /**
     * The four arrays are parallel and indexed by slide index 0 to 5. Index 0 is the introduction
     * slide and 5 the finish slide.
     */
    private static final int[] titleResIds = {

            R.string.permissions_subtitle,
            R.string.location_title,
            R.string.phone_state_title,
            R.string.overlay_title,
            R.string.autostart_title,
            R.string.finish_title
    };

    private static final int[] descResIds = {

            R.string.permissions_desc,
            R.string.location_desc,
            R.string.phone_state_desc,
            R.string.overlay_desc,
            R.string.autostart_desc,
            R.string.finish_desc
    };

    private static final int[] iconResIds = {

            R.drawable.ic_list,
            R.drawable.ic_location,
            R.drawable.ic_phone_state,
            R.drawable.ic_overlay,
            R.drawable.ic_start,
            R.drawable.ic_checked
    };

    private static final int[] backgroundResIds = {

            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg
    };

    private final Analytics analytics = Analytics.INSTANCE;
    private final AppSettingsHelper settings = AppSettingsHelper.INSTANCE;

    /**
     * Holds a string resource id, the title of the slide last recorded in the application, not a
     * pager position. 0 matches no step.
     */
    private int currentStep = 0;
    private SharedPreferences prefs;
    private Context appContext;

    private int slideIndex;

    private final ActivityHandler handler = new ActivityHandler(this);
    private Runnable pendingRunnable;

    private LocationTracker locationTracker;

    /**
     * Arguments go in the bundle so they survive when the state adapter recreates the fragment.
     */
    public static PermissionFragment newInstance(int slideIndex, int slideQuantity) {

        PermissionFragment fragment = new PermissionFragment();

        Bundle args = new Bundle();
        args.putInt("slider-position", slideIndex);
        args.putInt("slider-quantity", slideQuantity);

        fragment.setArguments(args);

        return fragment;
    }

    //region Android Callbacks

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment's context is its host activity, which the AlertDialog built below needs.
        appContext = getContext();

        if(appContext != null) {
            prefs = settings.getPreferences(appContext);
        }

        // The cast requires FamiliesJudgments to be the application class.
        currentStep = ((FamiliesJudgments) requireActivity().getApplication()).getPageIndex();

        if (getArguments() != null) {
            // A missing argument leaves slideIndex at 0, the introduction slide.
            slideIndex = getArguments().getInt("slider-position");
            getArguments().getInt("slider-quantity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.statutes_fathers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackground(requireActivity().getDrawable(backgroundResIds[slideIndex]));

        TextView subTitle = view.findViewById(R.id.subTitle);
        TextView description = view.findViewById(R.id.description);
        ImageView logoIcon = view.findViewById(R.id.logoIcon);

        subTitle.setText(titleResIds[slideIndex]);
        description.setText(descResIds[slideIndex]);
        logoIcon.setImageResource(iconResIds[slideIndex]);

        final TextView allowButton = view.findViewById(R.id.allowButton);

        if (allowButton != null) {

            // Chosen by title id: the introduction slide hides the button, and the finish slide
            // turns it into the "never" button.
            if (titleResIds[slideIndex] == R.string.permissions_subtitle) {
                allowButton.setVisibility(View.GONE);
            } else if (titleResIds[slideIndex] == R.string.finish_title) {
                allowButton.setText(getString(R.string.never_permission));
            }
        }

        if (allowButton != null) {

            allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Both strings come from resources, so the comparison holds in every language.
                    // Only the finish slide takes this branch, while the others run their setup
                    // step.
                    if (allowButton.getText().toString().equals(appContext.getText(R.string.never_permission).toString())) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext,
                                R.style.popupRationaleStyle);

                        builder.setTitle(appContext.getString(R.string.are_you_sure));
                        builder.setMessage(appContext.getString(R.string.never_permission_body));

                        // Not cancelable, so the user must answer. "No" just closes the dialog.
                        builder.setCancelable(false);

                        builder.setPositiveButton(appContext.getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (prefs != null) {
                                    // "Yes" only stores the flag and logs the event, and the slide
                                    // stays where it is.
                                    prefs.edit().putBoolean("neverPermissions", true).apply();
                                }

                                analytics.trackEvent(appContext, "Intro", "Click", "Never permissions");
                            }
                        });

                        builder.setNegativeButton(appContext.getString(R.string.exit_no), null);
                        builder.show();
                    } else {
                        goToStep(slideIndex);
                    }
                }
            });
        }

        logoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Works on every slide. For the introduction and finish slides goToStep matches no
                // case and does nothing.
                goToStep(slideIndex);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the result into onPermissionsGranted or onPermissionsDenied on
        // this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(pendingRunnable);

        // Runs whenever this slide is destroyed, including when the state pager removes an
        // off-screen slide, so the shared step falls back to 0.
        currentStep = 0;
        ((FamiliesJudgments) requireActivity().getApplication()).setPageIndex(currentStep);
    }

    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (locationTracker != null) {

            // The tracker is a singleton, so this stops updates for the whole app, not just this
            // slide.
            locationTracker.stopUpdates();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager calls this with true when the slide becomes the current page. The introduction
        // slide, index 0, skips all of it.
        if (isVisibleToUser) {

            boolean slideSelected = slideIndex > 0;

            if (slideSelected) {

                // Runs the step whose id was read in onCreate, not necessarily this slide's own
                // step.
                handleSetupStep(currentStep);

                // Records this slide's title id so fragments created later start from it. The
                // finish slide falls to default and leaves the index unchanged.
                switch (titleResIds[slideIndex]) {

                    case R.string.location_title:
                        ((FamiliesJudgments) requireActivity().getApplication()).setPageIndex(R.string.location_title);
                        break;
                    case R.string.overlay_title:
                        ((FamiliesJudgments) requireActivity().getApplication()).setPageIndex(R.string.overlay_title);
                        break;
                    case R.string.autostart_title:
                        ((FamiliesJudgments) requireActivity().getApplication()).setPageIndex(R.string.autostart_title);
                        break;
                    case R.string.phone_state_title:
                        ((FamiliesJudgments) requireActivity().getApplication()).setPageIndex(R.string.phone_state_title);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //endregion

    //region Permissions

    private void requestLocationPermission() {

        // Only coarse location is asked for. If it is already granted, updates start at once.
        // Otherwise request code 25 is used, and its grant callback calls this method again, which
        // then starts the tracker.
        String perm = Manifest.permission.ACCESS_COARSE_LOCATION;
        if (EasyPermissions.hasPermissions(appContext, perm)) {

            locationTracker = LocationTracker.getInstance();
            locationTracker.startUpdates(appContext, this);

        } else {

            EasyPermissions.requestPermissions(
                    settings.createPermissionRequest(appContext, this, 25, perm));
        }
    }

    private void requestPhoneStatePermission() {

        String perm = Manifest.permission.READ_PHONE_STATE;
        // Nothing happens when the permission is already held. Request code 35 ties the result to
        // the phone state events.
        if (!EasyPermissions.hasPermissions(appContext, perm)) {

            EasyPermissions.requestPermissions(
                    settings.createPermissionRequest(appContext, this, 35, perm));
        }
    }

    // Permissions denied
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Any other request code gets only the toast below.
        switch (requestCode) {

            case 25:
                analytics.trackEvent(appContext, "Permission", "Location", "Denied");
                break;
            case 35:
                analytics.trackEvent(appContext, "Permission", "State", "Denied");
                break;
        }

        Toast.makeText(appContext, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    // Permissions granted
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        switch (requestCode) {

            case 25:
                // Calls back in so the now granted permission starts location updates.
                requestLocationPermission();
                analytics.trackEvent(appContext, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.trackEvent(appContext, "Permission", "State", "Granted");
                break;
        }
    }

    //endregion

    //region Setup Steps

    public void goToStep(int slideIndex) {

        handler.removeCallbacks(pendingRunnable);

        // Switches on the slide's title, so the introduction and finish slides match no case.
        switch (titleResIds[slideIndex]) {

            case R.string.location_title:
                requestLocationPermission();
                break;
            case R.string.overlay_title:

                // Logged as granted only when requestOverlayPermission returns true.
                if (settings.requestOverlayPermission(appContext, this))
                    analytics.trackEvent(appContext, "Permission", "Overlay", "Granted");
                break;
            case R.string.autostart_title:

                // Tries the intents in order and launches the first one that resolves to an
                // activity. It records both preference flags and then stops. If none resolve,
                // nothing happens.
                for (Intent intent : settings.autostartIntents) {

                    if (appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

                        startActivity(intent);

                        if (prefs != null) {
                            prefs.edit().putInt("chinesePermission", 1).apply();
                        }

                        PreferenceManager.getDefaultSharedPreferences(appContext).
                                edit().putBoolean("pref_perm_autostart", true).apply();

                        // Leaves only the for loop. The break after it leaves the switch.
                        break;
                    }

                }
                break;
            case R.string.phone_state_title:
                requestPhoneStatePermission();
                break;
        }
    }


    /**
     * Same steps as goToStep but keyed by the stored title id rather than the slide index, and
     * without the overlay event.
     */
    private void handleSetupStep(int step) {

        switch (step) {

            case R.string.location_title:
                requestLocationPermission();
                break;
            case R.string.overlay_title:
                settings.requestOverlayPermission(appContext, this);
                break;
            case R.string.autostart_title:

                for (Intent intent : settings.autostartIntents) {

                    if (appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

                        startActivity(intent);

                        if (prefs != null) {
                            prefs.edit().putInt("chinesePermission", 1).apply();
                        }

                        PreferenceManager.getDefaultSharedPreferences(appContext).
                                edit().putBoolean("pref_perm_autostart", true).apply();

                        break;
                    }

                }
                break;
            case R.string.phone_state_title:
                requestPhoneStatePermission();
                break;
        }
    }

    //endregion

    //region Located Callback

    @Override
    public void onLocation(LocationResult locationResult) {

        // Null results are ignored, so the last known location is kept.
        if (locationResult != null) {
            FamiliesJudgments.lastLocation = locationResult.getLastLocation();
        }
    }

    //endregion

    //region Activity Result

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Overlay permission exists only from API 23, so older devices never see the toast. The
        // check runs for every activity result this fragment receives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(appContext.getApplicationContext())) {
                Toast.makeText(appContext, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
            }
        }
    }

    //endregion

    private static class ActivityHandler extends Handler {

        public ActivityHandler(PermissionFragment step) {

            WeakReference<PermissionFragment> weakRef = new WeakReference<>(step);
        }
    }
}
