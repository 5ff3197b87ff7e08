/*
 * Gives every screen the same start-up order: the window feature, the layout and the Up button in
 * onCreate, then the colour and ad hooks in onPostCreate. Up takes the first of the subclass's
 * parent class names that resolves to an activity and returns to it, closing the screens above it.
 * Subclasses supply the layout, colours, flags and parent names through the abstract methods; the
 * menu and ad hooks have defaults they may override.
 */
package com.dalrinor.koleksilagubugis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * The base of the screens: it lays out the subclass's content under the action bar, offers Up to a
 * reachable parent screen, and calls the subclass's colour and ad hooks once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether one of a screen's parent screens can be opened. */
    public static class ActivityHelper {

        public boolean isReachable(Activity activity, String navigationStyle) {
            return parentIntent(activity) != null;
        }

        static Intent parentIntent(Activity activity) {
            // The activity must be an AndromoActivity, or the cast throws ClassCastException.
            // Names are tried in array order and the first that the package manager resolves wins:
            // for names {A, B} where only B is declared, B's intent is returned.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                if (intent.resolveActivity(activity.getPackageManager()) != null)
                    return intent;
            }
            // Also reached for an empty array, so a screen with no parent names is never
            // reachable.
            return null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * The colours for the screen's own bars: mutedPrimaryColor for their background and
     * primaryColor for what is drawn on it; -1 where the theme gives none.
     */
    protected abstract void onToolbarSwatchReady(int mutedPrimaryColor, int primaryColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feature has to be requested before any content is added, so this comes before
        // setContentView.
        if (!isToolbarEnabled())
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar, or the no-title feature above, gives null here, and the
        // Up button is then skipped.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and state restore, so the views set by setContentView
        // exist when the hooks use them; the theme's colorPrimary is passed as the muted colour.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called once ads may be shown. */
    public void onDelayedAdLoad() {
    }

    /** Ends the subclass's menu creation; the menu shows when this returns true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShareItem) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // FLAG_ACTIVITY_CLEAR_TOP brings back a parent instance already in the task and closes
            // the screens above it; finish() then ends this screen as well.
            startActivity(ActivityHelper.parentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
