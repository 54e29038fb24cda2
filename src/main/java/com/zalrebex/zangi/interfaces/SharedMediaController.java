package com.zalrebex.zangi.interfaces;

/**
 * The shared media screen as its tabs see it: which tab shows, and the search they share.
 */
public interface SharedMediaController {

    String getCurrentFragmentTag();

    void changeSearchMode(boolean searchMode);

    boolean getSearchMode();

    void setSearchText(String searchText);

    String getSearchText();
}
