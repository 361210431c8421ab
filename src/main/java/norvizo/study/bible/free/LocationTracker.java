/*
 * Process-wide singleton that requests high-accuracy fused location updates and serves as its own
 * LocationCallback. startUpdates records one listener and registers the tracker with the fused
 * client. Each result goes to that listener and is then stored as FamiliesJudgments.lastLocation.
 * stopUpdates unregisters the tracker and releases the listener.
 */
package norvizo.study.bible.free;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationTracker extends LocationCallback {

    private static LocationTracker instance;

    private FusedLocationProviderClient client;
    /**
     * Always set to this tracker, so removeLocationUpdates gets the same object that was
     * registered.
     */
    private LocationCallback locationCallback;
    private LocationListener listener;

    /**
     * The annotation only silences lint. The caller must already hold a location permission, as
     * PermissionFragment checks, or the fused client throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    public void startUpdates(Context context, LocationListener listener) {
        // Each call replaces the listener; the tracker itself receives the updates, and
        // stopUpdates removes it.
        this.listener = listener;
        locationCallback = this;

        client = LocationServices.getFusedLocationProviderClient(context);
        // A null Looper delivers callbacks on the calling thread's looper, so this must be called
        // from a thread that has one, such as the main thread.
        client.requestLocationUpdates(createRequest(), locationCallback, null);
    }

    public void stopUpdates() {

        // Calling this before startUpdates, or a second time, does nothing because client is null.
        if (client != null) {

            try {
                client.removeLocationUpdates(locationCallback);
                // Cleared only when removal succeeds. After a SecurityException the client stays
                // set, so a later stopUpdates tries again.
                client = null;
            }
            catch (SecurityException e) {
                // Updates could not be removed; the listener is still released below
            }

            listener = null;
        }
    }

    //region Location Callback

    @Override
    public void onLocationResult(LocationResult locationResult) {

        if (listener != null)
            listener.onLocation(locationResult);

        if (locationResult != null) {
            FamiliesJudgments.lastLocation = locationResult.getLastLocation();
        }
    }

    //endregion

    //region Helpers

    private LocationRequest createRequest() {

        // Asks for an update about every 20 s, never more often than every 5 s, with batches
        // delayed by at most 30 s.
        LocationRequest result = LocationRequest.create();
        result.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        result.setFastestInterval(5000);
        result.setMaxWaitTime(30000);
        result.setInterval(20000);

        return result;
    }

    //endregion

    //region Singleton

    public static LocationTracker getInstance() {

        // Created lazily and shared, so a second startUpdates from anywhere replaces the first
        // listener.
        if(instance == null) {
            instance = new LocationTracker();
        }

        return instance;
    }

    //endregion

    //region Interface

    public interface LocationListener {

        void onLocation(LocationResult locationResult);
    }

    //endregion
}
