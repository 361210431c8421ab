// Stand-in for the Google Mobile Ads SDK (not served here): an ad request, which carries nothing.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        // No request is ever sent, so the location is not kept.
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
