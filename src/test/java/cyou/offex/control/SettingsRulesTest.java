/*
 * Passes Hub.validate settings built from Hub.empty() with a few fields replaced, and compares the
 * exact message it throws, so each case changes one thing in an otherwise acceptable object.
 * refusal wraps assertThrows and returns the message, and the test fails if validation passes. The
 * constants are well-formed ad IDs that share one publisher number: the app ID takes a tilde and
 * the unit ID a slash.
 */
package cyou.offex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The checks that every published or fetched settings object passes. */
public class SettingsRulesTest {
  static final String PUBLISHER = "pub-1234567890123456";
  static final String APP = "ca-app-pub-1234567890123456~1234567890";
  static final String UNIT = "ca-app-pub-1234567890123456/1234567890";

  static String refusal(JSONObject settings) {
    // Any Exception type counts; only the message is compared.
    return assertThrows(Exception.class, () -> Hub.validate(settings)).getMessage();
  }

  @Test public void adIdsMustBeWellFormedAndShareOnePublisher() throws Exception {
    // The well-formed set passes without throwing.
    Hub.validate(Lab.settings("publisherId", PUBLISHER, "adsAppId", APP, "bannerUnit", UNIT, "nativeUnit", UNIT));
    assertEquals("Publisher ID needs pub- and 16 digits.", refusal(Lab.settings("publisherId", "pub-12")));
    assertEquals("Enter the Android App ID with a tilde (~).", refusal(Lab.settings("adsAppId", UNIT)));
    assertEquals("Enter a banner unit ID with a slash (/).", refusal(Lab.settings("bannerUnit", APP)));
    // The unit's digits differ from the publisher ID's, so the two do not count as the same
    // publisher.
    assertEquals("All IDs must belong to the same publisher.",
      refusal(Lab.settings("publisherId", PUBLISHER, "bannerUnit", "ca-app-pub-6543210987654321/1234567890")));
    // A bad extra unit is named first, even when the publisher is bad too.
    assertEquals("Check the Rewarded ad unit ID and publisher.", refusal(Lab.settings("publisherId", "pub-1", "rewardedUnit", APP)));
  }

  @Test public void liveGoogleAdsNeedAllThreeOwnIdsAndNoSponsor() throws Exception {
    assertEquals("Choose either a sponsor or Google banners.", refusal(Lab.settings("googleAds", true, "adEnabled", true,
      "adTitle", "Mics", "adUrl", "https://sponsor.example")));
    // With testAds false and none of the three IDs present, live mode is refused.
    assertEquals("Live mode requires all three IDs from your AdMob account.", refusal(Lab.settings("googleAds", true, "testAds", false)));
    // The test app and unit IDs from AdSettings, even alongside a publisher ID, do not count as
    // IDs of one's own.
    assertEquals("Live mode requires all three IDs from your AdMob account.", refusal(Lab.settings("googleAds", true, "testAds", false,
      "publisherId", "pub-3940256099942544", "adsAppId", AdSettings.TEST_APP, "bannerUnit", AdSettings.TEST_UNIT)));
    JSONObject live = Lab.settings("googleAds", true, "testAds", false, "publisherId", PUBLISHER, "adsAppId", APP, "bannerUnit", UNIT);
    Hub.validate(live);
    assertEquals("", AdSettings.unit(live));
    // With only googleAds set, the unit is AdSettings.TEST_UNIT.
    assertEquals(AdSettings.TEST_UNIT, AdSettings.unit(Lab.settings("googleAds", true)));
  }

  @Test public void sponsorAndUpdateNeedTheirFieldsAndHttpsLinks() throws Exception {
    assertEquals("Add a sponsor name and a valid HTTPS destination.",
      refusal(Lab.settings("adEnabled", true, "adTitle", "Mics", "adUrl", "http://sponsor.example")));
    // A blank sponsor name fails with the same message as a plain http link.
    assertEquals("Add a sponsor name and a valid HTTPS destination.",
      refusal(Lab.settings("adEnabled", true, "adTitle", " ", "adUrl", "https://sponsor.example")));
    assertEquals("Enter a positive release code, version name and HTTPS download link.",
      refusal(Lab.settings("updateEnabled", true, "versionCode", 0, "versionName", "9.0", "updateUrl", "https://studio.example")));
    // Schema 2 is refused outright.
    assertEquals("Unsupported settings version.", refusal(Lab.settings("schema", 2)));
    JSONObject partial = Hub.empty();
    partial.remove("adEnabled");
    // Removing a required key gives a message that names that key.
    assertTrue(refusal(partial).contains("adEnabled"));
    // A URL carrying user info and one with no host are refused; the scheme is matched regardless
    // of case.
    assertFalse(Hub.https("https://user@studio.example/"));
    assertFalse(Hub.https("https:///path"));
    assertTrue(Hub.https("HTTPS://studio.example/a"));
  }
}
