package com.lanrenex.deen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the subclass's content view, its toolbar and the up-navigation to
 * the first class of {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached for up-navigation.
     */
    public static class AndromoHelper {
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Called once the screen is built, with the toolbar's colour and the colour to use on it; -1
     * for either means none was picked, and the screen takes its colours from its theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeAbout) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
