/*
 * Runs HF silence removal end to end, on the sample recording and on a picked AAC file, against
 * the audio server replacement that Lab starts. sample opens the studio, starts the job and
 * accepts the consent dialog, then pumps the looper until either a result or a message appears.
 * The tests then read the engine label to tell which route finished the job. The failure test
 * stops the shared server and restarts it at the end, so the tests that run after it still find
 * one.
 */
package cyou.offex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Silence removal with HF through the audio server replacement, and its device fallback. */
@RunWith(RobolectricTestRunner.class)
public class HfTest {

  /** Starts the job in HF mode and agrees to the upload. */
  static void upload(Studio studio) {
    Lab.click(studio, "Remove silence");
    AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Send this recording to Offex?", shadowOf(consent).getTitle().toString());
    // Only the positive button starts the upload; the title is checked first, so a different
    // dialog fails here rather than later.
    consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  static Studio sample() throws Exception {
    Studio studio = Lab.studio(Hub.empty());
    Lab.click(studio, "Open sample");
    upload(studio);
    // Waiting on either outcome means a failure shows up as a message instead of a 60 s timeout.
    Lab.until(() -> studio.result != null || studio.msg.length() > 0);
    return studio;
  }

  @Test public void hfTrimsTheUploadAndKeepsItsReference() throws Exception {
    Studio studio = sample();
    assertEquals("Processed with Hugging Face", studio.engineLabel.getText().toString());
    assertTrue(String.join("\n", studio.log.entries).contains("Writing the clean WAV"));
    int clean = PcmAudio.wave(studio.result).durationMs();
    // The clean sample must last between 10 and 20 seconds; the measured duration goes into the
    // failure message.
    assertTrue(clean + " ms", clean > 10_000 && clean < 20_000);
    String reference = studio.getSharedPreferences("receipts", Context.MODE_PRIVATE).getString("last", "");
    // The last upload reference is kept under "last" in the receipts preferences, as the prefix, a
    // 36-character id of hex digits and dashes, and .wav.
    assertTrue(reference, reference.matches("offex-[0-9a-f-]{36}\\.wav"));
  }

  @Test public void unreachableOrFailingServerFinishesOnTheDevice() throws Exception {
    Lab.servers();
    // Stopping the shared server leaves its port closed, so the first upload cannot connect.
    Lab.audio.stop();
    HttpServer busy = null;
    try {
      Studio unreachable = sample();
      assertEquals("On device · CPU analysis · HF fallback", unreachable.engineLabel.getText().toString());
      assertEquals("HF is unavailable. Continuing on this device.", ShadowToast.getTextOfLatestToast());

      // Binds the same port the stopped server held, which is read from the audio.port system
      // property.
      busy = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("audio.port")), 0);
      // An overloaded server takes the upload, then answers 503.
      busy.createContext("/", exchange -> {
        // The body is drained before the answer, so the client finishes sending before it sees the
        // 503.
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(503, -1);
        exchange.close();
      });
      busy.start();
      assertEquals("On device · CPU analysis · HF fallback", sample().engineLabel.getText().toString());
    } finally {
      if (busy != null) busy.stop(0);
      // Runs in finally, so later tests get a working server even when an assertion above fails;
      // busy is stopped first to free the port.
      Lab.audio = Lab.audioServer();
    }
  }

  /** An AAC recording: sox here reads none, while the phone's decoder does. */
  @Config(shadows = {StudioTest.AnyFileExtractor.class, StudioTest.PhoneCodec.class})
  @Test public void recordingTheServerCannotProcessCanBeTriedOnTheDevice() throws Exception {
    Studio studio = Lab.studio(Hub.empty());
    Lab.choose(studio, "voice.m4a", StudioTest.aac(600, 1500, 600));
    upload(studio);
    Lab.until(() -> studio.msg.length() > 0);
    // The server's refusal is shown as a message, and the screen offers a retry on the device.
    assertEquals("Processing failed. The audio server could not process this recording.", studio.msg.getText().toString());
    Lab.click(studio, "Try this file on device");
    Lab.until(() -> studio.result != null);
    assertEquals("On device · CPU analysis", studio.engineLabel.getText().toString());
    // Retrying on the device also switches the studio into phone mode.
    assertTrue(studio.phoneMode.isSelected());
  }
}
