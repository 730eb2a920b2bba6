// Stand-in for the support-library class android.support.v7.preference.PreferenceManager,
// built over the Android framework (SharedPreferences and a preferences XML resource).
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** A fragment's preferences and the screen shown. */
public class PreferenceManager {
	/** The attributes read from the XML, in ascending id order as obtainAttributes needs. */
	private static final int[] ATTRS = {
			android.R.attr.entries, android.R.attr.title, android.R.attr.key,
			android.R.attr.summary, android.R.attr.defaultValue, android.R.attr.entryValues};
	private static final int ENTRIES = 0;
	private static final int TITLE = 1;
	private static final int KEY = 2;
	private static final int SUMMARY = 3;
	private static final int DEFAULT_VALUE = 4;
	private static final int ENTRY_VALUES = 5;

	private final Context context;
	/** The current root screen, or null. */
	public PreferenceScreen preferenceScreen;

	PreferenceManager(Context context) {
		this.context = context;
	}

	/** The app's default preferences, the file "<package>_preferences" the framework uses too. */
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
	}

	/**
	 * Inflates a preferences XML (a PreferenceScreen holding ListPreference and other preference
	 * elements) and adds its preferences to root, or to a new screen when root is null.
	 * Returns that screen.
	 */
	public PreferenceScreen inflateFromResource(int xmlRes, PreferenceScreen root) {
		PreferenceScreen screen = root != null ? root : new PreferenceScreen(context);
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		try {
			AttributeSet attrs = Xml.asAttributeSet(parser);
			int depth = 0;
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.END_TAG) {
					depth--;
				} else if (event == XmlPullParser.START_TAG) {
					depth++;
					// Every element below the root, at any depth, becomes a row of this one
					// screen; the support library keeps nested groups such as categories, each
					// with its own children.
					if (depth > 1) {
						screen.add(inflate(parser.getName(), attrs));
					}
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalArgumentException("Cannot read preferences XML " + xmlRes, e);
		} finally {
			parser.close();
		}
		return screen;
	}

	private Preference inflate(String tag, AttributeSet attrs) {
		// Only android: attributes are read; the support library also takes their app: forms.
		TypedArray a = context.getResources().obtainAttributes(attrs, ATTRS);
		Preference preference;
		// Any other tag, custom classes included, gives a plain Preference, where the support
		// library builds the class the tag names.
		if (tag.equals("ListPreference") || tag.endsWith(".ListPreference")) {
			ListPreference list = new ListPreference(context);
			list.entries = a.getTextArray(ENTRIES);
			list.entryValues = a.getTextArray(ENTRY_VALUES);
			list.defaultValue = a.getString(DEFAULT_VALUE);
			preference = list;
		} else {
			preference = new Preference(context);
		}
		preference.key = a.getString(KEY);
		preference.title = a.getText(TITLE);
		preference.summary = a.getText(SUMMARY);
		a.recycle();
		return preference;
	}
}
