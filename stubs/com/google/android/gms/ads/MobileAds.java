// Stand-in for the Google Mobile Ads SDK (not served by any registry here): initialization completes at once.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public interface InitializationStatus {}

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once on the caller's thread, whereas the SDK completes asynchronously.
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
