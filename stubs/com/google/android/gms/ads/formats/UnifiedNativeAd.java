// Stand-in for the Google Mobile Ads SDK (not served here): a native ad; none is ever created.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.MediaContent;
import java.util.List;

public abstract class UnifiedNativeAd {
    public abstract NativeAd.Image getIcon();

    public abstract List<NativeAd.Image> getImages();

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract MediaContent getMediaContent();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
