/*
 * Swing panel for editing a shared folder's name, its members (users and teams) and its records.
 * It turns what is on screen into add, update and remove sets for a background save task. load
 * resets the panel on the Swing thread, fills both tables from the folder and starts a background
 * fetch of member suggestions and available teams. The save button runs hasFolderChanged, whose
 * calculateChange compares the tables with the loaded folder; executeSave then hands those nine
 * collections to SaveSharedFolderTask. AddMemberEvent from the global event bus adds members and
 * caches their public keys and team keys, which calculateChange reads later; records arrive by
 * drag and drop.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.SharedFolderDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateUserDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.TeamDTO;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.Id;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.factory.CommandFactory;
import com.peldenia.keeperdesktop.files.threads.SaveSharedFolderTask;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.event.AddMemberEvent;
import com.peldenia.keeperdesktop.gui.event.CancelEditingEvent;
import com.peldenia.keeperdesktop.gui.event.DeleteSharedFolderEvent;
import com.peldenia.keeperdesktop.gui.event.DoneEditingEvent;
import com.peldenia.keeperdesktop.gui.event.DoneEditingSharedFolderEvent;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;
import com.peldenia.keeperdesktop.gui.fields.SharedFolderMemberField;
import com.peldenia.keeperdesktop.gui.fields.SharedFolderMemberTextField;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.server.clientencryption.GetShareAutoCompleteCommand;
import com.peldenia.keeperdesktop.server.clientencryption.PublicKeyCommand;
import com.peldenia.keeperdesktop.server.clientencryption.controller.TeamController;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

/**
 * The panel subscribes to the global event bus in its constructor and stays subscribed until
 * dispose is called, so every panel built must later be disposed.
 */
public class SharedFolderEditPanel extends JPanel {
    /**
     * Used only to build the SaveSharedFolderTask in executeSave.
     */
    private final CommandFactory commandFactory;
    private StandardButton cancelButton;
    StandardButton saveButton;
    private StandardButton deleteButton;

    private final JPanel mainPanel;
    private final JLabel sharedFolderHeader;
    private final TextField sharedFolderNameField;
    private final Box sharedFolderPanel;

    private final JScrollPane userScrollPane;
    private final JLabel userTableHeaderLabel;

    private final JScrollPane recordScrollPane;
    private final JLabel userPermissionsHeader;

    private final Box userPermissionsPanel;
    private final Box recordPermissionsPanel;
    private final JLabel recordTableHeaderLabel;
    private final Box permissionsPanel;

    /**
     * Entry field for new members, bound to the member table. Its text field's suggestion list is
     * cleared by reset and refilled by buildSuggestFields.
     */
    protected final SharedFolderMemberField newUserField;


    private final JLabel newRecordSharePermissionIcon;
    private final JLabel newRecordEditPermissionIcon;
    private final JLabel manageRecordsCheckBoxHeader;
    private final JLabel manageUsersCheckBoxHeader;
    private final JLabel recordsDeleteIcon;
    private final JLabel usersDeleteIcon;

    private final JLabel canShareCheckBboxHeader;
    private final JLabel canEditCheckBoxHeader;

    private final JLabel newRecordHeader = UITools.newJLabel("");
    private final JLabel newRecordPermissionLabel = UITools.newJLabel("");
    private final JLabel dragLabel = UITools.newJLabel(" ");

    /**
     * The two checkboxes sit under the label for permissions of added records and are handed to
     * the record table's constructor. They are declared above that table so that field
     * initialization order gives it non-null boxes.
     */
    private final CheckBox newRecordSharePermissionBox = new CheckBox();
    private final CheckBox newRecordEditPermissionBox = new CheckBox();

    /**
     * Field initializers run top to bottom, so moving this line above the checkbox declarations
     * would pass null boxes to the table.
     */
    protected final SharedFolderRecordTable sharedFolderRecordTable = new SharedFolderRecordTable(newRecordSharePermissionBox, newRecordEditPermissionBox);
    protected final SharedFolderMemberTable sharedFolderMemberTable = new SharedFolderMemberTable();


    /**
     * Teams keyed by UID. buildSuggestFields replaces the map with the server list, and reset
     * empties it. checkHaveTeamKeys fills in missing team keys. calculateChange and addTeam only
     * act on teams present here, so a team missing from the map can be neither added nor saved.
     */
    protected Map<TeamUID, TeamDTO> availableTeams = new HashMap<>();
    /**
     * Cache of recipients' public keys, filled by addUser. reset does not clear it, so fetched
     * keys carry over between folders loaded into this panel. calculateChange only adds a user
     * other than the current account when a key is cached here.
     */
    private Map<EmailID, byte[]> publicKeys = new HashMap<>();


    /**
     * The folder being edited; null means nothing is loaded, and hasFolderChanged then reports no
     * change.
     */
    private SharedFolder sharedFolder;
    /**
     * These nine collections are null until the first calculateChange call and are rebuilt from
     * scratch on each call; executeSave sends whatever the last call left in them.
     */
    protected Map<EmailID, SharedFolderUpdateUserDTO> addUsers;
    protected Map<EmailID, SharedFolderUserDTO> updateUsers;
    protected Set<EmailID> removeUsers;

    protected Map<TeamUID, SharedFolderUpdateTeamDTO> addTeams;
    protected Map<TeamUID, SharedFolderTeamDTO> updateTeams;
    /**
     * Entries here are TeamDTOs built from only the team UID and name.
     */
    protected Set<TeamDTO> removeTeams;

    protected Map<RecordUID, SharedFolderUpdateRecordDTO> addRecords;
    protected Map<RecordUID, SharedFolderRecordDTO> updateRecords;
    protected Set<RecordUID> removeRecords;


    /**
     * Builds the layout top to bottom: the button row, a gap, then the main panel. The main panel
     * holds the name field above two side-by-side columns, users on the left and records on the
     * right.
     */
    public SharedFolderEditPanel(CommandFactory commandFactory) {
        this.commandFactory = commandFactory;
        // Must run before refreshWindowColorsAndLanguage at the end of the constructor, because it
        // creates the three buttons that method calls on.
        Box buttonBox = getButtonBox();

        sharedFolderHeader = UITools.newJLabel(" ");
        sharedFolderHeader.setFont(Fonts.getFIELD_HEADER());
        sharedFolderHeader.setOpaque(false);
        GlobalEventBus.closePopupOnClick(sharedFolderHeader);
        // Its text is always read trimmed, by validateFields, hasFolderChanged and executeSave.
        sharedFolderNameField = new TextField("sf_shared_folder_name", false, "", null, false);
        sharedFolderNameField.setEditable(true);

        this.userPermissionsHeader = UITools.newJLabel(" ");
        this.userPermissionsHeader.setFont(Fonts.getFIELD_HEADER());
        this.userPermissionsHeader.setOpaque(false);
        GlobalEventBus.closePopupOnClick(this.userPermissionsHeader);
        this.newUserField = new SharedFolderMemberField("sf_users_tab", false, "sf_add_users", sharedFolderMemberTable);
        this.newUserField.setEditable(true);




        this.userTableHeaderLabel = UITools.newJLabel(Translation.get("sf_user_permissions"));
        this.userTableHeaderLabel.setFont(Fonts.getFIELD_HEADER());
        this.userTableHeaderLabel.setIcon(Icons.getSharedUserIcon());

        this.manageRecordsCheckBoxHeader = UITools.newJLabel(Icons.getCanManageRecord());
        this.manageRecordsCheckBoxHeader.setToolTipText(Translation.get("sf_can_manage_records"));

        this.manageUsersCheckBoxHeader = UITools.newJLabel(Icons.getCanManageUser());
        this.manageUsersCheckBoxHeader.setToolTipText(Translation.get("sf_can_manage_users"));

        this.usersDeleteIcon = UITools.newJLabel(Icons.getTrashicon());
        // Clicking the trash icon removes the rows selected in the member table.
        this.usersDeleteIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                sharedFolderMemberTable.deleteSelection();
            }
        });

        // Header row over the member table: the label on the left, then glue that pushes the trash
        // and permission icons to the right edge, with fixed rigid gaps between them.
        Box userTableHeader = Box.createHorizontalBox();
        userTableHeader.setOpaque(true);
        userTableHeader.setBackground(new Color(230, 230, 230));
        userTableHeader.setBorder(UITools.createBorder(5, 10, 5, 10));

        userTableHeader.add(userTableHeaderLabel);
        userTableHeader.add(Box.createHorizontalGlue());
        userTableHeader.add(usersDeleteIcon);
        userTableHeader.add(UITools.createRigid(20, 1));
        userTableHeader.add(manageUsersCheckBoxHeader);
        userTableHeader.add(UITools.createRigid(10, 1));
        userTableHeader.add(manageRecordsCheckBoxHeader);
        userTableHeader.add(UITools.createRigid(15, 1));



        // Header for the record defaults: a label, then the share and edit icons pushed right
        // above the two default checkboxes in the row below.
        Box newRecordHeaderBox = Box.createHorizontalBox();
        newRecordHeaderBox.add(this.newRecordHeader);


        this.newRecordSharePermissionIcon = UITools.newJLabel(Icons.getCanManageUser());
        this.newRecordSharePermissionIcon.setToolTipText(Translation.get("can_share"));
        this.newRecordEditPermissionIcon = UITools.newJLabel(Icons.getCanManageRecord());
        this.newRecordEditPermissionIcon.setToolTipText((Translation.get("can_edit")));

        newRecordHeaderBox.add(Box.createHorizontalGlue());
        newRecordHeaderBox.add(newRecordSharePermissionIcon);
        newRecordHeaderBox.add(UITools.createRigid(13, 1));
        newRecordHeaderBox.add(this.newRecordEditPermissionIcon);
        newRecordHeaderBox.add(UITools.createRigid(24, 1));



        Box newRecordPermissionBox = Box.createHorizontalBox();
        newRecordPermissionBox.add(newRecordPermissionLabel);

        newRecordPermissionBox.add(Box.createHorizontalGlue());


        newRecordPermissionBox.add(newRecordSharePermissionBox);
        // The gap between the two default checkboxes depends on the platform: 20 pixels on
        // Windows, 3 elsewhere.
        int checkboxSpacing = Global.WINDOWS ? 20 : 3;
        newRecordPermissionBox.add(UITools.createRigid(checkboxSpacing, 1));
        newRecordPermissionBox.add(newRecordEditPermissionBox);
        newRecordPermissionBox.add(UITools.createRigid(22, 1));

        Box newRecordBox = new Box(BoxLayout.Y_AXIS);
        newRecordBox.add(newRecordHeaderBox);
        newRecordBox.add(Box.createVerticalStrut(5));
        newRecordBox.add(newRecordPermissionBox);
        newRecordBox.setOpaque(false);



        this.recordTableHeaderLabel = UITools.newJLabel("");
        this.recordTableHeaderLabel.setFont(Fonts.getFIELD_HEADER());
        this.recordTableHeaderLabel.setIcon(Icons.getPasswordRecordIcon());

        this.recordsDeleteIcon = UITools.newJLabel(Icons.getTrashicon());
        // Clicking the trash icon removes the rows selected in the record table.
        this.recordsDeleteIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                sharedFolderRecordTable.deleteSelection();
            }
        });

        this.canShareCheckBboxHeader = UITools.newJLabel(Icons.getCanManageUser());
        this.canShareCheckBboxHeader.setToolTipText(Translation.get("can_share"));
        // Clicking a column icon applies that permission to the selected record rows through the
        // table, rather than toggling a checkbox here.
        this.canShareCheckBboxHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                sharedFolderRecordTable.setCanShareSelection();
            }
        });
        this.canEditCheckBoxHeader = UITools.newJLabel(Icons.getCanManageRecord());
        this.canEditCheckBoxHeader.setToolTipText(Translation.get("can_edit"));
        this.canEditCheckBoxHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                sharedFolderRecordTable.setCanEditSelection();
            }
        });

        Box recordTableHeader = Box.createHorizontalBox();
        recordTableHeader.setOpaque(true);
        recordTableHeader.setBackground(new Color(230, 230, 230));
        recordTableHeader.setBorder(UITools.createBorder(5, 10, 5, 10));
        recordTableHeader.add(recordTableHeaderLabel);
        recordTableHeader.add(Box.createHorizontalGlue());
        recordTableHeader.add(recordsDeleteIcon);
        recordTableHeader.add(UITools.createRigid(20, 1));
        recordTableHeader.add(canShareCheckBboxHeader);
        recordTableHeader.add(UITools.createRigid(10, 1));
        recordTableHeader.add(canEditCheckBoxHeader);
        recordTableHeader.add(UITools.createRigid(15, 1));

        this.sharedFolderPanel = Box.createHorizontalBox();
        sharedFolderPanel.setOpaque(true);
        sharedFolderPanel.setBackground(Color.WHITE);
        sharedFolderPanel.setBorder(UITools.createBorder(5, 10, 10, 10));

        sharedFolderPanel.add(sharedFolderNameField);





        // The member table sits in a vertical box inside the viewport. A wheel step scrolls 20
        // pixels, and the scrollbar is always shown, so its width is reserved whether or not the
        // list overflows.
        userScrollPane = new JScrollPane();
        userScrollPane.setOpaque(false);
        userScrollPane.setBorder(null);
        userScrollPane.getViewport().setOpaque(false);

        Box sharedFolderMemberTablePanel = Box.createVerticalBox();
        sharedFolderMemberTablePanel.add(sharedFolderMemberTable);
        userScrollPane.getViewport().add(sharedFolderMemberTablePanel);

        userScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        userScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        recordScrollPane = new JScrollPane();
        recordScrollPane.setOpaque(false);
        recordScrollPane.setBorder(null);
        recordScrollPane.setColumnHeader(null);
        recordScrollPane.getViewport().setOpaque(false);
        Box sharedFolderRecordBox = Box.createVerticalBox();


        // Row above the record table that shows the drag-and-drop hint; its text is set in
        // refreshWindowColorsAndLanguage.
        Box dragHeader = Box.createHorizontalBox();
        dragHeader.add(dragLabel);
        dragHeader.add(Box.createHorizontalGlue());
        dragHeader.setBorder(UITools.createBorder(5, 0, 5, 10));

        sharedFolderRecordBox.add(dragHeader);
        sharedFolderRecordBox.add(sharedFolderRecordTable);
        recordScrollPane.getViewport().add(sharedFolderRecordBox);
        recordScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        recordScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        userPermissionsPanel = Box.createVerticalBox();
        userPermissionsPanel.setOpaque(true);
        userPermissionsPanel.setBackground(Color.WHITE);
        userPermissionsPanel.setBorder(UITools.createBorder(10, 10, 0, 10));
        userPermissionsPanel.add(UITools.box(newUserField));
        userPermissionsPanel.add(Box.createVerticalStrut(10));
        userPermissionsPanel.add(userTableHeader);
        userPermissionsPanel.add(userScrollPane);

        recordPermissionsPanel = Box.createVerticalBox();
        recordPermissionsPanel.setOpaque(true);
        recordPermissionsPanel.setBackground(Color.WHITE);
        recordPermissionsPanel.setBorder(UITools.createBorder(10, 10, 0, 10));
        recordPermissionsPanel.add(newRecordBox);
        recordPermissionsPanel.add(Box.createVerticalStrut(10));
        recordPermissionsPanel.add(recordTableHeader);
        recordPermissionsPanel.add(recordScrollPane);

        permissionsPanel = Box.createHorizontalBox();
        permissionsPanel.setOpaque(false);
        permissionsPanel.add(userPermissionsPanel);
        permissionsPanel.add(UITools.createHorizontalStrut(10));
        permissionsPanel.add(recordPermissionsPanel);

        mainPanel = UITools.getVerticalPanel();
        mainPanel.setAlignmentY(TOP_ALIGNMENT);
        mainPanel.add(sharedFolderPanel);
        mainPanel.add(UITools.createVerticalStrut(10));
        mainPanel.add(permissionsPanel);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        add(buttonBox);
        add(UITools.createVerticalStrut(10));
        add(mainPanel);
        setBorder(UITools.createBorder(0, 5, 0, 0));
        // Sets every translated text and colour once at build time; later language or theme
        // changes must call it again.
        refreshWindowColorsAndLanguage();


        // transferHandler is an instance field initializer, and those run before the constructor
        // body, so it is already non-null here despite being declared further down.
        setTransferHandler(transferHandler);
        GlobalEventBus.closePopupOnClick(this);
        // Registering is what lets addMember receive AddMemberEvent; dispose undoes it.
        GlobalEventBus.register(this);
    }


    /**
     * Rebuilds the nine change sets by comparing the two tables with the loaded folder. For a new
     * folder (revision 0) every listed member becomes an add. Otherwise each listed member is
     * matched by key against the folder's users or teams: equal flags mark it unchanged, different
     * flags make an update, and no match makes an add. Existing members that are neither unchanged
     * nor updated, meaning those gone from the table, become removes. Example: folder users A and
     * B, table A with a changed flag plus C gives update A, add C (if its key is cached) and
     * remove B.
     */
    private void calculateChange() {
        this.addUsers = new HashMap<>();
        this.updateUsers = new HashMap<>();
        this.removeUsers = new HashSet<>();

        this.addTeams = new HashMap<>();
        this.updateTeams = new HashMap<>();
        this.removeTeams = new HashSet<>();

        this.addRecords = new HashMap<>();
        this.updateRecords = new HashMap<>();
        this.removeRecords = new HashSet<>();


        // These sets only collect keys compared equal, so the removal loops can tell kept entries
        // from dropped ones.
        Set<Id> membersNotChanged = new HashSet<>();
        Set<RecordUID> notChanged = new HashSet<>();
        // Revision 0 marks a folder that has never been saved; it has no existing members to
        // compare against.
        if (this.sharedFolder.getRevision() == 0) {
            for (Map.Entry<Id, SharedFolderMemberTable.SharedFolderMembersForTable> member : this.sharedFolderMemberTable.getMembers().entrySet()) {
                if (member.getKey() instanceof EmailID) {
                    // The current account is added with no public key and a final argument of 1.
                    // Every other user needs a cached public key and is added with 2.
                    if (member.getKey().get().equals(LoginLogic.getSession().getAccountId())) {
                        this.addUsers.put((EmailID) member.getKey(),
                                new SharedFolderUpdateUserDTO(this.sharedFolder.getSharedFolderUID(),
                                        (EmailID) member.getValue().getId(),
                                        member.getValue().getCanManageRecords(),
                                        member.getValue().getCanManageUsers(),
                                        null, 1));
                    } else {
                        byte[] publicKey = this.publicKeys.get(member.getKey());
                        // An email with no cached public key is left out of addUsers without any
                        // message.
                        if (publicKey != null) {
                            this.addUsers.put((EmailID) member.getKey(),
                                    new SharedFolderUpdateUserDTO(this.sharedFolder.getSharedFolderUID(),
                                            (EmailID) member.getValue().getId(),
                                            member.getValue().getCanManageRecords(),
                                            member.getValue().getCanManageUsers(),
                                            publicKey, 2));
                        }
                    }
                } else {
                    // Any key that is not an EmailID is treated as a TeamUID. The team must be in
                    // availableTeams to supply its name, key type and key.
                    TeamDTO team = this.availableTeams.get(member.getKey());
                    if (team != null) {
                        this.addTeams.put((TeamUID) member.getKey(),
                                new SharedFolderUpdateTeamDTO(this.sharedFolder.getSharedFolderUID(),
                                        team.getName(),
                                        team.getTeamUID(),
                                        member.getValue().getCanManageUsers(),
                                        member.getValue().getCanManageRecords(),
                                        team.getTeamKeyType(),
                                        team.getTeamKey()));
                    } else {
                        // A listed team missing from availableTeams is only logged and is not
                        // saved.
                        Logger.log(SharedFolderEditPanel.class, "Error: *** no team fond for ", member.getValue());
                    }
                }
            }
        } else {
            for (Map.Entry<Id, SharedFolderMemberTable.SharedFolderMembersForTable> member : this.sharedFolderMemberTable.getMembers().entrySet()) {
                boolean found = false;
                if (member.getKey() instanceof EmailID) {
                    // Linear search of the folder's users for each listed email; the break below
                    // stops at the first match.
                    for (SharedFolderUserDTO sharedFolderUserDTO : this.sharedFolder.getUsers()) {
                        if (sharedFolderUserDTO.getEmail().equals(member.getKey())) {
                            found = true;
                            // Both flags must match for the user to count as unchanged; a
                            // difference in either one sends the whole user to updateUsers with
                            // the table's current flags.
                            if (sharedFolderUserDTO.getManageRecords().equals(member.getValue().getCanManageRecords()) &&
                                    sharedFolderUserDTO.getManageUsers().equals(member.getValue().getCanManageUsers())) {
                                membersNotChanged.add(member.getKey());
                            } else {
                                this.updateUsers.put((EmailID) member.getKey(),
                                        new SharedFolderUserDTO(sharedFolderUserDTO.getSharedFolderUID(),
                                                sharedFolderUserDTO.getEmail(),
                                                member.getValue().getCanManageRecords(),
                                                member.getValue().getCanManageUsers()));
                            }
                            break;
                        }
                    }
                    if (!found) {
                        // A user new to an existing folder follows the same rules as in the
                        // revision 0 branch: the current account needs no key, others need a
                        // cached one.
                        if (member.getKey().get().equals(LoginLogic.getSession().getAccountId())) {
                            this.addUsers.put((EmailID) member.getKey(),
                                    new SharedFolderUpdateUserDTO(this.sharedFolder.getSharedFolderUID(),
                                            (EmailID) member.getValue().getId(),
                                            member.getValue().getCanManageRecords(),
                                            member.getValue().getCanManageUsers(),
                                            null, 1));
                        } else {
                            byte[] publicKey = this.publicKeys.get(member.getKey());
                            if (publicKey != null) {
                                this.addUsers.put((EmailID) member.getKey(),
                                        new SharedFolderUpdateUserDTO(this.sharedFolder.getSharedFolderUID(),
                                                (EmailID) member.getValue().getId(),
                                                member.getValue().getCanManageRecords(),
                                                member.getValue().getCanManageUsers(),
                                                publicKey, 2));
                            }
                        }
                    }
                } else {
                    for (SharedFolderTeamDTO sharedFolderTeamDTO : this.sharedFolder.getTeams()) {
                        if (sharedFolderTeamDTO.getTeamUID().equals(member.getKey())) {
                            found = true;
                            // Same comparison for teams. Note that the team DTO constructors take
                            // manage-users before manage-records, the reverse of the user DTOs.
                            if (sharedFolderTeamDTO.getCanManageRecords().equals(member.getValue().getCanManageRecords()) &&
                                    sharedFolderTeamDTO.getCanManageUsers().equals(member.getValue().getCanManageUsers())) {
                                membersNotChanged.add(member.getKey());
                            } else {
                                this.updateTeams.put((TeamUID) member.getKey(),
                                        new SharedFolderTeamDTO(sharedFolderTeamDTO.getSharedFolderUID(),
                                                sharedFolderTeamDTO.getTeamName(),
                                                sharedFolderTeamDTO.getTeamUID(),
                                                member.getValue().getCanManageUsers(),
                                                member.getValue().getCanManageRecords()));
                            }
                            break;
                        }
                    }

                    // A team new to an existing folder takes its display name from the table row
                    // and its key from availableTeams; a team absent from that map is skipped
                    // without logging.
                    if (!found) {
                        TeamDTO teamDTO = this.availableTeams.get(member.getKey());
                        if (teamDTO != null) {
                            this.addTeams.put(teamDTO.getTeamUID(),
                                    new SharedFolderUpdateTeamDTO(this.sharedFolder.getSharedFolderUID(),
                                            member.getValue().getNameToDisplay(),
                                            (TeamUID) member.getKey(),
                                            member.getValue().getCanManageUsers(),
                                            member.getValue().getCanManageRecords(),
                                            teamDTO.getTeamKeyType(),
                                            teamDTO.getTeamKey()));
                        }
                    }
                }
            }
            // Every user that was listed ends up in either membersNotChanged or updateUsers, so
            // only users no longer in the table get here and are removed.
            for (SharedFolderUserDTO sharedFolderUserDTO : this.sharedFolder.getUsers()) {
                if (!membersNotChanged.contains(sharedFolderUserDTO.getEmail()) &&
                        !this.updateUsers.containsKey(sharedFolderUserDTO.getEmail())) {
                    this.removeUsers.add(sharedFolderUserDTO.getEmail());
                }
            }
            // Same rule for teams, keyed by team UID.
            for (SharedFolderTeamDTO sharedFolderTeamDTO : this.sharedFolder.getTeams()) {
                if (!membersNotChanged.contains(sharedFolderTeamDTO.getTeamUID()) &&
                        !this.updateTeams.containsKey(sharedFolderTeamDTO.getTeamUID())) {
                    this.removeTeams.add(new TeamDTO(sharedFolderTeamDTO.getTeamUID(), sharedFolderTeamDTO.getTeamName()));
                }
            }
        }
        // Records are compared the same way whatever the revision: by UID, with both can-edit and
        // can-share needing to match for a record to stay unchanged.
        for (SharedFolderRecordTable.RecordForTable recordForTable : this.sharedFolderRecordTable.getRecords()) {
            boolean found = false;
            for (SharedFolderRecordDTO sharedFolderRecordDTO : this.sharedFolder.getRecords()) {
                if (sharedFolderRecordDTO.getRecordUID().equals(recordForTable.getRecordUID())) {
                    found = true;
                    if (sharedFolderRecordDTO.getCanEdit().equals(recordForTable.getCanEdit()) &&
                            sharedFolderRecordDTO.getCanShare().equals(recordForTable.getCanShare())) {
                        notChanged.add(sharedFolderRecordDTO.getRecordUID());
                    } else {
                        this.updateRecords.put(sharedFolderRecordDTO.getRecordUID(),
                                new SharedFolderRecordDTO(sharedFolderRecordDTO.getSharedFolderUID(),
                                        sharedFolderRecordDTO.getRecordUID(),
                                        recordForTable.getCanShare(),
                                        recordForTable.getCanEdit()));
                    }
                    break;
                }
            }
            if (!found) {
                // A newly listed record needs its record key from the session's record map; a UID
                // not found there is left out of addRecords.
                Record record = LoginLogic.getSession().getAllRecords().get(recordForTable.getRecordUID());
                if (record != null) {
                    this.addRecords.put(recordForTable.getRecordUID(),
                            new SharedFolderUpdateRecordDTO(this.sharedFolder.getSharedFolderUID(),
                                    recordForTable.getRecordUID(),
                                    record.getRecordKey(),
                                    recordForTable.getCanShare(),
                                    recordForTable.getCanEdit()));
                }
            }
        }
        // Folder records that are neither unchanged nor updated are the ones removed from the
        // table.
        for (SharedFolderRecordDTO sharedFolderRecordDTO : this.sharedFolder.getRecords()) {
            if (!notChanged.contains(sharedFolderRecordDTO.getRecordUID()) &&
                    !this.updateRecords.containsKey(sharedFolderRecordDTO.getRecordUID())) {
                this.removeRecords.add(sharedFolderRecordDTO.getRecordUID());
            }
        }
    }

    /**
     * Returns false when no folder is loaded. Otherwise it recomputes the change sets, which
     * executeSave then sends, and reports whether anything differs. A new folder (revision 0)
     * always counts as changed, so it is saved even when nothing was edited.
     */
    public boolean hasFolderChanged() {
        if (this.sharedFolder == null) {
            return false;
        }
        calculateChange();

        // The name is compared after trimming, so a stored name "Docs" and a field holding " Docs
        // " count as equal.
        return this.sharedFolder.getRevision() == 0 ||
                !this.sharedFolder.getName().equals(this.sharedFolderNameField.getText().trim()) ||
                this.addUsers.size() > 0 ||
                this.updateUsers.size() > 0 ||
                this.removeUsers.size() > 0 ||
                this.addRecords.size() > 0 ||
                this.updateRecords.size() > 0 ||
                this.removeRecords.size() > 0 ||
                this.addTeams.size() > 0 ||
                this.updateTeams.size() > 0 ||
                this.removeTeams.size() > 0;
    }

    /**
     * With prompt set, it asks Yes, No or Cancel. The second choice (index 1) drops the edit and
     * reports the editing as done; the third returns false so the caller keeps the panel; any
     * other value falls through to saving. Returns true when the edit was dropped or a save task
     * was queued, and false on cancel or a blank name.
     */
    public boolean executeSave(boolean prompt) {
        if (prompt) {

            String[] options = {Translation.get("Yes"), Translation.get("No"), Translation.get("Cancel")};
            int choice = SimpleDialog.showMultipleChoiceInfoDialog(Translation.get("Confirm"), Translation.get("Save_question"), options);
            if (choice == 1) {

                // The event is built after this field is cleared, so it carries a null folder.
                this.sharedFolder = null;
                GlobalEventBus.sendEvent(new DoneEditingSharedFolderEvent(LoginLogic.getSession().getAccountId(), DoneEditingEvent.TypeOfEdit.SAVE, this.sharedFolder));
                return true;
            } else if (choice == 2) {

                return false;
            }
        }
        boolean result = false;
        if (this.validateFields()) {

            String name = this.sharedFolderNameField.getText().trim();
            // The name is sent only when the stored name is blank or differs from the trimmed
            // field; otherwise null is passed. Example: stored "Docs" and field "Docs" give null,
            // while field "Docs2" gives "Docs2".
            SharedFolderDTO sharedFolderDTO = new SharedFolderDTO(
                    this.sharedFolder.getSharedFolderUID(),
                    this.sharedFolder.getSharedFolderKey(),
                    this.sharedFolder.getRevision(),
                    StringUtil.isBlank(this.sharedFolder.getName()) || !this.sharedFolder.getName().equals(name) ? name : null);


            // This does not recompute the change sets. It sends whatever the last calculateChange
            // produced, which is why the save button calls hasFolderChanged first. The task runs
            // off the Swing thread.
            ThreadUtilities.execute(new SaveSharedFolderTask(this.commandFactory,
                    LoginLogic.getSession(),
                    sharedFolderDTO,
                    this.addUsers,
                    this.updateUsers,
                    this.removeUsers,
                    this.addTeams,
                    this.updateTeams,
                    this.removeTeams,
                    this.addRecords,
                    this.updateRecords,
                    this.removeRecords));

            // True only means the task was queued, not that the server accepted the change.
            result = true;
        }
        return result;
    }

    /**
     * The only check is that the trimmed name is not blank; on failure it shows an error dialog
     * and returns false.
     */
    private boolean validateFields() {
        String sharedFolderName = this.sharedFolderNameField.getText().trim();
        if (StringUtil.isBlank(sharedFolderName)) {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("sf_missing_name"));
            return false;
        }
        return true;
    }

    private void buildSuggestFields() {
        try {
            // On a worker thread, this clears the new-member field's suggestion list and rebuilds
            // it as grouped entries. A header row (null id, final flag false) opens each group,
            // and its entries (final flag true) follow. The groups are emails from past shares,
            // then available teams, then the account's group users.
            ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "Suggestions", null) {
                @Override
                public void dowork() {
                    List<SharedFolderMemberTextField.SharedFolderMemberSuggestRecord> suggestions = SharedFolderEditPanel.this.newUserField.getTextField().getSuggestions();
                    suggestions.clear();
                    JSONObject autoSuggestResult = new GetShareAutoCompleteCommand(LoginLogic.getSession()).send();
                    if (autoSuggestResult != null) {
                        // optJSONArray yields null when the key is absent, so either array may be
                        // missing; the null checks below cover that.
                        JSONArray sharesFromUsers = autoSuggestResult.optJSONArray("shares_from_users");
                        JSONArray sharesToMe = autoSuggestResult.optJSONArray("shares_with_users");
                        if ((sharesFromUsers != null && sharesFromUsers.length() > 0) || (sharesToMe != null && sharesToMe.length() > 0)) {
                            suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(null, Translation.get("sharing_auto_suggest_sharedwithme"), false));
                            // A TreeSet sorts the addresses and merges duplicates. Because
                            // processArrayOfEmails trims and lower-cases each one, entries
                            // differing only by case or surrounding spaces collapse into one.
                            Set<String> emails = new TreeSet<>();
                            processArrayOfEmails(sharesFromUsers, emails);
                            processArrayOfEmails(sharesToMe, emails);
                            for (String email : emails) {
                                suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(new EmailID(email), email, true));
                            }
                        }
                        // availableTeams is replaced only when the autocomplete call returned a
                        // result. Until this worker finishes, typed team names in addMember find
                        // no match.
                        SharedFolderEditPanel.this.availableTeams = TeamController.retrieveAvailableTeams(session);
                        if (SharedFolderEditPanel.this.availableTeams.size() > 0) {
                            suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(null, Translation.get("sharing_auto_suggest_teams"), false));
                            for (TeamDTO teamDTO : SharedFolderEditPanel.this.availableTeams.values()) {
                                suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(teamDTO.getTeamUID(), teamDTO.getName(), true));
                            }
                        }
                        JSONArray groupUsers = autoSuggestResult.optJSONArray("group_users");
                        if (groupUsers != null && groupUsers.length() > 0) {
                            suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(null, Translation.get("all_group_users"), false));
                            for (int i = 0; i < groupUsers.length(); i++) {
                                JSONObject user = groupUsers.optJSONObject(i);
                                if (user != null) {
                                    // The signed-in account is never offered as a suggestion.
                                    if (!LoginLogic.getSession().getAccountId().equals(user.optString("email"))) {
                                        // The label is first name, a space, then last name; when
                                        // both are empty the email is used. Example: first "F" and
                                        // last "L" give "F L", and first "" with last "L" gives
                                        // "L".
                                        StringBuilder name = new StringBuilder();
                                        name.append(user.optString("first_name"));
                                        if (name.length() > 0) {
                                            name.append(' ');
                                        }
                                        name.append(user.optString("last_name"));
                                        if (name.length() == 0) {
                                            name.append(user.optString("email"));
                                        }
                                        suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(new EmailID(user.optString("email")), name.toString(), true));
                                    }
                                }

                            }
                        }
                    }
                }

                // getJSONObject throws for an element that is not an object; that element is
                // logged and skipped while the rest are still read.
                private void processArrayOfEmails(JSONArray source, Set<String> dest) {
                    if (source != null) {
                        for (int i = 0; i < source.length(); i++) {
                            try {
                                dest.add(source.getJSONObject(i).optString("email").trim().toLowerCase());
                            } catch (JSONException e) {
                                Logger.log(SharedFolderEditPanel.class, e);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures in scheduling the worker; errors inside dowork are not caught here.
            Logger.log(SharedFolderEditPanel.class, e);
        }
    }

    private void progressIndicatorOn() {
    }

    private void progressIndicatorOff() {
    }

    /**
     * Reapplies every translated text, tooltip and label colour, then refreshes both tables. It
     * calls the three buttons, so it must not run before setupButtons. The record header is set to
     * one text line high and the permission label to 36 pixels.
     */
    public void refreshWindowColorsAndLanguage() {
        Logger.log(SharedFolderEditPanel.class, "refreshWindowColorsAndLanguage");
        sharedFolderHeader.setText(Translation.get("sf_shared_folder_name"));
        sharedFolderHeader.setForeground(Theme.getLabelColor());

        sharedFolderNameField.refreshWindowColorsAndLanguage();


        this.userPermissionsHeader.setText(Translation.get("sf_user_permissions"));
        this.userPermissionsHeader.setForeground(Theme.getLabelColor());
        this.newUserField.refreshWindowColorsAndLanguage();
        this.userTableHeaderLabel.setText(Translation.get("sf_user_permissions"));
        this.newRecordHeader.setText(Translation.get("sf_records"));
        this.newRecordHeader.setFont(Fonts.getFIELD_HEADER());
        this.newRecordPermissionLabel.setText(Translation.get("sf_permissions_for_added_records"));
        this.recordTableHeaderLabel.setText(Translation.get("sf_record_permissions"));
        this.manageRecordsCheckBoxHeader.setToolTipText(Translation.get("sf_can_manage_records"));
        this.manageUsersCheckBoxHeader.setToolTipText(Translation.get("sf_can_manage_users"));
        this.canShareCheckBboxHeader.setToolTipText(Translation.get("can_share"));
        this.canEditCheckBoxHeader.setToolTipText(Translation.get("can_edit"));
        this.newRecordSharePermissionIcon.setToolTipText(Translation.get("can_share"));
        this.newRecordEditPermissionIcon.setToolTipText(Translation.get("can_edit"));
        cancelButton.refreshWindowColorsAndLanguage();
        saveButton.refreshWindowColorsAndLanguage();
        deleteButton.refreshWindowColorsAndLanguage();

        UITools.setHeight(newRecordHeader, Fonts.getTextHeight(), 0);

        UITools.setHeight(newRecordPermissionLabel, 36, 0);

        sharedFolderMemberTable.refresh();
        sharedFolderRecordTable.refresh();

        dragLabel.setText(Translation.get("sf_add_records_by_dragging"));

    }

    /**
     * Runs the reload on the Swing thread through ThreadUtilities. It always resets first, then
     * installs the folder, so passing null clears the panel and both tables.
     */
    public void load(final SharedFolder sharedFolder) {
        Logger.log("loading sharedfolderpanel ");

        ThreadUtilities.requiresSwingThread(true, new Runnable() {
            @Override
            public void run() {
                reset();
                SharedFolderEditPanel.this.sharedFolder = sharedFolder;
                if (sharedFolder != null) {

                    // Starts the background refresh of suggestions and availableTeams; team names
                    // typed before it finishes are not recognized.
                    buildSuggestFields();

                    // Delete is offered only for folders that already exist on the server, meaning
                    // revision above 0.
                    if (sharedFolder.getRevision() > 0) {
                        deleteButton.setVisible(true);
                    } else {
                        deleteButton.setVisible(false);
                    }
                }
                sharedFolderRecordTable.loadSharedFolder(sharedFolder);
                sharedFolderMemberTable.loadSharedFolder(sharedFolder);
                if (sharedFolder == null) {
                    sharedFolderNameField.setText("");
                } else {
                    sharedFolderNameField.setText(sharedFolder.getName());
                }
            }
        });

    }

    /**
     * Clears the folder, teams, name and member input. The publicKeys cache and the change sets
     * are kept.
     */
    private void reset() {
        this.sharedFolder = null;
        this.availableTeams = new HashMap<>();
        this.sharedFolderNameField.setText("");
        this.newUserField.refreshWindowColorsAndLanguage();
        this.newUserField.getTextField().getSuggestions().clear();
        this.newUserField.setText("");
    }
    private Box getButtonBox() {
        setupButtons();
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(saveButton);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(cancelButton);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(deleteButton);
        buttonBox.add(Box.createHorizontalGlue());
        // The maximum height of 30 pixels stops BoxLayout from stretching the button row
        // vertically, while the large width lets it fill the panel.
        buttonBox.setMaximumSize(new Dimension(9999, 30));
        return buttonBox;
    }

    /**
     * Builds the three buttons used by getButtonBox. Cancel and a save with no change only post
     * events on the global bus for other components to handle.
     */
    private void setupButtons() {
        cancelButton = new StandardButton(Icons.getRedxicon(), "Cancel", "Cancel_tooltip", new ActionListener() {
            public void actionPerformed(ActionEvent e) {


                GlobalEventBus.sendEvent(new CancelEditingEvent(LoginLogic.getSession().getAccountId()));
            }
        });
        saveButton = new StandardButton(Icons.getSaveicon(), "Save", "Save_tooltip", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Saving never prompts here; executeSave(false) returns false only when the name
                // is blank, which has already shown an error dialog.
                if (hasFolderChanged()) {
                    if (!executeSave(false)) {
                        Logger.log("failed to save");
                    }
                } else {
                    GlobalEventBus.sendEvent(new DoneEditingSharedFolderEvent(LoginLogic.getSession().getAccountId(), DoneEditingEvent.TypeOfEdit.SAVE, sharedFolder));
                }
            }
        });
        deleteButton = new StandardButton(Icons.getTrashicon(), "Action_delete", "Action_delete", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The delete event carries a set holding just this folder's UID; nothing is sent
                // unless the user confirms with Yes.
                Set<SharedFolderUID> sharedFoldersToDelete = new HashSet<>();
                sharedFoldersToDelete.add(sharedFolder.getSharedFolderUID());
                int result = SimpleDialog.showYesNoConfirmDialog(Translation.get("Confirm"), Translation.get("sf_remove"));
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
                GlobalEventBus.sendEvent(new DeleteSharedFolderEvent(sharedFoldersToDelete));
                Logger.log("delete this shared folder : " + sharedFolder.getName());
            }
        });
    }

    /**
     * Must be called when the panel is discarded; otherwise the event bus keeps it registered and
     * it keeps receiving AddMemberEvent.
     */
    public void dispose() {
        GlobalEventBus.unregister(this);
    }

    /**
     * Drop target only: getSourceActions returns NONE, so nothing can be dragged out of the panel.
     * Dropped text must be a JSON array of record UIDs.
     */
    private TransferHandler transferHandler = new TransferHandler() {
        @Override
        public int getSourceActions(JComponent comp) {
            return TransferHandler.NONE;
        }
        @Override
        public boolean importData(JComponent comp, Transferable t) {
            try {
                // For each UID found in the session, the record is added when the permission DAO
                // allows sharing; refused records are counted. UIDs not found are neither added
                // nor counted. Example: three UIDs with one unknown and two refused give a count
                // of 2, which differs from 3, so no dialog appears.
                JSONArray data = new JSONArray((String) t.getTransferData(DataFlavor.stringFlavor));
                int totalRecsWithInsufficientPermissions = 0;
                for (int i = 0; i < data.length(); i++) {
                    RecordUID recordUID = new RecordUID(data.optString(i));
                    Record record = LoginLogic.getSession().getAllRecords().get(recordUID);
                    PermissionDAO permissionDAO = LoginLogic.getSession().getPermissionDAO();
                    if (record != null) {
                        if (permissionDAO.canShare(record.getRecordUID()).get()) {
                            sharedFolderRecordTable.addRecord(record);
                        } else {
                            totalRecsWithInsufficientPermissions++;
                        }
                    }
                }
                // The error appears only when the refused count equals the array length; an empty
                // array gives 0 == 0, so the dialog is also shown then.
                if (totalRecsWithInsufficientPermissions == data.length()) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("access_denied"));
                }
            } catch (Exception e) {
                Logger.log(SharedFolderEditPanel.class, e);
            }
            // Returns true even when parsing or lookup failed and was logged.
            return true;
        }
        @Override
        public boolean canImport(JComponent comp, DataFlavor transferFlavors[]) {
            for (DataFlavor transferFlavor : transferFlavors) {
                if (transferFlavor.getRepresentationClass() != String.class) {
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Called by the event bus. With typed text, it splits on commas and trims each part. Parts
     * without "@" are exact team names looked up in availableTeams, and parts with "@" are emails
     * that are unwrapped and added if not yet listed. Without text, it adds the given ids
     * directly. Example: "Sales, Name <addr@host>" gives a team lookup for "Sales" and an email
     * lookup for the part inside the brackets.
     */
    @Subscribe
    public void addMember(AddMemberEvent event) {
        try {
            String membersToAdd = event.enteredTextToLookForMembers;
            if (event.enteredTextToLookForMembers != null) {
                String[] memberIds = membersToAdd.split(",");
                for (String memberId : memberIds) {
                    memberId = memberId.trim();
                    if (StringUtil.isBlank(memberId)) {
                        continue;
                    }
                    if (!memberId.contains("@")) {
                        // Names must match exactly, case included; only the first match is added,
                        // and an unknown name is ignored without a message.
                        for (TeamDTO teamDTO : availableTeams.values()) {
                            if (teamDTO.getName().equals(memberId)) {
                                addTeam(teamDTO.getTeamUID());
                                // The team key is checked right after adding, so calculateChange
                                // can later pass it to the save task.
                                checkHaveTeamKeys(Set.of(teamDTO.getTeamUID()));
                                break;
                            }
                        }
                    } else {

                        memberId = findEmailSubstring(memberId);
                        EmailID emailID = new EmailID(memberId);
                        if (!this.sharedFolderMemberTable.getMembers().containsKey(emailID)) {
                            addUser(emailID);
                        }
                    }
                }
            } else {
                // Ids that are neither EmailID nor TeamUID are skipped.
                for (Id id : event.memberIds) {
                    if (id instanceof EmailID) {
                        addUser((EmailID) id);
                    } else if (id instanceof TeamUID) {
                        addTeam((TeamUID) id);
                    }
                }
                // The whole set is passed; checkHaveTeamKeys ignores anything that is not a
                // TeamUID.
                checkHaveTeamKeys(event.memberIds);
            }
        } catch (Exception e) {
            Logger.log(SharedFolderEditPanel.class, event, e);
        }
    }

    /**
     * Makes sure each given team in availableTeams has a team key. It first tries the session's
     * local team store, then asks the server once for all still missing and merges the answer into
     * availableTeams. Teams not in availableTeams, or already holding a key, are skipped.
     */
    private void checkHaveTeamKeys(Set<Id> ids) {
        Set<String> teamUIDsToRetrieve = new HashSet<>();
        for (Id id : ids) {
            if (id instanceof TeamUID) {
                TeamDTO teamDTO = this.availableTeams.get(id);
                if (teamDTO != null && teamDTO.getTeamKey() == null) {
                    teamDTO = LoginLogic.getSession().getTeamDAO().getTeam((TeamUID) id);
                    if (teamDTO != null) {
                        this.availableTeams.put((TeamUID) id, teamDTO);
                    } else {
                        teamUIDsToRetrieve.add(id.get());
                    }
                }
            }
        }
        if (teamUIDsToRetrieve.size() > 0) {
            JSONArray results = TeamController.getTeamKeyCommand(teamUIDsToRetrieve);
            if (results != null) {
                TeamController.processTeamKeys(results, this.availableTeams);
            }
        }
    }

    /**
     * Only teams known in availableTeams are added to the table; an unknown UID is ignored without
     * a message.
     */
    private void addTeam(TeamUID teamUID) {
        TeamDTO teamDTO = this.availableTeams.get(teamUID);
        if (teamDTO != null) {
            this.sharedFolderMemberTable.addMember(teamDTO.getTeamUID(), teamDTO.getName());
        }
    }

    /**
     * For anyone but the signed-in account, the public key is fetched once and cached in
     * publicKeys. A USER_NOT_FOUND result shows an error and stops, so that email is not listed. A
     * user whose key came back null for another reason is still listed, and calculateChange then
     * leaves that user out of addUsers.
     */
    private void addUser(EmailID emailID) {
        if (!emailID.get().equals(LoginLogic.getSession().getAccountId())) {
            byte[] publicKey = this.publicKeys.get(emailID);
            if (publicKey == null) {
                PublicKeyCommand pkCommand = new PublicKeyCommand(LoginLogic.getSession(), emailID.get());
                publicKey = pkCommand.send();
                CommandResult result = pkCommand.getCommandResult();
                if (publicKey != null) {
                    this.publicKeys.put(emailID, publicKey);
                }
                if (result != null && result.getErrorCode().equals(CommandResultCode.USER_NOT_FOUND)) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("sf_user_does_not_exist"));
                    return;
                }
            }
        }
        // The membership check keeps an email already in the table from being added twice.
        if (!this.sharedFolderMemberTable.getMembers().containsKey(emailID)) {
            this.sharedFolderMemberTable.addMember(emailID, emailID.get());
        }
    }


    // Extracts the address from input of the form "Name <address>".
    private String findEmailSubstring(String email) {
        // Unwraps only when a space, '<' and '>' all occur and the first of each comes in that
        // order; any other input is returned unchanged. Example: "Name <addr>" gives "addr", while
        // "<addr>" (no space) and "Name<addr> x" (space after '<') come back whole.
        int indexOfSpace = email.indexOf(' ');
        int indexOfLessThan = email.indexOf('<');
        int indexOfGreaterThan = email.indexOf('>');
        if (indexOfSpace == -1 || indexOfLessThan == -1 || indexOfGreaterThan == -1) {
            return email;
        }
        if (indexOfSpace < indexOfLessThan && indexOfLessThan < indexOfGreaterThan) {
            return email.substring(indexOfLessThan + 1, indexOfGreaterThan);
        }
        return email;
    }

}
