/*
 * FrameLayout that paints a drawable, from the insetForeground attribute, over the four inset
 * strips along its edges after its children are drawn. fitSystemWindows keeps a copy of the
 * insets, turns drawing on only if a drawable exists, and asks for a redraw; draw then paints top
 * and bottom across the full width and left and right only between them, so the corners are
 * painted once. The drawable's callback is attached only while the view is in a window.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
  private Drawable scrimDrawable;

  private Rect insets;
  private Rect scrimBounds = new Rect();
  private InsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context ctx, AttributeSet attrSet) {
    super(ctx, attrSet);
    readAttributes(ctx, attrSet, 0);
  }

  public ScrimInsetsFrameLayout(Context ctx, AttributeSet attrSet, int defStyleAttr) {
    super(ctx, attrSet, defStyleAttr);
    readAttributes(ctx, attrSet, defStyleAttr);
  }

  /**
   * Drawing is switched off here and turned back on by fitSystemWindows only when a drawable was
   * found.
   */
  private void readAttributes(Context ctx, AttributeSet attrSet, int defStyleAttr) {
    TypedArray tArr = ctx.obtainStyledAttributes(
        attrSet,
        R.styleable.ScrimInsetsFrameLayout,
        defStyleAttr,
        0);

    if (tArr == null) return;

    // When insetForeground is absent the drawable stays null and nothing is painted.
    scrimDrawable = tArr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);


    tArr.recycle();

    setWillNotDraw(true);

  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      final int st = canvas.save();
      // Moving by the scroll offset keeps the strips fixed to the visible area when content
      // scrolls. Example: 1080x1920 with insets top 63, bottom 126, sides 0 gives top
      // (0,0,1080,63), bottom (0,1794,1080,1920), and empty left and right strips.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(
          width - insets.right,
          insets.top,
          width,
          height - insets.bottom);

      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(st);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // The Rect is copied so later changes by the caller do not move the scrim; returning true
    // marks the insets as consumed.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Lets the drawable request redraws of this view, for example when it animates.
      scrimDrawable.setCallback(this);
    }

  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      // Clears the callback so the drawable no longer refers to a detached view.
      scrimDrawable.setCallback(null);
    }

  }

  public void setOnInsetsCallback(InsetsCallback cb) {
    insetsCallback = cb;
  }

  public interface InsetsCallback {
  }


}
