package com.zalrebex.zangi.listeners;

/**
 * The home screen's toolbar and menu, shown or hidden by the tabs.
 */
public interface ToolbarVisibilityListener {

    void setVisibilityMenu(boolean isShow);

    void setVisibilityToolbar();
}
