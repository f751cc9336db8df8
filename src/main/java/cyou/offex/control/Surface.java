/*
 * Base activity that builds screens in code: init sets up the window, a root layout and a
 * scrolling page, and the helpers (dp, card, btn, field and others) add styled views into that
 * page. It also intercepts touches: events are copied and held back, a fourth quick tap opens
 * Owner, and otherwise the held events are replayed to normal dispatch after a timeout, on a large
 * move, on a cancel or on a second finger. The tap handler, pendingTaps, completed and passGesture
 * together form that state, and onPause clears it.
 */
package cyou.offex.control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

class Surface extends Activity {
  final int blue = 0xFF3E49B8;
  final int ink = 0xFF141A31;
  final int muted = 0xFF536076;
  final int soft = 0xFFEFF2FC;
  final int white = 0xFFFFFFFF;
  final int edge = 0xFFDCE1EE;
  final int green = 0xFF118158;
  LinearLayout root;
  LinearLayout page;
  final Handler tapHandler = new Handler(Looper.getMainLooper());
  /**
   * Copies made with MotionEvent.obtain; each must be recycled, which releaseTaps and flushTaps
   * both do.
   */
  final ArrayList<MotionEvent> pendingTaps = new ArrayList<>();
  final Runnable replay = this::flushTaps;
  /**
   * Count of finished taps in the current quick run; it is reset to 0 whenever the run is replayed
   * or released.
   */
  int completed;
  float downX;
  float downY;
  /**
   * When true, the rest of the current gesture goes straight to super.dispatchTouchEvent without
   * being held.
   */
  boolean passGesture;

  void releaseTaps() {
    tapHandler.removeCallbacks(replay);
    for (final MotionEvent tap : pendingTaps) tap.recycle();
    pendingTaps.clear();
    completed = 0;
  }

  // Replays the held-back touch events to the normal dispatch.
  void flushTaps() {
    if (pendingTaps.isEmpty()) return;
    // If the held events end mid-gesture (for example a long press that has not lifted), the
    // remaining events must pass through live, because their DOWN has already been replayed.
    passGesture = pendingTaps.get(pendingTaps.size() - 1).getActionMasked() != MotionEvent.ACTION_UP;
    // Taking a snapshot lets the list and counter be reset before the events are dispatched and
    // recycled.
    final MotionEvent[] taps = pendingTaps.toArray(new MotionEvent[0]);
    pendingTaps.clear();
    completed = 0;
    tapHandler.removeCallbacks(replay);
    for (final MotionEvent tap : taps) {
      super.dispatchTouchEvent(tap);
      tap.recycle();
    }
  }

  // Holds back quick taps; four in a row open the Owner screen.
  @Override public boolean dispatchTouchEvent(final MotionEvent event) {
    // Owner skips interception, so tapping inside it never reopens it.
    if (this instanceof Owner) return super.dispatchTouchEvent(event);
    final int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      passGesture = false;
      downX = event.getX();
      downY = event.getY();
      tapHandler.removeCallbacks(replay);
      // A press held past the long-press timeout gets replayed, so long presses still reach views,
      // only late.
      tapHandler.postDelayed(replay, ViewConfiguration.getLongPressTimeout());
    }
    if (passGesture) return super.dispatchTouchEvent(event);
    // Returning true below consumes the original, so only this copy can reach the views later.
    pendingTaps.add(MotionEvent.obtain(event));
    // On the fourth UP the held taps are dropped, not replayed, and Owner starts. On UP 1 to 3,
    // replay is scheduled after the double-tap timeout, so three quick taps followed by a pause
    // replay all their DOWN/UP pairs as normal clicks. A cancel, a second pointer or a move past
    // the touch slop replays at once.
    if (action == MotionEvent.ACTION_UP) {
      tapHandler.removeCallbacks(replay);
      if (++completed == 4) {
        releaseTaps();
        startActivity(new Intent(this, Owner.class));
      } else tapHandler.postDelayed(replay, ViewConfiguration.getDoubleTapTimeout());
    } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
        || (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - downX, event.getY() - downY)
            > ViewConfiguration.get(this).getScaledTouchSlop())) flushTaps();
    return true;
  }

  @Override protected void onPause() {
    // Drops held taps so none replay after the activity has left the foreground.
    releaseTaps();
    super.onPause();
  }

  /**
   * Converts dp to pixels with rounding; at density 2.625, dp(16) is 42 and dp(1) is 3.
   */
  int dp(final float v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  void pad(final View v, final int x, final int y) {
    v.setPadding(dp(x), dp(y), dp(x), dp(y));
  }

  LinearLayout stack() {
    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  void add(final LinearLayout box, final View view, final int top) {
    final LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = dp(top);
    box.addView(view, params);
  }

  GradientDrawable skin(final int fill, final int radius, final boolean outline) {
    final GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(dp(radius));
    if (outline) shape.setStroke(dp(1), edge);
    return shape;
  }

  void init() {
    getWindow().setStatusBarColor(white);
    // The light-navigation-bar flag exists only from API 26 (O), so older versions keep a dark bar
    // under the default light icons.
    getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? white : ink);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
    root = stack();
    root.setBackgroundColor(white);
    setContentView(root);
    // Pads root by the system bars, cutout and keyboard insets, but only on API 35 and later; the
    // listener returns the insets without consuming them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((v, insets) -> {
      final Insets bars = insets.getInsets(
          WindowInsets.Type.systemBars()
              | WindowInsets.Type.displayCutout()
              | WindowInsets.Type.ime());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    final ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    page = stack();
    // page is the container inside the ScrollView that all later helpers add content to; init must
    // run before them, or root and page stay null.
    pad(page, 21, 18);
    scroll.addView(page);
  }

  LinearLayout row(final LinearLayout box, final int top) {
    final LinearLayout line = new LinearLayout(this);
    line.setGravity(android.view.Gravity.CENTER_VERTICAL);
    add(box, line, top);
    return line;
  }

  TextView txt(final String text, final int size, final int color, final boolean bold) {
    final TextView label = new TextView(this);
    label.setText(text);
    label.setTextSize(size);
    label.setTextColor(color);
    if (bold) {
      // Bold text of size 20 or more uses the black family with tighter letter spacing; smaller
      // bold text uses the medium family.
      label.setTypeface(Typeface.create(size >= 20 ? "sans-serif-black" : "sans-serif-medium",
          Typeface.NORMAL));
      if (size >= 20) label.setLetterSpacing(-.035f);
    }
    return label;
  }

  TextView label(final LinearLayout box, final String text, final int size, final int color,
      final boolean bold, final int top) {
    final TextView label = txt(text, size, color, bold);
    add(box, label, top);
    return label;
  }

  void grow(final LinearLayout row, final View child) {
    // A width of 0 with weight 1 makes children added this way share the row's leftover width
    // equally.
    row.addView(child, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
  }

  LinearLayout card(final LinearLayout box, final int fill) {
    final LinearLayout panel = stack();
    pad(panel, 16, 15);
    panel.setBackground(skin(fill, 18, true));
    add(box, panel, 14);
    return panel;
  }

  TextView btn(final LinearLayout box, final String text, final boolean primary,
      final Runnable action) {
    final TextView button = txt(text, 16, primary ? white : blue, true);
    pad(button, 12, 12);
    button.setGravity(android.view.Gravity.CENTER);
    button.setMinHeight(dp(48));
    // The ripple has no mask and wraps the rounded shape as its content; primary buttons get white
    // text on blue, the others blue text on the soft fill.
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x345B7BFF),
        skin(primary ? blue : soft, 13, false), null));
    button.setOnClickListener(v -> action.run());
    add(box, button, 10);
    return button;
  }

  void show(final View view, final boolean visible) {
    view.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  void enabled(final View view, final boolean value) {
    view.setEnabled(value);
    // Disabled views are also dimmed to half opacity so the state is visible.
    view.setAlpha(value ? 1 : .5f);
  }

  EditText field(final LinearLayout box, final String name, final String value, final int limit,
      final int type) {
    label(box, name, 14, ink, true, 12);
    final EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setTextSize(16);
    input.setInputType(type);
    input.setText(value);
    // setFilters replaces any existing filters, so the LengthFilter is the only limit on input
    // length.
    input.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(limit)});
    input.setBackground(skin(white, 10, true));
    pad(input, 12, 10);
    add(box, input, 4);
    return input;
  }

  void external(final String value) {
    // Returns without doing anything when Hub.https rejects the value; if no installed app can
    // handle the view intent, a toast is shown instead of a crash.
    if (!Hub.https(value)) return;
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
    } catch (final ActivityNotFoundException e) {
      Toast.makeText(this, "Enable a browser to open this link.",
          Toast.LENGTH_LONG).show();
    }
  }
}
