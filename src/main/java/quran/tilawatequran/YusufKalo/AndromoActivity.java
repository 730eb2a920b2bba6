/*
 * Base class for the screens that builds each one in a fixed order: the subclass's setContentView,
 * then the toolbar as action bar, then the Up arrow, and after onCreate the colour and
 * delayed-load hooks. onOptionsItemSelected handles Up by the same choice onCreate made.
 * isDetailActivity finishes back to the list, and isParentReachable opens the first name of
 * getParentClassNamesArray in the app package. ParentChecker holds the rule a screen can use to
 * answer isParentReachable. Subclasses override the boolean hooks; with the defaults no Up is
 * shown.
 */
package quran.tilawatequran.YusufKalo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through {@link #setContentView()},
 * makes R.id.toolbar the action bar when {@link #isToolbarEnabled()}, and shows Up where the
 * screen has somewhere to go back to: a detail screen always returns to its list, a top-level
 * screen goes to the first screen of {@link #getParentClassNamesArray()} when
 * {@link #isParentReachable()}. After onCreate, {@link #onToolbarSwatchReady(int, int)} gets the
 * theme's primary and accent colours and {@link #onDelayedAdLoad()} runs.
 * The analytics getters only name the screen: nothing is sent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Subclasses that override onCreate call this first, and their views exist once it returns,
     * because setContentView runs inside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screens look their views up right after super.onCreate.
        setContentView();

        // Without R.id.toolbar in the layout nothing is set, and getSupportActionBar below returns
        // the theme's own bar, or null for a theme without one.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A detail screen shows Up even when isParentReachable is false; when both are false,
            // Up is hidden.
            boolean showUp = isDetailActivity() || isParentReachable();
            if (showUp) {
                actionBar.setHomeButtonEnabled(true);
            }
            // This is set even when false, so a bar that shows Up by default loses it on a screen
            // with nowhere to go.
            actionBar.setDisplayHomeAsUpEnabled(showUp);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onCreate and after any saved state is restored, so both hooks
        // below see the finished layout and toolbar.
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), ThemeUtils.getAccentColor(this));
        onDelayedAdLoad();
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Shows the string resource as the action bar's title (the window title without a bar). */
    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /** True when R.id.toolbar in the layout becomes the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the screen colours its window itself. The base applies no custom window colour, so
     * the window follows the theme either way.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called after onCreate with the theme's R.attr.colorPrimary and android:colorAccent; -1
     * (Color.WHITE) stands for a colour the theme does not set.
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    /** A detail screen (one item of a list) returns to its list with Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether a top-level screen shows Up to the first screen of getParentClassNamesArray(). */
    protected boolean isParentReachable() {
        return false;
    }

    /** The app's top-level screens, class names without the package; the first is the parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Subclasses must implement both analytics names even though the base sends nothing with them.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Runs after onCreate, once the layout and toolbar are in place; nothing to load here. */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens inflate their menus and return this. hasPreferences tells whether the screen's
     * menu holds its own preferences entry; the base adds no item, so the menu is shown as the
     * screen built it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the Up arrow.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                // The list started this screen, so closing it returns there.
                finish();
                return true;
            }
            if (isParentReachable()) {
                // isParentReachable should be true only when this array has a first element,
                // because names[0] is read without a check.
                String[] names = getParentClassNamesArray();
                Intent intent = new Intent();
                // For example, names[0] "HomeActivity" resolves to getPackageName() +
                // ".HomeActivity".
                intent.setClassName(this, getPackageName() + "." + names[0]);
                // CLEAR_TOP finishes the screens above an existing instance of the parent in the
                // task, so Up returns to that instance instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // This screen is finished too, so Back afterwards does not return to it.
                finish();
                return true;
            }
        }
        // Other items, and Up on a screen with neither flag set, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells a screen whether Up has somewhere to go: the first screen of its
     * getParentClassNamesArray() exists and is another screen than the asking one.
     */
    public static class ParentChecker {

        /** navStyle is the app's navigation style ("material"); Up works the same in every style. */
        public boolean isReachable(Activity activity, String navStyle) {
            // Only an AndromoActivity can supply parent names.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null || names.length == 0) {
                return false;
            }
            // For example, with the app package quran.tilawatequran.YusufKalo, a screen
            // quran.tilawatequran.YusufKalo.HomeActivity whose list starts with "HomeActivity" is
            // its own parent and gets false.
            String parent = activity.getPackageName() + "." + names[0];
            return !parent.equals(activity.getClass().getName());
        }
    }
}
