/*
 * Checks two kinds of custom view with real drawing. AspectRatioImageView is built with attributes
 * that fix its ratio on both axes and cap its width at half of an ancestor found by id. It is then
 * measured in a fixed parent, an unbounded one and an activity window. Each ScrimInsets layout is
 * given window insets and drawn into a bitmap, to show that its foreground fills only the inset
 * bands.
 */
package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** The image takes its drawable's 2:1 ratio within half the width of its capping ancestor. */
	@Test
	public void aspectRatioImageView() {
		// width|height lets either side follow the drawable's ratio; widthRatio and ratioParentId
		// together set the width cap.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fixAspectRatio, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.ratioParentId, "@id/podcast_pref_content")
				.build();
		AspectRatioImageView image = new AspectRatioImageView(context, attrs);
		GradientDrawable drawable = new GradientDrawable();
		// setSize fixes the drawable's intrinsic size at 200 by 100, so the ratio is 2:1.
		drawable.setSize(200, 100);
		image.setImageDrawable(drawable);
		FrameLayout parent = new FrameLayout(context);
		parent.setId(R.id.podcast_pref_content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
		parent.addView(image);
		int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		parent.measure(exactly, exactly);
		// Worked: the capping parent is 300 wide, half of that is 150, and 150 at 2:1 gives a
		// height of 75.
		assertEquals(150, image.getMeasuredWidth());
		assertEquals(75, image.getMeasuredHeight());

		// In a scrolling parent the height is unbounded and leaves the width to decide.
		parent.measure(exactly, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(150, image.getMeasuredWidth());
		assertEquals(75, image.getMeasuredHeight());

		// Where no ancestor has the id, the search ends at the window and the full width is used.
		parent.removeView(image);
		// The window's width is not fixed here, so only the 2:1 ratio is checked.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(image);
		TestHost.idle();
		assertEquals(image.getMeasuredWidth() / 2, image.getMeasuredHeight());
	}

	/** Each scrim layout paints its insetForeground over the insets the window gives it. */
	@Test
	public void scrimInsetsLayouts() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#ffff0000").build();
		// Insets of 10 at the top and 20 at the bottom; in a 100-pixel layout the bands are rows 0
		// to 9 and 80 to 99.
		WindowInsets insets = new WindowInsets.Builder()
				.setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build();
		for (ViewGroup layout : new ViewGroup[] {new ScrimInsetsFrameLayout(context, attrs),
				new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)}) {
			// The insets go in before measuring and drawing, so the bands are known when the
			// layout paints.
			layout.dispatchApplyWindowInsets(insets);
			layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 100, 100);
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			layout.draw(new Canvas(bitmap));
			// y 5 lies in the top band and y 85 in the bottom one; y 50 lies in neither, and
			// nothing else is drawn there.
			assertEquals(Color.RED, bitmap.getPixel(50, 5));
			assertEquals(Color.RED, bitmap.getPixel(50, 85));
			assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
		}
	}
}
