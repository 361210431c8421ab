// Stand-in for the Google Mobile Ads SDK (not served here): a banner view that answers every request with no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Nothing is ever shown, so the size and the unit id are not kept.
    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Posts a no-fill failure to whichever listener is set when the post runs. */
    public void loadAd(AdRequest request) {
        // Unlike the real AdView, which throws IllegalStateException when no size or ad unit id
        // was set, this loads without checking either.
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener current = listener;
            if (current != null) {
                current.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Drops the listener, so no callback arrives afterwards. */
    public void destroy() {
        listener = null;
    }
}
