// Stand-in for the Facebook Audience Network SDK (not served here): a native banner ad; never filled.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import java.util.List;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    // No ad is ever loaded, so there is nothing to register.
    public void registerViewForInteraction(View view, MediaView iconView, List<View> clickableViews) {
    }
}
