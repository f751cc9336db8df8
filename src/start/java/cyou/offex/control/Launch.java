/*
 * Boots the app under Robolectric the way a home-screen launcher would, then leaves a text dump
 * and a PNG of the first screen for a person to look at. The order matters: the servers and the
 * network state are set before the activity is built, because the activity starts its launch fetch
 * as soon as it opens. The main looper is then pumped for a fixed five seconds rather than until
 * some condition holds, so whatever the screen shows after that time is what gets printed and
 * drawn.
 */
package cyou.offex.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric, as a launcher would: not a test, it asserts
 * nothing. It starts the server replacements, marks the network online, opens the launcher
 * activity named by the manifest, prints the visible texts and saves target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test public void start() throws Exception {
    Lab.servers();
    Lab.online(true);
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // Takes the first activity that answers MAIN with the LAUNCHER category for this package; if
    // the manifest declares none, get(0) throws before anything starts.
    ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
    // The same launcher intent, now with its class set, is handed to the activity, so it sees what
    // a launcher would send; setup() takes it through create, start and resume.
    Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
      launcher.setClassName(app, info.name)).setup().get();
    // Gives the launch fetch its time on the network thread.
    long end = System.currentTimeMillis() + 5_000;
    while (System.currentTimeMillis() < end) {
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    System.out.println("Launched " + info.name + ":");
    for (String text : Lab.screen(activity)) System.out.println("  " + text.replace("\n", "\n  "));
    View decor = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, so the window must have been measured by
    // this point; a zero width or height makes createBitmap throw.
    Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(shot));
    // The path is relative to the working directory, so a target folder must already exist there.
    try (FileOutputStream out = new FileOutputStream("target/launch.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screenshot: target/launch.png");
  }
}
