/*
 * Filters the vault's records and shared folders against the search text on a background worker,
 * with at most one search running at a time. beginSearch, under searchLock, either starts a new
 * task or hands new values to the running one and raises the shared redo flag. dowork clears the
 * flag, loads or reuses the session's cached records, gathers suggestion sets, filters records and
 * then shared folders, stores the results in the session and announces them with a
 * SearchTaskFinishedEvent. Each stage is skipped once redo is raised again, and the loop repeats
 * until a pass ends with the flag still clear.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.controller.SharedFolderUtil;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.events.SearchTaskFinishedEvent;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.RecordDetailPanel;
import com.peldenia.keeperdesktop.gui.RecordEditPanel;
import com.peldenia.keeperdesktop.util.CustomFieldUtil;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JScrollPane;

/**
 * The purpose of this task is to filter the displayed set of records in the records view. This
 * filtration is executed whenever the user modifies the text appearing in the search field.
 *
 * If a new search is requested while a search task is running, the running task takes over the
 * new filter and starts over, so the last typed text is always the one that gets shown.
 */
public class SearchTask extends Worker {
    /**
     * Guards the static redo, running and search fields; beginSearch and dowork each wait at most
     * 30 seconds for it.
     */
    public final static ReentrantLock searchLock = new ReentrantLock();
    /**
     * The running task, or null once a pass finishes with no newer request.
     */
    private static SearchTask search;
    /**
     * Raised by each beginSearch call and cleared by dowork at the start of a pass; if it is
     * raised again mid-pass, the remaining stages are skipped and the loop starts over.
     */
    private static boolean redo = false;
    private static boolean running = false;

    /**
     * Ensure only one filter operation is executing.
     */
    public static void beginSearch(KeeperSession currentSession,
                                   String filter,
                                   RecordEditPanel editPanel,
                                   RecordDetailPanel detailPanel,
                                   JScrollPane scrollPane) {
        try {
            // If the lock is not obtained within 30 seconds, the request is logged and dropped; an
            // interruption while waiting is caught and logged below.
            if (searchLock.tryLock(30, TimeUnit.SECONDS)) {
                try {
                    // A task is built only when none is running, so a running task keeps its
                    // original session and only takes the new filter and panels.
                    if (!running) {
                        search = new SearchTask(currentSession);
                    }
                    // Tells a running pass to discard its current work and loop again with the
                    // values set next.
                    redo = true;
                    search.setValues(filter, editPanel, detailPanel);
                    // Only the first caller starts a thread; later calls rely on the running loop
                    // seeing redo.
                    if (!running) {
                        running = true;
                        ThreadUtilities.execute(search);
                    }
                } finally {
                    searchLock.unlock();
                }
            } else {
                Logger.log(SearchTask.class, "unable to obtain search lock");
            }
        } catch (Exception e) {
            Logger.log(SearchTask.class, e);
        }
    }

    /**
     * Suggestion values collected from the session's records and handed to the edit panel.
     */
    private Set<String> folderSet,
            titleSet,
            loginSet,
            linkSet,
            customFieldNameSet,
            customFieldValueSet;

    /**
     * Holds -1 until a pass reaches the loading stage, then the number of records loaded.
     */
    private int totalNumberRecords = -1;
    /**
     * Replaced by setValues while a pass may be running; each pass reads it when logging and
     * splitting the search text.
     */
    private String filter;
    private RecordEditPanel editPanel;
    private RecordDetailPanel detailPanel;

    private SearchTask(KeeperSession session) {
        super(session, true, "SearchTask", new Status("search", false));
    }
    private void setValues(String filter, RecordEditPanel editPanel, RecordDetailPanel detailPanel) {
        this.filter = filter;
        this.editPanel = editPanel;
        this.detailPanel = detailPanel;
    }

    @Override
    public void dowork() {
        // Starts true so the body runs at least once; afterwards it takes the value of redo read
        // under the lock at the end of each pass.
        boolean myRedo = true;
        while (myRedo) {
            try {
                if (searchLock.tryLock(30, TimeUnit.SECONDS)) {
                    // Clearing redo marks the values now in the fields as the ones this pass
                    // serves; a beginSearch call after this point raises it again.
                    redo = false;
                    searchLock.unlock();
                }
            } catch (Exception e) {
                Logger.log(SearchTask.class, e);
            }
            try {
                Logger.log(SearchTask.class, "Loading search records, filter: ", filter);
                if (!redo) {
                    Map<RecordUID, Record> allRecords;
                    // Records and shared folders are loaded from the DAOs only while the session
                    // holds neither; they are then cached in the session so later searches reuse
                    // them.
                    if (getSession().getAllRecords().size() == 0
                            && getSession().getAllSharedFolders().size() == 0) {

                        allRecords = getSession().getRecordDAO().loadAllRecords();
                        getSession().setAllRecords(allRecords);

                        Map<SharedFolderUID, SharedFolder> allSharedFolders = getSession()
                                .getSharedFolderDAO()
                                .loadAllSharedFolders();
                        getSession().setAllSharedFolders(allSharedFolders);
                        detailPanel.updateBubble();

                    } else {
                        allRecords = getSession().getAllRecords();
                        getSession().getAllSharedFolders();
                        detailPanel.updateBubble();
                    }

                    totalNumberRecords = allRecords.size();
                    // Fresh sets are made on each pass, so the suggestions reflect only the
                    // records now in the session.
                    folderSet = new HashSet<>();
                    loginSet = new HashSet<>();
                    titleSet = new HashSet<>();
                    linkSet = new HashSet<>();
                    customFieldNameSet = new HashSet<>();
                    customFieldValueSet = new HashSet<>();
                }

                if (!redo) {
                    for (Record r : getSession().getAllRecords().values()) {
                        String folder = r.getFolder();
                        // Empty folder names are left out of the folder suggestions, while titles,
                        // links and logins are added as they are; duplicates collapse in the sets.
                        if (folder.length() > 0) {
                            folderSet.add(folder);
                        }
                        titleSet.add(r.getTitle());
                        linkSet.add(r.getLink());
                        loginSet.add(r.getLogin());

                        // Each custom field name goes into one set and all of its values into
                        // another, so a field named Code with values 1234 and 5678 adds one name
                        // and two values.
                        Map<String, List<String>> customFieldMap = CustomFieldUtil.getCustomFieldsAsMap(r);
                        for (Map.Entry<String, List<String>> customFieldEntry : customFieldMap.entrySet()) {
                            customFieldNameSet.add(customFieldEntry.getKey());
                            customFieldValueSet.addAll(customFieldEntry.getValue());
                        }
                    }
                }

                Map<RecordUID, Record> filteredRecords = null;
                String[] searchStrings = null;
                Map<SharedFolderUID, SharedFolder> filteredSharedFolders = null;

                if (!redo) {
                    // The text is lowercased and split on runs of whitespace, so "Bank  Login"
                    // gives the terms bank and login; leading whitespace makes String.split yield
                    // an empty first term.
                    searchStrings = filter.toLowerCase().split("\\s+");
                    // Records are filtered first because the shared-folder filter takes the
                    // filtered records as input.
                    filteredRecords = RecordUtil.filter(getSession().getAllRecords(), searchStrings);
                    getSession().setFilteredRecords(filteredRecords);

                    // Checked again so that a request arriving during record filtering skips the
                    // shared-folder work.
                    if (!redo) {
                        filteredSharedFolders = SharedFolderUtil.filterSharedFolders(
                                getSession().getAllSharedFolders(), filteredRecords, searchStrings);
                        getSession().setFilteredSharedFolders(filteredSharedFolders);
                    }
                }

                // Suggestions and the finished event come only from a pass that saw no newer
                // request; the event carries the filtered records, the filtered shared folders and
                // the search terms.
                if (!redo) {
                    editPanel.setSuggestions(folderSet, titleSet, loginSet, linkSet,
                                             customFieldNameSet, customFieldValueSet);

                    GlobalEventBus.sendEvent(
                            new SearchTaskFinishedEvent(session.getAccountId(),
                                                        filteredRecords,
                                                        filteredSharedFolders,
                                                        searchStrings));
                }

            } catch (Exception exc) {
                // Failures are logged and the loop still reaches the redo check below, so an
                // exception does not by itself leave running set.
                Logger.log(SearchTask.class, "Got exception in search task: ", exc);
            }
            try {
                // If the lock cannot be had, myRedo keeps its true value and the pass repeats.
                if (searchLock.tryLock(30, TimeUnit.SECONDS)) {
                    myRedo = redo;
                    if (!myRedo) {
                        // Clearing running and search under the lock makes the next beginSearch
                        // build and start a new task rather than hand values to this finishing
                        // one.
                        running = false;
                        search = null;
                    }
                    searchLock.unlock();
                }
            } catch (Exception e) {
                Logger.log(SearchTask.class, e);
            }
        }
    }
}
