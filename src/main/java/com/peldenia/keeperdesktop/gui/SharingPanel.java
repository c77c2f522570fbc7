/*
 * Shows who owns a record and who it is shared with, and lets the user share it with more people,
 * change their permissions or hand over ownership. load resets the view, then getPermissions
 * fetches the record's shares on a background Worker. When the record can be shared, it also
 * builds auto-complete suggestions and the shared groups list from group users, subgroups and past
 * share partners. A callback then runs setPermissions on the Swing thread, which fills the owner
 * field and adds one SharingPermissionPanel per non-owner permission. The Send and make-owner
 * buttons share one listener that expands the typed entries through validateEMails, fetches public
 * keys, sends one RecordShareUpdateCommand and reloads; the panel also listens on the global event
 * bus so removal events drop the matching row.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.GlobalInjector;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.TransferRecordResults;
import com.peldenia.keeperdesktop.classes.TransferResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.ShareStatus;
import com.peldenia.keeperdesktop.dto.ShareObjectDTO;
import com.peldenia.keeperdesktop.dto.ShareObjectStatusDTO;
import com.peldenia.keeperdesktop.dto.UserPermissionDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.event.DoneEditingEvent;
import com.peldenia.keeperdesktop.gui.event.RemoveFromRecordEvent;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;
import com.peldenia.keeperdesktop.gui.fields.ShareField;
import com.peldenia.keeperdesktop.gui.fields.ShareSuggestTextField;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.server.clientencryption.GetRecordsCommand;
import com.peldenia.keeperdesktop.server.clientencryption.GetShareAutoCompleteCommand;
import com.peldenia.keeperdesktop.server.clientencryption.PublicKeyCommand;
import com.peldenia.keeperdesktop.server.clientencryption.RecordShareUpdateCommand;
import com.peldenia.keeperdesktop.server.result.RecordShareUpdateResult;
import com.peldenia.keeperdesktop.util.GroupEnforcement;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.jsoup.helper.StringUtil;

public class SharingPanel extends JPanel {
    protected StandardButton    backButton;
    private   TextField         ownerField;
    private ShareField          addField;
    private JPanel              addPanel;
    private   JLabel            addHeader;
    protected StandardButton makeOwnerButton;
    protected StandardButton sendButton;
    private    JRadioButton     canEditButton;
    private    JRadioButton     canViewButton;
    private CheckBox canShareCheckBox;
    private    ButtonGroup      permissionButtonGroup;
    /**
     * Holds the same SharingPermissionPanel instances that are added to sharingPermissionsPanel;
     * reset clears both together and removePermissionPanel prunes both, so the two must stay in
     * step.
     */
    private List<SharingPermissionPanel> permissionPanels = new ArrayList<SharingPermissionPanel>();
    private JPanel              sharingPermissionsPanel;
    private   JLabel            sharedHeader;
    /**
     * The list last handed to setPermissions, kept as that same list object and not a copy;
     * validateEMails passes it to every ShareStatus, and reset empties whatever list is held here.
     */
    private List<UserPermissionDTO> recordPermissionsForPanel = new ArrayList<UserPermissionDTO>();
    /**
     * Set by setPermissions or setCurrentRecord; the share listener does nothing while it is null
     * or its revision is below 1, and refreshWindowColorsAndLanguage skips its canShare test while
     * it is null.
     */
    private          Record                          currentRecord;
    /**
     * Replaced with a new list on every getPermissions call and handed to each ShareSuggestRecord
     * constructor; this class reads index 0 as the all-group-users group and index i + 1 as
     * subgroup i, and never adds to the list itself.
     */
    private          List<ShareSuggestTextField.ShareGroup> groups;
    /**
     * Recreated on each Send click before validateEMails runs, because every ShareStatus built
     * there receives it; the worker then turns each entry into an update share that carries no
     * public key.
     */
    private          Set<ShareStatus>                updateEmails;
    private          JLabel                          progressIndicator;
    private GroupEnforcement groupEnforcement;

    /**
     * Builds the layout top to bottom: back row, owner field, the add area (entry field, spacer
     * row, permission row with the buttons), the shared header, the list of permission rows and a
     * progress label, all inside a scroll pane.
     */
    public SharingPanel() {
        backButton = new StandardButton(Icons.getBackarrowicon(), "Back", null, new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                GlobalEventBus.sendEvent(new DoneEditingEvent(LoginLogic.getSession().getAccountId(), null));
            }
        });
        groupEnforcement = GlobalInjector.getInjector().getInstance(GroupEnforcement.class);
        Box backBox = Box.createHorizontalBox();
        backBox.add(backButton);
        backBox.add(UITools.createRigid(20, 1));
        backBox.add(Box.createHorizontalGlue());

        // Created before addField because the ShareField constructor receives this button.
        sendButton = new StandardButton(false, "Send", null, shareActionListener);

        ownerField = new TextField("owner", false, "", null, false);

        addHeader = UITools.newJLabel(" ");
        addHeader.setFont(Fonts.getFIELD_HEADER());
        addHeader.setOpaque(false);
        GlobalEventBus.closePopupOnClick(addHeader);

        addField = new ShareField(null, false, "kfg_enter_emails", sendButton);
        addField.setEditable(true);

        canEditButton = new JRadioButton();
        canEditButton.setBackground(Color.WHITE);
        canEditButton.setFont(Fonts.getDEFAULT());
        canViewButton = new JRadioButton();
        canViewButton.setBackground(Color.WHITE);
        // View-only is the default permission for new shares; setPermissions also forces it when
        // the user may not grant edit rights.
        canViewButton.setSelected(true);
        canViewButton.setFont(Fonts.getDEFAULT());

        canShareCheckBox = new CheckBox(Translation.get("can_share"));
        canShareCheckBox.setChecked(false);

        makeOwnerButton = new StandardButton(false, "make_owner", null, shareActionListener);

        // The button group makes Can edit and Can view mutually exclusive, so the worker can read
        // the edit flag from canEditButton alone.
        permissionButtonGroup = new ButtonGroup();
        permissionButtonGroup.add(canEditButton);
        permissionButtonGroup.add(canViewButton);

        Box permissionBox = Box.createHorizontalBox();
        permissionBox.add(canEditButton);
        permissionBox.add(canViewButton);
        permissionBox.add(canShareCheckBox);
        permissionBox.add(Box.createHorizontalGlue());
        permissionBox.add(makeOwnerButton);
        permissionBox.add(UITools.createRigid(10, 1));
        permissionBox.add(sendButton);
        permissionBox.add(UITools.createRigid(1, 1));
        permissionBox.setBorder(UITools.createBorder(10, 0, 0, 0));
        permissionBox.setOpaque(true);
        permissionBox.setBackground(Theme.getEditBackground());

        // Holds only glue, so it adds just an empty row with top padding between the entry field
        // and the permission row.
        Box makeOwnerBox = Box.createHorizontalBox();
        makeOwnerBox.add(Box.createHorizontalGlue());
        makeOwnerBox.setBorder(UITools.createBorder(10, 0, 0, 0));
        makeOwnerBox.setOpaque(true);
        makeOwnerBox.setBackground(Theme.getEditBackground());

        progressIndicator = UITools.newJLabel(" ");

        addPanel = UITools.getVerticalPanel();
        addPanel.setOpaque(true);
        addPanel.setBackground(Color.WHITE);
        addPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.getBorderColor()), UITools.createBorder(10, 10, 10, 9)));
        addPanel.add(addField);
        addPanel.add(makeOwnerBox);
        addPanel.add(permissionBox);

        sharedHeader = UITools.newJLabel();
        sharedHeader.setFont(Fonts.getFIELD_HEADER());
        sharedHeader.setOpaque(false);
        sharedHeader.setVisible(false);

        sharingPermissionsPanel = UITools.getVerticalPanel();
        sharingPermissionsPanel.setBorder(null);

        JPanel panel = UITools.getVerticalPanel();
        panel.add(UITools.box(ownerField));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.box(addHeader));
        panel.add(UITools.createVerticalStrut(5));
        panel.add(UITools.box(addPanel));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.box(sharedHeader));
        panel.add(UITools.createVerticalStrut(5));
        panel.add(sharingPermissionsPanel);
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.hcenter(progressIndicator));

        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setOpaque(false);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getViewport().add(panel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(20);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(backBox);
        add(UITools.createVerticalStrut(10));
        add(scrollPane);
        setBorder(UITools.createBorder(0, 5, 0, 0));

        // Hides the add area and headers and empties the lists, so nothing shows until load fills
        // the panel.
        reset();

        addComponentListener(new ComponentListener() {

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }

            // Each size change calls the share field's resize, so the entry field follows the
            // panel's new width.
            @Override
            public void componentResized(ComponentEvent e) {
                addField.resize();
            }
        });
        GlobalEventBus.closePopupOnClick(this);
        GlobalEventBus.closePopupOnClick(scrollPane);

        // Registration is what lets onSharingRemovedEvent receive RemoveFromRecordEvent; dispose
        // undoes it.
        GlobalEventBus.register(this);
    }

    private void progressIndicatorOn() {
        progressIndicator.setIcon(Icons.getProgressicon());
    }

    private void progressIndicatorOff() {
        progressIndicator.setIcon(null);
    }

    /**
     * Besides re-reading labels and colors, this recomputes whether the add area is shown; because
     * load calls it after setPermissions, its result is the one left on screen.
     */
    public void refreshWindowColorsAndLanguage() {
        Logger.log(SharingPanel.class, "refreshWindowColorsAndLanguage");

        sharedHeader.setText(Translation.get("shared"));
        sharedHeader.setForeground(Theme.getLabelColor());

        ownerField.refreshWindowColorsAndLanguage();

        addHeader.setText(Translation.get("add_people"));
        addHeader.setForeground(Theme.getLabelColor());
        PermissionDAO permissionDAO = null;
        if (LoginLogic.getSession().getDatabase() != null) {
            permissionDAO = new PermissionDAO(LoginLogic.getSession().getDatabase());
        }
        // The add area shows only when group enforcement allows sharing with anyone, and then only
        // when there is no database, no current record, or the current record is shareable; note
        // it sets addHeader visible even for non-owners, unlike setPermissions.
        if (groupEnforcement.ShareWithAnyone() && (permissionDAO == null || this.currentRecord == null || permissionDAO.canShare(this.currentRecord.getRecordUID()).get())) {
            addPanel.setVisible(true);
            addHeader.setVisible(true);
        } else {
            addPanel.setVisible(false);
            addHeader.setVisible(false);
        }

        addField.refreshWindowColorsAndLanguage();

        canEditButton.setText(Translation.get("can_edit"));
        canViewButton.setText(Translation.get("can_view"));

        makeOwnerButton.setText(Translation.get("make_owner"));
        makeOwnerButton.setBackground(Theme.getNonEditBackground());

        backButton.refreshWindowColorsAndLanguage();
        sendButton.refreshWindowColorsAndLanguage();
        sendButton.setBackground(Theme.getNonEditBackground());

        for (SharingPermissionPanel panel : permissionPanels) {
            panel.refreshWindowColorsAndLanguage();
        }

        canShareCheckBox.setText(Translation.get("can_share"));
    }

    /**
     * Adds each element's email, trimmed and lower-cased, to dest; a null array adds nothing, and
     * an element that is not a JSON object is logged and skipped while the loop goes on.
     */
    private void processArrayOfEmails(JSONArray source, Set<String> dest) {
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                try {
                    dest.add(source.getJSONObject(i).optString("email").trim().toLowerCase());
                }
                catch (JSONException e) {
                    Logger.log(null, e);
                }
            }
        }
    }

    private void processEmails(JSONArray firstSource, JSONArray secondSource, ArrayList<ShareSuggestTextField.ShareSuggestRecord> results) {
        Set<String> emails = new TreeSet<String>();
        processArrayOfEmails(firstSource, emails);
        processArrayOfEmails(secondSource, emails);
        for (String s : emails) {
            results.add(new ShareSuggestTextField.ShareSuggestRecord(s, true, -1, groups));
        }
    }

    /**
     * Subgroup i of the server array becomes a suggestion with group index i + 1 and is stored on
     * groups entry i + 1, so groups must already hold an entry at that index for each subgroup.
     */
    private void processSubGroups(JSONArray subGroups) {
        if (subGroups != null) {
            for (int i = 0; i < subGroups.length(); i++) {
                JSONObject subGroup = subGroups.optJSONObject(i);
                if (subGroup != null) {
                    ShareSuggestTextField.ShareSuggestRecord r = new ShareSuggestTextField.ShareSuggestRecord(subGroup.optString("name"), true, i + 1, groups);
                    groups.get(i + 1).shareSuggestRecord = r;
                }
            }
        }
    }

    /**
     * Appends the subgroup suggestions first, skipping index 0 and any subgroup with no members,
     * and then the individual members of group 0 as single-user suggestions.
     */
    private void addGroupUsers(ArrayList<ShareSuggestTextField.ShareSuggestRecord> suggestRecords) {
        for (int i = 1; i < groups.size(); i++) {
            if (groups.get(i).members.size() > 0) {
                suggestRecords.add(groups.get(i).shareSuggestRecord);
            }
        }
        for (ShareSuggestTextField.ShareSuggestRecord r : groups.get(0).members) {
            suggestRecords.add(r);
        }
    }

    /**
     * Builds a display name for each group user and creates a suggestion that receives the user's
     * email, subgroup array and the groups list; the created record is not kept here.
     */
    private void processGroupUsers(JSONArray groupUsers) {
        if (groupUsers != null) {
            for (int i = 0; i < groupUsers.length(); i++) {
                JSONObject user = groupUsers.optJSONObject(i);
                if (user != null) {
                    // can't share with self
                    if (!LoginLogic.getSession().getAccountId().equals(user.optString("email"))) {
                        // Name trace: first "Ann", last "Lee" gives "Ann Lee"; only "Ann" gives
                        // "Ann " with a trailing space; only "Lee" gives "Lee"; neither gives the
                        // email.
                        StringBuilder name = new StringBuilder();
                        name.append(user.optString("first_name"));
                        if (name.length() > 0) {
                            name.append(' ');
                        }
                        name.append(user.optString("last_name"));
                        if (name.length() == 0) {
                            name.append(user.optString("email"));
                        }
                        new ShareSuggestTextField.ShareSuggestRecord(name.toString(), true, user.optString("email"), user.optJSONArray("subgroups"), groups, true);
                    }
                }
            }
        }
    }

    /**
     * Runs reset and turns on the spinner through requiresSwingThread, then starts getPermissions;
     * its callback fills the panel through requiresSwingThread as well.
     */
    public void load(final Record record) {
        ThreadUtilities.requiresSwingThread(true, new Runnable() {
            public void run() {
                SharingPanel.this.reset();
                progressIndicatorOn();
            }
        });
        getPermissions(record, new GetPermissionsCallbackInterface() {
            public void done(final List<UserPermissionDTO> permissions, final CommandResult commandResult) {
                ThreadUtilities.requiresSwingThread(true, new Runnable() {
                    public void run() {
                        try {
                            Logger.log(SharingPanel.class, "Display permissions.");
                            // Runs even when the fetch failed, in which case permissions is null
                            // and only the owner and button state are set.
                            setPermissions(permissions, record, LoginLogic.getSession().getAccountId());

                            // On failure the user sees an error dialog and a DoneEditingEvent is
                            // posted, the same event the Back button sends.
                            if (!commandResult.isSuccess()) {
                                Logger.log(SharingPanel.class, "error getting shared record permissions", commandResult.getError());
                                SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("error_getting_permissions"));
                                GlobalEventBus.sendEvent(new DoneEditingEvent(LoginLogic.getSession().getAccountId(), null));
                            }
                        }
                        catch (Exception e) {
                            Logger.log(SharingPanel.class, "error loading record sharing information.", e);
                        }
                        // Sits outside the try so labels are refreshed and the spinner is cleared
                        // even when loading threw.
                        refreshWindowColorsAndLanguage();
                        progressIndicatorOff();
                    }
                });
            }
        });

    }

    /**
     * Posts a PROCESSING status, then on a Worker fetches the record's shares and, for a shareable
     * record, the auto-complete data; updateUI installs the suggestions, posts COMPLETED and calls
     * the callback, which may be null.
     */
    private void getPermissions(final Record record, final GetPermissionsCallbackInterface callback) {

        Logger.log(SharingPanel.class, "Get share permissions for record_uid: " + record.getRecordUID());

        // send processing status
        final Status status = new Status("Share", true);
        status.setState(Status.State.PROCESSING);
        GlobalEventBus.sendEvent(status);

        PermissionDAO permissionDAO = LoginLogic.getSession().getPermissionDAO();
        // The shareable flag is read on the calling thread before the worker starts, and dowork
        // uses that value.
        final CanShare isShareable = permissionDAO.canShare(record.getRecordUID());
        try {
            // groups is replaced before the worker is built, so suggestions from a previous record
            // are not mixed into this one.
            groups = new ArrayList<ShareSuggestTextField.ShareGroup>();
            ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "GetRecords", status) {
                List<UserPermissionDTO> permissions = null;
                // Field initializers of the anonymous Worker run when it is constructed, so the
                // command and the result list exist before dowork runs.
                final GetRecordsCommand command =
                        new GetRecordsCommand(LoginLogic.getSession(), record.getRecordUID().get(), "shares");
                ArrayList<ShareSuggestTextField.ShareSuggestRecord> suggestRecords =
                        new ArrayList<ShareSuggestTextField.ShareSuggestRecord>();

                public void dowork() {
                    permissions = (List<UserPermissionDTO>) command.send();
                    // A null result means the fetch failed; the callback is then called straight
                    // from dowork with the failing command result and no suggestions are built.
                    if (permissions == null) {
                        if (callback == null) {
                            return;
                        }
                        callback.done(permissions, command.getCommandResult());
                        return;
                    }
                    if (isShareable.get()) {
                        JSONObject autoSuggestResult = new GetShareAutoCompleteCommand(LoginLogic.getSession()).send();
                        JSONArray groupUsers = autoSuggestResult.optJSONArray("group_users");
                        JSONArray subGroups = autoSuggestResult.optJSONArray("subgroups");
                        // The "my group" header is added with false, which marks it as a
                        // non-selectable heading, and the "all group users" entry points at group
                        // index 0.
                        if ((groupUsers != null && groupUsers.length() > 0) || (subGroups != null && subGroups.length() > 0)) {
                            suggestRecords.add(new ShareSuggestTextField.ShareSuggestRecord(Translation.get("sharing_auto_suggest_mygroup"), false, -1, groups));
                            suggestRecords.add(new ShareSuggestTextField.ShareSuggestRecord(Translation.get("all_group_users"), true, 0, groups));

                            // Subgroups must be processed before group users and addGroupUsers, so
                            // that groups already holds the entries they refer to.
                            processSubGroups(subGroups);
                            processGroupUsers(groupUsers);

                            addGroupUsers(suggestRecords);
                        }
                        JSONArray sharesFromUsers = autoSuggestResult.optJSONArray("shares_from_users");
                        JSONArray sharesToMe = autoSuggestResult.optJSONArray("shares_with_users");
                        // Past share partners in either direction go under a second heading,
                        // merged and sorted by processEmails.
                        if ((sharesFromUsers != null && sharesFromUsers.length() > 0) || (sharesToMe != null && sharesToMe.length() > 0)) {
                            suggestRecords.add(new ShareSuggestTextField.ShareSuggestRecord(Translation.get("sharing_auto_suggest_sharedwithme"), false, -1, groups));

                            processEmails(sharesFromUsers, sharesToMe, suggestRecords);
                        }

                        Logger.log(SharingPanel.class, "Done getting share permissions.");

                    }
                }

                // Suggestions are installed only when the share list was fetched; the COMPLETED
                // status and the callback run either way.
                public void updateUI() {
                    if (permissions != null) {
                        addField.setSuggestions(suggestRecords);
                    }
                    status.setState(Status.State.COMPLETED);
                    GlobalEventBus.sendEvent(status);
                    Logger.log(SharingPanel.class, "Sent status to update share.");
                    if (callback != null) {
                        callback.done(permissions, command.getCommandResult());
                    }

                }
            });
        }
        catch (Exception e) {
            Logger.log(SharingPanel.class, e);
        }
    }

    /**
     * Returns the username of the first permission marked as owner, or null when the list is null
     * or has no owner.
     */
    private String retrieveOwnerName(List<UserPermissionDTO> permissions) {
        if (permissions != null) {
            for (UserPermissionDTO permission : permissions) {
                if (permission.isOwner()) {
                    return permission.getUsername();
                }
            }
        }
        return null;
    }


    /**
     * Rebuilds the panel for one record: owner name, add-area visibility, permission radio state
     * and one row per non-owner permission.
     */
    private void setPermissions(List<UserPermissionDTO> permissions, Record record, String username) {
        Logger.log(null, "getting permissions");
        // Clearing first keeps repeated loads from stacking rows from earlier calls.
        reset();
        recordPermissionsForPanel = permissions;
        currentRecord = record;

        KeeperSession session = LoginLogic.getSession();
        PermissionDAO permissionDAO = session.getPermissionDAO();
        boolean ownerOfcurrentRecord = permissionDAO.isOwner(record.getRecordUID());
        CanShare currentRecordShareable = permissionDAO.canShare(record.getRecordUID());
        boolean currentRecordEditable = permissionDAO.canEditAndShare(record.getRecordUID());

        // When the current user owns the record the owner field shows their own account id;
        // otherwise it shows the owner from the list, or keeps the blank that reset wrote.
        if (ownerOfcurrentRecord) {
            ownerField.setText(username);
        } else {
            String ownerName = retrieveOwnerName(permissions);
            if (ownerName != null) {
                ownerField.setText(ownerName);
            }
        }
        addHeader.setVisible(ownerOfcurrentRecord);
        // Only owners see the add header, but the add area itself also opens for non-owners whose
        // record is shareable.
        addPanel.setVisible(ownerOfcurrentRecord || currentRecordShareable.get());
        // Users without edit-and-share rights cannot grant edit access, so Can edit is disabled
        // and Can view is forced on.
        canEditButton.setEnabled(currentRecordEditable);
        if (!currentRecordEditable) {
            canViewButton.setSelected(true);
        }
        makeOwnerButton.setVisible(ownerOfcurrentRecord);

        if (permissions != null) {
            for (UserPermissionDTO permission : permissions) {
                if (!permission.isOwner()) {
                    SharingPermissionPanel permissionPanel = new SharingPermissionPanel(currentRecord, permission, ownerOfcurrentRecord);
                    permissionPanel.setVisible(true);
                    permissionPanels.add(permissionPanel);
                    sharingPermissionsPanel.add(permissionPanel);
                    // Each row adds two components, the panel and a strut, and the loop ends with
                    // one glue.
                    sharingPermissionsPanel.add(UITools.createVerticalStrut(5));

                }
            }

            // force excess vertical space in share permission panel list to the bottom.
            sharingPermissionsPanel.add(Box.createVerticalGlue());
        }
        // A count above 1 means at least one row, since the glue alone gives 1; two non-owner
        // permissions, for example, give 2 panels plus 2 struts plus glue, 5 components.
        sharedHeader.setVisible(permissions != null && sharingPermissionsPanel.getComponentCount() > 1);
        sharingPermissionsPanel.setVisible(permissions != null && sharingPermissionsPanel.getComponentCount() > 1);
        revalidate();
    }

    /**
     * Clears the view to its empty state; the list held in recordPermissionsForPanel is emptied in
     * place.
     */
    private void reset() {

        ownerField.setText(" ");

        addHeader.setVisible(false);
        addPanel.setVisible(false);
        sharedHeader.setVisible(false);

        addField.setText("");

        if (recordPermissionsForPanel != null) {
            recordPermissionsForPanel.clear();
        }
        sharingPermissionsPanel.removeAll();
        permissionPanels.clear();

    }

    /**
     * Shared by Send and make-owner; the event source alone decides whether the share is a
     * transfer.
     */
    ActionListener shareActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            boolean makeOwner = (e.getSource() == makeOwnerButton);

            // Without an active subscription only the in-app popup is shown and nothing is sent.
            if (!LoginLogic.getSession().getLicense().isSubscriptionActive()) {
                SimpleDialog.showInAppPopupMessage();
                return;
            }

            // A record with revision below 1 is refused, as the log message says it has no server
            // id yet.
            if (currentRecord == null || currentRecord.getRevision() < 1) {
                Logger.log(null, "Error, invalid state, no server id on current record.");
                return;
            }

            final List<ShareStatus> emails = new ArrayList<ShareStatus>();
            Set<String> uniqueEmails = new HashSet<String>();
            updateEmails = new HashSet<ShareStatus>();

            // The returned count covers only valid entries that are not already updates;
            // updateEmails is filled as a side effect.
            final int countOfValidEmails = validateEMails(addField.getText(), emails, uniqueEmails, ownerField.getText(), currentRecord);
            if (emails.isEmpty() && updateEmails.isEmpty()) {
                return;
            }
            // A transfer needs exactly one target, and the size here counts every parsed entry,
            // valid or not.
            if (makeOwner && emails.size() > 1) {
                SimpleDialog.showBadDialog(Icons.getAlerticon(), 400, "Error", "single_user_transfer", "OK");
                return;
            }
            // When nothing valid is left to send, the results panel lists each entry's status and
            // no server call is made.
            if (countOfValidEmails <= 0 && updateEmails.size() <= 0) {
                SharingResultsPanel sharingResultsPanel = new SharingResultsPanel();
                sharingResultsPanel.addShareStatusDetails(emails);
                GlobalEventBus.showPanel(sharingResultsPanel);
                Logger.log(null, "nothing to do");
                for(ShareStatus s : emails) {
                    Logger.log(null, "share: ", s.user, ", ", s.untranslatedStatus, ", ", s.valid, ", ", s.publicKey == null ? "no key" : "got key");
                }
                return;
            }
            // Controls stay disabled until the worker's updateUI turns them back on.
            setControlsEnabled(false);
            ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "RecordShareUpdate", new Status("Share", true)) {
                boolean singleInvitationDialogdisplayed = false;
                TransferRecordResults transferRecordResults = null;
                RecordShareUpdateResult recordShareUpdateResult = null;
                List<ShareStatus> invitedUsers = new ArrayList<ShareStatus>();
                public void dowork() {
                    List<ShareObjectDTO> addShares = new ArrayList<ShareObjectDTO>();
                    List<ShareObjectDTO> updateShares = new ArrayList<ShareObjectDTO>();
                    List<ShareObjectDTO> removeShares = new ArrayList<ShareObjectDTO>();
                    int countOfEmailsWithPublicKeys = 0;
                    // Each valid new entry gets a public key lookup; a failed lookup marks the
                    // user invited and lists them in invitedUsers, and an empty or missing key
                    // marks them invited with a different status without listing them.
                    if (countOfValidEmails > 0) {
                        for (ShareStatus status : emails) {
                            if (status.valid && !status.updated) {
                                PublicKeyCommand pkcommand = new PublicKeyCommand(getSession(), status.user);
                                status.publicKey = pkcommand.send();
                                if (!pkcommand.getCommandResult().isSuccess()) {
                                    // invite this user
                                    status.invited = true;
                                    status.untranslatedStatus = "kfg_usr_status_invited";
                                    invitedUsers.add(status);
                                    // With exactly one entry, the server's invitation message is
                                    // shown at once and the later results panel is skipped.
                                    if (emails.size() == 1) {
                                        SimpleDialog.showSuccessDialog(Translation.get("Success"), pkcommand.getCommandResult().getMessage());
                                        singleInvitationDialogdisplayed = true;
                                    }
                                    continue;
                                }
                                if (status.publicKey != null && status.publicKey.length != 0) {
                                    ++countOfEmailsWithPublicKeys;
                                    continue;
                                } else {
                                    status.invited = true;
                                    status.untranslatedStatus = "download_keeper_unknown";
                                }
                            }
                        }
                        // Add shares are built only when at least one key was found, and only for
                        // entries that are valid, not invited and not updates; each carries the
                        // chosen edit and share flags, the record key, the target's public key and
                        // the transfer flag.
                        if (countOfEmailsWithPublicKeys > 0) {
                            for (ShareStatus status : emails) {
                                if (status.valid && !status.invited && !status.updated) {
                                    ShareObjectDTO share = new ShareObjectDTO();
                                    share.setToUsername(status.user);
                                    share.setRecordUID(currentRecord.getRecordUID().get());
                                    share.setEditable(canEditButton.isSelected());
                                    share.setShareable(canShareCheckBox.isChecked());
                                    share.setPublicKey(status.publicKey);
                                    share.setRecordKey(currentRecord.getRecordKey());
                                    share.setTransfer(makeOwner);
                                    addShares.add(share);
                                    status.untranslatedStatus = "shared";
                                }
                            }
                        }
                    }
                    // Update shares reuse the current radio and checkbox state but carry no keys,
                    // since the target already has the record.
                    for (ShareStatus updateEmail : updateEmails) {
                            ShareObjectDTO share = new ShareObjectDTO();
                            share.setToUsername(updateEmail.user);
                            share.setRecordUID(currentRecord.getRecordUID().get());
                            share.setEditable(canEditButton.isSelected());
                            share.setShareable(canShareCheckBox.isChecked());
                            share.setTransfer(makeOwner);
                            updateShares.add(share);
                    }

                    // send command
                    RecordShareUpdateCommand shareCommand = new RecordShareUpdateCommand(LoginLogic.getSession(),
                            addShares, updateShares, removeShares);
                    recordShareUpdateResult = shareCommand.send();

                    // Only a transfer reads the per-target statuses through transferOwnership.
                    if (makeOwner) {
                        transferRecordResults = transferOwnership(shareCommand, recordShareUpdateResult, getStatus());
                    }
                    // Called with no callback, so it only refreshes the groups and suggestions and
                    // posts its status events.
                    getPermissions(currentRecord, null);
                }

                // A successful transfer shows only the transfer message; otherwise the record is
                // reloaded, the entry field cleared and the results shown, unless the
                // single-invitation dialog already appeared.
                public void updateUI() {
                    if (isTransferOwnerSuccessful(transferRecordResults)) {
                        SimpleDialog.showBadDialog(Icons.getAlerticon(), 400, "transfer_result", transferRecordResults.getMessage(), "OK");
                    } else {
                        load(currentRecord);
                        addField.setText("");
                        if (!singleInvitationDialogdisplayed) {
                            SharingResultsPanel sharingResultsPanel = new SharingResultsPanel();
                            // A result of "fail", in any letter case, shows the server message in
                            // an error dialog instead of the results panel.
                            if (recordShareUpdateResult.getResult().equalsIgnoreCase("fail")) {
                                SimpleDialog.showErrorDialog(Translation.get("titleError"), recordShareUpdateResult.getMessage());
                            } else {
                                sharingResultsPanel.addRecordSharedUpdateResultDetails(recordShareUpdateResult, invitedUsers);
                                GlobalEventBus.showPanel(sharingResultsPanel);
                            }
                        }
                    }
                    setControlsEnabled(true);
                    getStatus().setState(Status.State.FINISHED);
                }
            });
        }
    };
    /**
     * Null means no transfer was attempted or the server returned no statuses, which counts as not
     * successful.
     */
    private boolean isTransferOwnerSuccessful(TransferRecordResults transferRecordResults) {
        return transferRecordResults != null && transferRecordResults.getResultCode() == TransferResult.ResultCode.success;
    }

    /**
     * canShareCheckBox is not included, so it stays usable while a share is running.
     */
    private void setControlsEnabled(boolean enabled) {
        addField.setEnabled(enabled);
        canEditButton.setEnabled(enabled);
        canViewButton.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        makeOwnerButton.setEnabled(enabled);
    }

    /**
     * Splits the text on commas and returns how many new valid email entries it added to emails,
     * expanding group names into their members.
     */
    private int validateEMails(String emailList, List<ShareStatus> emails, Set<String> uniqueEmails, String owner, Record record) {
        String[] emailAddresses = emailList.split(",");

        int i = 0;
        for (String user : emailAddresses) {
            // An entry without "@" is read as a group name; "Sales (12)" gives paren 6 and the
            // name "Sales", a "(" at position 0 or 1 gives an empty name, and no "(" uses the
            // whole trimmed entry.
            if (!user.contains("@")) {
                int paren = user.indexOf('(');
                String groupName;
                if (paren > 1) {
                    groupName = user.substring(0, paren - 1).trim();
                } else if (paren < 0) {
                    groupName = user.trim();
                } else {
                    groupName = "";
                }
                ShareSuggestTextField.ShareGroup group = null;
                // Group names match case-insensitively; a name that matches no group is dropped
                // without any status.
                for (ShareSuggestTextField.ShareGroup g : groups) {
                    if (g.name.equalsIgnoreCase(groupName)) {
                        group = g;
                        break;
                    }
                }
                if (group != null) {
                    StringBuilder sb = new StringBuilder();
                    for (ShareSuggestTextField.ShareSuggestRecord s : group.members) {
                        sb.append(s.email);
                        sb.append(',');
                    }
                    i += validateEMails(sb.toString(), emails, uniqueEmails, owner, record);
                }
            } else {
                // Email entries go to ShareStatus untrimmed; blank users and repeats, compared in
                // lower case, are skipped before they are counted or listed.
                ShareStatus shareStatus = new ShareStatus(user, recordPermissionsForPanel, canEditButton.isSelected(), updateEmails, owner, record);
                if (!StringUtil.isBlank(shareStatus.user) && uniqueEmails.add(shareStatus.user.toLowerCase())) {
                    if (shareStatus.valid && shareStatus.updated == false) {
                        i++;
                    }
                    emails.add(shareStatus);
                }
            }
        }
        return i;
    }

    /**
     * Must be called when the panel is discarded, or the event bus keeps delivering removal events
     * to it.
     */
    public void dispose() {
        GlobalEventBus.unregister(this);
    }

    @Subscribe
    public void onSharingRemovedEvent(RemoveFromRecordEvent event) {
        // find SharingPermissionPanel to remove
        int shareCount = permissionPanels.size();
        SharingPermissionPanel panelToRemove = null;
        for (int i = 0; i < shareCount; i++) {
            SharingPermissionPanel panel = permissionPanels.get(i);
            // A row matches when both its record and its permission equal the event's; only the
            // first match is removed.
            if (panel.getRecord().equals(event.getRecord())) {
                if (panel.getSharedRecordPermission().equals(event.getPermission())) {
                    Logger.log(SharingPanel.class, "Found matching SharingPermissionPanel to be removed, hashCode ", panel.hashCode());
                    panelToRemove = panel;
                    break;
                }
            }
        }
        if (panelToRemove != null) {
            removePermissionPanel(panelToRemove);
        }
    }

    /**
     * Runs through requiresSwingThread, finding the panel by identity in both lists and removing
     * it from each; the strut added after it stays in place.
     */
    private void removePermissionPanel(final SharingPermissionPanel panelToRemove) {
        ThreadUtilities.requiresSwingThread(true, new Runnable() {
            public void run() {
                try {
                    int idxToRemove = -1;
                    int size = permissionPanels.size();
                    for (int i = 0; i < size; i++) {
                        if (panelToRemove == permissionPanels.get(i)) {
                            idxToRemove = i;
                        }
                    }
                    if (idxToRemove > -1) {
                        Logger.log(SharingPanel.class, "Removing from permissionPanels index ", idxToRemove);
                        permissionPanels.remove(idxToRemove);
                    }
                    // find correct index of sharingPermissionsPanel
                    idxToRemove = -1;
                    size = sharingPermissionsPanel.getComponentCount();
                    for (int i = 0; i < size; i++) {
                        // is a SharingPermissionPanel and the same instance
                        if (sharingPermissionsPanel.getComponent(i) instanceof SharingPermissionPanel) {
                            if (panelToRemove == sharingPermissionsPanel.getComponent(i)) {
                                idxToRemove = i;
                            }
                        }
                    }
                    if (idxToRemove > -1) {
                        Logger.log(SharingPanel.class, "Removing from sharingPermissionsPanel index ", idxToRemove);
                        sharingPermissionsPanel.remove(idxToRemove);
                        sharingPermissionsPanel.revalidate();
                        sharingPermissionsPanel.repaint();
                    }
                    // The header follows the remaining rows, while sharingPermissionsPanel itself
                    // stays visible with any leftover struts and glue.
                    sharedHeader.setVisible(permissionPanels != null && permissionPanels.size() > 0);
                }
                catch (Exception e) {
                    Logger.log(SharingPanel.class, "error removing sharing permission panel.", e);
                }
            }
        });
    }

    /**
     * Reads the per-target statuses from the share result; each success sets the status OK, each
     * failure sets ERROR and shows the server message, and the result of the last entry is
     * returned.
     */
    private TransferRecordResults transferOwnership(RecordShareUpdateCommand command, RecordShareUpdateResult results, Status status) {
        TransferRecordResults transferRecordResults = null;
        try {
            Logger.log(SharingPanel.class, "command.getCommandResult() = ", command.getCommandResult());
            // The status is marked FINISHED before the results are read, so it is finished even
            // when reading them fails.
            status.setState(Status.State.FINISHED);
            List<ShareObjectStatusDTO> addedStatuses = results.getAddedStatuses();
            if(addedStatuses == null) {
                Logger.log(SharingPanel.class, "No transfer_results received from server");
                return transferRecordResults;
            }
            for(ShareObjectStatusDTO addedStatus : addedStatuses){
                String msg = addedStatus.getMessage();
                // valueOf throws on a status string that is not a ResultCode name; the catch below
                // logs it and returns whatever the earlier entries produced, or null.
                TransferResult.ResultCode resultCode = TransferResult.ResultCode.valueOf(addedStatus.getStatus());
                if (resultCode == TransferResult.ResultCode.success) {
                    status.setCondition(Status.Condition.OK);
                } else {
                    if (resultCode == TransferResult.ResultCode.record_not_found ||
                            resultCode == TransferResult.ResultCode.insufficient_permissions ||
                            resultCode == TransferResult.ResultCode.not_shared ||
                            resultCode == TransferResult.ResultCode.unknown_failure) {
                        status.setCondition(Status.Condition.ERROR);
                    } else if (resultCode == TransferResult.ResultCode.pending_accept) {
                        status.setCondition(Status.Condition.ERROR);
                    }
                    String message = msg;
                    SimpleDialog.showBadDialog(Icons.getAlerticon(), 400, "transfer_result", message, "OK");
                }
                transferRecordResults = new TransferRecordResults(resultCode == TransferResult.ResultCode.success, resultCode, msg);
            }
        }
        catch (Exception e) {
            Logger.log(SharingPanel.class, "Transfer ownership error: ", e);
        }

        return transferRecordResults;
    }

    public Record getCurrentRecord() {
        return currentRecord;
    }

    /**
     * Changes the record the share listener acts on without reloading the displayed permissions.
     */
    public void setCurrentRecord(Record currentRecord) {
        this.currentRecord = currentRecord;
    }

    /**
     * done receives null permissions when the share fetch failed, together with the failing
     * command result.
     */
    private interface GetPermissionsCallbackInterface {
        public void done(List<UserPermissionDTO> permissions, CommandResult commandResult);
    }
}
