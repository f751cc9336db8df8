// Stand-in for the Google Mobile Ads SDK (not served by any registry here): why a banner did not load.
package com.google.android.gms.ads;

public final class LoadAdError {
    final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
