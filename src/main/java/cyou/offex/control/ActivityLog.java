/*
 * Keeps a short on-screen log of processing stages inside a dark card built from the Surface
 * helpers. Callers call reset when a job starts, so timestamps count from that moment, then pass
 * each progress update to record. record drops repeats and keeps only the newest six lines.
 * animate starts or stops a pulsing alpha on the dot beside the heading, and stop puts the dot
 * back at full opacity.
 */
package cyou.offex.control;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Locale;

final class ActivityLog {
    final ArrayDeque<String> entries = new ArrayDeque<>();
    String previous = "";
    int bucket = -1;
    long started;
    final LinearLayout box;
    final TextView signal;
    final TextView lines;
    ValueAnimator pulse;

    ActivityLog(Surface surface) {
        box = surface.card(surface.page, 0xff111b2e);
        LinearLayout head = surface.row(box, 0);
        signal = surface.txt("●", 15, 0xff81ead3, true);
        head.addView(signal);
        surface.grow(head, surface.txt("  Live processing log", 17, surface.white, true));
        lines = surface.label(box, "", 13, 0xffcbe3ee, false, 7);
        lines.setTypeface(Typeface.MONOSPACE);
        lines.setLineSpacing(surface.dp(3), 1);
        surface.show(box, false);
    }

    void reset() {
        stop();
        entries.clear();
        previous = "";
        bucket = -1;
        started = SystemClock.elapsedRealtime();
    }

    void record(int progress, String stage) {
        // Skips an update when the stage text is unchanged and progress stays in the same tens
        // band: 41% then 47% with the same stage log once, but 50% logs again.
        if (previous.equals(stage) && progress / 10 == bucket) return;
        previous = stage;
        bucket = progress / 10;
        long seconds = (SystemClock.elapsedRealtime() - started) / 1000;
        if (entries.size() == 6) entries.removeFirst();
        // Elapsed seconds become mm:ss, so 125 s gives 02:05; a negative progress adds no percent
        // suffix.
        entries.addLast(String.format(Locale.US, "%02d:%02d  %s",
                seconds / 60, seconds % 60, stage) + (progress >= 0 ? "  " + progress + "%" : ""));
        lines.setText(TextUtils.join("\n", entries));
    }

    void animate(boolean animate) {
        if (!animate) {
            stop();
            return;
        }
        // Does nothing if a pulse is already running, or when system animations are turned off on
        // API 26 and later.
        if (pulse != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return;
        pulse = ValueAnimator.ofFloat(.35f, 1f);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setDuration(650);
        pulse.addUpdateListener(a -> signal.setAlpha((Float) a.getAnimatedValue()));
        pulse.start();
    }

    void stop() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        signal.setAlpha(1f);
    }
}
