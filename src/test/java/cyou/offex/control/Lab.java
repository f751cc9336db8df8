package cyou.offex.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.AudioServer;
import server.DatasetServer;

/** Starts the server replacements once per run and drives screens as a person would. */
final class Lab {
  static final String OWNER_TOKEN = "hf_owner";
  static final String GUEST_TOKEN = "hf_guest";
  static DatasetServer hub;
  static AudioServer audio;

  static synchronized void servers() throws Exception {
    if (hub == null) {
      try {
        hub = new DatasetServer(Integer.getInteger("hub.port"), Hub.REPO, Map.of(OWNER_TOKEN, Hub.OWNER, GUEST_TOKEN, "someone-else"));
      } catch (BindException alreadyRunning) { /* started by an earlier sandbox of this run */ }
    }
    if (audio == null) audio = audioServer();
  }

  static AudioServer audioServer() throws Exception {
    try {
      return new AudioServer(Integer.getInteger("audio.port"), Files.createTempDirectory("offex-audio").toFile());
    } catch (BindException alreadyRunning) { return null; }
  }

  /** Publishes settings on top of whatever the dataset holds now, through the program's own Hub. */
  static void publish(JSONObject settings) throws Exception {
    servers();
    Hub.publish(OWNER_TOKEN, Hub.load().revision, settings);
  }

  static JSONObject settings(Object... pairs) throws Exception {
    JSONObject data = Hub.empty();
    for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
    return data;
  }

  /** Marks the network online and validated, as a phone would report it, or takes it away. */
  static void online(boolean on) {
    ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = null;
    if (on) {
      capabilities = ShadowNetworkCapabilities.newInstance();
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  static void cache(JSONObject settings) {
    RuntimeEnvironment.getApplication().getSharedPreferences("remote", Context.MODE_PRIVATE)
      .edit().putString("config", settings.toString()).commit();
  }

  /** Runs the main looper until the condition holds, while background threads finish their work. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 60_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting on the screen.");
      Thread.sleep(10);
    }
  }

  static void texts(View view, List<String> out) {
    if (!view.isShown()) return;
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
    for (String line : screen(activity)) if (line.contains(text)) return true;
    return false;
  }

  static View find(View view, String text) {
    if (!view.isShown()) return null;
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  /** Taps the visible view that shows text. */
  static void click(Activity activity, String text) {
    View view = find(activity.getWindow().getDecorView(), text);
    if (view == null) throw new AssertionError("No visible \"" + text + "\" on " + screen(activity));
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A finger down and up on the window at the centre of view. */
  static void tap(Activity activity, View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
    activity.dispatchTouchEvent(down);
    activity.dispatchTouchEvent(up);
    down.recycle();
    up.recycle();
  }

  static File file(String prefix, byte[] data) throws Exception {
    File file = File.createTempFile(prefix, null);
    Files.write(file.toPath(), data);
    return file;
  }
}
