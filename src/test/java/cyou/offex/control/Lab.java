/*
 * Shared harness for the Robolectric tests. It owns the two local server replacements, fakes the
 * network state and the stored settings, builds WAV bytes and temp files, and finds and taps views
 * by their visible text. The servers are static and start on the first servers() call, on ports
 * taken from the hub.port and audio.port system properties; a BindException means another sandbox
 * of the same run already holds the port, so the field stays null and that running server is used.
 * The screen helpers walk the view tree depth first and skip anything not shown. until is the only
 * wait: it advances the main looper in 50 ms steps while real threads run.
 */
package cyou.offex.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.BindException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.AudioServer;
import server.DatasetServer;

/** Starts the server replacements once per run and drives screens as a person would. */
final class Lab {
  /**
   * Tokens that the dataset replacement maps to the owner account and to a different account;
   * OwnerTest shows the guest token being refused.
   */
  static final String OWNER_TOKEN = "hf_owner";
  static final String GUEST_TOKEN = "hf_guest";
  static DatasetServer hub;
  static AudioServer audio;

  /**
   * Synchronized so that two callers cannot both see null and start a second server in one
   * sandbox.
   */
  static synchronized void servers() throws Exception {
    if (hub == null) {
      try {
        hub = new DatasetServer(Integer.getInteger("hub.port"), Hub.REPO, Map.of(OWNER_TOKEN, Hub.OWNER, GUEST_TOKEN, "someone-else"));
      } catch (BindException alreadyRunning) { /* started by an earlier sandbox of this run */ }
    }
    // Checked on its own, so a test that replaced or restarted the audio server does not cause a
    // second start here.
    if (audio == null) audio = audioServer();
  }

  static AudioServer audioServer() throws Exception {
    try {
      // Each audio server gets a fresh temp directory; on a bind failure null is returned and the
      // caller keeps going.
      return new AudioServer(Integer.getInteger("audio.port"), Files.createTempDirectory("offex-audio").toFile());
    } catch (BindException alreadyRunning) { return null; }
  }

  /** Publishes settings on top of whatever the dataset holds now, through the program's own Hub. */
  static void publish(JSONObject settings) throws Exception {
    servers();
    // Publishes on top of the revision just read back from the hub, so the write is not refused as
    // out of date the way OwnerTest's stale panel is.
    Hub.publish(OWNER_TOKEN, Hub.load().revision, settings);
  }

  static JSONObject settings(Object... pairs) throws Exception {
    // Starts from Hub.empty() so every field the checks need is present, then overrides the keys
    // given as alternating key and value; an odd count fails on the missing value.
    JSONObject data = Hub.empty();
    for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
    return data;
  }

  /** Marks the network online and validated, as a phone would report it, or takes it away. */
  static void online(boolean on) {
    ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = null;
    if (on) {
      // Online means capabilities with both INTERNET and VALIDATED; offline sets null capabilities
      // on the active network.
      capabilities = ShadowNetworkCapabilities.newInstance();
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  static void cache(JSONObject settings) {
    // The same "config" key in the "remote" preferences that the tests read back after a fetch;
    // commit() makes it visible before the next activity is built.
    RuntimeEnvironment.getApplication().getSharedPreferences("remote", Context.MODE_PRIVATE)
      .edit().putString("config", settings.toString()).commit();
  }

  /** Opens the studio with the dataset's settings already cached, as after an earlier online launch. */
  static Studio studio(JSONObject settings) throws Exception {
    // Publishing and caching the same object lets the studio show these settings whether or not
    // its launch fetch succeeds.
    publish(settings);
    cache(settings);
    return Robolectric.buildActivity(Studio.class).setup().get();
  }

  /** Runs the main looper until the condition holds, while background threads finish their work. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    // A one-minute ceiling. The looper's clock moves 50 ms on each pass, while Thread.sleep lets
    // real worker threads make progress.
    long end = System.currentTimeMillis() + 60_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (condition.getAsBoolean()) return;
      // The deadline is checked after the condition, so a condition that is already true still
      // returns even once the time is up.
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting on the screen.");
      Thread.sleep(10);
    }
  }

  static void texts(View view, List<String> out) {
    // isShown is false when the view or any ancestor is hidden, so a hidden view and everything
    // under it is skipped.
    if (!view.isShown()) return;
    // Empty texts are left out; a Button, being a TextView, counts too.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
  }

  /** The texts that a person sees on the activity's window, in order. */
  static List<String> screen(Activity activity) {
    List<String> out = new ArrayList<>();
    texts(activity.getWindow().getDecorView(), out);
    return out;
  }

  static boolean shows(Activity activity, String text) {
    // Matches by substring, so a line that only contains the text counts.
    for (String line : screen(activity)) if (line.contains(text)) return true;
    return false;
  }

  /** The first visible view showing text that a tap reaches: itself or a clickable ancestor. */
  static View find(View view, String text) {
    if (!view.isShown()) return null;
    // From a matching TextView it climbs the parents until it finds a clickable one. If nothing up
    // to the root is clickable, it returns null here and the search goes on with the later
    // siblings.
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
      for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null)
        if (target.isClickable()) return target;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // Depth first in child order, so the first match in layout order wins.
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  /** Taps the visible control that shows text. */
  static void click(Activity activity, String text) {
    View view = find(activity.getWindow().getDecorView(), text);
    if (view == null) throw new AssertionError("No visible \"" + text + "\" on " + screen(activity));
    // performClick runs the listener directly; the idle afterwards runs whatever it posted to the
    // main looper before the caller checks the screen.
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A finger down and up on the window at the centre of view. */
  static void tap(Activity activity, View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    // The centre of the view in window coordinates.
    float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    // The finger lifts 50 ms after going down, which makes this a short tap.
    MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
    activity.dispatchTouchEvent(down);
    activity.dispatchTouchEvent(up);
    // Recycled after dispatch, since obtain takes events from a pool.
    down.recycle();
    up.recycle();
  }

  /**
   * A 16-bit PCM WAV at rate and channels: a 440 Hz tone for each even entry of spans (ms), digital
   * silence for each odd one.
   */
  static byte[] wav(int rate, int channels, int... spans) {
    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    for (int i = 0; i < spans.length; i++)
      for (long frame = 0, frames = (long) spans[i] * rate / 1000; frame < frames; frame++) {
        // Tones peak at 8000; odd spans are exact zeros, so they count as digital silence.
        short value = (short) (i % 2 == 0 ? 8000 * Math.sin(2 * Math.PI * 440 * frame / rate) : 0);
        // Each sample is written low byte first, once per channel, so every channel carries the
        // same signal.
        for (int c = 0; c < channels; c++) { pcm.write(value & 0xff); pcm.write((value >> 8) & 0xff); }
      }
    ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // The plain 44-byte header: the RIFF size is 36 plus the data size, the byte rate is rate ×
    // channels × 2, and the block align is channels × 2.
    head.put("RIFF".getBytes()).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
      .putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2))
      .putShort((short) 16).put("data".getBytes()).putInt(pcm.size());
    return concat(head.array(), pcm.toByteArray());
  }

  static byte[] concat(byte[] a, byte[] b) {
    // copyOf pads a with zeros out to the full length, and b then fills the tail.
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  static File file(String suffix, byte[] data) throws Exception {
    File file = File.createTempFile("offex-test", suffix);
    Files.write(file.toPath(), data);
    return file;
  }

  /** Picks a recording through the document picker that "Choose recording" opens. */
  static void choose(Studio studio, String name, File file) {
    // Registers the provider under its authority on each call, so the URI that add returns
    // resolves within this sandbox.
    Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    click(studio, "Choose recording");
    Intent pick = shadowOf(studio).getNextStartedActivityForResult().intent;
    // The picker must open with ACTION_OPEN_DOCUMENT; any other intent fails the test here.
    if (!Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction())) throw new AssertionError(pick);
    // Hands the result straight back to the studio, as if the person had picked the named
    // document.
    shadowOf(studio).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Documents.add(name, file)));
  }

  /** A documents provider as a phone's file picker hands out: name, size, reading and writing. */
  public static class Documents extends ContentProvider {
    static final String AUTHORITY = "cyou.offex.test.documents";
    /**
     * Static, so it is shared by every provider instance; keyed by the URI's last path segment, so
     * a second add under the same name replaces the file.
     */
    static final Map<String, File> FILES = new HashMap<>();

    static Uri add(String name, File file) {
      FILES.put(name, file);
      return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] arguments, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      // One row: the display name comes from the URI and the size from the file's length on disk.
      cursor.addRow(new Object[]{uri.getLastPathSegment(), FILES.get(uri.getLastPathSegment()).length()});
      return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The caller's mode string becomes the open flags, so the same file serves both reads and
      // writes.
      return ParcelFileDescriptor.open(FILES.get(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }
    /**
     * Every document is reported as audio/wav, whatever its name.
     */
    @Override public String getType(Uri uri) { return "audio/wav"; }
    /**
     * Changes through the resolver are not supported: insert gives null, while delete and update
     * report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] arguments) { return 0; }
  }
}
