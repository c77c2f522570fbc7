/*
 * Runs the main vault screen: a left column with a search field, three view buttons and a scroll
 * pane, and a right card area that shows record detail, record edit, sharing, shared folder detail
 * or shared folder edit. The scroll pane's viewport holds one of three views: the folder tree, the
 * flat list, or the shared folder list. Almost all work arrives as global event bus events, whose
 * handlers update selectedRecord, selectedSharedFolderUID and the two editing flags and then
 * choose a card on the Swing thread. A search runs through SearchTask and comes back as
 * SearchTaskFinishedEvent, which reloads all three views. A background thread stores the window
 * size, position and divider proportion, and dropped files go to a worker task.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.RemovedDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.events.SearchTaskFinishedEvent;
import com.peldenia.keeperdesktop.factory.CommandFactory;
import com.peldenia.keeperdesktop.files.Drop;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.UploadRequestProcessor;
import com.peldenia.keeperdesktop.files.threads.DeleteRecordsTask;
import com.peldenia.keeperdesktop.files.threads.DeleteSharedFolderTask;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.SearchTask;
import com.peldenia.keeperdesktop.files.threads.TabTreeBuildTask;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.event.BuyAlertsChangedEvent;
import com.peldenia.keeperdesktop.gui.event.CancelEditingEvent;
import com.peldenia.keeperdesktop.gui.event.DeleteRecordForTransferOwnerEvent;
import com.peldenia.keeperdesktop.gui.event.DeleteSelectedRecordsEvent;
import com.peldenia.keeperdesktop.gui.event.DeleteSharedFolderEvent;
import com.peldenia.keeperdesktop.gui.event.DoneEditingEvent;
import com.peldenia.keeperdesktop.gui.event.DoneEditingSharedFolderEvent;
import com.peldenia.keeperdesktop.gui.event.EditEvent;
import com.peldenia.keeperdesktop.gui.event.FinishedSavingSharedFolderEvent;
import com.peldenia.keeperdesktop.gui.event.FolderViewEvent;
import com.peldenia.keeperdesktop.gui.event.FullSyncEvent;
import com.peldenia.keeperdesktop.gui.event.ListViewEvent;
import com.peldenia.keeperdesktop.gui.event.NewRecordEvent;
import com.peldenia.keeperdesktop.gui.event.RecentViewEvent;
import com.peldenia.keeperdesktop.gui.event.RecordDeletedEvent;
import com.peldenia.keeperdesktop.gui.event.RecordModifiedEvent;
import com.peldenia.keeperdesktop.gui.event.SelectFolderEvent;
import com.peldenia.keeperdesktop.gui.event.SelectRecordEvent;
import com.peldenia.keeperdesktop.gui.event.SelectSharedFolderEvent;
import com.peldenia.keeperdesktop.gui.event.ShareEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderCreateEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderDeleteEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderModifiedEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderViewEvent;
import com.peldenia.keeperdesktop.server.License;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.util.URLSafeBase64;
import com.google.common.eventbus.Subscribe;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The two flags editing and editingSharedFolder decide which handlers act: while either is true,
 * selection handlers return early or first try to end the edit, so the flags must be cleared
 * whenever a card other than an edit card is shown.
 */
public class TreePanel extends JPanel {
    private JTextField searchField;
    private TabTree tabTree;
    private TabList tabList;
    private TabSharedFolder tabSharedFolder;
    /**
     * Holds the scroll pane only; the view buttons sit above it, so swapping the viewport content
     * changes the view without rebuilding the column.
     */
    private JPanel tabPane;
    private JPanel rightCardPanel;
    private RecordDetailPanel recordDetailPanel;
    private RecordEditPanel recordEditPanel;
    private SharingPanel sharingPanel;
    private SharedFolderDetailPanel sharedFolderDetailPanel;
    private SharedFolderEditPanel sharedFolderEditPanel;
    /**
     * May hold a stored record, a fresh unsaved Record from addRecord, or an unsaved Record that
     * only carries a folder name from selectedFolder; getSelectedRecordUID and the card handlers
     * read it in all three forms.
     */
    private Record selectedRecord;
    // The shared folder on the shared folder cards (null when they show none), the one on the
    // edit card, and whether the edit card is up.
    private SharedFolderUID selectedSharedFolderUID;
    private SharedFolderUID editedSharedFolderUID;
    private boolean editingSharedFolder;

    private JSplitPane splitPane;
    private IconMenuBar iconBar = new IconMenuBar();
    private StandardButton listButton;
    private StandardButton folderButton;
    private StandardButton recentButton;
    private JScrollPane scrollPane;
    private JPanel warningPanel;
    private JLabel buyWarningLabel;
    private JPanel warningBox;
    /**
     * True while the record edit card is up; editRecord, deleteRecords and isSaved refuse or
     * change their path while it is set, and doneEditing clears it only after any save succeeds.
     */
    private boolean editing;
    /**
     * The size monitor thread checks this on each pass and keeps looping while it is false.
     */
    private boolean shuttingDown = false;
    /**
     * The divider position in hundredths of a percent of the frame width: 2500 means 25%, so a
     * 1200 px frame puts the divider at 1200 * 2500 / 10000 = 300 px.
     */
    private int barPercent;

    /**
     * True while the folder tree fills the viewport; deleteRecords uses it to choose between list
     * selection and tree selection, and tabPaneSelect and setSharedFolderView set it.
     */
    private boolean folderView;

    private KeeperSession currentSession;
    /**
     * Passed to every tabList.load; the list view sets it to title order and the recent view to
     * newest first.
     */
    private RecordUtil.SortOrder sortIndex = RecordUtil.SortOrder.ORDER_BY_TITLE_ASC;
    private Box listBox = null;

    /**
     * Values stored under the "folderView" key of the session database;
     * refreshWindowColorsAndLanguage and resetTreePanel treat any value other than LIST or RECENT,
     * including a missing one, as the folder view.
     */
    private static final String FOLDERS = "folders";
    private static final String LIST = "list";
    private static final String RECENT = "recent";

    public TreePanel(CommandFactory commandFactory) {
        // Registration comes first, so bus events can reach this panel while the rest of the
        // constructor is still building its components.
        GlobalEventBus.register(this);

        this.sharingPanel = new SharingPanel();
        this.recordDetailPanel = new RecordDetailPanel();
        this.recordEditPanel = new RecordEditPanel();
        // The shared folder cards, shown for the folder chosen in the shared folder list.
        this.sharedFolderDetailPanel = new SharedFolderDetailPanel();
        this.sharedFolderEditPanel = new SharedFolderEditPanel(commandFactory);

        // The card names given to add here are the strings that every CardLayout.show call in this
        // class passes, so renaming one means renaming it at each show call too.
        rightCardPanel = new JPanel();
        rightCardPanel.setOpaque(false);
        rightCardPanel.setLayout(new CardLayout());
        rightCardPanel.add(recordDetailPanel, "detail");
        rightCardPanel.add(recordEditPanel, "edit");
        rightCardPanel.add(sharingPanel, "sharing");
        rightCardPanel.add(sharedFolderDetailPanel, "sharedFolderDetail");
        rightCardPanel.add(sharedFolderEditPanel, "sharedFolderEdit");

        listBox = Box.createVerticalBox();
        // getRecordsPanelPanel creates tabTree, tabList, tabSharedFolder, scrollPane, searchField
        // and the three view buttons, so it must run before the resize listener, setBar or any
        // refresh touches them.
        listBox.add(getRecordsPanelPanel());
        listBox.setOpaque(false);

        listBox.addComponentListener(new ComponentListener() {

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }

            @Override
            public void componentResized(ComponentEvent e) {
                // The tree is sized to the viewport's current width and to the left component's
                // height less 2 px, so it follows the column when the divider or window moves.
                Dimension d = new Dimension((int) scrollPane.getViewport().getSize().getWidth(), splitPane.getLeftComponent().getHeight() - 2);
                tabTree.resized(d);
                // The list is refreshed as well so its layout follows the new column width.
                tabList.refreshWindowColorsAndLanguage();
            }
        });

        Box detailBox = Box.createVerticalBox();
        detailBox.add(rightCardPanel);

        Box dataBox = Box.createHorizontalBox();
        dataBox.add(listBox);
        dataBox.add(detailBox);

        // Stack the toolbar, warnings and content vertically.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // The left side is the search and view column, the right side the card area; the 220 px
        // set here is only a starting point that setBar replaces from the saved proportion.
        this.splitPane = new JSplitPane();
        splitPane.setLeftComponent(listBox);
        splitPane.setRightComponent(detailBox);
        this.splitPane.setOneTouchExpandable(true);
        this.splitPane.setDividerLocation(220);
        this.splitPane.setOpaque(false);

        Box splitPaneBox = Box.createHorizontalBox();
        splitPaneBox.add(splitPane);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        splitPane.setOpaque(false);

        createWarningPanel();

        this.setOpaque(true);

        add(iconBar);
        add(warningPanel);
        add(UITools.createVerticalStrut(10));
        add(splitPaneBox);
        setBorder(UITools.createBorder(0, 20, 20, 20));

        // Dropped files start a DropTask on a worker thread with the session current at the moment
        // of the drop; the drop callback itself does no file work.
        new Drop(this, true, new Drop.Listener() {
            public void filesDropped( File[] files, int action) {
                Logger.log(null, "Files dropped.");
                ThreadUtilities.execute(new DropTask(currentSession, files, action));
            }
        });
        setVisible(true);

        // The saved proportion is read before setBar, which converts it to pixels;
        // startSizeMonitor then keeps the stored value in step with what the user does.
        barPercent = Global.globalSettings.getIntSetting("bar_location");
        setBar();
        startSizeMonitor();
    }

    /**
     * Only records the session; the views are not rebuilt until resetTreePanel or a search runs.
     */
    public void login(KeeperSession session) {
        currentSession = session;
    }

    /**
     * Focus on the search bar.
     */
    public void focusOnSearchBar() {
        searchField.grabFocus();
        searchField.selectAll();
    }

    /**
     * Search for the currently typed text.
     */
    public void doSearch() {
        // Called by the search field's document listener on every edit, so a search starts per
        // keystroke; the result returns later as a SearchTaskFinishedEvent handled by
        // searchFinished.
        SearchTask.beginSearch(
            currentSession,
            searchField.getText(),
            recordEditPanel,
            recordDetailPanel,
            scrollPane
        );
    }

    /**
     * Loads the search result into both views; the list keeps the current selection.
     */
    @Subscribe
    public void searchFinished(SearchTaskFinishedEvent e) {
        // The tree is built through TabTreeBuildTask from the filtered records, while the list and
        // the shared folder list load directly from the same event's filtered collections.
        TabTreeBuildTask.build(currentSession, tabTree, e.filteredRecords);
        // The selection is set before load so the list can mark the selected record among the new
        // rows.
        tabList.setSelected(getSelectedRecordUID());
        tabList.load(sortIndex, e.filteredRecords);
        tabSharedFolder.load(e.filteredSharedFolders);
    }

    /**
     * Polls the main frame every 2000 ms on its own thread and writes width, height, position and
     * the divider proportion to the global settings only when a value differs from the last one
     * seen; the thread's copies start from the saved settings so values that never change are
     * never written back.
     */
    private void startSizeMonitor() {
        new Thread() {
            private int width, height;
            private int x, y;

            public void run() {

                width = Global.globalSettings.getIntSetting("width");
                height = Global.globalSettings.getIntSetting("height");

                x = Global.globalSettings.getIntSetting("X");
                y = Global.globalSettings.getIntSetting("Y");

                while (!shuttingDown) {
                    try {
                        // A frame with zero width or height has not been laid out yet, so nothing
                        // is compared or saved on that pass.
                        if (MainFrame.getInstance().getWidth() > 0 && MainFrame.getInstance().getHeight() > 0) {
                            if (MainFrame.getInstance().getWidth() != width) {
                                width = MainFrame.getInstance().getWidth();
                                Global.globalSettings.setIntSetting("width", width);
                            }

                            if (MainFrame.getInstance().getHeight() != height) {
                                height = MainFrame.getInstance().getHeight();
                                Global.globalSettings.setIntSetting("height", height);
                            }

                            // The pixel position that the saved proportion would give: a 1200 px
                            // frame with barPercent 2000 gives 240 px. A gap of more than one
                            // pixel from the real divider, whether from dragging it or from a
                            // frame width change, is taken as the new proportion; the one-pixel
                            // slack absorbs integer rounding.
                            int calculatedBarLocation = MainFrame.getInstance().getWidth() * barPercent / 10000;
                            if (calculatedBarLocation > splitPane.getDividerLocation() + 1 ||
                                    calculatedBarLocation < splitPane.getDividerLocation() - 1) {
                                int oldPercent = barPercent;
                                // Set the bar percent
                                barPercent = (int)((splitPane.getDividerLocation() * 10000f / MainFrame.getInstance().getWidth()) + 0.5f);

                                Logger.log(null, "Bar Location: ", splitPane.getDividerLocation(), "calculated location: ", calculatedBarLocation, ", orig: ", oldPercent,
                                        ", new: ", barPercent);

                                // Save the value to the global settings
                                Global.globalSettings.setIntSetting("bar_location", barPercent);

                                // The list refresh goes through
                                // ThreadUtilities.requiresSwingThread because this code runs on
                                // the monitor thread, not on the Swing thread.
                                ThreadUtilities.requiresSwingThread(false, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Refresh the list so it fits the new divider position
                                        tabList.refreshWindowColorsAndLanguage();
                                    }
                                });
                            }


                            // The frame position is stored under "X" and "Y" with the same
                            // compare-then-write rule as the size.
                            if (MainFrame.getInstance().getLocation().x != x) {
                                x = MainFrame.getInstance().getLocation().x;
                                Global.globalSettings.setIntSetting("X", x);
                            }

                            if (MainFrame.getInstance().getLocation().y != y) {
                                y = MainFrame.getInstance().getLocation().y;
                                Global.globalSettings.setIntSetting("Y", y);
                            }
                        }

                        // Sleeping inside the try means an exception thrown earlier in the pass
                        // skips this sleep before the loop runs again.
                        sleep(2000);
                    } catch (Exception e) {
                        // Ignored; try again on the next pass.
                    }
                }
            }
        }.start();
    }

    /**
     * Re-applies the theme and translated texts to every child panel, the search tooltip and the
     * view buttons, then refreshes the list and the tree last.
     */
    public void refreshWindowColorsAndLanguage() {
        iconBar.refreshWindowColorsAndLanguage();
        recordDetailPanel.refreshWindowColorsAndLanguage();
        recordEditPanel.refreshWindowColorsAndLanguage();
        sharingPanel.refreshWindowColorsAndLanguage();
        sharedFolderDetailPanel.refreshWindowColorsAndLanguage();
        sharedFolderEditPanel.refreshWindowColorsAndLanguage();

        searchField.setToolTipText(Translation.get("Search_tooltip"));
        listButton.refreshWindowColorsAndLanguage();
        recentButton.refreshWindowColorsAndLanguage();
        folderButton.refreshWindowColorsAndLanguage();

        // The button highlight follows the stored "folderView" setting, so it is only set when a
        // session is logged in and otherwise left as it was.
        if (currentSession != null) {
            String view = currentSession.getDatabase().getStringSetting("folderView");
            if (LIST.equals(view)) {
                listButton.setBackground(TreePanel.BUTTON_SELECTED_COLOR);
                recentButton.setBackground(Theme.getNonEditBackground());
                folderButton.setBackground(Theme.getNonEditBackground());
            } else if (RECENT.equals(view)) {
                listButton.setBackground(Theme.getNonEditBackground());
                recentButton.setBackground(TreePanel.BUTTON_SELECTED_COLOR);
                folderButton.setBackground(Theme.getNonEditBackground());
            } else {
                listButton.setBackground(Theme.getNonEditBackground());
                recentButton.setBackground(Theme.getNonEditBackground());
                folderButton.setBackground(TreePanel.BUTTON_SELECTED_COLOR);
            }
        }

        scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.getBorderColor()));

        tabList.refreshWindowColorsAndLanguage();
        tabTree.refreshWindowColorsAndLanguage();
    }

    /**
     * Turns barPercent into a divider position and moves the divider only when it differs by more
     * than one pixel. A positive position under 185 px is raised to 185: an 800 px frame with
     * barPercent 2000 gives 160, which becomes 185. A position of 0, from a frame not yet laid
     * out, is left at 0.
     */
    public void setBar() {
        int location = MainFrame.getInstance().getWidth() * barPercent / 10000;

        if (location < 185 && location > 0) {
            location = 185;
        }

        int difference = splitPane.getDividerLocation() - location;

        if (difference > 1 || difference < -1) {
            // After a move the edit and detail panels recompute their sizes, and the tree is
            // resized only when the viewport already has a positive width.
            splitPane.setDividerLocation(location);
            recordEditPanel.resetSize();
            recordDetailPanel.resetSize();
            Dimension d = new Dimension((int) scrollPane.getViewport().getSize().getWidth(), splitPane.getLeftComponent().getHeight() - 2);
            if (d.width > 0) {
                tabTree.resized(d);
            }
        }
    }

    /**
     * Background of whichever of the three view buttons is active; the others take the theme's
     * non-edit background.
     */
    private static final Color BUTTON_SELECTED_COLOR = new Color(222, 222, 222);

    @Subscribe
    public void setListView(ListViewEvent event) {

        long time = System.currentTimeMillis();
        // The list view orders by title; setRecentView puts the newest first and the folder view
        // leaves the current value as it is.
        sortIndex = RecordUtil.SortOrder.ORDER_BY_TITLE_ASC;

        ThreadUtilities.requiresSwingThread(true, new Runnable() {
            
            @Override
            public void run() {
                recentButton.setBackground(Theme.getNonEditBackground());
                folderButton.setBackground(Theme.getNonEditBackground());
                listButton.setBackground(TreePanel.BUTTON_SELECTED_COLOR);
                
                // The active view's button is disabled, so pressing it again cannot post a second
                // event for the view already shown.
                listButton.setEnabled(false);
                folderButton.setEnabled(true);
                recentButton.setEnabled(true);
            }
        });

        tabList.setSelected(getSelectedRecordUID());
        // The list reloads from the session's filtered records, i.e. the result of the last
        // search, sorted by sortIndex.
        tabList.load(sortIndex, currentSession.getFilteredRecords());
        tabPaneSelect(false);
    }

    @Subscribe
    public void setRecentView(RecentViewEvent event) {
        sortIndex = RecordUtil.SortOrder.ORDER_BY_DATE_DESC;

        ThreadUtilities.requiresSwingThread(true, new Runnable() {
         
            @Override
            public void run() {
                listButton.setBackground(Theme.getNonEditBackground());
                folderButton.setBackground(Theme.getNonEditBackground());
                recentButton.setBackground(TreePanel.BUTTON_SELECTED_COLOR);
                
                listButton.setEnabled(true);
                folderButton.setEnabled(true);
                recentButton.setEnabled(false);
            }
        });
        
        tabList.setSelected(getSelectedRecordUID());
        tabList.load(sortIndex, currentSession.getFilteredRecords());
        tabPaneSelect(false);
    }

    @Subscribe
    public void setFolderView(FolderViewEvent event) {
        ThreadUtilities.requiresSwingThread(true, new Runnable() {
            
            @Override
            public void run() {
                recentButton.setBackground(Theme.getNonEditBackground());
                listButton.setBackground(Theme.getNonEditBackground());
                folderButton.setBackground(TreePanel.BUTTON_SELECTED_COLOR);

                tabTree.setSelected(getSelectedRecordUID());

                listButton.setEnabled(true);
                folderButton.setEnabled(false);
                recentButton.setEnabled(true);
                
                tabPaneSelect(true);
                
            }
        });
    }

    /**
     * View > Shared folders: the left side lists the shared folders that match the search, and
     * none of the three view buttons is selected.
     */
    @Subscribe
    public void setSharedFolderView(SharedFolderViewEvent event) {
        // Starts with no folder chosen, so choosing the one shown before posts its event again.
        tabSharedFolder.reset();
        // The list loads the filtered shared folders kept in the session from the last search.
        tabSharedFolder.load(currentSession.getFilteredSharedFolders());
        ThreadUtilities.requiresSwingThread(true, new Runnable() {

            @Override
            public void run() {
                recentButton.setBackground(Theme.getNonEditBackground());
                listButton.setBackground(Theme.getNonEditBackground());
                folderButton.setBackground(Theme.getNonEditBackground());

                listButton.setEnabled(true);
                folderButton.setEnabled(true);
                recentButton.setEnabled(true);

                // Neither the tree nor the list shows, so neither acts on its selection.
                folderView = false;
                // The shared folder list takes the viewport directly instead of going through
                // tabPaneSelect, because that method only knows the tree and the flat list.
                scrollPane.getViewport().removeAll();
                scrollPane.getViewport().add(tabSharedFolder);
                searchField.grabFocus();
            }
        });
    }

    /**
     * Under the ThreadUtilities lock, clears all selection and editing state for a new session,
     * shows an empty detail card, hides the buy warning, restores the stored view and then starts
     * a search that refills the views.
     */
    public void resetTreePanel(final KeeperSession session) {
        ThreadUtilities.lockAndRun(new LockMethod<Void>() {

            @Override
            public Void run() {
                Logger.log(null, "!!!!!!!!!!!!!!!!!!!!!!!! Resetting Tree Panel");
                setBar();
                currentSession = session;
                editing = false;
                selectedRecord = null;
                tabTree.reset();
                tabList.reset();
                tabSharedFolder.reset();
                selectedSharedFolderUID = null;
                editingSharedFolder = false;
                editing = false;
                // Showing the detail for a null UID leaves the right side empty until something is
                // selected again.
                recordDetailPanel.show(null);
                CardLayout cl = (CardLayout) rightCardPanel.getLayout();
                cl.show(rightCardPanel, "detail");
                searchField.setText("");
                InternetSyncTask.resetShowConnectionErrorAndPendingShares();
                warningPanel.setVisible(false);

                if (currentSession != null) {
                    String view = currentSession.getDatabase().getStringSetting("folderView");
                    if (LIST.equals(view)) {
                        // The view handlers are called directly with null events; they read the
                        // new currentSession, so the field must be set before this point.
                        setListView(null);
                    } else if (RECENT.equals(view)) {
                        setRecentView(null);
                    } else {
                        setFolderView(null);
                    }
                    // The icon bar follows the session's "show_toolbar" setting.
                    iconBar.setVisible(currentSession.getDatabase().getBooleanSetting("show_toolbar"));
                }
                // Runs even when session is null, with the cleared search text.
                doSearch();
                return null;
            }
        }, null);

    }

    /**
     * Puts exactly one of the tree or the flat list in the viewport, removing whatever was there
     * before, and records the choice in folderView on the Swing thread.
     */
    private void tabPaneSelect(final boolean showFolderTree) {
        
        ThreadUtilities.requiresSwingThread(true, new Runnable() {
           
            @Override
            public void run() {
                folderView = showFolderTree;
                if (showFolderTree) {
                    scrollPane.getViewport().removeAll();
                    scrollPane.getViewport().add(tabTree);
                    tabTree.refreshWindowColorsAndLanguage();
                } else {
                    scrollPane.getViewport().removeAll();
                    scrollPane.getViewport().add(tabList);
                    tabList.refreshWindowColorsAndLanguage();
                }

                // Focus returns to the search field after each switch, so typing goes straight
                // into a new search.
                searchField.grabFocus();
            }
        });
        
    }

    protected JTextField getSearchField() {
        return searchField;
    }

    /**
     * Builds the search row: a search icon, the text field and a clear label; the field is created
     * here, so getRecordsPanelPanel must call this before searchField is used.
     */
    private JPanel getSearchPanel() {

        JLabel searchClear = UITools.newJLabel();
        Fonts.setIcon(searchClear, "\ue602");

        searchClear.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // Clearing the text, focusing the field and then starting a search for the empty
                // string resets the views to the unfiltered search result.
                searchField.setText("");
                searchField.grabFocus();
                SearchTask.beginSearch(currentSession, "", recordEditPanel, recordDetailPanel, scrollPane);
            }
        });

        searchClear.setOpaque(false);
        searchClear.setBackground(null);

        this.searchField = new JTextField("");
        searchField.setHorizontalAlignment(SwingConstants.LEFT);
        searchField.setFont(Fonts.getFIELD_TEXT());
        searchField.setBorder(BorderFactory.createEmptyBorder());
        // All three document callbacks start a search, so inserting, removing or changing text
        // each trigger one.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                doSearch();
            }

            public void removeUpdate(DocumentEvent e) {
                doSearch();
            }

            public void changedUpdate(DocumentEvent e) {
                doSearch();
            }
        });
        JPanel searchPanelBox = new JPanel();
        searchPanelBox.setLayout(new BoxLayout(searchPanelBox, BoxLayout.X_AXIS));
        searchPanelBox.add(UITools.newJLabel(Icons.getSearchicon()));
        searchPanelBox.add(searchField);
        searchPanelBox.add(UITools.createHorizontalStrut(5));
        searchPanelBox.add(searchClear);

        // The row keeps a fixed standard height and a 200 px minimum width but may stretch up to
        // 9999 px across the column.
        searchPanelBox.setMinimumSize(UITools.dimension(200, UITools.STANDARDHEIGHT));
        searchPanelBox.setPreferredSize(UITools.dimension(200, UITools.STANDARDHEIGHT));
        searchPanelBox.setMaximumSize(UITools.dimension(9999, UITools.STANDARDHEIGHT));
        searchPanelBox.setBackground(Color.WHITE);
        searchPanelBox.setOpaque(true);

        searchPanelBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY), UITools.createBorder(3, 10, 2, 10)));

        return searchPanelBox;
    }

    public boolean isFolderView() {
        return folderView;
    }

    /**
     * Builds the left column from top to bottom: search row, a 10 px gap, the view buttons, the
     * scroll pane and the small status view, and creates the three views that share the scroll
     * pane.
     */
    private JPanel getRecordsPanelPanel() {

        tabTree = new TabTree();
        TreeSelectionModel passwordTreeSelectionModel = tabTree
                .getSelectionModel();
        // Discontiguous selection lets the user select records and folders from different
        // branches, which deleteRecords then counts and deletes together.
        passwordTreeSelectionModel
                .setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        // The flat list serves both the title-ordered list view and the newest-first recent view;
        // only the sort order passed to load differs.
        tabList = new TabList();
        tabSharedFolder = new TabSharedFolder();

        // Horizontal scrolling is off, so the views must fit the column width; this is why resizes
        // push the viewport width into the tree.
        scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(
                UITools.VERTICALSCROLLSPEED);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(
                UITools.HORIZONTALSCROLLSPEED);

        folderButton = new StandardButton(Icons.getFoldertabicon(), null,
                "Folders_label", new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The view name is stored before the event is posted, so resetTreePanel
                        // and refreshWindowColorsAndLanguage later restore and highlight the same
                        // view.
                        currentSession.getDatabase().setStringSetting(
                                "folderView", FOLDERS);
                        GlobalEventBus.sendEvent(new FolderViewEvent());
                    }
                });
        folderButton.setFocusable(false);
        folderButton.setBorderPainted(false);

        listButton = new StandardButton(Icons.getListtabicon(), null, "List",
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        currentSession.getDatabase().setStringSetting(
                                "folderView", LIST);
                        GlobalEventBus.sendEvent(new ListViewEvent());
                    }
                });
        listButton.setBorderPainted(false);
        listButton.setFocusable(false);

        recentButton = new StandardButton(Icons.getRecenticon(), null, "Sort3",
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        currentSession.getDatabase().setStringSetting(
                                "folderView", RECENT);
                        GlobalEventBus.sendEvent(new RecentViewEvent());
                    }
                });
        recentButton.setBorderPainted(false);
        recentButton.setFocusable(false);

        // Only the folder button gets a fixed square size here; the other two keep their own
        // sizes.
        UITools.setSize(folderButton, UITools.STANDARDHEIGHT,
                UITools.STANDARDHEIGHT);

        JPanel buttonBox = UITools.getHorizontalPanel();
        buttonBox.add(folderButton);
        buttonBox.add(listButton);
        buttonBox.add(recentButton);
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1,
                Theme.getBorderColor()));
        buttonBox.setBackground(Theme.getNonEditBackground());
        buttonBox.setOpaque(true);

        tabPane = UITools.getVerticalPanel();
        tabPane.setFocusable(false);
        tabPane.add(scrollPane);
        tabPane.setBorder(BorderFactory.createEmptyBorder());

        JPanel recordsPanelPanel = new JPanel();
        recordsPanelPanel.setLayout(new BoxLayout(recordsPanelPanel,
                BoxLayout.Y_AXIS));
        recordsPanelPanel.add(getSearchPanel());
        recordsPanelPanel.add(UITools.createVerticalStrut(10));
        recordsPanelPanel.add(buttonBox);
        recordsPanelPanel.add(tabPane);
        recordsPanelPanel.add(StatusPanel.getInstance().getSmallStatus());
        recordsPanelPanel.setOpaque(false);
        recordsPanelPanel.setBackground(null);
        recordsPanelPanel.setBorder(UITools.createBorder(0, 0, 0, 5));

        return recordsPanelPanel;
    }

    /**
     * Builds the hidden buy warning row: a centred red-bordered pink label that opens the buy page
     * when clicked; updateBuyWarnings sets its text and visibility.
     */
    private void createWarningPanel() {
        buyWarningLabel = new JLabel("", SwingConstants.CENTER);
        buyWarningLabel.setFont(Fonts.getDEFAULT());
        buyWarningLabel.setCursor(Global.handCursor);
        buyWarningLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Global.openBuyPage(currentSession.getDatabase());
            }
        });
        buyWarningLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, Color.RED),
                UITools.createBorder(5, 20, 5, 20)));
        buyWarningLabel.setBackground(Theme.ThemeConstants.COLOR_PINK);
        buyWarningLabel.setOpaque(true);
        warningBox = new JPanel();
        warningBox.add(buyWarningLabel);
        warningBox.setOpaque(false);

        warningPanel = UITools.getHorizontalPanel();
        // The row takes the standard height so it does not stretch when shown.
        UITools.setHeight(warningPanel, UITools.STANDARDHEIGHT, 0);
        warningPanel.setOpaque(false);

        warningPanel.add(Box.createHorizontalGlue());
        warningPanel.add(warningBox);
        warningPanel.add(Box.createHorizontalGlue());
        warningPanel.setOpaque(false);
        warningPanel.setVisible(false);
    }

    @Subscribe
    public void updateBuyWarnings(BuyAlertsChangedEvent e) {
        if (LoginLogic.isLoggedIn() && currentSession != null) {
            try {
                // Only logs the upsell texts; an exception while reading them is logged and the
                // handler goes on.
                Logger.log(null, "warning label: ", currentSession.getLicense().getUpsellMessage(), "  ", currentSession.getLicense().getUpsellButton(),
                        " is logged in: ", LoginLogic.isLoggedIn());
            } catch (Exception ex) {
                Logger.log(TreePanel.class, ex);
            }

            // The in-app popup shows only when all four alert texts are non-blank, while the popup
            // below needs the title set and at least one of the other three blank, so at most one
            // of the two shows for one event.
            if (!StringUtil.isBlank(currentSession.getLicense().getAfterLoginAlertTitle())
                    && !StringUtil.isBlank(currentSession.getLicense().getAfterLoginBuyButtonText())
                    && !StringUtil.isBlank(currentSession.getLicense().getSyncAlertTitle())
                    && !StringUtil.isBlank(currentSession.getLicense().getAfterLoginCancelButtonText())) {
                SimpleDialog.showInAppPopupMessage();
            }
            ThreadUtilities.requiresSwingThread(false, new Runnable() {
                @Override
                public void run() {
                    // A null event clears the label and hides the row; otherwise the label gets
                    // the upsell message, two non-breaking spaces and the underlined button text
                    // as HTML.
                    if (e != null && LoginLogic.isLoggedIn()) {
                        buyWarningLabel.setText("<html>" + currentSession.getLicense().getUpsellMessage() + "&nbsp&nbsp<u>" + currentSession.getLicense().getUpsellButton()
                                + "</u></html>");
                        // The row shows only when the upsell message is non-blank; a blank message
                        // hides it even though the label text was just set.
                        if (StringUtil.isBlank(currentSession.getLicense().getUpsellMessage())) {
                            warningPanel.setVisible(false);
                        } else {
                            warningPanel.setVisible(true);
                        }

                        if (!StringUtil.isBlank(currentSession.getLicense().getAfterLoginAlertTitle())
                                && (StringUtil.isBlank(currentSession.getLicense().getAfterLoginBuyButtonText())
                                || StringUtil.isBlank(currentSession.getLicense().getSyncAlertTitle())
                                || StringUtil.isBlank(currentSession.getLicense().getAfterLoginCancelButtonText()))) {
                            SimpleDialog.showPopUp();
                        }
                    } else {
                        buyWarningLabel.setText(" ");
                        warningPanel.setVisible(false);
                    }
                }
            });
        }
    }

    @Subscribe
    public void addRecord(NewRecordEvent e) {
        Logger.log(null, "Show edit panel.");
        this.editing = true;
        this.editingSharedFolder = false;
        this.selectedSharedFolderUID = null;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Read before selectedRecord is replaced; a folder placeholder from selectedFolder
                // passes its folder name to the new record this way.
                String selectedFolder = selectedRecord != null && selectedRecord.getFolder() != null ? selectedRecord.getFolder() : "";
                // A new Record has revision -1, which marks a record that has not been saved yet.
                selectedRecord = new Record();
                // Both views drop their selection so neither points at a record other than the one
                // being edited.
                tabTree.clearSelection();
                tabList.clearSelection();
                selectedRecord.setFolder(selectedFolder);
                recordEditPanel.edit(selectedRecord);
                ((CardLayout) rightCardPanel.getLayout()).show(rightCardPanel,
                        "edit");
                recordEditPanel.getFocus();
            }
        });
    }

    @Subscribe
    public void editRecord(EditEvent e) {
        // The edit buttons of the shared folder cards and list post this event too: while a shared
        // folder shows, its stored copy goes on the shared folder edit card.
        if (editingSharedFolder) {
            return;
        }
        if (selectedSharedFolderUID != null) {
            SharedFolder sharedFolder = currentSession.getSharedFolderDAO().loadSharedFolder(selectedSharedFolderUID);
            if (sharedFolder != null) {
                editSharedFolder(sharedFolder);
            }
            return;
        }
        // Nothing selected, or an edit already open, ignores the event.
        if (selectedRecord == null || editing){
            return;
        }
        
        // A record whose file upload is still running cannot be edited; the user gets a
        // please-wait dialog and the edit flag stays false.
        if(UploadRequestProcessor.isRecordBeingUploaded(selectedRecord.getRecordUID())) {
            Logger.log(null, "Record being uploaded to... don't do anything");
            StringBuilder msg = new StringBuilder();
            msg.append("<html>");
            msg.append(Translation.get("Please_wait"));
            msg.append("<br>");
            msg.append(Translation.get("encrypting_and_uploading"));
            msg.append("</html>");
            
            SimpleDialog.showErrorDialog(Translation.get("Please_wait"), msg.toString());
            return;
        }
        
        // Set before the card switch so further edit events are ignored while the Swing thread
        // shows the card.
        editing = true;
        Logger.log(null, "Show edit panel.");
        // Reloads before editing so the edit panel starts from the stored copy and not from an
        // older one held in memory. A record that was never saved has no stored copy.
        Record storedRecord = currentSession.getRecordDAO().getRecord(selectedRecord.getRecordUID());
        if (storedRecord != null) {
            selectedRecord = storedRecord;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                recordEditPanel.edit(selectedRecord);
                ((CardLayout) rightCardPanel.getLayout()).show(rightCardPanel, "edit");
                recordEditPanel.getFocus();
            }
        });

    }

    @Subscribe
    public void selectedRecords(SelectRecordEvent e) {
        // While the shared folder edit card is up, the list only picks the records to drag onto it.
        if (editingSharedFolder) {
            return;
        }
        if (e.id != null) {
            // A UID missing from the session's records gives a null selection, and the detail card
            // then shows nothing.
            this.selectedRecord = currentSession.getAllRecords().get(e.id);

        } else {
            Logger.log(null, "set selected record: ", e, ", no item selected");
            this.selectedRecord = null;
        }
        doneEditing(new DoneEditingEvent(currentSession.getAccountId(),
                DoneEditingEvent.TypeOfEdit.SWITCH));
    }

    @Subscribe
    public void selectedFolder(SelectFolderEvent e) {
        if (editingSharedFolder) {
            return;
        }
        // Selecting a folder turns it into an unsaved record that only carries the folder name,
        // so a following NewRecordEvent or drop lands in that folder.
        this.selectedRecord = new Record();
        this.selectedRecord.setFolder(e.id.get());
        doneEditing(new DoneEditingEvent(currentSession.getAccountId(),
                DoneEditingEvent.TypeOfEdit.SWITCH));
    }

    @Subscribe
    public void setSelected(RecordModifiedEvent e) {
        // The modified records are matched again against the search text, so the list keeps only
        // those that still match.
        String[] searchStrings = searchField.getText().toLowerCase().split("\\s+");
        for (RecordUID recordUID : e.modifiedRecords) {
            Record record = currentSession.getAllRecords().get(recordUID);
            // Records the session no longer holds are skipped, so they stay wherever the list last
            // had them.
            if (record == null) {
                continue;
            }
            // Keep the selected record in sync with the modified copy.
            if (selectedRecord != null && recordUID.equals(selectedRecord.getRecordUID())) {
                this.selectedRecord = record;
            }
            if (RecordUtil.matchFilter(record, searchStrings)) {
                // Keeping the filtered map in step means a later view switch or list reload shows
                // the modified record where it belongs without a new search.
                currentSession.getFilteredRecords().put(recordUID, record);
            } else {
                currentSession.getFilteredRecords().remove(recordUID);
            }
            // The list, detail panel and edit panel each get the UID, so each can refresh its copy
            // of that record.
            tabList.processModifiedRecord(recordUID);
            recordDetailPanel.processModifiedRecord(recordUID);
            recordEditPanel.processModifiedRecord(recordUID);
        }
    }

    @Subscribe
    public void deletedRecords(RecordDeletedEvent e) {
        // Each deleted UID leaves both session maps and the list, and clears the selection if it
        // was the selected record; the detail panel is told through the same processModifiedRecord
        // call used for changes.
        for (RecordUID recordUID : e.getRecords()) {
            // Deleted records leave the session's maps, so later searches no longer find them.
            currentSession.getAllRecords().remove(recordUID);
            currentSession.getFilteredRecords().remove(recordUID);
            if (selectedRecord != null && recordUID.equals(selectedRecord.getRecordUID())) {
                this.selectedRecord = null;
            }
            tabList.processDeletedRecord(recordUID);
            recordDetailPanel.processModifiedRecord(recordUID);
        }
        // The bubble refreshes once, after the whole batch is processed.
        recordDetailPanel.updateBubble();
    }

    /**
     * Make owner succeeded: the record leaves this account's vault, session and list as a record
     * that a sync takes away does; nothing is sent to the server.
     */
    @Subscribe
    public void deleteRecordForTransferOwner(DeleteRecordForTransferOwnerEvent e) {
        // The removal may report more than one record; all of them go into the RecordDeletedEvent,
        // which runs deletedRecords on this thread before the handler returns.
        RemovedDTO removed = currentSession.getRecordDAO().removeRecordMetaData(e.getRecord().getRecordUID());
        GlobalEventBus.sendEventOnCurrentThread(new RecordDeletedEvent(currentSession.getAccountId(), removed.getRemovedRecords()));
    }

    @Subscribe
    public void doneEditing(DoneEditingEvent e) {
        Logger.log(null, "Done editing: ", e, ", ", editing);
        // A shared folder edit that ends (saved without changes, or left unsaved) goes back to its
        // own cards.
        if (e instanceof DoneEditingSharedFolderEvent) {
            endSharedFolderEdit();
            return;
        }
        // File > Save on the shared folder edit card does what the card's own Save button does.
        if (editingSharedFolder && e != null && DoneEditingEvent.TypeOfEdit.SAVE.equals(e.type)) {
            // Clicking the card's own button reuses its save path instead of a second copy of that
            // logic here.
            ThreadUtilities.requiresSwingThread(false, new Runnable() {
                public void run() {
                    sharedFolderEditPanel.saveButton.doClick();
                }
            });
            return;
        }
        if (e != null && editing) {
            // Save if its a save.
            if (DoneEditingEvent.TypeOfEdit.SAVE.equals(e.type)) {
                // The edit panel's copy becomes the selection so the detail card and the list
                // afterwards show the edited values.
                selectedRecord = recordEditPanel.getCurrentRecord();
                // check for changes. don't save if there are none.
                if (recordEditPanel.hasRecordChanged()) {
                    if (!recordEditPanel.executeSave(false)) {
                        // Save failed; stay in edit mode.
                        return;
                    }

                    // The list selects the saved record when the event reaches it.
                    tabList.setSelected(getSelectedRecordUID());
                    // Sent on the current thread, so setSelected updates the session maps and
                    // panels before the detail card is shown below.
                    GlobalEventBus.sendEventOnCurrentThread(new RecordModifiedEvent(currentSession.getAccountId(), selectedRecord.getRecordUID()));
                }
                Logger.log(TreePanel.class, "Done editing, selected record and tree should be updated.");
            } else if (DoneEditingEvent.TypeOfEdit.SWITCH.equals(e.type)) {
                // Save pending changes before switching records.
                if (recordEditPanel.hasRecordChanged()) {
                    // Unlike a plain SAVE, the user is asked first whether to save.
                    if (!recordEditPanel.executeSave(true)) {
                        // Save failed; stay in edit mode.
                        return;
                    }
                }
            }
        }

        // Reached for a successful save, a SWITCH, a DELETE, a cancel or a done event while not
        // editing; all of them leave every edit mode.
        this.editing = false;
        this.editingSharedFolder = false;
        this.selectedSharedFolderUID = null;
        Logger.log(null, "Show detail panel.");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A null event (a cancel) or a DELETE skips updateBubble; all other types refresh
                // it before the detail card shows.
                if (e != null && !DoneEditingEvent.TypeOfEdit.DELETE.equals(e.type)) {
                    recordDetailPanel.updateBubble();
                }
                recordDetailPanel.show(getSelectedRecordUID());
                CardLayout cl = (CardLayout) rightCardPanel.getLayout();
                cl.show(rightCardPanel, "detail");
            }
        });
    }

    /**
     * Discards the edit this panel opened: nothing is saved and the detail card shows again.
     */
    @Subscribe
    public void cancelEditing(CancelEditingEvent e) {
        if (editingSharedFolder) {
            endSharedFolderEdit();
            return;
        }
        doneEditing(null);
    }

    /**
     * Puts a new shared folder on the edit card: a fresh UID and key, revision 0, and the current
     * account as a member who manages users and records, so the first save adds it with its own
     * copy of the key.
     */
    @Subscribe
    public void createSharedFolder(SharedFolderCreateEvent e) {
        // The UID is the URL-safe Base64 form of a freshly generated salt and the key is freshly
        // generated; nothing here stores the folder, it only lives in the edit panel until saved.
        SharedFolder sharedFolder = new SharedFolder(new SharedFolderUID(URLSafeBase64.encode(BCEncryptionUtil.generateSalt())),
                BCEncryptionUtil.generateKey(), 0, "");
        sharedFolder.getUsers().add(new SharedFolderUserDTO(sharedFolder.getSharedFolderUID(), new EmailID(currentSession.getAccountId()),
                new CanManageRecords(true), new CanManageUsers(true)));
        editSharedFolder(sharedFolder);
    }

    @Subscribe
    public void selectedSharedFolder(SelectSharedFolderEvent e) {
        // Pending changes are saved or dropped first, as when another record is chosen.
        if (editing) {
            doneEditing(new DoneEditingEvent(currentSession.getAccountId(), DoneEditingEvent.TypeOfEdit.SWITCH));
            if (editing) {
                return;
            }
        }
        // A changed shared folder edit must save (after asking) before another folder can be
        // chosen; a failed save keeps the edit card.
        if (editingSharedFolder && sharedFolderEditPanel.hasFolderChanged() && !sharedFolderEditPanel.executeSave(true)) {
            return;
        }
        this.selectedRecord = null;
        this.selectedSharedFolderUID = (SharedFolderUID) e.id;
        // With the new UID set, endSharedFolderEdit loads that folder from the session onto the
        // shared folder detail card.
        endSharedFolderEdit();
    }

    /**
     * The edit card's save finished: the saved folder shows on the detail card.
     */
    @Subscribe
    public void finishedSavingSharedFolder(FinishedSavingSharedFolderEvent e) {
        this.selectedSharedFolderUID = editedSharedFolderUID;
        endSharedFolderEdit();
    }

    /**
     * The edit card's delete button, after its confirmation.
     */
    @Subscribe
    public void deleteSharedFolders(DeleteSharedFolderEvent e) {
        List<SharedFolder> sharedFoldersToDelete = new ArrayList<SharedFolder>();
        for (SharedFolderUID sharedFolderUID : e.getSharedFolderUids()) {
            SharedFolder sharedFolder = currentSession.getAllSharedFolders().get(sharedFolderUID);
            if (sharedFolder != null) {
                sharedFoldersToDelete.add(sharedFolder);
            }
        }
        // The edit card closes before the task runs, so the detail card of the still-selected
        // folder shows until a SharedFolderDeleteEvent for it clears the selection.
        endSharedFolderEdit();
        ThreadUtilities.execute(new DeleteSharedFolderTask(currentSession, sharedFoldersToDelete));
    }

    /**
     * Shared folders deleted here or taken away by a sync leave the session and the list.
     */
    @Subscribe
    public void deletedSharedFolders(SharedFolderDeleteEvent e) {
        for (SharedFolderUID sharedFolderUID : e.getSharedFolders()) {
            currentSession.getAllSharedFolders().remove(sharedFolderUID);
            currentSession.getFilteredSharedFolders().remove(sharedFolderUID);
        }
        tabSharedFolder.load(currentSession.getFilteredSharedFolders());
        if (!editingSharedFolder && e.getSharedFolders().contains(selectedSharedFolderUID)) {
            selectedSharedFolderUID = null;
            endSharedFolderEdit();
        }
    }

    /**
     * A sync brought changed shared folders: the search runs again for the list, and the detail
     * card shows the new copy of its folder.
     */
    @Subscribe
    public void modifiedSharedFolders(SharedFolderModifiedEvent e) {
        // The new search reloads the shared folder list through searchFinished.
        doSearch();
        // An open edit card is left alone so the user's unsaved changes are not replaced by the
        // synced copy.
        if (!editingSharedFolder && e.getSharedFolders().contains(selectedSharedFolderUID)) {
            endSharedFolderEdit();
        }
    }

    private void editSharedFolder(SharedFolder sharedFolder) {
        // The UID is remembered so finishedSavingSharedFolder can select the saved folder; the
        // panel loads on the calling thread and only the card switch runs on the Swing thread.
        editingSharedFolder = true;
        editedSharedFolderUID = sharedFolder.getSharedFolderUID();
        sharedFolderEditPanel.load(sharedFolder);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((CardLayout) rightCardPanel.getLayout()).show(rightCardPanel, "sharedFolderEdit");
            }
        });
    }

    /**
     * Leaves the shared folder edit card for the detail card of the selected shared folder, or for
     * the record detail card when no shared folder is selected.
     */
    private void endSharedFolderEdit() {
        editingSharedFolder = false;
        // With no folder selected this falls back to doneEditing(null), which clears the record
        // edit state too and shows the record detail card.
        if (selectedSharedFolderUID == null) {
            doneEditing(null);
            return;
        }
        // The lookup runs on the calling thread, so the detail card gets the session's copy as it
        // is now, not when the Swing task runs.
        final SharedFolder sharedFolder = currentSession.getAllSharedFolders().get(selectedSharedFolderUID);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                sharedFolderDetailPanel.load(sharedFolder);
                ((CardLayout) rightCardPanel.getLayout()).show(rightCardPanel, "sharedFolderDetail");
            }
        });
    }

    @Subscribe
    public void showSharingPermissions(ShareEvent e) {
        Logger.log(null, "Show sharing panel");
        sharingPanel.load(selectedRecord);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                CardLayout cardLayout = (CardLayout) rightCardPanel.getLayout();
                cardLayout.show(rightCardPanel, "sharing");
            }
        });
    }

    /**
     * Searches again with the current text after a full sync, under the shared lock. When no one
     * is logged in it does nothing.
     */
    @Subscribe
    public void loadTree(FullSyncEvent e) {
        ThreadUtilities.lockAndRun(new LockMethod<Void>() {

            @Override
            public Void run() {
                // The check runs inside the lock, so a resetTreePanel that sets the session cannot
                // interleave with this search start.
                if (currentSession != null) {
                    SearchTask.beginSearch(currentSession, searchField.getText(), recordEditPanel,
                            recordDetailPanel, scrollPane);
                }
                return null;
            }
        }, null);
        
    }

    @Subscribe
    public void deleteRecords(DeleteSelectedRecordsEvent e) {
        Logger.log(null, "deleting selected records: ", selectedRecord == null ? "none" : selectedRecord.getTitle(), " editing: ", editing);
        // A null selection or an open edit ignores the event, so the selection in the list or tree
        // alone does not enable delete.
        if (selectedRecord == null || editing){
            return;
        }
            
        int result = 0;

        if (!folderView) {
            int numListSelected = tabList.getSelectedIndices().length;
            if (numListSelected == 1) {
                // The code goes on only when the dialog returns 0; any other answer leaves
                // everything unchanged.
                result = SimpleDialog.showYesNoConfirmDialog(Translation.get("Confirm"), Translation.get("Delete_record_question"));
            } else if (numListSelected > 1){
                result = SimpleDialog.showYesNoConfirmDialog(Translation.get("Confirm"), Translation.get("Delete") + " " + numListSelected + " " + Translation.get("Delete_records_question"));
            } else {
                return;
            }
            
            if (result != 0) {
                return;
            }

            if (numListSelected > 0) {
                List<Record> deleteUs = new ArrayList<Record>();
                Object[] values = tabList.getSelectedValues();
                for (Object o : values) {
                    deleteUs.add((Record) o);
                }

                ThreadUtilities.execute(new DeleteRecordsTask(currentSession, deleteUs));
            }
        } else {
            TreePath[] selections = tabTree.getSelectionPaths();
            if (selections == null) {
                return;
            }

            List<Record> recordsToBeDeleted = new ArrayList<Record>();
            TreeNode folder = null;
            int numberRecordsToDeleteFromFolder = 0;
            int numberOfFoldersToDelete = 0;

            // Accumulate the folders and the records that are to be deleted,
            // so an appropriate confirmation message can be shown.
            for (int i = 0; i < selections.length; i++) {
                // Records of one folder count as a whole folder only when their paths come one
                // after another in the selection array: two selected records of a two-record
                // folder A followed by one of a three-record folder B give one folder and three
                // records, because A's count reaches its child count when B's record comes up.
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) selections[i].getLastPathComponent();

                // Every record of the previous folder is selected, so count
                // the folder itself and reset the record count.
                if (folder != null && folder.getChildCount() == numberRecordsToDeleteFromFolder) {
                    numberOfFoldersToDelete++;
                    numberRecordsToDeleteFromFolder = 0;
                    folder = null;
                }

                if (n.getUserObject() instanceof Record) {
                    // A record from another folder starts a new count; the previous folder's
                    // partial count is dropped.
                    if (n.getParent() != folder) {
                        folder = n.getParent();
                        // Reset
                        numberRecordsToDeleteFromFolder = 0;
                    }
                    numberRecordsToDeleteFromFolder++;

                    // Add the record to be deleted.
                    recordsToBeDeleted.add((Record)n.getUserObject());
                } else if (n.getUserObject() instanceof TabTree.TreeFolder) {
                    // Is this an open folder? We will only delete closed folders
                    if (!tabTree.isExpanded(new TreePath(n.getPath()))) {
                        numberOfFoldersToDelete++;
                        for (int childIndex = 0; childIndex < n.getChildCount(); childIndex++) {
                            // Add each record in the path to be deleted.
                            recordsToBeDeleted.add((Record)((DefaultMutableTreeNode) n.getChildAt(childIndex)).getUserObject());
                        }
                    }
                }
            }
            // Is the last one done?
            if (folder != null && folder.getChildCount() == numberRecordsToDeleteFromFolder) {
                numberOfFoldersToDelete++;
                numberRecordsToDeleteFromFolder = 0;
            }

            // Only expanded folders selected gives nothing to delete, so no dialog shows.
            if (recordsToBeDeleted.size() == 0) {
                return;
            }

            result = 1;

            // now... a message.
            if (numberOfFoldersToDelete == 0) {
                // Just deleting records
                if (recordsToBeDeleted.size() == 1) {
                    result = SimpleDialog.showYesNoConfirmDialog(Translation.get("Confirm"), Translation.get("Delete_record_question"));
                } else if (recordsToBeDeleted.size() > 1) {
                    result = SimpleDialog.showYesNoConfirmDialog(Translation.get("Confirm"), Translation.get("Delete") + " " + recordsToBeDeleted.size() + " "
                            + Translation.get("Delete_records_question"));
                }

            } else {

                // The message uses the singular or plural folder word, and for exactly one record
                // the record header with a question mark instead of the plural records question.
                String f = "";
                if (numberOfFoldersToDelete == 1) {
                    f = Translation.get("Folder");
                } else {
                    f = Translation.get("Folders");
                }
                String r = "";
                if (recordsToBeDeleted.size() != 1) {
                    r = Translation.get("Delete_records_question");
                } else {
                    r = Translation.get("record_header") + "?";
                }

                result = SimpleDialog.showYesNoConfirmDialog(Translation.get("Confirm"), Translation.get("Delete") + " " + numberOfFoldersToDelete + " " + f + ", "
                        + recordsToBeDeleted.size() + " " + r);
            }

            if (result != 0) {
                return;
            }

            ThreadUtilities.execute(new DeleteRecordsTask(currentSession, recordsToBeDeleted));
        }

        
        // Reached only after a confirmed delete has been queued; the selection clears and a DELETE
        // done event shows an empty detail card without refreshing the bubble.
        this.selectedRecord = null;
        doneEditing(new DoneEditingEvent(currentSession.getAccountId(), DoneEditingEvent.TypeOfEdit.DELETE));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The theme's background is painted over the default painting so it shows behind the
        // panel's non-opaque children.
        super.paintComponent(g);
        Theme.drawBackground(this, g, getWidth(), getHeight());
    }

    public RecordEditPanel getRecordEditPanel() {
        return recordEditPanel;
    }

    protected RecordDetailPanel getRecordDetailPanel() {
        return recordDetailPanel;
    }

    protected SharingPanel getSharingPanel() {
        return sharingPanel;
    }

    public boolean isEditing() {
        return editing;
    }

    public Record getSelectedRecord() {
        return selectedRecord;
    }

    /**
     * The UID of the selected record, or null when nothing is selected.
     */
    private RecordUID getSelectedRecordUID() {
        // For a placeholder or a new unsaved record this is that Record's own UID, not null.
        return selectedRecord == null ? null : selectedRecord.getRecordUID();
    }

    /**
     * Worker started for a file drop; dowork runs on the worker thread and hands the files to a
     * DropPanel only when the license allows file upload.
     */
    private class DropTask extends Worker {

        private final File[] files;
        private final int action;

        public DropTask(KeeperSession session, File[] files, int action) {
            // The status shown while the task runs starts with the "files_start_upload" text.
            super(session, false, "DropTask", new Status("files_start_upload", true));
            this.files = files;
            this.action = action;
        }

        @Override
        public void dowork() {
            // The license check uses the session given at drop time, while DropPanel gets the
            // panel's current session and the record selected when the task runs.
            if (getSession().getLicense().checkFileStorageActive(License.Type.UPLOAD, getStatus())) {
                
                new DropPanel(MainFrame.getInstance(), files, action, getStatus(), getSelectedRecordUID(), currentSession).go();
            } else {
                // Without active file storage the status is closed as completed with a warning and
                // no files are processed.
                getStatus().setState(Status.State.COMPLETED);
                getStatus().setCondition(Status.Condition.WARNING);
            }
        }
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    protected TabTree getTabTree() {
        return tabTree;
    }

    protected TabList getTabList() {
        return tabList;
    }

    /**
     * Returns true when no record edit is open, when nothing changed, or when the save (after
     * asking) succeeds; in the last two cases a CancelEditingEvent then leaves edit mode. False
     * means the save failed or was refused and the edit card stays.
     */
    public boolean isSaved() {
        if (!editing){
            return true;
        }
        
        if (!recordEditPanel.hasRecordChanged()) {
            // Nothing changed, so just leave edit mode.
            GlobalEventBus.sendEvent(new CancelEditingEvent(currentSession.getAccountId()));
            return true;
        }
        
        if (recordEditPanel.executeSave(true)) {
            // Changes were saved, so leave edit mode.
            GlobalEventBus.sendEvent(new CancelEditingEvent(currentSession.getAccountId()));
            return true;
        }
        return false;
    }

    /* Don't use this instance for anything after dispose is called.
     * Unregisters from the GlobalEventBus so that this panel and the
     * objects it references can be garbage collected.
     */
    public void dispose() {
        listBox.removeAll();
        recordDetailPanel.dispose();
        recordEditPanel.dispose();
        sharedFolderDetailPanel.dispose();
        sharedFolderEditPanel.dispose();
        tabTree.dispose();
        tabList.dispose();
        // Done last: after this no bus events reach the handlers above, which still read the child
        // panels disposed here.
        GlobalEventBus.unregister(this);
    }
    
    
}
