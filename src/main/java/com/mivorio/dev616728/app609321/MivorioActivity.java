/*
 * Base screen that places each subclass layout inside a shared frame that holds a toolbar. It then
 * sets the toolbar up from the subclass's answers: either hidden, or an action bar with an up
 * arrow. Unless the subclass handles window color, it also posts a call to onToolbarSwatchReady
 * with the theme's primary color. The up arrow finishes the screen, first starting the parent with
 * CLEAR_TOP when the parent is reachable.
 */
package com.mivorio.dev616728.app609321;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Subclasses set their layout here, normally through setContentView(int). onCreate calls it
     * before looking up the toolbar, so the toolbar must exist by then.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * When this returns false, the base class reads the theme's primary color and passes it to
     * onToolbarSwatchReady.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * onOptionsItemSelected uses only element 0, and only when isParentReachable is true.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (!isToolbarEnabled()) {
            toolbar.setVisibility(View.GONE);
            // With the toolbar hidden, no action bar is set, so both the up arrow and the swatch
            // callback are skipped.
            return;
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        if (!getHandleCustomWindowColor()) {
            // -1 is the fallback when the theme defines no colorPrimary. The TypedArray is
            // recycled right after the read.
            TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            final int color = colors.getColor(0, -1);
            colors.recycle();
            // The swatch is ready once the screen has built its views.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    onToolbarSwatchReady(color, -1);
                }
            });
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The subclass layout is inflated into content_frame of the shared layout, which is why
        // findViewById can reach the toolbar.
        super.setContentView(R.layout.mivorio_activity);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame));
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return handled || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (isParentReachable()) {
            // CLEAR_TOP brings back an existing instance of the parent and drops the screens above
            // it.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // finish runs whether or not a parent was started, and the home item is always reported as
        // handled.
        finish();
        return true;
    }

    public static class ParentNavigator {

        // The parent is reachable when the first of its class names is an activity of this app.
        public boolean isReachable(Activity activity, String style) {
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            return names.length > 0 && new Intent().setClassName(activity, names[0])
                    .resolveActivityInfo(activity.getPackageManager(), 0) != null;
        }
    }
}
