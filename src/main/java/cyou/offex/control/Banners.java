/*
 * Shows one Google banner in a card, gated on user consent and SDK setup. drive works as a step
 * machine that each async callback calls again. It first requests consent info and shows the
 * consent form if required, then initializes MobileAds once on a background thread, then creates
 * an AdView for the desired unit. update sets the wanted unit and foreground records whether the
 * screen is visible. close sets finished so that late callbacks do nothing. The card stays hidden
 * until an ad loads.
 */
package cyou.offex.control;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class Banners {
    final Studio host;
    final com.google.android.ump.ConsentInformation consent;
    final LinearLayout card;
    final FrameLayout slot;
    AdView view;
    String desired = "";
    String loaded = "";
    boolean active;
    boolean permitted;
    boolean checking;
    boolean initializing;
    boolean ready;
    boolean finished;

    Banners(Studio studio) {
        host = studio;
        consent = com.google.android.ump.UserMessagingPlatform.getConsentInformation(studio);
        card = studio.stack();
        studio.add(studio.page, card, 24);
        LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) card.getLayoutParams();
        // Negative side margins let the card reach past the page padding.
        cardParams.leftMargin = cardParams.rightMargin = -studio.dp(21);
        card.setLayoutParams(cardParams);
        studio.label(card, "Advertisement", 12, studio.muted, false, 0).setGravity(Gravity.CENTER);
        slot = new FrameLayout(studio);
        studio.add(card, slot, 4);
        studio.show(card, false);
    }

    void update(String unit) {
        desired = unit;
        // A new unit drops the current banner so that drive builds a fresh one.
        if (!loaded.equals(unit)) clear();
        drive();
    }

    void foreground(boolean on) {
        active = on;
        if (view != null) {
            if (on) view.resume();
            else view.pause();
        }
        drive();
    }

    boolean hasChoices() {
        return consent.getPrivacyOptionsRequirementStatus()
                == com.google.android.ump.ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    void choices() {
        com.google.android.ump.UserMessagingPlatform.showPrivacyOptionsForm(host, error -> {
            if (finished) return;
            if (error != null) {
                host.toast(error.getMessage());
                return;
            }
            clear();
            permitted = consent.canRequestAds();
            drive();
        });
    }

    void drive() {
        if (!active || finished || desired.isEmpty()) return;
        // Screens narrower than 320 dp get no banner, since a standard banner is 320 dp wide.
        if (host.getResources().getConfiguration().screenWidthDp < 320) return;
        // checking makes the consent request run once per object. The call that starts it returns
        // at once, and the form callback calls drive again.
        if (!checking) {
            checking = true;
            consent.requestConsentInfoUpdate(host, new com.google.android.ump.ConsentRequestParameters.Builder().build(),
                    () -> {
                        if (finished) return;
                        com.google.android.ump.UserMessagingPlatform.loadAndShowConsentFormIfRequired(host, error -> {
                            if (finished) return;
                            permitted = error == null && consent.canRequestAds();
                            drive();
                        });
                    }, error -> permitted = false);
            return;
        }
        // Both the stored permission and the live consent state must allow ads.
        if (!permitted || !consent.canRequestAds()) return;
        if (!ready) {
            if (initializing) return;
            initializing = true;
            // initializing stops a second call from starting another setup. The completion moves
            // to the UI thread, sets ready and calls drive again.
            new Thread(() -> com.google.android.gms.ads.MobileAds.initialize(host.getApplicationContext(),
                    status -> host.runOnUiThread(() -> {
                        ready = true;
                        drive();
                    }))).start();
            return;
        }
        if (desired.equals(loaded)) return;
        clear();
        loaded = desired;
        AdView replacement = new AdView(host);
        view = replacement;
        replacement.setAdSize(AdSize.BANNER);
        replacement.setAdUnitId(loaded);
        slot.addView(replacement, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        replacement.setAdListener(new AdListener() {
            @Override public void onAdLoaded() {
                // Comparing with view ignores callbacks from a banner that clear has already
                // replaced.
                if (view == replacement && !finished) host.show(card, true);
            }
            @Override public void onAdFailedToLoad(LoadAdError error) {
                if (view == replacement) host.show(card, false);
            }
        });
        replacement.loadAd(new AdRequest.Builder().build());
    }

    void clear() {
        if (view != null) {
            slot.removeAllViews();
            view.destroy();
            view = null;
        }
        // Resetting loaded lets the next drive load desired again.
        loaded = "";
        host.show(card, false);
    }

    void close() {
        finished = true;
        clear();
    }
}
