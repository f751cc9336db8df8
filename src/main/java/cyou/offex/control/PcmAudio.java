/*
 * Describes raw PCM samples stored inside a file and copies chosen time ranges of them into a new
 * WAV file. wave() walks a RIFF/WAVE file's chunks to find the format and data chunk, returning
 * null for anything other than whole-byte integer PCM. The constructor checks the layout and
 * derives the frame count. writeWave reads each millisecond range from that byte offset, pads past
 * the end with silence, widens 24-bit samples to 32-bit, and reports progress from 85 up to 99
 * percent.
 */
package cyou.offex.control;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

final class PcmAudio {
  /**
   * offset is where sample data begins in file, frames counts samples per channel, and width is
   * bytes per sample.
   */
  final File file; final long offset, frames; final int rate, channels, width;

  PcmAudio(File f, long start, long bytes, int hz, int ch, int sampleBytes) throws IOException {
    // The byte count must be whole frames, e.g. stereo 16-bit needs a multiple of 4.
    if (hz < 1000 || hz > 768_000 || ch < 1 || ch > 32 || sampleBytes < 1 || sampleBytes > 4 || bytes <= 0 || bytes % (ch * (long)sampleBytes) != 0)
      throw new IOException("Unsupported or incomplete PCM recording.");
    file = f; offset = start; rate = hz; channels = ch; width = sampleBytes; frames = bytes / (ch * (long)sampleBytes);
    // Caps the length so durationMs fits in an int, about 24.8 days of audio at any rate.
    if (frames * 1000.0 / hz > Integer.MAX_VALUE - 2L) throw new IOException("Recording is too long.");
  }

  /**
   * Java reads big-endian, so swapping bytes gives the little-endian values RIFF stores, and the
   * masks keep them unsigned.
   */
  static int le16(RandomAccessFile in) throws IOException { return Short.reverseBytes(in.readShort()) & 0xffff; }
  static long le32(RandomAccessFile in) throws IOException { return Integer.reverseBytes(in.readInt()) & 0xffffffffL; }
  static PcmAudio wave(File src) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(src, "r")) {
      // Chunk ids read big-endian: "RIFF", "WAVE", "fmt ", "data"
      if (in.length() < 12 || in.readInt() != 0x52494646) return null;
      le32(in); if (in.readInt() != 0x57415645) return null;
      int format = 0, ch = 0, hz = 0, sampleBytes = 0, block = 0; long dataAt = -1, dataBytes = 0;
      // Each chunk starts with an 8-byte id and size, so the loop stops when fewer than 8 bytes
      // remain.
      while (in.getFilePointer() + 8 <= in.length()) {
        int id = in.readInt(); long size = le32(in), at = in.getFilePointer();
        // Only the data chunk may claim more bytes than the file holds; it is clamped to the whole
        // frames that remain.
        if (size > in.length() - at) {
          if (id != 0x64617461) return null;
          // Example: 1001 bytes left with 4-byte blocks become 1000. If the format chunk has not
          // been read yet, block is 0 and nothing is trimmed, leaving the constructor to reject a
          // size that is not whole frames.
          size = in.length() - at; if (block > 0) size -= size % block;
        }
        if (id == 0x666d7420 && size >= 16) {
          // The fourth field, byte rate, is read and discarded.
          format = le16(in); ch = le16(in); hz = (int) le32(in); le32(in); block = le16(in);
          // For the extensible tag 65534, the real format code is the first two bytes of the
          // sub-format at offset 24 of the chunk.
          int bitsPerSample = le16(in); if (format == 65534 && size >= 40) { in.seek(at + 24); format = le16(in); }
          if (bitsPerSample % 8 != 0) return null; sampleBytes = bitsPerSample / 8;
        } else if (id == 0x64617461) { dataAt = at; dataBytes = size; }
        // Stops once both chunks are known, so trailing chunks are not scanned.
        if (dataAt >= 0 && ch > 0) break;
        // Chunks are padded to even length, so an odd size skips one extra byte.
        in.seek(at + size + (size & 1));
      }
      // Accepts only format 1 with a block size equal to channels times sample bytes.
      if (format != 1 || dataAt < 0 || block != ch * sampleBytes) return null;
      return new PcmAudio(src, dataAt, dataBytes, hz, ch, sampleBytes);
    }
  }

  int durationMs() { return (int) Math.rint((double) frames / rate * 1000.0); }
  /**
   * Truncates toward zero: 1500 ms at 44100 Hz gives frame 66150.
   */
  long frameAt(int ms) { return (long) (ms * (rate / 1000.0)); }
  /**
   * 24-bit output is written as 32-bit because it gets widened; other widths are copied byte for
   * byte.
   */
  int workingWidth() { return width == 3 ? 4 : width; }
  /**
   * Decodes one little-endian sample at byte o as a signed value; 8-bit data is unsigned and is
   * centered by subtracting 128, and 24-bit data lands in the top three bytes.
   */
  int sample(byte[] b, int o) {
    if (width == 1) return (b[o] & 0xff) - 128;
    if (width == 2) return (short) ((b[o] & 0xff) | ((b[o + 1] & 0xff) << 8));
    // 24-bit: negative samples fill the low byte with ones
    if (width == 3) return (b[o + 2] < 0 ? 0xff : 0) | ((b[o] & 0xff) << 8) | ((b[o + 1] & 0xff) << 16) | (b[o + 2] << 24);
    return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8) | ((b[o + 2] & 0xff) << 16) | (b[o + 3] << 24);
  }

  /**
   * Each element of segs holds a start and end in milliseconds, and the ranges are written back to
   * back.
   */
  void writeWave(File out, List<int[]> segs, Audio.Progress progress) throws IOException {
    int outWidth = workingWidth();
    long sourceFrames = 0;
    for (int[] s : segs) sourceFrames += frameAt(s[1]) - frameAt(s[0]);
    long samples = sourceFrames * channels, pcmBytes = samples * outWidth;
    // The RIFF size field is 32-bit and holds pcmBytes plus 36, so larger data cannot be
    // described.
    if (pcmBytes > 0xffff_ffffL - 36 || pcmBytes == 0) throw new IOException("Result is empty or exceeds the WAV size limit.");
    // Chunk ids written little-endian: "RIFF", "WAVE", "fmt ", "data"
    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // A 44-byte header: RIFF size, a 16-byte fmt chunk with format 1 and byte rate and block align
    // for the output width, then the data size.
    h.putInt(0x46464952).putInt((int) pcmBytes + 36).putInt(0x45564157).putInt(0x20746d66).putInt(16)
      .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * outWidth)
      .putShort((short) (channels * outWidth)).putShort((short) (outWidth * 8)).putInt(0x61746164).putInt((int) pcmBytes);

    // 12 KiB divides evenly by widths 1–4. For 24-bit, 4096 samples widen to 16384 bytes, which
    // exactly fills "widened".
    byte[] in = new byte[12 * 1024];
    ByteBuffer widened = ByteBuffer.allocate(16 * 1024).order(ByteOrder.LITTLE_ENDIAN);
    try (RandomAccessFile src = new RandomAccessFile(file, "r"); OutputStream raw = new BufferedOutputStream(new FileOutputStream(out))) {
      raw.write(h.array());
      long written = 0; int lastPercent = 0;
      for (int[] seg : segs) {
        // left and available count samples, not frames, and available stops at the recording's
        // end, so a range reaching past it is filled with silence.
        long start = frameAt(seg[0]), end = frameAt(seg[1]), left = (end - start) * channels;
        long available = Math.max(0, Math.min(frames, end) - start) * channels;
        src.seek(offset + start * channels * width);
        while (left > 0) {
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Processing cancelled.");
          // Example: with 2-byte samples a chunk holds at most 6144 samples.
          int chunk = (int) Math.min(left, in.length / width);
          int read = (int) Math.min(chunk, available);
          src.readFully(in, 0, read * width);
          // Silence is 0x80 for unsigned 8-bit and zero for the signed widths.
          if (read < chunk) Arrays.fill(in, read * width, chunk * width, width == 1 ? (byte) 0x80 : 0);
          if (width == 3) {
            ((Buffer) widened).clear(); for (int i = 0; i < chunk; i++) widened.putInt(sample(in, i * width));
            raw.write(widened.array(), 0, chunk * 4);
          } else raw.write(in, 0, chunk * width);
          left -= chunk; available -= read; written += chunk * (long)outWidth;
          // Example: halfway through, 85 + 7 gives 92, and an update is sent only when the percent
          // changes.
          int percent = 85 + (int) (written * 14 / pcmBytes);
          if (percent != lastPercent) { progress.update(percent, "Writing clean WAV"); lastPercent = percent; }
        }
      }
    }
  }

}
