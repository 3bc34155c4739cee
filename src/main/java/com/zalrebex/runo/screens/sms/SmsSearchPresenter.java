/*
 * Searches one conversation's messages off the main thread and steps a cursor through the matches.
 * setSearchKey stores the key and search type, resets state when the key changes, and can start a
 * search. startSearch shows a cancelable progress dialog, marks any earlier task cancelled and
 * runs a SearchTask on the app executor. The task finds matches, loads 50 messages around the
 * first one and posts back to the main thread, which sets COMPLETED, notifies the listener and
 * moves the cursor to the first or last match. stepForward and stepBackward move the cursor during
 * an active search and otherwise start one.
 */
package com.zalrebex.runo.screens.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.ProgressDialogUtils;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.SearchType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.d.Logger;

import java.util.Date;
import java.util.List;

class SmsSearchPresenter implements MessageSearch {

    final String TAG = SmsSearchPresenter.class.getCanonicalName();
    /**
     * Replaced by every setSearchKey call and read by the task when it runs.
     */
    SearchType sortType;
    String conversationId;
    boolean dateBeforeConversation = false;
    /**
     * Cursor into message, the match list; the move methods keep it within 0..size-1.
     */
    int position;
    /**
     * Matches of the latest search, written on the worker thread and read by the step methods on
     * the main thread; onResultsLoaded gets the separate 50-message window instead.
     */
    List<ZangiMessage> message;
    SearchListener searchListener;

    private Context context;
    private String searchKey;
    private SearchState searchState = SearchState.READY_TO_SEARCH;
    private SearchTask searchTask;

    public String getSearchKey() {
        return searchKey;
    }

    SmsSearchPresenter(Context ctx, String conversationId, SearchListener listener) {
        context = ctx;
        this.searchListener = listener;
        this.conversationId = conversationId;
    }

    @Override
    public void setSearchKey(String searchKey, boolean fromStart, SearchType firstSearch) {
        Logger.debug(TAG, "setCurrentSearchKey = " + searchKey + " _withQuery = " + fromStart);

        sortType = firstSearch;
        if (!TextUtils.equals(this.searchKey, searchKey)) {
            this.searchKey = searchKey;

            // search key has changed.
            resetSearch();

        }

        if (fromStart) {
            startSearch(getSearchKey(), false);
        }
    }

    /**
     * Called only on a key change: it stops the old task, puts the cursor back at 0 and tells the
     * listener the new key.
     */
    private void resetSearch() {
        cancelRunningSearch();

        setSearchState(SearchState.READY_TO_SEARCH);
        setPosition(0);
        if (searchListener != null) {
            searchListener.onSearchKeyChanged(getSearchKey());
        }
    }

    /**
     * IN_PROGRESS counts as active, so a step during a running search moves within the previous
     * match list, or does nothing when that list is null or empty, instead of starting another
     * search.
     */
    public boolean isSearchActive() {
        return searchState == SearchState.COMPLETED || searchState == SearchState.IN_PROGRESS;
    }


    public void setSearchState(SearchState searchState) {
        this.searchState = searchState;
        Logger.debug(TAG, "setSearchState = " + this.searchState.toString());
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int _position) {
        this.position = _position;
    }

    public List<ZangiMessage> getMessages() {
        return message;
    }

    /**
     * Out of range, the cursor is clamped and false is returned; e.g. with 3 matches, position 0
     * becomes -1, is reset to 0, and no selection is reported.
     */
    private boolean movePrevious() {
        boolean found = false;
        if (getMessages() == null || getMessages().isEmpty()) {
            return false;
        }
        position -= 1;
        if (position >= 0 && position < getMessages().size()) {
            found = true;
        } else {
            position = 0;
        }
        return found;
    }

    /**
     * With 3 matches, position 2 becomes 3, is clamped back to 2, and false is returned.
     */
    private boolean moveNext() {
        boolean found = false;
        if (getMessages() == null || getMessages().isEmpty()) {
            return false;
        }
        position += 1;
        if (position >= 0 && position < getMessages().size()) {
            found = true;
        } else {
            position = getMessages().size() - 1;
        }
        return found;
    }

    /**
     * The listener hears only of moves that stayed in range, so stepping past either end reports
     * nothing.
     */
    private void selectPrevious() {
        if (isSearchActive()) {
            if (movePrevious()) {
                long messageId = getMessages().get(getPosition()).getId();
                if (searchListener != null) {
                    searchListener.onMessageSelected(messageId, getPosition(), getMessages().size());
                }
            }
        } else {
            startSearch(getSearchKey(), false);
        }
    }

    private void selectNext() {
        if (isSearchActive()) {
            if (moveNext()) {
                long messageId = getMessages().get(getPosition()).getId();
                if (searchListener != null) {
                    searchListener.onMessageSelected(messageId, getPosition(), getMessages().size());
                }
            }
        } else {
            startSearch(getSearchKey(), true);
        }
    }

    @Override
    public void stepForward(boolean search) {
        if (search) {
            selectNext();
        } else {
            selectPrevious();
        }
    }

    @Override
    public void stepBackward(boolean b) {
        if (b) {
            selectPrevious();
        } else {
            selectNext();
        }
    }


    /**
     * next chooses which end gets selected: true gives the first match, false the last. The key
     * sits in a one-element array so the task can replace it with the converted date.
     */
    private void startSearch(String searchKey, boolean next) {
        final String keys[] = new String[]{searchKey};

        // An empty or null key returns before the state changes or any dialog shows.
        if (keys[0] == null || keys[0].isEmpty()) {
            return;
        }
        setSearchState(SearchState.IN_PROGRESS);

        final SearchTask task = new SearchTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "sleep START");

                if (!isCancelled()) {
                    // For DATE searches the key must parse as a long, or parseLong throws inside
                    // the task.
                    if (sortType.ordinal() == SearchType.DATE.ordinal()) {
                        String date = String.valueOf(DateUtils.convertTime(Long.parseLong(keys[0])));
                        if (!date.isEmpty() && !date.equals("0"))
                            keys[0] = date;

                        // For a group conversation the id's part before the first "-", with "gid"
                        // removed, is read as a time; e.g. "gid123-x" gives "123".
                        if (conversationId.startsWith("gid")) {
                            String conversationIdStr = String.valueOf(DateUtils.convertTime(Long.parseLong(conversationId.split("-")[0].replace("gid", ""))));
                            Date convDate = new Date(Long.parseLong(conversationIdStr));
                            Date messDate = new Date(Long.parseLong(keys[0]));
                            // Matches dated before the group conversation began are treated as no
                            // result.
                            dateBeforeConversation = messDate.before(convDate);
                        }
                    } else {
                        dateBeforeConversation = false;
                    }

                    message = RunoEngine.getInstance().getConversationManager().searchMessages(keys[0], conversationId, sortType);

                    Handler handler = new Handler(Looper.getMainLooper());

                    if (message != null && !message.isEmpty() && !dateBeforeConversation) {
                        // The window of messages is loaded around the first match only.
                        long searchId = message.get(0).getId();
                        if (!isCancelled()) {
                            Logger.debug(TAG, "getConversation start");
                            final List<ZangiMessage> messages = CoreEngine.getInstance().getConversationManager().getMessagesAround(conversationId, 50, 0, searchId);
                            Logger.debug(TAG, "getConversation end");

                            // Cancellation is checked between slow stages, so a cancelled task
                            // stops before the next query or post.
                            if (!isCancelled()) {
                                Runnable uiR = new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.debug(TAG, "uiR start");

                                        if (!isCancelled()) {
                                            // COMPLETED is set here, on the main thread where a
                                            // cancel or a new key resets the state, so the step
                                            // below finds isSearchActive true and moves within the
                                            // results instead of starting yet another search.
                                            setSearchState(SearchState.COMPLETED);

                                            if (searchListener != null) {
                                                searchListener.onSearchKeyChanged(keys[0]);
                                            }
                                            if (searchListener != null) {
                                                searchListener.onResultsLoaded(messages);
                                            }
                                            if (searchListener != null) {
                                                // Reports the number of matches, not the size of the
                                                // loaded window.
                                                searchListener.onPositionChanged(message.size());
                                            }

                                            // start just outside the results so the first step lands on the first or last match
                                            if (next) {
                                                // With 4 matches, -1 steps to 0 (the first match),
                                                // while 4 steps to 3 (the last match).
                                                position = -1;
                                                stepBackward(false);
                                            } else {
                                                position = message.size();
                                                stepForward(false);
                                            }
                                            ProgressDialogUtils.dismiss();
                                            Logger.debug(TAG, "uiR end");
                                        }
                                    }
                                };
                                handler.post(uiR);
                            }
                        }
                    } else {
                        Logger.debug(TAG, "null searched start");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isCancelled()) {
                                    Logger.debug(TAG, "null searched end");
                                    if (searchListener != null) {
                                        searchListener.onSearchEmpty();
                                    }
                                    ProgressDialogUtils.dismiss();
                                }
                            }
                        });
                    }
                }
            }
        };

        // Runs when the user cancels the dialog: it stops this task and puts the state back to
        // ready.
        final android.content.DialogInterface.OnCancelListener onCancelListener =
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.setCancelled(true);
                        cancelRunningSearch();
                        ProgressDialogUtils.dismiss();
                        setSearchState(SearchState.READY_TO_SEARCH);
                    }
                };

        ProgressDialogUtils.show(context, "", "Loading...", true, true, onCancelListener);

        // The previous task is flagged cancelled before the reference is replaced, so its posted
        // runnables skip their work.
        cancelRunningSearch();

        searchTask = task;
        ZangiApplication.getMainExecutorService().execute(searchTask);
        Logger.debug(TAG, "submit");

    }

    /**
     * Only sets the flag; the task sees it at its next check, and code already past its last check
     * still runs.
     */
    private void cancelRunningSearch() {
        if (searchTask != null) {
            searchTask.setCancelled(true);
            Logger.debug(TAG, "cancelresult");
        }
    }

    @Override
    public void cancelAll() {
        Logger.debug(TAG, "cancelAll start");
        cancelRunningSearch();

        if (searchListener != null) {
            searchListener.onSearchKeyChanged("");
        }

        searchListener = null;
        Logger.debug(TAG, "cancelAll end");
    }

    /**
     * READY_TO_SEARCH changes to IN_PROGRESS in startSearch and to COMPLETED in the posted
     * runnable; a key change or a cancelled dialog returns it to READY_TO_SEARCH.
     */
    enum SearchState {
        READY_TO_SEARCH, IN_PROGRESS, COMPLETED
    }

    /**
     * Cancellation is a flag that run() checks itself; nothing interrupts the thread.
     */
    abstract class SearchTask implements Runnable {

        boolean cancelled = false;

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

}
