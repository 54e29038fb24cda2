/*
 * Callbacks through which ChatSearchHolder reports key changes, loaded pages, hit counts, no
 * results and the selected hit.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

public interface SearchListener {
    void onMessageSelected(long messageId, int position, int resultsCount);

    void onResultsLoaded(List<ZangiMessage> results);

    void onNoResults();

    void onKeyChanged(String key);

    void onResultCountChanged(int resultCount);
}
