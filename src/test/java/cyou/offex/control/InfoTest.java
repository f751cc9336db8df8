/*
 * Drives the Info activity in its two screens, which the screen extra chooses between, and checks
 * where each link leads without starting anything: Robolectric records each started intent and the
 * test reads it back. The privacy screen reads the latest upload reference from the receipts
 * preferences, so the test stores one before building the activity and expects it both on screen
 * and in the deletion mail.
 */
package cyou.offex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

  @Test public void aboutPageLeadsToThePrivacyPage() {
    Info about = Robolectric.buildActivity(Info.class).setup().get();
    assertTrue(Lab.shows(about, "About the studio"));
    assertTrue(Lab.shows(about, "Silence remover"));
    Lab.click(about, "Privacy policy & support");
    // The privacy page is this same activity, started again with screen set to privacy.
    Intent next = shadowOf(about).getNextStartedActivity();
    assertEquals(Info.class.getName(), next.getComponent().getClassName());
    assertEquals("privacy", next.getStringExtra("screen"));
    Lab.click(about, "Contact Offex");
    assertEquals(Uri.parse("https://studio.example/contact"), shadowOf(about).getNextStartedActivity().getData());
  }

  @Test public void privacyPageShowsSectionsUploadReferenceAndDeletionMail() {
    // commit() writes synchronously, so the value is in place before the activity reads it during
    // setup.
    RuntimeEnvironment.getApplication().getSharedPreferences("receipts", Context.MODE_PRIVATE)
      .edit().putString("last", "offex-1234.wav").commit();
    Info privacy = Robolectric.buildActivity(Info.class, new Intent().putExtra("screen", "privacy")).setup().get();
    assertTrue(Lab.shows(privacy, "Privacy & support"));
    assertTrue(Lab.shows(privacy, "Processing on your device"));
    assertTrue(Lab.shows(privacy, "Latest upload reference\noffex-1234.wav"));
    Lab.click(privacy, "Request audio deletion");
    Intent mail = shadowOf(privacy).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    // The address is what remains of the scheme-specific part once the query is cut off.
    assertEquals("support@studio.example", mail.getData().getSchemeSpecificPart().split("\\?")[0]);
    // The reference travels in the URI's query, so it is compared in its encoded form.
    assertTrue(mail.getData().toString().contains(Uri.encode("Upload reference: offex-1234.wav")));
  }
}
