/*
 * Supplies shared styling helpers for screens drawn through a Surface: heading and monospace
 * labels, thin divider lines, a gradient primary button, detail text and a short entrance
 * animation. Each helper either creates a view through host.label and adds it to the parent, or
 * restyles a view it is handed.
 */
package cyou.offex.control;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class ConsoleUI {
    static final int INK = 0xff131b32;
    static final int VIOLET = 0xff4148d7;
    static final int TEAL = 0xff087e70;
    static final int ICE = 0xfff2f5fa;
    static final int NIGHT = 0xff141a36;
    final Surface host;

    ConsoleUI(Surface surface) {
        host = surface;
    }

    TextView title(LinearLayout parent, String value, int size) {
        TextView text = host.label(parent, value, size, INK, true, 0);
        text.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        text.setLetterSpacing(-.045f);
        text.setIncludeFontPadding(false);
        return text;
    }

    TextView mono(LinearLayout parent, String value, int color) {
        TextView text = host.label(parent, value, 12, color, true, 0);
        text.setTypeface(Typeface.MONOSPACE);
        return text;
    }

    void rule(LinearLayout parent, int spacing) {
        View line = new View(host);
        line.setBackgroundColor(host.edge);
        // The divider is one dp high and full width, with spacing dp above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, host.dp(1));
        params.topMargin = host.dp(spacing);
        parent.addView(line, params);
    }

    void primary(TextView button) {
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xff3236ab, 0xff354bd7, 0xff245ac0});
        fill.setCornerRadius(host.dp(15));
        ColorStateList ripple = ColorStateList.valueOf(0x5585caff);
        // The gradient is the ripple's content, so touches draw the pale blue ripple over the
        // rounded fill. With a null mask, the ripple is clipped to that content.
        button.setBackground(new android.graphics.drawable.RippleDrawable(ripple, fill, null));
        button.setTextColor(host.white);
        button.setMinHeight(host.dp(56));
        button.setTextSize(17);
    }

    void detail(TextView text) {
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(14);
        text.setTextColor(host.muted);
    }

    void transition(View view) {
        // When system animations are off on API 26 and later, the view keeps its current position
        // and alpha.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !ValueAnimator.areAnimatorsEnabled()) return;
        // Cancelling first restarts the slide from 6 dp below and 30% opacity, even if an earlier
        // run is still going.
        view.animate().cancel();
        view.setTranslationY(host.dp(6));
        view.setAlpha(.3f);
        view.animate().translationY(0f).alpha(1f).setDuration(240).start();
    }
}
