// Stand-in for Google Mobile Ads (play-services-ads): a request for an ad (it carries nothing here).
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
