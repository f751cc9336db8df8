/*
 * Finds quiet gaps in PCM audio and writes a version without them, in two passes over
 * one-millisecond slices. The first pass reads the audio in bounded blocks, sums squared samples
 * per millisecond through the optional Meter or cpu, and streams each sum to the levels file; the
 * overall RMS then sets a silence threshold. The second pass slides a 120 ms window over those
 * sums, collects the spans between quiet windows, pads and merges them, and hands them to
 * writeWave. The returned flag says whether the Meter handled every block.
 */
package cyou.offex.control;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LocalTrim {

  /**
   * Alternative summer with cpu's contract; any IOException or RuntimeException it throws switches
   * the rest of the run to cpu.
   */
  interface Meter extends AutoCloseable {
    void sums(IntBuffer samples, IntBuffer ends, int frames, double[] out) throws IOException;
    @Override void close();
  }

  /**
   * Direct buffer outside the Java heap, in native byte order, holding count ints.
   */
  static IntBuffer ints(int count) {
    return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
  }

  /**
   * ends holds cumulative sample offsets: slice f covers samples from ends[f-1] (0 for the first
   * slice) up to ends[f]. With ends = [3, 5], out[0] sums the squares of samples 0..2 and out[1]
   * those of samples 3..4.
   */
  static void cpu(IntBuffer samples, IntBuffer ends, int frames, double[] out) {
    int start = 0;
    for (int frame = 0; frame < frames; frame++) {
      int end = ends.get(frame);
      double sum = 0;
      for (; start < end; start++) {
        double value = samples.get(start);
        sum += value * value;
      }
      out[frame] = sum;
    }
  }

  static boolean write(PcmAudio source, int padMs, File levels, File output,
                       Meter meter, Audio.Progress progress) throws IOException {
    // Raw audio stays off the heap; only a bounded decode block is resident.
    boolean gpu = meter != null;
    int durationMs = source.durationMs();
    // Slices per block, sized so a block holds about 64K samples and capped at 1024; for 44100 Hz
    // stereo this is 65536 / (2 × 45) = 728 ms.
    int measureFrames = Math.max(1, Math.min(1024, 64 * 1024 / (source.channels * (source.rate / 1000 + 1))));
    // The extra 2 frames leave room for rounding at slice boundaries; 44100 Hz stereo with 728
    // slices gives ceil(32106.8) × 2 = 64214 samples.
    int maxSamples = (int) Math.ceil(source.rate * measureFrames / 1000.0 + 2) * source.channels;
    IntBuffer measureSamples = ints(maxSamples);
    IntBuffer measureEnds = ints(measureFrames);
    byte[] bytes = new byte[maxSamples * source.width];
    double[] measuredSums = new double[measureFrames];
    double total = 0;
    int lastStage = -1;
    try (DataOutputStream write = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(levels)));
         RandomAccessFile read = new RandomAccessFile(source.file, "r")) {
      read.seek(source.offset);
      // The slice at durationMs is measured too. It adds to total but is never written to levels.
      for (int block = 0; block <= durationMs; block += measureFrames) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Processing cancelled.");
        int frames = Math.min(measureFrames, durationMs + 1 - block);
        // Frame positions are clamped to source.frames, so slices past the last frame read no
        // data.
        long firstPcm = Math.min(source.frames, source.frameAt(block));
        int samples = (int) ((Math.min(source.frames, source.frameAt(block + frames)) - firstPcm) * source.channels);
        ((Buffer) measureSamples).clear();
        ((Buffer) measureEnds).clear();
        // Blocks are contiguous, so sequential reads from the position set by seek keep each block
        // aligned with its slices.
        read.readFully(bytes, 0, samples * source.width);
        for (int i = 0; i < samples; i++) measureSamples.put(source.sample(bytes, i * source.width));
        for (int i = 1; i <= frames; i++) {
          measureEnds.put((int) ((Math.min(source.frames, source.frameAt(block + i)) - firstPcm) * source.channels));
        }
        ((Buffer) measureSamples).flip();
        ((Buffer) measureEnds).flip();
        if (samples == 0) {
          Arrays.fill(measuredSums, 0, frames, 0.0);
        } else if (gpu) {
          try { meter.sums(measureSamples, measureEnds, frames, measuredSums); }
          catch (IOException | RuntimeException fallback) {
            cpu(measureSamples, measureEnds, frames, measuredSums);
            // After one failure the Meter is not tried again, and the method returns false.
            gpu = false;
          }
        } else {
          cpu(measureSamples, measureEnds, frames, measuredSums);
        }
        for (int i = 0; i < frames; i++) {
          total += measuredSums[i];
          if (block + i < durationMs) write.writeDouble(measuredSums[i]);
        }
        // Measuring maps to progress 20–68; the long multiply avoids int overflow on long
        // recordings.
        int stage = 20 + (int) ((block + frames) * 48L / (durationMs + 1));
        if (stage != lastStage) {
          progress.update(stage, gpu ? "Measuring audio · GPU" : "Measuring audio · CPU");
          lastStage = stage;
        }
      }
    }
    // Overall RMS across every sample of every channel; a result of zero means there is nothing to
    // measure against.
    double rms = Math.floor(Math.sqrt(total / ((double) source.frames * source.channels)));
    if (rms == 0) throw new IOException("The recording is completely silent.");
    // Full scale of a signed sample that is workingWidth bytes wide, e.g. 32768 for two bytes.
    double full = Math.scalb(1.0, source.workingWidth() * 8 - 1);
    // The threshold sits 18 dB below the overall level, clamped to −55..−25 dBFS; a recording with
    // RMS of full/10 (−20 dBFS) gets −38 dB, so the threshold is about 0.0126 × full.
    double noise = Math.max(-55, Math.min(-25, 20 * Math.log10(rms / full) - 18));
    double threshold = full * Math.pow(10, noise / 20);

    List<int[]> trims = new ArrayList<>();
    int sounding = 0;
    // Ring of the last 120 slice sums; windowSum tracks their total as the window slides.
    double[] window = new double[120];
    double windowSum = 0;
    int lastAnalysisStage = -1;
    try (DataInputStream analysis = new DataInputStream(new BufferedInputStream(new FileInputStream(levels)))) {
      for (int ms = 0; ms < durationMs; ms++) {
        int index = ms % 120;
        double sum = analysis.readDouble();
        windowSum += sum - window[index];
        window[index] = sum;
        // Periodically rebuild the running sum to limit accumulated rounding error.
        if ((ms & 1023) == 1023) {
          windowSum = 0;
          for (double measured : window) windowSum += measured;
        }
        int end = ms + 1;
        int start = end - 120;
        if (start >= 0) {
          long samples = (source.frameAt(end) - source.frameAt(start)) * source.channels;
          // A window is quiet when its RMS is at or below the threshold, and Math.max guards
          // against a slightly negative total from rounding. The span since the previous quiet
          // window is recorded only if non-empty, and sound can restart only after this window.
          if (Math.floor(Math.sqrt(Math.max(0, windowSum) / samples)) <= threshold) {
            if (start > sounding) trims.add(new int[]{sounding, start});
            sounding = end;
          }
        }
        // Analysis maps to progress 68–84; interruption is checked only when the stage changes.
        int stage = 68 + (int) (end * 16L / durationMs);
        if (stage != lastAnalysisStage) {
          progress.update(stage, "Finding quiet gaps");
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          lastAnalysisStage = stage;
        }
      }
    }
    // Audio after the last quiet window forms the final span.
    if (sounding < durationMs) trims.add(new int[]{sounding, durationMs});
    if (trims.isEmpty()) throw new IOException("No non-silent audio was found.");
    for (int[] trim : trims) { trim[0] -= padMs; trim[1] += padMs; }
    // Neighbours that overlap after padding are cut at their midpoint: [50, 450] and [330, 900]
    // meet at 390. The long sum avoids int overflow.
    for (int i = 1; i < trims.size(); i++) {
      int[] previous = trims.get(i - 1);
      int[] next = trims.get(i);
      if (next[0] < previous[1]) previous[1] = next[0] = (int) (((long) next[0] + previous[1]) / 2);
    }
    // Clamping after merging keeps every span inside 0..durationMs, even when padding reaches past
    // either end.
    for (int[] trim : trims) {
      trim[0] = Math.max(0, trim[0]);
      trim[1] = Math.min(durationMs, trim[1]);
    }
    source.writeWave(output, trims, progress);
    return gpu;
  }
}
