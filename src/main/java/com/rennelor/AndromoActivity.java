/*
 * Sets up every screen of the app in a fixed order. onCreate has the subclass set its content,
 * installs the toolbar when the screen enables it, and logs a View event. onPostCreate resolves
 * the primary colour, may paint the status bar with it, passes it to onToolbarSwatchReady, and
 * posts onDelayedAdLoad on the handler. onDestroy removes that post. The Up button either just
 * closes the screen or first starts the first parent class in getParentClassNamesArray that loads.
 */
package com.rennelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content and its toolbar, hands the screen the
 * toolbar's colours once the screen is built, gives it a delayed chance to load its ads, and goes
 * Up to a parent screen when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Milliseconds between onPostCreate and onDelayedAdLoad, so 3000 is three seconds.
     */
    private static final long AD_DELAY_MILLIS = 3000;
    /**
     * Bound to the looper of the thread that builds the activity, so the delayed ad load runs on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance, so onDestroy can remove exactly what onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen's parents are in this app. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            // The activity must be an AndromoActivity, or the cast throws. Reachable means at
            // least one listed class name loads.
            return parentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    /**
     * Returns the first name that loads; later names are tried only when earlier ones throw
     * ClassNotFoundException. An empty array, or one where no name loads, gives null.
     */
    private static Class<?> parentClass(String[] classNames) {
        for (String name : classNames) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Not a screen of this app.
            }
        }
        return null;
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** A screen that colours the window itself keeps the status bar in the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen goes Up by closing. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called once the screen is built, with the toolbar's colour and its text colour; -1 stands
     * for a colour the screen takes from its theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    }

    /** Called a while after the screen starts, to load its ads again. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called by a screen after it inflated its own menu; show tells whether the menu shows. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is installed only when the subclass enables it and the layout has a view
        // with the id toolbar. Otherwise no Up arrow is set here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The Up arrow shows for a detail screen or for one whose parent is reachable. After
            // setSupportActionBar the action bar is the toolbar, so it is not null here.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // onCreate runs again whenever the screen is recreated, so each recreation logs another
        // View event.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // -1 counts as no colour: the status bar is left alone, but -1 is still passed on to
        // onToolbarSwatchReady.
        if (getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // The text colour is always -1 here, so screens take it from their theme.
        onToolbarSwatchReady(toolbarColor, -1);
        // Posted after the swatch callback. Each onPostCreate posts one more delayed load.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen never looks for a parent and only closes. Any other screen restarts
            // its first loadable parent with CLEAR_TOP, which brings an existing instance forward
            // and clears the screens above it.
            Class<?> parent = isDetailActivity() ? null : parentClass(getParentClassNamesArray());
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The screen finishes whether or not a parent was started, so Up always closes it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The pending load is removed so that onDelayedAdLoad never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
