package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's aspect ratio when the fix flags are set. It can also cap its
 * size at a fraction of the ancestor whose id is ratioParentId.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fixWidthRatio;
	private final boolean fixHeightRatio;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray customAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// fixAspectRatio flags: 1 = width, 2 = height.
		this.fixWidthRatio = (customAttrs.getInt(R.styleable.AspectRatioImageView_fixAspectRatio, 0) & 1) == 1;
		this.fixHeightRatio = (customAttrs.getInt(R.styleable.AspectRatioImageView_fixAspectRatio, 0) & 2) == 2;
		// NO_ID means no ancestor is used, and the ancestor lookup in onMeasure is skipped.
		this.ratioParentId = customAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
		this.widthRatio = customAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = customAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		customAttrs.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// The preferred sizes exclude padding. Padding is added back whenever an EXACTLY spec is
		// built below.
		double preferredWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding;
		double preferredHeight = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding;
		// With both ratios at 1.0 the ancestor cap is skipped even when an id is set.
		if ((ratioParentId != View.NO_ID)
				&& !((widthRatio == 1.0) && (heightRatio == 1.0))) {
			// Limit the size to a fraction of the ancestor with the given id.
			ViewParent v = getParent();
			do {
				// The window's top-level parent is not a View, so the walk ends there too.
				if (!(v instanceof View)) {
					break;
				}
				if (((View) v).getId() == ratioParentId) {
					final ViewGroup.LayoutParams lp = ((View) v)
							.getLayoutParams();
					if (lp != null) {
						// An explicit layout size takes precedence over the measured size. If the
						// ancestor has not been measured yet, the candidate comes out at 0 or less
						// and is ignored. Example: measured width 1000, ratio 0.5, padding 20
						// gives 480.
						final double candidateWidth = ((lp.width > 0) ? lp.width
								: ((View) v).getMeasuredWidth()) * widthRatio
								- horizontalPadding;
						final double candidateHeight = ((lp.height > 0) ? lp.height
								: ((View) v).getMeasuredHeight()) * heightRatio
								- verticalPadding;
						// The cap only ever shrinks the preferred size, never enlarges it.
						if ((candidateWidth > 0) && (preferredWidth > candidateWidth)) {
							preferredWidth = candidateWidth;
						}
						if ((candidateHeight > 0) && (preferredHeight > candidateHeight)) {
							preferredHeight = candidateHeight;
						}
					}
					break;
				}
				v = ((View) v).getParent();
			} while (v != null);
		}
		final Drawable d = getDrawable();
		if (d != null) {
			if (fixWidthRatio && fixHeightRatio) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so this falls back to the default
				// measuring.
				if ((dw <= 0) || (dh <= 0)) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// The smaller factor keeps both sides within bounds. Example: a 200x100
					// drawable in 400x400 gives min(2, 4) = 2, so 400x200 plus padding. A side
					// whose spec is UNSPECIFIED (as in a scrolling list) sets no bound.
					final double factor = (heightMode == MeasureSpec.UNSPECIFIED)
							? Math.abs(preferredWidth / dw)
							: (widthMode == MeasureSpec.UNSPECIFIED)
									? Math.abs(preferredHeight / dh)
									: Math.min(
											Math.abs(preferredWidth / dw),
											Math.abs(preferredHeight / dh));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + dw * factor) + horizontalPadding,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + dh * factor) + verticalPadding,
									MeasureSpec.EXACTLY));
				}
			} else if (fixWidthRatio) {
				final double dw = d.getIntrinsicWidth();
				if (dw <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					final double dh = d.getIntrinsicHeight();
					// The width spec keeps its mode, at the width the ancestor cap leaves. Example:
					// preferredWidth 300 with a 600x400 drawable gives height 200 plus padding.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + preferredWidth)
									+ horizontalPadding, widthMode),
							MeasureSpec.makeMeasureSpec((int) (0.5 + preferredWidth
									* dh / dw) + verticalPadding,
									MeasureSpec.EXACTLY));
				}
			} else if (fixHeightRatio) {
				final double dh = d.getIntrinsicHeight();
				if (dh <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					final double dw = d.getIntrinsicWidth();
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + preferredHeight
									* dw / dh) + horizontalPadding,
									MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
									(int) (0.5 + preferredHeight) + verticalPadding, heightMode));
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
