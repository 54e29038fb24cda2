/*
 * onCreateView builds a white RelativeLayout with a header at its top and returns it. The header
 * holds a 56dp toolbar over a 1dp shadow line, and subclasses add their own views to
 * contentLayout. The toolbar flags (header visible, back arrow, search) can be set before any view
 * exists: each setter stores its flag and applies it only when it can. setupToolbar must run once
 * the views exist and the fragment is attached. It makes the toolbar an AppCompatActivity's action
 * bar and calls the setters again with the stored flags. With search on, onCreateOptionsMenu adds
 * a SearchView that passes its text to onSearchTextChanged. A home tap goes to goBackIfNotSaved
 * when the back arrow is on.
 */
package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.utils.UiHelper;

/**
 * A screen built in code: a toolbar (with an optional back arrow, shadow and search field) at
 * the top of a RelativeLayout that the screen fills with its own views. rootLayout and
 * contentLayout are that same layout.
 */
public class BaseScreenFragment extends BaseZangiFragment {

    protected RelativeLayout rootLayout;
    protected RelativeLayout contentLayout;
    protected LinearLayout headerView;
    protected Toolbar toolbar;
    private View shadowView;

    private boolean hasToolbar = true;
    private boolean backButtonEnabled;
    private boolean searchEnabled;
    private boolean autoManageOptionsMenu;
    private boolean autoManageSearchMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = new RelativeLayout(getMainContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(ContextCompat.getColor(getMainContext(), R.color.color_white));
        // Views added here sit beside the header in the same RelativeLayout, so they need a rule
        // such as BELOW the header's id, or the header covers them.
        contentLayout = rootLayout;

        headerView = new LinearLayout(getMainContext());
        // A generated id lets sibling views use RelativeLayout rules that place them relative to
        // the header.
        headerView.setId(View.generateViewId());
        headerView.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(getMainContext());
        toolbar.setBackgroundColor(ContextCompat.getColor(getMainContext(), R.color.app_main_color));
        headerView.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dpToPxInt(56)));
        shadowView = new View(getMainContext());
        shadowView.setBackgroundColor(ContextCompat.getColor(getMainContext(), R.color.color_light_gray));
        headerView.addView(shadowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dpToPxInt(1)));
        // Because the header wraps its content, it is 57dp tall with the shadow shown and 56dp
        // once the shadow is GONE.
        rootLayout.addView(headerView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return rootLayout;
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    public RelativeLayout rootLayout() {
        return rootLayout;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ZangiEngine getEngine() {
        return NotificationHelper.getInstance();
    }

    public String getIdentityUsername() {
        return AppUtils.INSTANCE.getIdentityUsername();
    }

    // What the toolbar shows; applied by setupToolbar.

    public boolean getHasToolbar() {
        return hasToolbar;
    }

    public void setHasToolbar(boolean hasToolbar) {
        this.hasToolbar = hasToolbar;
        // Before onCreateView the header is null, so only the flag is kept; setupToolbar applies
        // it later.
        if (headerView != null) headerView.setVisibility(hasToolbar ? View.VISIBLE : View.GONE);
    }

    public boolean getShowToolbar() {
        return hasToolbar;
    }

    public void setShowToolbar(boolean show) {
        setHasToolbar(show);
    }

    public boolean isHomeButtonEnabled() {
        return backButtonEnabled;
    }

    public void setHomeButtonEnabled(boolean enabled) {
        backButtonEnabled = enabled;
        // With no AppCompatActivity or no action bar yet, only the flag is stored; setupToolbar
        // calls this again after it installs the toolbar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public boolean getShowBackButton() {
        return backButtonEnabled;
    }

    public void setShowBackButton(boolean show) {
        setHomeButtonEnabled(show);
    }

    public void setBackButtonEnabled(boolean enabled) {
        setHomeButtonEnabled(enabled);
    }

    public void setToolbarBackEnabled(boolean enabled) {
        setHomeButtonEnabled(enabled);
    }

    public void setShadowVisible(boolean visible) {
        if (shadowView != null) shadowView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Adds a search field to the toolbar menu; its text goes to onSearchTextChanged. */
    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
        // The menu request also counts autoManageOptionsMenu, so turning search off keeps a menu
        // the other flag still asks for.
        setHasOptionsMenu(enabled || autoManageOptionsMenu);
    }

    public boolean getAutoManageOptionsMenu() {
        return autoManageOptionsMenu;
    }

    public void setAutoManageOptionsMenu(boolean value) {
        autoManageOptionsMenu = value;
        setHasOptionsMenu(value || searchEnabled);
    }

    public boolean getAutoManageSearchMenu() {
        return autoManageSearchMenu;
    }

    public void setAutoManageSearchMenu(boolean value) {
        autoManageSearchMenu = value;
        // This flag only drives searchEnabled, so setting it to false turns search off even if
        // setSearchEnabled(true) was called earlier.
        setSearchEnabled(value);
    }

    /** Makes the toolbar the activity's action bar and applies the flags set so far. */
    public void setupToolbar() {
        Activity activity = getActivity();
        // A plain Activity cannot take the toolbar as its action bar, so in that case the back
        // arrow has nothing to show on.
        if (toolbar != null && activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        }
        // Calling the setters again applies flags that were stored while the views or the action
        // bar did not exist yet.
        setHasToolbar(hasToolbar);
        setHomeButtonEnabled(backButtonEnabled);
    }

    public void setupScreen() {
        setupToolbar();
    }

    public void initContentLayout() {
        setupToolbar();
    }

    private ActionBar getSupportActionBar() {
        Activity activity = getActivity();
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    /** Called with the search field's text as it changes; screens with search override it. */
    public void onSearchTextChanged(String text) {
    }

    /** Drops the screen's views; screens holding more override it. */
    public void releaseView() {
        // This removes the header as well, while the toolbar and header fields still point at the
        // views that were removed.
        if (rootLayout != null) rootLayout.removeAllViews();
    }

    /** Screens that cache looked-up views or data override these to drop them. */
    public void clearFindViewByIdCache() {
    }

    public void clearCache() {
    }

    @Override
    public void onCreateOptionsMenu(@Nullable Menu menu, @Nullable MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search item is skipped when the menu already holds an item with R.id.search, so a
        // rebuilt or inflated menu does not get a second search field.
        if (menu != null && searchEnabled && menu.findItem(R.id.search) == null) {
            SearchView searchView = new SearchView(getMainContext());
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Both submit and each text change are forwarded, so the screen can filter as
                    // the user types and again when the search is submitted.
                    onSearchTextChanged(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    onSearchTextChanged(newText);
                    return true;
                }
            });
            MenuItem item = menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.search);
            // ALWAYS keeps the search icon on the toolbar, and COLLAPSE_ACTION_VIEW keeps the
            // SearchView folded into that icon until it is tapped.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            item.setActionView(searchView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@Nullable MenuItem item) {
        // Home taps are handled here only while the back arrow is on. Every other item goes to the
        // base class, which returns false for a null item.
        if (item != null && item.getItemId() == android.R.id.home && backButtonEnabled) {
            goBackIfNotSaved();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
