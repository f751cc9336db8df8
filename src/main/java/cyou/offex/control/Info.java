/*
 * Shows one of two information screens, chosen by the "screen" intent extra: "privacy" builds the
 * policy and support view, while any other value or no value builds the about view. Both end with
 * a button that finishes the activity, and the about view opens this same activity again with the
 * privacy extra.
 */
package cyou.offex.control;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;

public class Info extends Surface {

  static final String EMAIL = "support@studio.example";

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    init();
    boolean policy = "privacy".equals(getIntent().getStringExtra("screen"));
    label(page, "Offex Studio", 18, blue, true, 0);
    label(page, policy ? "Privacy & support" : "About the studio", 31, ink, true, 12);
    if (policy) policy();
    else about();
    btn(page, "Back to studio", false, this::finish);
  }

  void about() {
    LinearLayout product = card(page, soft);
    label(product, "Silence remover", 23, ink, true, 0);
    label(product, "Trim quiet gaps in narration, interviews and voice notes. Choose the pause length, preview the edit, and compare the original and remaining duration.", 16, muted, false, 7);
    LinearLayout steps = card(page, white);
    label(steps, "Using the editor", 20, ink, true, 0);
    label(steps, "Choose an audio file or try the voice sample. Play the original, set the pause length, then start the mode you selected. HF uses the online server. On your device trims locally and also works offline.", 15, ink, false, 7);
    label(steps, "Play the result and tap Download WAV. The export keeps your original base name with _clean before the extension.", 15, ink, false, 7);
    btn(page, "Privacy policy & support", false, () -> startActivity(new Intent(this, Info.class).putExtra("screen", "privacy")));
    btn(page, "Contact Offex", false, () -> external("https://studio.example/contact"));
  }

  void policy() {
    try {
      // The asset is read through Hub.read, so it is limited to Hub.LIMIT bytes; each entry is a
      // two-element array of heading, then body text.
      JSONArray sections = new JSONArray(Hub.read(getAssets().open("privacy-sections.json")));
      for (int i = 0; i < sections.length(); i++) {
        JSONArray item = sections.getJSONArray(i);
        label(page, item.getString(0), 19, ink, true, 18);
        label(page, item.getString(1), 15, muted, false, 5);
      }
    } catch (Exception ex) { label(page, EMAIL, 16, ink, true, 8); }
    // The last upload reference comes from the "receipts" preferences under "last". When it is
    // empty the label is skipped, but the deletion email still carries an empty reference line.
    String id = getSharedPreferences("receipts", MODE_PRIVATE).getString("last", "");
    if (!id.isEmpty())
      label(page, "Latest upload reference\n" + id, 14, ink, true, 12).setTextIsSelectable(true);
    btn(page, "Request audio deletion", true, () -> {
      // Uri.encode percent-encodes the subject and body so spaces and newlines survive inside the
      // mailto query; the body ends with a time line for the user to fill in.
      Uri mail = Uri.parse("mailto:" + EMAIL + "?subject=" + Uri.encode("Offex Studio audio deletion")
        + "&body=" + Uri.encode("Please delete my uploaded audio and processed results.\nUpload reference: " + id
          + "\nApproximate upload time: "));
      try { startActivity(new Intent(Intent.ACTION_SENDTO, mail)); }
      catch (ActivityNotFoundException ex) { Toast.makeText(this, "Email " + EMAIL + " with the upload reference.", Toast.LENGTH_LONG).show(); }
    });
    btn(page, "Google privacy policy", false, () -> external("https://policies.google.com/privacy"));
    btn(page, "Hugging Face privacy policy", false, () -> external("https://huggingface.co/privacy"));
  }
}
