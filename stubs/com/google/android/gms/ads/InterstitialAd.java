// Stand-in for the Google Mobile Ads SDK (not served here): a full-screen ad that answers every request with no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    // Nothing is ever shown, so the unit id is not kept.
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Posts a no-fill failure to whichever listener is set when the post runs. */
    public void loadAd(AdRequest request) {
        // Unlike the real InterstitialAd, which throws IllegalStateException if no ad unit id was
        // set, this never checks.
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener current = listener;
            if (current != null) {
                current.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    /** Always false: no ad ever loads. */
    public boolean isLoaded() {
        return false;
    }

    /** Does nothing, since no ad is ever loaded. */
    public void show() {
    }

    /** Drops the listener, so no callback arrives after the screen is gone. */
    public void destroy(Context context) {
        listener = null;
    }
}
