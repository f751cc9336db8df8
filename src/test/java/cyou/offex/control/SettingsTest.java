/*
 * Checks how Studio applies remote settings fetched from the dataset replacement at launch: the
 * lock screen while fetching or when blocked, the update and sponsor cards, the banner area and
 * the overflow menu. Each test starts online with the servers up, publishes settings, builds the
 * activity, and waits with Lab.until for the fetched values to reach the screen. menu taps the
 * overflow button and invokes a popup item by its title, which is the only way to reach the
 * menu-only actions.
 */
package cyou.offex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.MenuItemImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Remote settings as Studio fetches them from the dataset server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  static final String RELEASE = "https://studio.example/offex-9.apk";

  /**
   * Runs before every test, so each one starts online; a test that needs to be offline switches
   * off afterwards.
   */
  @Before public void online() throws Exception {
    Lab.servers();
    Lab.online(true);
  }

  static Studio launch() {
    return Robolectric.buildActivity(Studio.class).setup().get();
  }

  static boolean locked(Studio studio) {
    return studio.lockScreen.getVisibility() == View.VISIBLE;
  }

  static void menu(Studio studio, String title) {
    Lab.click(studio, "•••");
    for (int i = 0; i < ShadowPopupMenu.getLatestPopupMenu().getMenu().size(); i++) {
      MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(i);
      // The first item whose title matches is invoked and the search stops; no match fails the
      // test below.
      if (title.contentEquals(item.getTitle())) { ((MenuItemImpl) item).invoke(); return; }
    }
    throw new AssertionError("No menu item " + title);
  }

  @Test public void launchFetchUnlocksTheEditorAndCachesTheSettings() throws Exception {
    Lab.publish(Lab.settings("adTitle", "Fetched"));
    Studio studio = launch();
    // Right after setup the fetch is still running, so the lock screen shows its checking title.
    assertTrue(locked(studio));
    assertEquals("Checking app settings", studio.lockTitle.getText().toString());
    Lab.until(() -> !locked(studio));
    assertTrue(Lab.shows(studio, "Silence remover"));
    String cached = RuntimeEnvironment.getApplication().getSharedPreferences("remote", Context.MODE_PRIVATE).getString("config", "");
    // A successful fetch replaces the cached settings.
    assertEquals("Fetched", new JSONObject(cached).getString("adTitle"));
  }

  @Test public void networkRequiredLocksTheEditorWhileOffline() throws Exception {
    Lab.online(false);
    // Lab.studio both publishes and caches networkRequired, so the studio knows the rule while
    // offline without any fetch.
    Studio studio = Lab.studio(Lab.settings("networkRequired", true));
    // Waits for the fetch attempt to end first, so the lock seen next is not the checking state.
    Lab.until(() -> !studio.fetching);
    assertTrue(locked(studio));
    assertEquals("Internet connection required", studio.lockTitle.getText().toString());
    // Coming back online unlocks the editor without a relaunch, so the studio has to notice the
    // network change by itself.
    Lab.online(true);
    Lab.until(() -> !locked(studio));
  }

  @Test public void forcedUpdateLocksUntilUpdated() throws Exception {
    // With forceUpdate and a complete update block, the update becomes a lock instead of a card.
    Lab.publish(Lab.settings("updateEnabled", true, "forceUpdate", true, "versionCode", 9, "versionName", "9.0", "updateUrl", RELEASE));
    Studio studio = launch();
    Lab.until(() -> "Update required".contentEquals(studio.lockTitle.getText()));
    assertTrue(locked(studio));
    assertTrue(Lab.shows(studio, "Install version 9.0 to continue."));
    Lab.click(studio, "Update now");
    // Update now opens the published updateUrl.
    assertEquals(RELEASE, shadowOf(studio).getNextStartedActivity().getDataString());
  }

  @Test public void updateCardAndCheckForUpdates() throws Exception {
    Lab.publish(Lab.settings("updateEnabled", true, "versionCode", 9, "versionName", "9.0", "updateText", "Faster trims.", "updateUrl", RELEASE));
    Studio studio = launch();
    Lab.until(() -> Lab.shows(studio, "Version 9.0 available"));
    assertTrue(Lab.shows(studio, "Faster trims."));
    Lab.click(studio, "View update");
    assertEquals(RELEASE, shadowOf(studio).getNextStartedActivity().getDataString());
    // While the update is still published, the check toasts that an update is available.
    menu(studio, "Check for updates");
    Lab.until(() -> "Update available.".equals(ShadowToast.getTextOfLatestToast()));
    // Replacing the dataset with empty settings withdraws the update, so the next check both
    // toasts that the app is up to date and removes the card.
    Lab.publish(Hub.empty());
    menu(studio, "Check for updates");
    Lab.until(() -> "You are up to date.".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(Lab.shows(studio, "Version 9.0 available"));
  }

  @Test public void menuOpensAboutAndPrivacy() throws Exception {
    Studio studio = Lab.studio(Hub.empty());
    Lab.until(() -> !locked(studio));
    menu(studio, "About Offex Studio");
    // Both entries start Info, with different screen extras.
    assertEquals("about", shadowOf(studio).getNextStartedActivity().getStringExtra("screen"));
    menu(studio, "Privacy & support");
    assertEquals("privacy", shadowOf(studio).getNextStartedActivity().getStringExtra("screen"));
  }

  @Test public void sponsorCardLinksToTheSponsor() throws Exception {
    Lab.publish(Lab.settings("adEnabled", true, "adTitle", "Quiet Mics", "adText", "Mics that hear less.", "adUrl", "https://sponsor.example/mics"));
    Studio studio = launch();
    Lab.until(() -> Lab.shows(studio, "Quiet Mics"));
    assertTrue(Lab.shows(studio, "AD  ·  SPONSORED"));
    Lab.click(studio, "Visit sponsor");
    assertEquals("https://sponsor.example/mics", shadowOf(studio).getNextStartedActivity().getDataString());
    // Leaving the start screen for the sample hides the sponsor card.
    Lab.click(studio, "Open sample");
    assertFalse(Lab.shows(studio, "Quiet Mics"));
  }

  @Test public void testBannerShowsOnTheStartScreenOnly() throws Exception {
    Lab.publish(Lab.settings("googleAds", true, "testAds", true));
    Studio studio = launch();
    Lab.until(() -> Lab.shows(studio, "Advertisement") && Lab.shows(studio, "Ad"));
    // With testAds on, the banner loads the test unit.
    assertEquals(AdSettings.TEST_UNIT, studio.banners.loaded);
    Object first = studio.banners.view;
    menu(studio, "Ad privacy choices");
    Lab.until(() -> studio.banners.view != null && Lab.shows(studio, "Advertisement"));
    // After the ad privacy choices, a new banner view replaces the first one.
    assertNotSame(first, studio.banners.view);
    Lab.click(studio, "Open sample");
    // The banner is gone once the editor opens with the sample.
    assertFalse(Lab.shows(studio, "Advertisement"));
  }
}
