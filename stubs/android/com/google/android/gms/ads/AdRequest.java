package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request, which carries nothing here.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
