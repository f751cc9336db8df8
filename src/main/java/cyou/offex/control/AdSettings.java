/*
 * Checks the ad settings JSON before it is used and picks the banner unit to load. validate throws
 * an IOException with a message for the user at the first rule broken. Empty fields pass every
 * format check, so only IDs that were filled in are checked.
 */
package cyou.offex.control;

final class AdSettings {
    static final String TEST_APP = "ca-app-pub-3940256099942544~3347511713";
    static final String TEST_UNIT = "ca-app-pub-3940256099942544/6300978111";
    static final String[] EXTRA_KEYS = {
            "appOpenUnit",
            "rewardedUnit",
            "interstitialUnit",
            "rewardedInterstitialUnit",
            "nativeUnit"
    };
    static final String[] EXTRA_LABELS = {
            "App open",
            "Rewarded",
            "Interstitial",
            "Rewarded interstitial",
            "Native"
    };

    static void validate(org.json.JSONObject ads) throws java.io.IOException {
        String publisher = ads.optString("publisherId");
        String appId = ads.optString("adsAppId");
        String unit = ads.optString("bannerUnit");
        for (int index = 0; index < EXTRA_KEYS.length; index++) {
            String extra = ads.optString(EXTRA_KEYS[index]);
            // An extra unit must have the form of 16 digits, a slash, then 10 digits. When a
            // publisher is given, the unit must also start with ca-app- plus that publisher:
            // publisher pub-1234567890123456 requires ca-app-pub-1234567890123456/ followed by the
            // unit digits.
            if (!extra.isEmpty() && (!extra.matches("ca-app-pub-[0-9]{16}/[0-9]{10}")
                    || !publisher.isEmpty() && !extra.startsWith("ca-app-" + publisher + "/")))
                throw new java.io.IOException("Check the " + EXTRA_LABELS[index]
                        + " ad unit ID and publisher.");
        }
        if (!publisher.isEmpty() && !publisher.matches("pub-[0-9]{16}")) throw new java.io.IOException("Publisher ID needs pub- and 16 digits.");
        if (!appId.isEmpty() && !appId.matches("ca-app-pub-[0-9]{16}~[0-9]{10}")) throw new java.io.IOException("Enter the Android App ID with a tilde (~).");
        if (!unit.isEmpty() && !unit.matches("ca-app-pub-[0-9]{16}/[0-9]{10}")) throw new java.io.IOException("Enter a banner unit ID with a slash (/).");
        // These cross-checks run only when a publisher is set: the app ID (tilde form) and the
        // banner unit (slash form) must both sit under that publisher.
        if (!publisher.isEmpty() && (!appId.isEmpty() && !appId.startsWith("ca-app-" + publisher + "~")
                || !unit.isEmpty() && !unit.startsWith("ca-app-" + publisher + "/")))
            throw new java.io.IOException("All IDs must belong to the same publisher.");
        if (ads.optBoolean("googleAds") && ads.optBoolean("adEnabled")) throw new java.io.IOException("Choose either a sponsor or Google banners.");
        // testAds counts as true when it is missing, so only an explicit false selects live mode,
        // and live mode needs all three IDs and an app ID other than TEST_APP.
        if (ads.optBoolean("googleAds") && !ads.optBoolean("testAds", true)
                && (appId.isEmpty() || unit.isEmpty() || publisher.isEmpty() || appId.equals(TEST_APP)))
            throw new java.io.IOException("Live mode requires all three IDs from your AdMob account.");
    }

    static String unit(org.json.JSONObject ads) {
        // Gives TEST_UNIT only when Google ads and test mode are both on; every other case gives
        // an empty string, which makes Banners.drive stop early.
        if (!ads.optBoolean("googleAds")) return "";
        return ads.optBoolean("testAds", true) ? TEST_UNIT : "";
    }

    static String seller(String publisherId) {
        return "google.com, " + publisherId + ", DIRECT, f08c47fec0942fa0";
    }
}
