/*
 * Gives the app's screens a common create sequence. onCreate lays out the subclass's content
 * through the abstract setContentView() hook, then shows or hides the action bar and sets the up
 * arrow from the subclass's answers about toolbar, detail screen and parent reachability.
 * onPostCreate reads the toolbar colours from the theme, hands them to onToolbarSwatchReady, and
 * then posts onDelayedAdLoad to run after the current message. ParentChecker decides reachability
 * by asking the package manager which parent class names it knows.
 */
package com.syvivel.lagujihanaudy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, shows or hides the
 * toolbar, offers the up arrow when a parent screen is reachable, and reports the toolbar colours and
 * the moment to load ads to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the theme and window exist, and before the action bar is
        // read, so anything the layout sets up is already in place.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up navigation is only for non-detail screens whose parent resolves; a detail
                // screen never shows the arrow, even with a reachable parent.
                actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar's colours are known once the theme is applied: its background swatch and the
        // text colour of the toolbar theme.
        int swatch = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        // -1 stands for no text colour when the theme names no toolbar theme, that is when
        // resolveThemeAttr gave 0.
        int textColor = themeId != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId)) : -1;
        // A resolved colour of 0 is also passed as -1, so a transparent primary colour counts as
        // no colour.
        onToolbarSwatchReady(swatch != 0 ? swatch : -1, textColor);

        // Ads are loaded again once the first layout pass is done.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after finish() was called; a finishing screen skips
                // the ad load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's layout; called from onCreate before anything looks up its views.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Finishes a subclass's options menu, which the subclass has inflated already, and returns whether
     * the menu is shown. The base has no items of its own to add, whatever addOwnItems asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * swatchColor is -1 when the toolbar has no colour of its own.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * Tells whether one of the screen's parents, named in getParentClassNamesArray(), is another
     * activity that this app declares.
     */
    static class ParentChecker {
        boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String packageName = activity.getPackageName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = packageName + "." + name;
                // The screen's own class is skipped, so a screen that lists itself as a parent
                // does not count as reachable.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Only the lookup's success matters: the first parent class the package
                    // manager resolves makes the parent reachable, and the returned info is
                    // ignored.
                    activity.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: not reachable
                }
            }
            return false;
        }
    }
}
