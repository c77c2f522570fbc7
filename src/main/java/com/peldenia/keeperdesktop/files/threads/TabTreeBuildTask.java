/*
 * Builds, on a background worker, the folder and record nodes that the tab tree displays for a
 * filtered set of records. build uses the same hand-off as the search task: under tabTreeBuildLock
 * it starts a task or passes new values to the running one and raises redo. dowork then recomputes
 * the tree until a pass ends with redo still clear. Once dowork returns, updateUI hands the final
 * unfiled list, record map and folder map to the TabTree.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.FolderID;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.TabTree;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The purpose of this task is to build the node structure for the tabTree display.
 */
public class TabTreeBuildTask extends Worker {
    /**
     * Guards redo, running and tabTreeBuildTask; build and dowork each wait at most 30 seconds for
     * it.
     */
    private final static ReentrantLock tabTreeBuildLock = new ReentrantLock();
    private static TabTreeBuildTask tabTreeBuildTask;
    private static boolean redo = false;
    private static boolean running = false;

    public static void build(KeeperSession currentSession,
                             TabTree tabTree,
                             Map<RecordUID, Record> filteredRecords) {
        try {
            if (tabTreeBuildLock.tryLock(30, TimeUnit.SECONDS)) {
                try {
                    // A running task keeps its session and only receives the new tree and records.
                    if (!running) {
                        tabTreeBuildTask = new TabTreeBuildTask(currentSession);
                    }
                    // Makes the running loop rebuild from the values set next.
                    redo = true;
                    tabTreeBuildTask.setValues(tabTree, filteredRecords);
                    if (!running) {
                        running = true;
                        ThreadUtilities.execute(tabTreeBuildTask);
                    }
                } finally {
                    tabTreeBuildLock.unlock();
                }
            } else {
                Logger.log(TabTreeBuildTask.class, "unable to obtain search lock");
            }
        } catch (Exception e) {
            Logger.log(TabTreeBuildTask.class, e);
        }
    }

    private TabTree tabTree;
    /**
     * Replaced by setValues while a pass may be running; calculateTree copies its values into a
     * list when a pass starts.
     */
    private Map<RecordUID, Record> filteredRecords;
    /**
     * These collections are created once per task and cleared at the start of each pass, so a
     * rebuild triggered by redo starts from the new filter alone.
     */
    private List<DefaultMutableTreeNode> unfiled = new ArrayList<>();
    /**
     * The node of every inserted record, keyed by its UID, whether the record is filed under a
     * folder or left unfiled.
     */
    private Map<RecordUID, DefaultMutableTreeNode> recordMap = new HashMap<>();
    /**
     * One node per folder key, created by the first record that names that folder.
     */
    private Map<FolderID, DefaultMutableTreeNode> folderMap = new HashMap<>();

    private TabTreeBuildTask(KeeperSession session) {
        super(session, true, "TabTreeBuildTask", new Status("TabTreeBuildTask", false));
    }

    private void setValues(TabTree tabTree, Map<RecordUID, Record> filteredRecords) {
        this.tabTree = tabTree;
        this.filteredRecords = filteredRecords;
    }

    @Override
    public void dowork() {
        boolean myRedo = true;
        while (myRedo) {
            try {
                if (tabTreeBuildLock.tryLock(30, TimeUnit.SECONDS)) {
                    // Clearing redo marks the current values as the ones this pass builds from; a
                    // later build call raises it again.
                    redo = false;
                    tabTreeBuildLock.unlock();
                }
            } catch (Exception e) {
                Logger.log(TabTreeBuildTask.class, e);
            }
            try {
                // Runtime exceptions from the build are logged and do not end the loop.
                calculateTree();
            } catch (RuntimeException e) {
                Logger.log(TabTreeBuildTask.class, e);
            }
            try {
                if (tabTreeBuildLock.tryLock(30, TimeUnit.SECONDS)) {
                    // A build call made during the pass leaves redo raised, so the loop rebuilds
                    // with the newer records.
                    myRedo = redo;
                    if (!myRedo) {
                        running = false;
                        tabTreeBuildTask = null;
                    }
                    tabTreeBuildLock.unlock();
                }
            } catch (Exception e) {
                // If the lock cannot be had, myRedo keeps its true value; an exception here also
                // forces another pass.
                myRedo = true;
                Logger.log(TabTreeBuildTask.class, e);
            }
        }
    }

    /**
     * Runs once on the Swing thread after dowork returns, so the tree gets the collections of the
     * last pass only.
     */
    @Override
    public void updateUI() {
        tabTree.refreshTree(unfiled, recordMap, folderMap);
    }

    private void calculateTree() {
        unfiled.clear();
        recordMap.clear();
        folderMap.clear();
        // The values are copied and sorted with the folder ordering before insertion, so unfiled
        // keeps that order while each folder's children are placed by title as they go in.
        List<Record> sortedRecords = new ArrayList<>(filteredRecords.values());
        RecordUtil.sort(sortedRecords, RecordUtil.SortOrder.ORDER_BY_FOLDER);

        if (!sortedRecords.isEmpty()) {
            for (Record r : sortedRecords) {
                insertIntoFolder(r, false, false);
            }
        }
    }

    private DefaultMutableTreeNode insertIntoFolder(Record r, boolean updatingExistingTree, boolean setSelected) {
        DefaultMutableTreeNode recordNode = new DefaultMutableTreeNode(r);
        if (!StringUtil.isBlank(r.getFolder())) {
            // Folder nodes are looked up by a FolderID built from the record's folder string.
            FolderID folderId = new FolderID(r.getFolder());
            DefaultMutableTreeNode folderNode = folderMap.get(folderId);

            if (folderNode == null) {
                // The first record seen for a folder supplies the TreeFolder user object.
                folderNode = new DefaultMutableTreeNode(new TabTree.TreeFolder(r));
                folderMap.put(folderId, folderNode);
            }

            if (r.isShared()) {
                // a folder holding a shared record is marked as shared
                ((TabTree.TreeFolder) folderNode.getUserObject()).setShared(true);
            }

            // keep the folder's records sorted by title
            int i = 0;
            // The record goes before the first child whose title is greater ignoring case: with
            // children alpha and Delta, inserting Charlie stops at Delta and lands at index 1, and
            // an equal title goes after the existing ones.
            for (; i < folderNode.getChildCount(); i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)folderNode.getChildAt(i);
                if (((Record)node.getUserObject()).getTitle().compareToIgnoreCase(r.getTitle()) > 0) {
                    break;
                }
            }
            folderNode.insert(recordNode, i);
        } else {
            DefaultMutableTreeNode folderNode = null;
            // Records with a blank folder stay at the top level, in the order of the sorted list.
            unfiled.add(recordNode);
        }
        recordMap.put(r.getRecordUID(), recordNode);

        return recordNode;
    }

    /**
     * Returns the task now building, or null when none has been started or the last one has
     * finished.
     */
    public static TabTreeBuildTask getTabTreeBuildTask() {
        return tabTreeBuildTask;
    }


}
