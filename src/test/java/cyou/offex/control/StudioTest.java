/*
 * Robolectric tests that drive the Studio activity through its own widgets and check what it
 * shows, starts and writes. The tests cover launcher resolution, the four-tap route to Owner,
 * on-device silence removal of the sample, of a chosen WAV and of an AAC file, playback,
 * pause-length input and the mode kept between launches. Results that appear later are awaited
 * with Lab.until on a condition before assertions read Studio's fields. Media reading is faked by
 * the nested shadows, which a test opts into with @Config. WavRetriever supplies WAV durations,
 * while AnyFileExtractor, PhoneCodec and the decoder that aac registers together turn raw PCM into
 * a track that decodes to itself.
 */
package cyou.offex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {

  /**
   * Resolves the launcher intent against the app's manifest and requires Studio as the first
   * match. It then runs the activity through setup, which creates, starts and resumes it, and
   * checks the home screen's texts.
   */
  @Test public void launcherOpensHomeScreenWithCachedSettings() throws Exception {
    Lab.servers();
    Lab.cache(Hub.empty());
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
    assertEquals(Studio.class.getName(), found.activityInfo.name);
    Studio studio = Robolectric.buildActivity(Studio.class, launcher).setup().get();
    for (String text : new String[]{"Offex Studio", "Silence remover", "Continue with HF", "On your device", "Voice sample", "How it works"})
      assertTrue(text, Lab.shows(studio, text));
    // Settings were cached at the start of the test, so the screen must already be past the
    // settings check.
    assertFalse(Lab.shows(studio, "Checking app settings"));
    // The brand image is the first child of the page's first child, and it must hold a
    // BitmapDrawable rather than no drawable or another kind.
    ImageView brand = (ImageView) ((android.view.ViewGroup) studio.page.getChildAt(0)).getChildAt(0);
    assertTrue(brand.getDrawable() instanceof BitmapDrawable);
  }

  /**
   * Four taps in a row must start Owner and leave the title alone, while one lone tap must reach
   * the demo view's own handling and change the title.
   */
  @Test public void fourQuickTapsOpenOwnerWhileOneTapReachesTheView() throws Exception {
    Studio studio = Lab.studio(Hub.empty());
    for (int i = 0; i < 4; i++) Lab.tap(studio, studio.demo);
    assertEquals(Owner.class.getName(), shadowOf(studio).getNextStartedActivity().getComponent().getClassName());
    assertEquals("Silence remover", studio.title.getText().toString());

    Lab.tap(studio, studio.demo);
    // Advancing the main looper past the double-tap timeout by 50 ms lets any handling that waits
    // out a possible tap series run before the checks below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    assertNull(shadowOf(studio).getNextStartedActivity());
    assertEquals("Edit recording", studio.title.getText().toString());
  }

  /**
   * Runs the bundled sample through on-device processing. The result must be a 96000 Hz WAV whose
   * length falls between 12 and 24 s.
   */
  @Test public void voiceSampleLosesItsPausesOnTheDevice() throws Exception {
    Studio studio = Lab.studio(Hub.empty());
    Lab.click(studio, "On your device");
    Lab.click(studio, "Open sample");
    Lab.click(studio, "Remove silence");
    // Waits for the result file, since processing ends after the click returns.
    Lab.until(() -> studio.result != null);
    assertEquals("On device · CPU analysis", studio.engineLabel.getText().toString());
    assertTrue(Lab.shows(studio, "Duration report"));
    assertTrue(Lab.shows(studio, "Clean WAV ready"));
    PcmAudio clean = PcmAudio.wave(studio.result);
    assertEquals(96000, clean.rate);
    assertTrue(clean.durationMs() + " ms", clean.durationMs() > 12_000 && clean.durationMs() < 24_000);
  }

  /** A phone's metadata reader: it knows the duration of any PCM WAV, by path or by document. */
  @Implements(MediaMetadataRetriever.class)
  public static class WavRetriever extends ShadowMediaMetadataRetriever {
    /**
     * Registers the WAV's duration in milliseconds as metadata for the given source key. Read
     * failures become unchecked, so a test fails at once when the file cannot be parsed.
     */
    static void read(String source, File file) {
      try { addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(PcmAudio.wave(file).durationMs())); }
      catch (IOException e) { throw new IllegalStateException(e); }
    }
    @Implementation @Override protected void setDataSource(String path) {
      // The path is both the key the shadow stores metadata under and the file that is measured.
      read(path, new File(path));
      super.setDataSource(path);
    }
    @Implementation @Override protected void setDataSource(Context context, Uri uri) {
      // A content URI is keyed by its full string, and its file is looked up in
      // Lab.Documents.FILES by the URI's last path segment.
      read(uri.toString(), Lab.Documents.FILES.get(uri.getLastPathSegment()));
      super.setDataSource(context, uri);
    }
  }

  /**
   * Installs WavRetriever for this test only, so the chosen WAV's duration can be read.
   */
  @Config(shadows = WavRetriever.class)
  @Test public void chosenRecordingIsTrimmedReportedAndDownloaded() throws Exception {
    Studio studio = Lab.studio(Hub.empty());
    Lab.click(studio, "On your device");
    // The spans alternate tone and silence, as the comment further down reads them, at 8000 Hz
    // mono.
    Lab.choose(studio, "talk.wav", Lab.file(".wav", Lab.wav(8000, 1, 800, 1500, 700, 2000, 900)));
    assertEquals("talk.wav", studio.inputName.getText().toString());
    // The original's length is measured after choosing, so the info line is read only once before
    // is set.
    Lab.until(() -> studio.before > 0);
    // 5.90 s is the sum of the spans: 800 + 1500 + 700 + 2000 + 900 = 5900 ms.
    assertEquals("Original   5.90 s   ·   0.1 MB", studio.inputInfo.getText().toString());

    studio.gap.setText("0.10");
    Lab.click(studio, "Remove silence");
    // Waiting on either a result or a message ends the wait on failure too, and the next line then
    // shows the message in the test report.
    Lab.until(() -> studio.result != null || studio.msg.length() > 0);
    assertEquals("", studio.msg.getText().toString());
    // 2.4 s of tone survive, with the two long gaps cut to about 0.1 s on each side.
    int kept = PcmAudio.wave(studio.result).durationMs();
    // Tone alone is 2400 ms, so the upper bound leaves up to 800 ms for pauses that remain.
    assertTrue(kept + " ms", kept > 2_400 && kept < 3_200);
    assertEquals("5.90 s", studio.original.getText().toString());
    // Expected texts go through studio.sec itself, so rounding is not fixed by the test. The cut
    // amount is 5900 minus the kept length.
    assertEquals(studio.sec(kept), studio.clean.getText().toString());
    assertEquals(studio.sec(5900 - kept), studio.cut.getText().toString());

    // Going to the editor and back must return to the same result screen.
    Lab.click(studio, "Adjust pause length");
    assertEquals("Edit recording", studio.title.getText().toString());
    Lab.click(studio, "Back to result");
    assertEquals("Clean audio", studio.title.getText().toString());

    Lab.click(studio, "Download WAV");
    Intent create = shadowOf(studio).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    // The suggested name is the input's base name with _clean added before .wav.
    assertEquals("talk_clean.wav", create.getStringExtra(Intent.EXTRA_TITLE));
    // The target starts as 100,000 bytes, more than the cleaned WAV of about 3 s at 8000 Hz. Equal
    // lengths at the end therefore show the old content was replaced, not just partly overwritten.
    File target = Lab.file(".wav", new byte[100_000]);
    // The returned URI is registered with Lab.Documents so the app's writes land in target.
    shadowOf(studio).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Lab.Documents.add("talk_clean.wav", target)));
    Lab.until(() -> !studio.saving);
    assertEquals(studio.result.length(), target.length());
    Lab.click(studio, "Choose another recording");
    // Choosing another recording must open the document picker again.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(studio).getNextStartedActivityForResult().intent.getAction());
  }

  /** A phone's extractor reads whichever file the app names: here every file is one AAC-typed track. */
  @Implements(MediaExtractor.class)
  public static class AnyFileExtractor extends ShadowMediaExtractor {
    @Implementation @Override protected void setDataSource(String path) {
      try {
        // The file's raw bytes become the track's samples unchanged.
        byte[] samples = Files.readAllBytes(new File(path).toPath());
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
        // KEY_DURATION is in microseconds. At 8000 Hz with 2-byte mono samples, 16000 bytes make
        // one second, so bytes / 16 × 1000 gives microseconds: 43,200 bytes give 2,700,000 µs, or
        // 2.7 s.
        format.setLong(MediaFormat.KEY_DURATION, samples.length / 16L * 1000);
        // The track is added under this path before super binds the source, so it is in place when
        // the extractor is opened.
        addTrack(DataSource.toDataSource(path), format, samples);
      } catch (IOException e) { throw new IllegalStateException(e); }
      super.setDataSource(path);
    }
  }

  /** Reports each output buffer's format as a phone's codec does; the host answers only for the codec. */
  @Implements(MediaCodec.class)
  public static class PhoneCodec extends ShadowMediaCodec {
    /**
     * The index is ignored: every buffer reports the codec-wide output format.
     */
    @Implementation protected MediaFormat getOutputFormat(int index) { return getOutputFormat(); }
  }

  /**
   * An AAC recording, with the phone's decoder for it: the decoder hands back its input, as the
   * track holds 16-bit mono PCM.
   */
  static File aac(int... spans) throws Exception {
    // Registers a decoder for the AAC MIME type with 4096-byte input and output buffers that
    // copies each input buffer to the output, so decoding returns the PCM unchanged.
    ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    byte[] wav = Lab.wav(8000, 1, spans);
    // Dropping the 44-byte WAV header leaves only the PCM samples, which the copying decoder hands
    // back as the decoded audio.
    return Lab.file(".m4a", Arrays.copyOfRange(wav, 44, wav.length));
  }

  @Config(shadows = {AnyFileExtractor.class, PhoneCodec.class})
  @Test public void otherFormatsAreDecodedThroughMediaCodec() throws Exception {
    Studio studio = Lab.studio(Hub.empty());
    Lab.click(studio, "On your device");
    // Spans of 600, 1500 and 600 ms make a 2.7 s recording with one long middle pause.
    Lab.choose(studio, "memo.m4a", aac(600, 1500, 600));
    Lab.click(studio, "Remove silence");
    Lab.until(() -> studio.result != null || studio.msg.length() > 0);
    assertEquals("", studio.msg.getText().toString());
    assertEquals("On device · CPU analysis", studio.engineLabel.getText().toString());
    PcmAudio clean = PcmAudio.wave(studio.result);
    // The rate comes from the 8000 Hz format that AnyFileExtractor gives the track.
    assertEquals(8000, clean.rate);
    // The two 600 ms tone spans give 1200 ms, so at most 200 ms of the middle pause may remain.
    assertTrue(clean.durationMs() + " ms", clean.durationMs() > 1_200 && clean.durationMs() < 1_400);
  }

  @Test public void originalPlaysAndStopsOnTheSecondTap() throws Exception {
    // Every source gets a 28,550 ms duration and a 10 ms preparation delay in the shadow player,
    // which is why the test waits for "Stop playback" to show.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(28_550, 10));
    Studio studio = Lab.studio(Hub.empty());
    Lab.click(studio, "Open sample");
    Lab.click(studio, "Play original");
    Lab.until(() -> Lab.shows(studio, "Stop playback"));
    assertTrue(studio.player.isPlaying());
    Lab.click(studio, "Stop playback");
    // Stopping must also drop the player, not only pause it.
    assertNull(studio.player);
    assertTrue(Lab.shows(studio, "Play original"));
  }

  @Test public void pauseLengthTakesZeroToTenSecondsAndPresets() throws Exception {
    Studio studio = Lab.studio(Hub.empty());
    Lab.click(studio, "On your device");
    Lab.click(studio, "Open sample");
    // An empty field, a value above 10 and a lone dot must each set the field error and must not
    // start processing.
    for (String bad : new String[]{"", "10.5", "."}) {
      studio.gap.setText(bad);
      Lab.click(studio, "Remove silence");
      assertEquals("Enter 0 to 10 seconds", String.valueOf(studio.gap.getError()));
      assertFalse(studio.working);
    }
    Lab.click(studio, "0.25 s");
    assertEquals("0.25", studio.gap.getText().toString());
    // The 0.25 s preset is the third button, and choosing it deselects the first.
    assertTrue(studio.presetButtons[2].isSelected());
    assertFalse(studio.presetButtons[0].isSelected());
  }

  @Test public void modeIsKeptAcrossLaunches() throws Exception {
    Studio first = Lab.studio(Hub.empty());
    // A first launch starts in HF mode.
    assertTrue(first.hfMode.isSelected());
    Lab.click(first, "On your device");
    // A new activity instance must come back in the mode chosen on the first one.
    Studio second = Robolectric.buildActivity(Studio.class).setup().get();
    assertTrue(second.phoneMode.isSelected());
    assertTrue(Lab.shows(second, "Offline processing · audio stays on this phone"));
  }
}
