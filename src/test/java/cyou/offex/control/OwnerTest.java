/*
 * Exercises the owner's admin activity against the dataset replacement. signIn types a token into
 * the secret field, taps the sign-in button, and waits until either a snapshot has loaded or the
 * submit button is enabled again, which covers both success and refusal. The tests then edit
 * fields, publish through a confirmation dialog, and read the outcome from the status text, the
 * remote preferences cache and Hub.load(). The stale-revision case depends on two panels that were
 * both opened before a single publish.
 */
package cyou.offex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The owner's panel against the dataset server replacement. */
@RunWith(RobolectricTestRunner.class)
public class OwnerTest {

  static Owner signIn(String token) throws Exception {
    Lab.servers();
    Owner owner = Robolectric.buildActivity(Owner.class).setup().get();
    owner.secret.setText(token);
    Lab.click(owner, "Open admin panel");
    // A snapshot means the sign-in succeeded; submit being enabled again means the attempt ended
    // without one.
    Lab.until(() -> owner.snap != null || owner.submit.isEnabled());
    return owner;
  }

  static void confirm() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test public void onlyTheOwnerSignsIn() throws Exception {
    Owner guest = signIn(Lab.GUEST_TOKEN);
    assertEquals("Sign in as @studio-admin.", guest.status.getText().toString());
    // A refused token is cleared from the secret field.
    assertEquals("", guest.secret.getText().toString());
    Lab.click(guest, "Manage tokens on Hugging Face");
    // The manage-tokens link opens the Hugging Face token settings page.
    assertEquals("https://huggingface.co/settings/tokens", shadowOf(guest).getNextStartedActivity().getDataString());
    Owner stranger = signIn("hf_unknown");
    assertEquals("Access denied. Check your account and repository write permission.", stranger.status.getText().toString());
  }

  @Test public void ownerPublishesValidatedSettingsThatStudioPicksUp() throws Exception {
    // Seeds the dataset so the panel has a title to load.
    Lab.publish(Lab.settings("adTitle", "Quiet Mics"));
    Owner owner = signIn(Lab.OWNER_TOKEN);
    // This second panel holds the same revision as the first and is used at the end to attempt a
    // stale publish.
    Owner other = signIn(Lab.OWNER_TOKEN);
    assertEquals("Quiet Mics", owner.title.getText().toString());
    assertTrue(Lab.shows(owner, "Signed in as @studio-admin"));

    owner.mandatory.setChecked(true);
    Lab.click(owner, "Publish settings");
    // The check runs before any confirmation: a mandatory update without the update notice is
    // refused on the spot.
    assertEquals("Enable App update notice before requiring an update.", owner.status.getText().toString());

    owner.mandatory.setChecked(false);
    owner.updates.setChecked(true);
    owner.code.setText("9");
    owner.version.setText("9.0");
    owner.link.setText("https://studio.example/offex-9.apk");
    Lab.click(owner, "Publish settings");
    // Nothing is published until the dialog's positive button is pressed.
    confirm();
    Lab.until(() -> "Settings published".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    String cached = RuntimeEnvironment.getApplication().getSharedPreferences("remote", Context.MODE_PRIVATE).getString("config", "");
    assertEquals(9, new JSONObject(cached).getInt("versionCode"));
    // Both the local cache and the dataset now hold version code 9.
    assertEquals(9, Hub.load().data.getInt("versionCode"));

    // A panel opened before that publish holds an old revision, so its publish is refused.
    Lab.click(other, "Publish settings");
    confirm();
    Lab.until(() -> other.submit.isEnabled());
    assertEquals("Settings changed. Reopen the panel before publishing again.", other.status.getText().toString());

    Lab.online(true);
    // A studio started online fetches the newly published settings and shows the update card.
    Studio studio = Robolectric.buildActivity(Studio.class).setup().get();
    Lab.until(() -> Lab.shows(studio, "Version 9.0 available"));
  }

  @Test public void copiesTheAppAdsLineOpensTheLinksAndSignsOut() throws Exception {
    Owner owner = signIn(Lab.OWNER_TOKEN);
    Lab.click(owner, "Upload a release on Hugging Face");
    assertEquals("https://huggingface.co/datasets/" + Hub.REPO + "/upload/main", shadowOf(owner).getNextStartedActivity().getDataString());
    owner.publisher.setText("pub-123");
    Lab.click(owner, "Copy app-ads.txt line");
    // A publisher ID that is too short gets a field error instead of being copied.
    assertEquals("Enter the publisher ID first", String.valueOf(owner.publisher.getError()));
    owner.publisher.setText("pub-1234567890123456");
    Lab.click(owner, "Copy app-ads.txt line");
    ClipboardManager clipboard = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
    // The clipboard holds exactly the line that AdSettings.seller builds for that ID.
    assertEquals(AdSettings.seller("pub-1234567890123456"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    Lab.click(owner, "Sign out");
    assertTrue(owner.isFinishing());
    // Signing out finishes the activity and clears the token it held.
    assertEquals("", owner.token);
  }
}
