// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a plain box with the word
// "Ad" in place of a served banner. A load succeeds when a size and a unit are set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    final Handler main = new Handler(Looper.getMainLooper());
    AdSize size;
    String unit = "";
    AdListener listener = new AdListener() {};

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xff141a31);
        setBackgroundColor(0xffdce1ee);
    }

    public void setAdSize(AdSize value) {
        size = value;
        float density = getResources().getDisplayMetrics().density;
        setWidth(Math.round(value.width * density));
        setHeight(Math.round(value.height * density));
    }

    public void setAdUnitId(String value) {
        unit = value;
    }

    public void setAdListener(AdListener value) {
        listener = value;
    }

    /**
     * Unlike the SDK, nothing is fetched: the request is ignored, and the outcome depends only on
     * whether a size and a non-empty unit were set.
     */
    public void loadAd(AdRequest request) {
        main.post(() -> {
            if (size != null && unit != null && !unit.isEmpty()) listener.onAdLoaded();
            else listener.onAdFailedToLoad(new LoadAdError("Set the ad size and unit before loading."));
        });
    }

    public void resume() {}

    public void pause() {}

    public void destroy() {
        main.removeCallbacksAndMessages(null);
    }
}
