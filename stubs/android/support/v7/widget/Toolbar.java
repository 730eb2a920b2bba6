// Stand-in for the support-library class android.support.v7.widget.Toolbar,
// built over the Android framework (android.widget.Toolbar).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Usable from layouts as <android.support.v7.widget.Toolbar>. */
public class Toolbar extends android.widget.Toolbar {
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
