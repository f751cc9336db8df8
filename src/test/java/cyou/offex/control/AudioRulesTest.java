/*
 * Checks the WAV handling beneath the device trim, using files built byte by byte. riff assembles
 * a container from id and body pairs, and fmt builds a 16-byte format body, so each test can
 * reorder chunks, misstate sizes or declare odd formats. trimmed chains PcmAudio.wave,
 * LocalTrim.write and a second read of the output, which turns a whole trim into a duration in
 * milliseconds. Lab.wav supplies tone and silence patterns whose lengths make the expected
 * durations easy to work out by hand.
 */
package cyou.offex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules that the device trim rests on: WAV reading, kept ranges, padding and WAV writing. */
public class AudioRulesTest {
  /**
   * A progress sink that drops every report, for calls that require one.
   */
  static final Audio.Progress QUIET = (value, stage) -> {};

  /** A RIFF WAVE file of the given chunks, each an id followed by its body. */
  static File riff(Object... chunks) throws Exception {
    // 64 KiB is the largest file riff can build; bigger bodies overflow the buffer.
    ByteBuffer out = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size is written as zero and never patched, yet the tests below still expect these
    // files to parse.
    out.put("RIFF".getBytes()).putInt(0).put("WAVE".getBytes());
    // chunks alternates an id string with a byte-array body; an odd count fails on the missing
    // body.
    for (int i = 0; i < chunks.length; i += 2) {
      byte[] body = (byte[]) chunks[i + 1];
      // Bodies are not padded to an even length, so an odd-sized body leaves the next chunk at an
      // odd offset.
      out.put(((String) chunks[i]).getBytes()).putInt(body.length).put(body);
    }
    return Lab.file(".wav", Arrays.copyOf(out.array(), out.position()));
  }

  static byte[] fmt(int format, int channels, int rate, int block, int bits) {
    // Byte rate is rate × block, and block is taken as given rather than worked out from channels
    // and bits, which lets a test declare a block align that does not fit the other fields.
    return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) format).putShort((short) channels)
      .putInt(rate).putInt(rate * block).putShort((short) block).putShort((short) bits).array();
  }

  @Test public void waveAcceptsOnlyIntegerPcm() throws Exception {
    byte[] data = new byte[400];
    // data comes before fmt and after a LIST chunk, so the reader must walk the chunks instead of
    // assuming the 44-byte layout; 400 bytes at a 4-byte block give 100 frames.
    PcmAudio stereo = PcmAudio.wave(riff("LIST", new byte[6], "data", data, "fmt ", fmt(1, 2, 8000, 4, 16)));
    assertEquals(100, stereo.frames);
    assertEquals(2, stereo.width);
    // The offset is the 12-byte RIFF header, plus the LIST chunk's 8-byte header and 6-byte body,
    // plus the data chunk's own 8-byte header: 34.
    assertEquals(12 + 8 + 6 + 8, stereo.offset);
    assertNull(PcmAudio.wave(Lab.file(".m4a", new byte[64])));
    assertNull(PcmAudio.wave(riff("fmt ", fmt(3, 1, 8000, 4, 32), "data", data)));
    // Two 16-bit channels with a block of 2 instead of 4 are refused.
    assertNull(PcmAudio.wave(riff("fmt ", fmt(1, 2, 8000, 2, 16), "data", data)));
    assertNull(PcmAudio.wave(riff("fmt ", fmt(1, 1, 8000, 2, 12), "data", data)));
    // Extensible format names PCM in its sub-format GUID.
    byte[] extensible = Arrays.copyOf(fmt(65534, 1, 8000, 2, 16), 40);
    // Byte 24 of the 40-byte extensible body is the first byte of the sub-format GUID; setting it
    // to 1 names PCM. 400 bytes at block 2 then make 200 frames.
    extensible[24] = 1;
    assertEquals(200, PcmAudio.wave(riff("fmt ", extensible, "data", data)).frames);
    // A 500 Hz rate throws instead of returning null, so an unusable value is told apart from a
    // format that is simply not supported.
    assertThrows(IOException.class, () -> PcmAudio.wave(riff("fmt ", fmt(1, 1, 500, 2, 16), "data", data)));
  }

  @Test public void waveClampsADataChunkThatClaimsTooMuch() throws Exception {
    File file = riff("fmt ", fmt(1, 1, 8000, 2, 16), "data", new byte[200]);
    byte[] bytes = Files.readAllBytes(file.toPath());
    // Byte 40 is the data chunk's size field (12 + 8 + 16 + 4); raising it to a million checks
    // that the reader caps it at the 200 bytes really present, which is 100 frames of 2 bytes.
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(40, 1_000_000);
    Files.write(file.toPath(), bytes);
    assertEquals(100, PcmAudio.wave(file).frames);
  }

  static int trimmed(byte[] wav, int padMs, LocalTrim.Meter meter, boolean[] gpu) throws Exception {
    File out = File.createTempFile("trimmed", ".wav");
    // The bins file is scratch space for LocalTrim. Its boolean result, whether the meter did the
    // work, is passed back through gpu[0] when a caller supplies an array.
    boolean used = LocalTrim.write(PcmAudio.wave(Lab.file(".wav", wav)), padMs, File.createTempFile("bins", ".tmp"), out, meter, QUIET);
    if (gpu != null) gpu[0] = used;
    // The length is read back by parsing the written file, so the check covers the header that was
    // written as well.
    return PcmAudio.wave(out).durationMs();
  }

  @Test public void quietGapsAreCutAndPaddedWithoutOverlap() throws Exception {
    byte[] speech = Lab.wav(8000, 1, 500, 1000, 500);
    // A 500 ms tone, 1000 ms of silence, then a 500 ms tone: without padding the whole gap goes
    // and 1000 ms remain. With 30 ms padding, each tone grows 30 ms into the gap, while the file's
    // own ends cap the outer sides: 1000 + 60.
    assertEquals(1000, trimmed(speech, 0, null, null));
    assertEquals(1060, trimmed(speech, 30, null, null));
    // Padded ranges that overlap meet at their midpoint, so nothing is written twice.
    assertEquals(1200, trimmed(Lab.wav(8000, 1, 500, 200, 500), 150, null, null));
    // A gap shorter than the 120 ms window stays.
    assertEquals(1100, trimmed(Lab.wav(8000, 1, 500, 100, 500), 0, null, null));
    // A 0 ms tone followed by 900 ms of silence gives a file with no sound at all.
    IOException silent = assertThrows(IOException.class, () -> trimmed(Lab.wav(8000, 1, 0, 900), 0, null, null));
    assertEquals("The recording is completely silent.", silent.getMessage());
  }

  @Test public void aFailingMeterFallsBackToTheCpu() throws Exception {
    LocalTrim.Meter broken = new LocalTrim.Meter() {
      @Override public void sums(java.nio.IntBuffer mapped, java.nio.IntBuffer ends, int frames, double[] out) throws IOException {
        throw new IOException("GPU lost");
      }
      @Override public void close() {}
    };
    // Starts as true, so the assertion proves that trimmed overwrote it.
    boolean[] gpu = {true};
    // The result is the same 1000 ms as the CPU run, so falling back changes nothing in the
    // output.
    assertEquals(1000, trimmed(Lab.wav(8000, 1, 500, 1000, 500), 0, broken, gpu));
    assertFalse(gpu[0]);
  }

  @Test public void writeWaveWidens24BitAndFillsPastTheEndWithSilence() throws Exception {
    byte[] data = new byte[3 * 8000];
    // Each 24-bit sample is stored as low byte 1, middle byte 0, then a high byte of 0x7f or 0x80,
    // so the samples alternate between positive and negative.
    for (int i = 0; i < 8000; i++) { data[3 * i] = 1; data[3 * i + 2] = (byte) (i % 2 == 0 ? 0x7f : 0x80); }
    PcmAudio source = PcmAudio.wave(riff("fmt ", fmt(1, 1, 8000, 3, 24), "data", data));
    File out = File.createTempFile("written", ".wav");
    // Ranges are in ms: 0–10 and 990–1010. At 8000 Hz that is 80 and 160 frames, and the second
    // range runs 10 ms past the end of the 1000 ms source.
    source.writeWave(out, List.of(new int[]{0, 10}, new int[]{990, 1010}), QUIET);
    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    // A 44-byte header, then 240 frames each widened to 4 bytes.
    assertEquals(44 + 240 * 4, wav.limit());
    assertEquals(32, wav.getShort(34));
    assertEquals(240 * 4, wav.getInt(40));
    // The 24-bit value 0x7f0001 moves into the top three bytes, and the new low byte is 0x00.
    assertEquals(0x7f000100, wav.getInt(44));
    // A negative sample fills its low byte with ones.
    assertEquals(0x800001ff, wav.getInt(48));
    // The last 80 frames, the 10 ms past the end of the source, are all zero bytes.
    assertArrayEquals(new byte[80 * 4], Arrays.copyOfRange(wav.array(), 44 + 160 * 4, wav.limit()));
  }
}
