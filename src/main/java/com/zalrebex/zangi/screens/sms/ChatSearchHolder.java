/*
 * Runs an in-chat search over one chat and steps through the hits. updateSearch, moveNext and
 * movePrevious run on the caller's thread. When no search is ready, they start a CancelableTask on
 * the app executor. The task queries the chat database, loads a 50-message page around an anchor
 * hit and posts the outcome to the main looper. The task and the UI share results, position and
 * searchState. A new search or key change sets the old task's cancelled flag, so that task stops
 * at its next check and its posted callbacks return without calling the listener.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.ConversationType;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.utils.MediaFileUtils;

import java.util.Date;
import java.util.List;

class ChatSearchHolder implements ChatSearchController {
    private final String TAG = ChatSearchHolder.class.getCanonicalName();
    private ConversationType searchBy;
    private String searchKey;
    private List<ZangiMessage> results;
    /**
     * Index of the selected hit in results. Before the first step it is set to -1 or
     * results.size(), so that step lands on the first or last hit.
     */
    private int position;
    /**
     * READY_TO_SEARCH makes the next move start a search, IN_PROGRESS turns moves into no-ops, and
     * COMPLETED lets moves step through results.
     */
    private SearchState searchState = SearchState.READY_TO_SEARCH;
    private CancelableTask task;
    private SearchListener listener;
    private boolean isDateBefore;
    private String chatId;
    private enum SearchState {
        READY_TO_SEARCH,
        IN_PROGRESS,
        COMPLETED
    }

    ChatSearchHolder(Context context, String chatId, SearchListener listener) {
        this.listener = listener;
        this.chatId = chatId;
        Logger.infoJoined("CHAT_SEARCH ", "ChatSearchHolder constructor ");
    }

    /**
     * Advances position and reports whether it points at a hit. Past the end it clamps back to the
     * last index and returns false; for example, with 3 results and position 2, position becomes
     * 3, is reset to 2, and the call returns false. A null or empty list leaves position
     * untouched.
     */
    private boolean canMoveToNext() {
        boolean ret = true;
        if (results == null || results.isEmpty()) {
            ret = false;
        } else if (++position >= 0 && position < results.size()) {
        } else {
            position = results.size() - 1;
            ret = false;
        }
        Logger.infoJoined("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(ret));
        return ret;
    }

    /**
     * Mirror of canMoveToNext. From position 0 the decrement gives -1, which is clamped back to 0,
     * and the call returns false, so stepping before the first hit stays on it.
     */
    private boolean canMoveToPrevious() {
        boolean ret = true;
        if (results == null || results.isEmpty()) {
            ret = false;
        } else if (--position >= 0 && position < results.size()) {
        } else {
            position = 0;
            ret = false;
        }
        Logger.infoJoined("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(ret));
        return ret;
    }

    private String getSearchKey() {
        return searchKey;
    }


    private void startSearch(final String _currentSearchKey, final boolean withQuery) {
        // The key is held in a one-element array so the task can replace it with the day-start
        // value while the lambda still captures an effectively final variable.
        final String[] currentSearchKey = {_currentSearchKey};
        // A null or empty key returns before any state change, so searchState keeps its current
        // value.
        if (currentSearchKey[0] == null || currentSearchKey[0].isEmpty()) {
            return;
        }
        // Set before the task is submitted, so moves made while it runs are ignored.
        setSearchState(SearchState.IN_PROGRESS);
        CancelableTask currentTask = new CancelableTask() {
            @Override
            public void run() {
                Logger.infoJoined("CHAT_SEARCH ", "CancelableRunnable  start");
                if (isCancelled()) {
                    return;
                }

                long lastId = 0;

                if (searchBy.ordinal() == ConversationType.DATE.ordinal()) {
                    // In DATE mode the key must be a decimal epoch-millisecond string; otherwise
                    // Long.parseLong throws NumberFormatException on the executor thread. The key
                    // is rounded to its day start unless that yields "0".
                    String keyDate = String.valueOf(MediaFileUtils.getDayStartTime(Long.parseLong(currentSearchKey[0])));
                    if (!keyDate.isEmpty() && !keyDate.equals("0")) {
                        currentSearchKey[0] = keyDate;
                    }

                    // A chat id that starts with "gid" contributes only the text before its first
                    // "-", minus the "gid" prefix; any other chat id is parsed whole. Either way
                    // it must parse as a long.
                    String chatIdDate = String.valueOf(MediaFileUtils.getDayStartTime(
                            Long.parseLong(chatId.startsWith("gid") ? chatId.split("-")[0].replace("gid", "") : chatId)));
                    Date chatIdData = new Date(Long.parseLong(chatIdDate));
                    Date keyData = new Date(Long.parseLong(currentSearchKey[0]));
                    // Records whether the key's day falls before the day taken from the chat id.
                    isDateBefore = keyData.before(chatIdData);
                } else {
                    isDateBefore = false;
                }


                // Replaces results from the executor thread; the main-thread callbacks and later
                // moves read this same list.
                results = NotificationHelper.getInstance().getChatDatabase()
                        .getMessagesByCategory(currentSearchKey[0], chatId, searchBy);
                Handler handler = new Handler(Looper.getMainLooper());

                if (results == null) {
                    handler.post(() -> notifyNoResults());
                    return;
                }

                // DATE mode anchors the page on the last hit, other modes on the first. An empty
                // DATE result is reported to the listener the same way as a null result.
                if (searchBy.ordinal() == ConversationType.DATE.ordinal()) {
                    if (results.size() > 0) {
                        lastId = results.get(results.size() - 1).getId();
                    } else {
                        handler.post(() -> notifyNoResults());
                        return;
                    }
                } else if (results.size() > 0) {
                    // A non-DATE empty result leaves lastId at 0 and still loads a page;
                    // onSearchFinished then reports no results from the empty list.
                    lastId = results.get(0).getId();
                }

                if (isCancelled()) {
                    return;
                }

                // Loads up to 50 messages at offset 0, anchored at the chosen hit's id, for the
                // chat view to show.
                List<ZangiMessage> nexMessages = ZangiEngine.getInstance().getMessageStorage()
                        .getMessagesPage(chatId, 50, 0, lastId);
                if (isCancelled()) {
                    return;
                }
                Runnable next = () -> {
                    onSearchFinished(currentSearchKey, nexMessages, withQuery);
                };
                // COMPLETED must be set before the post, otherwise the moveNext or movePrevious
                // call inside onSearchFinished would see IN_PROGRESS and return without selecting
                // anything.
                setSearchState(SearchState.COMPLETED);
                handler.post(next);
            }

            // Only when a listener is set does this mark the search COMPLETED and reset the mode
            // to MESSAGE before reporting no results.
            private void notifyNoResults() {
                if (isCancelled()) {
                    return;
                }
                if (listener != null) {
                    searchState = SearchState.COMPLETED;
                    searchBy = ConversationType.MESSAGE;
                    listener.onNoResults();
                }

            }

            // Runs on the main looper. It reports the possibly day-rounded key and the loaded
            // page, then the hit count, then selects a starting hit.
            private void onSearchFinished(String[] currentSearchKey, List<ZangiMessage> messages, boolean withQuery) {
                if (isCancelled()) {
                    return;
                }
                if (listener != null) {
                    listener.onKeyChanged(currentSearchKey[0]);
                }
                if (listener != null) {
                    listener.onResultsLoaded(messages);
                }

                if (results.size() == 0) {
                    if (listener != null) {
                        listener.onNoResults();
                    }
                } else {
                    // Join messages are not counted; for example, 3 hits with one join give
                    // onResultCountChanged(2). If every hit is a join, onNoResults is called
                    // instead.
                    int countResult = results.size();
                    for (int i = 0; i < results.size(); i++) {
                        if (results.get(i).getMessageType() == MessageType.join){
                            countResult-=1;
                        }
                    }
                    if (listener != null && countResult > 0) {
                        listener.onResultCountChanged(countResult);
                    } else if (listener != null && countResult < 1) {
                        listener.onNoResults();
                    }
                }
                // A withQuery search starts at -1 so moveNext selects index 0; otherwise it starts
                // at size so movePrevious selects the last hit.
                if (withQuery) {
                    position = -1;
                    moveNext();
                } else {
                    position = results.size();
                    movePrevious();
                }
            }
        };
        // The previous task is cancelled before being replaced, so only the newest task can
        // deliver results.
        cancelSearch();
        task = currentTask;
        MainApplication.Companion.getExecutor().execute(task);
        Logger.debug(TAG, "submit");
    }

    private void cancelSearch() {
        Logger.infoJoined("CHAT_SEARCH ", "cancelSearch");
        if (task != null) {
            task.setCancelled(true);
            Logger.debug(TAG, "cancelresult");
        }
    }

    @Override
    public void updateSearch(String _currentSearchKey, boolean withQuery, ConversationType searchBy) {
        Logger.infoJoined("CHAT_SEARCH ", "setSearchState  _currentSearchKey: ", _currentSearchKey, ", _withQuery: ", String.valueOf(withQuery), ", searchBy: ", searchBy.name());
        this.searchBy = searchBy;
        if (_currentSearchKey == null) {
            return;
        }
        if (!TextUtils.equals(searchKey, _currentSearchKey)) {
            searchKey = _currentSearchKey;
            onSearchKeyChange();
        }
        if (withQuery) {
            startSearch(this.getSearchKey(), false);
        }
    }

    private boolean isSearchActive() {
        return (searchState == SearchState.COMPLETED) || (searchState == SearchState.IN_PROGRESS);
    }

    @Override
    public void movePrevious() {
        if (searchState == SearchState.IN_PROGRESS) {
            return;
        }
        if (isSearchActive()) {
            if (canMoveToPrevious()) {
                long msgId = results.get(position).getId();
                if (listener != null && results.get(position).getMessageType() != MessageType.join) {
                    listener.onMessageSelected(msgId, position, results.size());
                }
            }
        } else {
            startSearch(this.getSearchKey(), false);
        }
    }

    @Override
    public void moveNext() {
        if (searchState == SearchState.IN_PROGRESS) {
            return;
        }
        if (isSearchActive()) {
            if (canMoveToNext()) {
                long msgId = results.get(position).getId();
                if (listener != null) {
                    listener.onMessageSelected(msgId, position, results.size());
                }
            }
        } else {
            startSearch(this.getSearchKey(), true);
        }
    }


    /**
     * Cancels any running task and returns to READY_TO_SEARCH with position 0, so the next move
     * searches with the new key.
     */
    private void onSearchKeyChange() {
        Logger.infoJoined("CHAT_SEARCH ", "onSearchKeyChange");
        cancelSearch();
        setSearchState(SearchState.READY_TO_SEARCH);
        position = 0;
        if (listener != null) {
            listener.onKeyChanged(getSearchKey());
        }
    }

    private void setSearchState(SearchState state) {
        this.searchState = state;
        Logger.infoJoined("CHAT_SEARCH ", "setSearchState  searchStateEnum: " + this.searchState.name());
    }

    /**
     * Inner class, so the task reads and writes the holder's fields directly. The flag is a plain
     * field that cancelSearch sets from the caller's thread.
     */
    abstract class CancelableTask implements Runnable {
        boolean cancelled = false;

        boolean isCancelled() {
            return cancelled;
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
}
