/*
 * Draws an animated decorative backdrop: a diagonal gradient fill, a grid of small dots, then 33
 * gradient-stroked ribbons crossed by 69 short filaments, all placed by the shared xAt/yAt curve
 * functions. A single ValueAnimator moves phase through one full sine period and invalidates the
 * view, so every curve sways and the loop has no visible seam. updateMotion is the one place that
 * starts or stops that animator, and it is rerun from every visibility, attach and foreground
 * change. onSizeChanged must run with a positive size before the gradients exist; until then both
 * shaders are null.
 */
package cyou.offex.control;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class SignalPanel extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  /**
   * Both shaders use absolute pixel coordinates, so they are rebuilt on each positive size change
   * rather than once in the constructor.
   */
  private Shader backdrop;
  private Shader spectrum;
  /**
   * Radians in [0, 2π]; xAt and yAt read it only through sin(phase), so the jump from 2π back to 0
   * draws the same frame.
   */
  private float phase;

  SignalPanel(Context context) {
    super(context);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    if (width >= 1 && height >= 1) {
      backdrop = new LinearGradient(0, 0, width, height,
          new int[] {0xFF101538, 0xFF222B68, 0xFF111831},
          null,
          Shader.TileMode.CLAMP);
      spectrum = new LinearGradient(0, 0, width, height * .45f,
          new int[] {0xFF689DFB, 0xFF70EAFF, 0xFFA79DFF, 0xFFF2AAFF},
          new float[] {0f, .36f, .66f, 1f}, Shader.TileMode.CLAMP);
    }
  }

  /**
   * Non-null exactly while an animation runs; endMotion cancels it and sets it back to null so
   * updateMotion can tell the two states apart.
   */
  private ValueAnimator motion;
  private boolean foreground;
  private long lastFrame;

  void animateWhileVisible(boolean active) {
    foreground = active;
    updateMotion();
  }

  @Override protected void onVisibilityChanged(final View changedView, final int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    updateMotion();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    updateMotion();
  }

  @Override protected void onDetachedFromWindow() {
    endMotion();
    super.onDetachedFromWindow();
  }

  private void endMotion() {
    if (motion == null) return;
    motion.cancel();
    motion = null;
  }

  private void updateMotion() {
    final boolean allow =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    // Any one failing condition stops the animation, which keeps it from running while hidden,
    // detached, or when the system has turned animations off.
    if (!foreground || !isShown() || !isAttachedToWindow() || !allow) {
      endMotion();
      return;
    }
    // Already running, so starting again would stack a second animator on the same phase.
    if (motion != null) return;
    motion = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2));
    motion.setDuration(11_500L);
    motion.setRepeatCount(ValueAnimator.INFINITE);
    motion.setInterpolator(new LinearInterpolator());
    motion.addUpdateListener(value -> {
      // Redraw at most about every 32 ms.
      final long frame = SystemClock.uptimeMillis();
      // The animator may call back every display frame, and this drops updates under 32 ms apart;
      // at 60 Hz (about 16.7 ms per frame) roughly every second update redraws.
      if (frame - lastFrame < 32L) return;
      lastFrame = frame;
      phase = (float) value.getAnimatedValue();
      invalidate();
    });
    motion.start();
  }

  /**
   * value runs along a ribbon from 0 to 1 and across picks the ribbon from -1 to 1. At the ends
   * envelope is .16 and at value .5 it is .81, so ribbons fan apart in the middle.
   */
  private float yAt(final double value, final double across, final float height) {
    final double angle = value * Math.PI * 2.0;
    final double envelope = Math.pow(Math.sin(value * Math.PI), .72) * .65 + .16;
    final double crest =
        .54 + Math.sin(angle * 1.25 - .48 + Math.sin(phase) * .16) * .1;
    final double ripple = angle * 1.52 + .95 + Math.sin(phase) * .23;
    // The crest is a wavy centre line at about 0.54 of the height. across = ±1 uses only the
    // cosine term (±0.34), while across = 0 uses only the sine term (0.13), so the outer and
    // middle ribbons ripple out of step.
    return (float) (height * (crest + envelope
        * (.34 * across * Math.cos(ripple) + (1 - across * across) * .13 * Math.sin(ripple))));
  }

  private float xAt(final double value, final double across, final float width) {
    // value runs the curve from -0.055 to 1.055 of the width, so ribbon ends sit just outside both
    // edges; across adds a sway of at most 2.6% of the width.
    return (float) (width * (-.055 + value * 1.11 + across
        * .026 * Math.sin(value * Math.PI * 3.0 + Math.sin(phase) * .23)));
  }

  @Override protected void onDraw(final Canvas canvas) {
    final float width = getWidth();
    final float height = getHeight();
    final float density = getResources().getDisplayMetrics().density;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFFFFFFF);
    paint.setShader(backdrop);
    canvas.drawRect(0, 0, width, height, paint);
    paint.setShader(null);

    paint.setColor(0x2AA5C8FF);
    // At density 2, grid is 28 px and the first dot sits at 14 px, so the dots are centred in each
    // cell; Math.max keeps the step at 1 or more, which stops the loops from running forever.
    final int grid = Math.max(1, (int) (14f * density));
    for (int x = grid / 2; x < width; x += grid)
      for (int y = grid / 2; y < height; y += grid)
        canvas.drawCircle(x, y, Math.max(.65f, density * .55f), paint);

    paint.setStyle(Paint.Style.STROKE);
    paint.setShader(spectrum);
    paint.setColor(0xFFFFFFFF);
    for (int ribbon = 0; ribbon <= 32; ++ribbon) {
      // Ribbon 0 gives across -1, ribbon 16 gives 0 and ribbon 32 gives 1, so the 33 ribbons fill
      // the whole band.
      final double across = (ribbon - 16) / 16.0;
      path.rewind();
      for (int step = 0; step <= 96; ++step) {
        final double value = step / 96.0;
        final float x = xAt(value, across, width);
        final float y = yAt(value, across, height);
        if (step == 0) path.moveTo(x, y);
        else path.lineTo(x, y);
      }
      // Ribbons 0, 8, 16, 24 and 32 are drawn more opaque and thicker; setAlpha must follow
      // setColor, because setColor resets alpha.
      paint.setAlpha(ribbon % 8 == 0 ? 0xE5 : 0x98);
      paint.setStrokeWidth(density * (ribbon % 8 == 0 ? 1f : .68f));
      canvas.drawPath(path, paint);
    }

    paint.setStrokeWidth(density * .55f);
    paint.setAlpha(0x54);
    // Each filament fixes value and walks across from -1 to 1 in 13 points, making a short
    // cross-line through all ribbons at one position along them.
    for (int filament = 0; filament <= 68; ++filament) {
      final double value = filament / 68.0;
      path.rewind();
      for (int step = 0; step <= 12; ++step) {
        final double across = (step - 6) / 6.0;
        final float x = xAt(value, across, width);
        final float y = yAt(value, across, height);
        if (step == 0) path.moveTo(x, y);
        else path.lineTo(x, y);
      }
      canvas.drawPath(path, paint);
    }
    // Resets the shared paint so the fill steps at the top of the next onDraw do not inherit the
    // stroke shader or the low alpha.
    paint.setShader(null);
    paint.setAlpha(255);
  }
}
