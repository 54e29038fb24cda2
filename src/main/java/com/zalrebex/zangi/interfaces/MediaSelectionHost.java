package com.zalrebex.zangi.interfaces;

/**
 * A tab of the shared media screen whose items can be picked.
 */
public interface MediaSelectionHost {

    void clearSelection();

    /**
     * Reloads the tab's items; a tab without a reload keeps its list.
     */
    default void refresh() {
    }
}
