/*
 * A Swing detail panel that shows one shared folder: its name, a read-only list of teams and users
 * with their manage-users and manage-records flags, and a read-only list of records with their
 * can-share and can-edit flags. It also carries a toolbar whose buttons post events on
 * GlobalEventBus or start a delete task. load(SharedFolder) clears every row, then rebuilds the
 * lists from the folder's DTOs. It asks the session's PermissionDAO whether the edit and delete
 * buttons should look active. The panel registers itself on the event bus when built, and
 * dispose() must be called to unregister it.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.files.threads.DeleteSharedFolderTask;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.EditEvent;
import com.peldenia.keeperdesktop.gui.event.NewRecordEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderCreateEvent;
import com.peldenia.keeperdesktop.gui.fields.CustomCheckBox;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Each load fully rebuilds the row lists. The field sharedFolder is the only state that the
 * toolbar listeners read when they are clicked.
 */
public class SharedFolderDetailPanel extends JPanel
{
    private StandardButton newButton;
    private StandardButton editButton;
    private StandardButton newSharedFolderButton;
    private StandardButton deleteButton;
    private JPanel mainPanel;
    private TextField sharedFolderField;
    private Box sharedFolderPanel;
    private JLabel userPermissionsHeader;
    private JPanel userPermissionsField;
    private Box userPermissionsPanel;
    private JLabel userHeaderLabel;
    private JLabel recordPermissionsHeader;
    private JLabel recordHeaderLabel;
    private JPanel recordPermissionsField;
    private Box recordPermissionsPanel;
    private Box permissionsPanel;
    private JLabel manageRecordsCheckBoxHeader;
    private JLabel manageUsersCheckBoxHeader;
    private JLabel canShareCheckBoxHeader;
    private JLabel canEditCheckBoxHeader;
    /**
     * The folder now on screen. It is null before the first load, after load(null), and for a
     * short time inside reset(); the edit and delete listeners dereference it.
     */
    private SharedFolder sharedFolder;

    public SharedFolderDetailPanel()
    {
        // This must run first, because it assigns the four button fields, and
        // refreshWindowColorsAndLanguage() at the end of the constructor calls a method on each of
        // them.
        Box buttonBox = getButtonBox();

        // The name field is shown read-only; load() fills it through setText and reset() empties
        // it.
        sharedFolderField = new TextField("sf_shared_folder_name", false, "", null, false);
        sharedFolderField.setEditable(false);

        userPermissionsHeader = UITools.newJLabel(" ");
        userPermissionsHeader.setFont(Fonts.getFIELD_HEADER());
        userPermissionsHeader.setOpaque(false);
        GlobalEventBus.closePopupOnClick(userPermissionsHeader);

        userPermissionsField = UITools.getVerticalPanel();
        userPermissionsField.setBackground(Color.WHITE);

        userHeaderLabel = UITools.newJLabel("sf_user_permissions");
        userHeaderLabel.setFont(Fonts.getFIELD_HEADER());
        userHeaderLabel.setIcon(Icons.getSharedUserIcon());

        // The header icons must sit in the same order as the check boxes in each row, with
        // manage-users before manage-records, so that each icon stands above its column.
        manageRecordsCheckBoxHeader = UITools.newJLabel(Icons.getCanManageRecord());
        manageRecordsCheckBoxHeader.setToolTipText(Translation.get("sf_can_manage_records"));

        manageUsersCheckBoxHeader = UITools.newJLabel(Icons.getCanManageUser());
        manageUsersCheckBoxHeader.setToolTipText(Translation.get("sf_can_manage_users"));

        Box userHeader = Box.createHorizontalBox();
        userHeader.setOpaque(true);
        // Light grey (230, 230, 230) sets the header strip apart from the white rows beneath it.
        userHeader.setBackground(new Color(230, 230, 230));
        userHeader.setBorder(UITools.createBorder(5, 10, 5, 10));
        userHeader.add(userHeaderLabel);
        userHeader.add(Box.createHorizontalGlue());
        userHeader.add(manageUsersCheckBoxHeader);
        userHeader.add(UITools.createRigid(15, 1));
        userHeader.add(manageRecordsCheckBoxHeader);
        userHeader.add(UITools.createRigid(16, 1));

        recordPermissionsHeader = UITools.newJLabel(" ");
        recordPermissionsHeader.setFont(Fonts.getFIELD_HEADER());
        recordPermissionsHeader.setOpaque(false);
        GlobalEventBus.closePopupOnClick(recordPermissionsHeader);

        recordPermissionsField = UITools.getVerticalPanel();
        recordPermissionsField.setBackground(Color.WHITE);

        recordHeaderLabel = UITools.newJLabel("sf_record_permissions");
        recordHeaderLabel.setFont(Fonts.getFIELD_HEADER());
        recordHeaderLabel.setIcon(Icons.getPasswordRecordIcon());

        // In the record header the can-share icon comes before the can-edit icon, to match the
        // order in which addRecord places shareCheckBox and editCheckBox.
        canShareCheckBoxHeader = UITools.newJLabel(Icons.getCanManageUser());
        canShareCheckBoxHeader.setToolTipText(Translation.get("can_share"));

        canEditCheckBoxHeader = UITools.newJLabel(Icons.getCanManageRecord());
        canEditCheckBoxHeader.setToolTipText(Translation.get("can_edit"));

        Box recordHeader = Box.createHorizontalBox();
        recordHeader.setOpaque(true);
        recordHeader.setBackground(new Color(230, 230, 230));
        recordHeader.setBorder(UITools.createBorder(5, 10, 5, 10));
        recordHeader.add(recordHeaderLabel);
        recordHeader.add(Box.createHorizontalGlue());
        recordHeader.add(canShareCheckBoxHeader);
        recordHeader.add(UITools.createRigid(15, 1));
        recordHeader.add(canEditCheckBoxHeader);
        recordHeader.add(UITools.createRigid(16, 1));

        sharedFolderPanel = Box.createVerticalBox();
        sharedFolderPanel.setOpaque(true);
        sharedFolderPanel.setBackground(Color.WHITE);
        sharedFolderPanel.setBorder(UITools.createBorder(5, 10, 10, 10));
        sharedFolderPanel.add(sharedFolderField);

        // Create scroll panes for user/record permissions
        JScrollPane userScrollPane = new JScrollPane();
        userScrollPane.setOpaque(false);
        userScrollPane.setBorder(null);
        userScrollPane.getViewport().setOpaque(false);
        userScrollPane.getViewport().add(userPermissionsField);
        userScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        // With the vertical bar always shown, the viewport width stays the same whether or not the
        // rows overflow, so the check box columns keep their place under the header icons.
        userScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // With no horizontal scrolling, rows must fit the viewport width; tableResize clears the
        // label sizes so that they can shrink or grow to fit.
        userScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JScrollPane recordScrollPane = new JScrollPane();
        recordScrollPane.setOpaque(false);
        recordScrollPane.setBorder(null);
        recordScrollPane.getViewport().setOpaque(false);
        recordScrollPane.getViewport().add(recordPermissionsField);
        recordScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        recordScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        recordScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // userPermissionsPanel contains the header panel.
        // Inner panels must be opaque so that the header color works for aesthetics
        userPermissionsPanel = Box.createVerticalBox();
        userPermissionsPanel.setOpaque(true);
        userPermissionsPanel.setBackground(Color.WHITE);
        userPermissionsPanel.setBorder(UITools.createBorder(10, 10, 0, 10));
        // The user header sits outside the scroll pane, so it stays in place while the rows scroll
        // beneath it.
        userPermissionsPanel.add(UITools.box(userHeader));
        userPermissionsPanel.add(userScrollPane);

        recordPermissionsPanel = Box.createVerticalBox();
        recordPermissionsPanel.setOpaque(true);
        recordPermissionsPanel.setBackground(Color.WHITE);
        recordPermissionsPanel.setBorder(UITools.createBorder(10, 10, 0, 10));
        recordPermissionsPanel.add(UITools.box(recordHeader));
        recordPermissionsPanel.add(recordScrollPane);

        // The user and record lists sit side by side, 10 px apart.
        permissionsPanel = Box.createHorizontalBox();
        permissionsPanel.setOpaque(false);
        permissionsPanel.add(userPermissionsPanel);
        permissionsPanel.add(UITools.createHorizontalStrut(10));
        permissionsPanel.add(recordPermissionsPanel);

        mainPanel = UITools.getVerticalPanel();
        mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        mainPanel.add(UITools.box(sharedFolderPanel));
        mainPanel.add(UITools.createVerticalStrut(10));
        mainPanel.add(UITools.box(permissionsPanel));

        // The vertical BoxLayout stacks the toolbar, a 10 px gap, and the main panel. The
        // toolbar's maximum height in getButtonBox keeps it from stretching.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(buttonBox);
        add(UITools.createVerticalStrut(10));
        add(mainPanel);

        setBorder(UITools.createBorder(0, 5, 0, 0));

        // Set colors/language
        refreshWindowColorsAndLanguage();

        // Make sure to re-size the permission table rows correctly when resizing.

        addComponentListener(new ComponentListener() 
        {
            @Override
            public void componentShown(ComponentEvent e) {}

            @Override
            public void componentMoved(ComponentEvent e) {}

            @Override
            public void componentHidden(ComponentEvent e) {}

            @Override
            public void componentResized(ComponentEvent e) 
            {
                // A resize of the whole panel makes every row label drop its fixed preferred size.
                tableResize();
            }
        });

        GlobalEventBus.closePopupOnClick(this);
        // Registration on the bus lasts until dispose() is called.
        GlobalEventBus.register(this);
    }

    /**
     * Re-reads every translated text and tooltip, and the theme label colour, for the fixed parts
     * of the panel. Row labels hold data (team names, emails, record titles), so they are not
     * touched; the header icons' tooltips and the four buttons are refreshed here.
     */
    public void refreshWindowColorsAndLanguage()
    {
        sharedFolderField.refreshWindowColorsAndLanguage();

        userPermissionsHeader.setText(Translation.get("sf_user_permissions"));
        userPermissionsHeader.setForeground(Theme.getLabelColor());

        userHeaderLabel.setText(Translation.get("sf_user_permissions"));
        
        recordPermissionsHeader.setText(Translation.get("sf_record_permissions"));
        recordPermissionsHeader.setForeground(Theme.getLabelColor());

        recordHeaderLabel.setText(Translation.get("sf_record_permissions"));

        manageRecordsCheckBoxHeader.setToolTipText(Translation.get("sf_can_manage_records"));

        manageUsersCheckBoxHeader.setToolTipText(Translation.get("sf_can_manage_users"));

        canShareCheckBoxHeader.setToolTipText(Translation.get("can_share"));

        canEditCheckBoxHeader.setToolTipText(Translation.get("can_edit"));

        newButton.refreshWindowColorsAndLanguage();
        editButton.refreshWindowColorsAndLanguage();
        deleteButton.refreshWindowColorsAndLanguage();
        newSharedFolderButton.refreshWindowColorsAndLanguage();
    }

    /**
     * reset() runs before the null test, so the previous folder's rows are cleared even when null
     * is passed. With null, edit and delete are disabled outright, which also keeps their
     * listeners from dereferencing a null folder.
     */
    public void load(SharedFolder sharedFolder)
    {
        reset();

        this.sharedFolder = sharedFolder;

        if (sharedFolder == null)
        {
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
        else
        {
            loadPermissions();
        }
    }


    /**
     * Fills the lists in this order: record rows, then the edit-button look, then team rows (teams
     * appear above users), then user rows, then the delete-button look, and finally the folder
     * name. getRecords() and getUsers() are iterated directly, so the folder must supply non-null
     * lists for both; only teams may be null.
     */
    private void loadPermissions()
    {
        for (SharedFolderRecordDTO record : sharedFolder.getRecords())
        {
            addRecord(record);
        }

        // The result decides whether the team branch below re-checks the edit-button look through
        // displayEditButton.
        boolean displayPermission = displayButtons(sharedFolder);

        if (sharedFolder != null && sharedFolder.getTeams() != null)
        {
            for (SharedFolderTeamDTO teams : sharedFolder.getTeams())
            {
                addTeam(teams);
            }
            // Only when the combined check in canEditSharedFolder said no is the look decided
            // again from the two separate manage checks.
            if (!displayPermission)
            {
                displayEditButton(sharedFolder);
            }
        }

        for (SharedFolderUserDTO user : sharedFolder.getUsers())
        {
            addUser(user);
        }

        // Delete stays clickable, so a user without permission still reaches the listener and gets
        // the access-denied dialog. setShowAsDisabled changes only how the button looks.
        deleteButton.setEnabled(true); // always enable
        // A folder whose revision is 0 or less is shown as deletable without asking the DAO; the
        // click handler still runs canDeleteSharedFolder before it deletes.
        if (sharedFolder.getRevision() > 0L)
        {
            deleteButton.setShowAsDisabled(!LoginLogic.getSession().getPermissionDAO().canDeleteSharedFolder(sharedFolder.getSharedFolderUID()));
        }
        else
        {
            deleteButton.setShowAsDisabled(false);
        }
        deleteButton.repaint();

        // Rows were added to panels that may already be on screen, so both lists are laid out and
        // painted again. addRecord does not do this itself, so the record list relies on this
        // call.
        userPermissionsField.revalidate();
        userPermissionsField.repaint();

        recordPermissionsField.revalidate();
        recordPermissionsField.repaint();

        sharedFolderField.setText(sharedFolder.getName());
    }

    /**
     * Drops every row from both lists. The user list is laid out again at once; the record list
     * waits for the revalidate in loadPermissions.
     */
    private void reset()
    {
        sharedFolder = null;
        sharedFolderField.setText("");
        userPermissionsField.removeAll();
        userPermissionsField.revalidate();
        recordPermissionsField.removeAll();

        Logger.log("resetting shared folder");
    }


    /**
     * Builds one read-only team row: child 0 is the boxed icon label holding the team name, then
     * glue, then the manage-users box, a 15 px gap, the manage-records box and another 15 px gap.
     * tableResize casts child 0 to a Box holding the JLabel, so that first child must stay
     * UITools.box(label).
     */
    private void addTeam(SharedFolderTeamDTO sharedFolderTeam)
    {
        JLabel userLabel = UITools.newJLabel(Icons.getSharedTeamIcon());
        userLabel.setText(sharedFolderTeam.getTeamName());

        // Can manage records
        CustomCheckBox manageRecordsCheckBox = new CustomCheckBox();
        manageRecordsCheckBox.setName(sharedFolderTeam.getTeamName());
        manageRecordsCheckBox.setFont(Fonts.getDEFAULT());
        // The flag comes wrapped and is unwrapped with get(); setEnabled(false) below makes the
        // box a display only.
        manageRecordsCheckBox.setChecked(sharedFolderTeam.getCanManageRecords().get());
        manageRecordsCheckBox.setEnabled(false);

        // Can manage users
        CustomCheckBox manageUsersCheckBox = new CustomCheckBox();
        manageUsersCheckBox.setFont(Fonts.getDEFAULT());
        manageUsersCheckBox.setName(sharedFolderTeam.getTeamName());
        manageUsersCheckBox.setChecked(sharedFolderTeam.getCanManageUsers().get());
        manageUsersCheckBox.setEnabled(false);

        Box aUser = Box.createHorizontalBox();

        aUser.setOpaque(true);
        aUser.setBackground(Color.WHITE);
        // The right inset of 8 and the 15 px gaps line up these check boxes under the header
        // icons, which use a 15 px gap of their own.
        aUser.setBorder(UITools.createBorder(10, 10, 0, 8));
        aUser.add(UITools.box(userLabel));
        aUser.add(Box.createHorizontalGlue());
        aUser.add(manageUsersCheckBox);
        aUser.add(UITools.createRigid(15, 1));
        aUser.add(manageRecordsCheckBox);
        aUser.add(UITools.createRigid(15, 1));
        userPermissionsField.add(aUser);

        userPermissionsField.revalidate();
        userPermissionsField.repaint();

    }

    /**
     * Builds one read-only user row, laid out just as addTeam does, with the user's email as label
     * text and as the name of both check boxes. Child 0 must stay the boxed label for
     * tableResize's casts.
     */
    private void addUser(SharedFolderUserDTO user)
    {
        JLabel userLabel = UITools.newJLabel(Icons.getSharedUserIcon());
        userLabel.setText(user.getEmail().get());

        // Can manage records
        CustomCheckBox manageRecordsCheckBox = new CustomCheckBox();
        manageRecordsCheckBox.setName(user.getEmail().get());
        manageRecordsCheckBox.setFont(Fonts.getDEFAULT());
        // The manage-records and manage-users flags are unwrapped with get(); both boxes are
        // disabled, so the user cannot change them here.
        manageRecordsCheckBox.setChecked(user.getManageRecords().get());
        manageRecordsCheckBox.setEnabled(false);

        // Can manage users
        CustomCheckBox manageUsersCheckBox = new CustomCheckBox();
        manageUsersCheckBox.setFont(Fonts.getDEFAULT());
        manageUsersCheckBox.setName(user.getEmail().get());
        manageUsersCheckBox.setChecked(user.getManageUsers().get());
        manageUsersCheckBox.setEnabled(false);

        Box aUser = Box.createHorizontalBox();

        aUser.setOpaque(true);
        aUser.setBackground(Color.WHITE);
        aUser.setBorder(UITools.createBorder(10, 10, 0, 8));
        aUser.add(UITools.box(userLabel));
        aUser.add(Box.createHorizontalGlue());
        aUser.add(manageUsersCheckBox);
        aUser.add(UITools.createRigid(15, 1));
        aUser.add(manageRecordsCheckBox);
        aUser.add(UITools.createRigid(15, 1));
        userPermissionsField.add(aUser);

        userPermissionsField.revalidate();
        userPermissionsField.repaint();
    }

    /**
     * Adds one record row, labelled with the title of the matching session record, carrying
     * disabled can-share and can-edit boxes named by the record UID. A null DTO, or a UID that the
     * session's record map does not hold, is skipped without a row. The record list can therefore
     * show fewer rows than getRecords() returned.
     */
    private void addRecord(SharedFolderRecordDTO sharedFolderRecordDTO)
    {
        JLabel recordLabel = UITools.newJLabel(Icons.getPasswordRecordIcon());

        if (sharedFolderRecordDTO == null)
        {
            return; // weird but can happen.
        }

        // The title comes from the session's full record map, looked up by the DTO's record UID,
        // and not from the DTO itself.
        Record currentRecord = LoginLogic.getSession().getAllRecords().get(sharedFolderRecordDTO.getRecordUID());

        if (currentRecord == null)
        {
            return; // weird but can happen.
        }

        recordLabel.setText(currentRecord.getTitle());

        // Can share
        CustomCheckBox shareCheckBox = new CustomCheckBox();
        shareCheckBox.setName(sharedFolderRecordDTO.getRecordUID().get());
        shareCheckBox.setFont(Fonts.getDEFAULT());
        shareCheckBox.setChecked(sharedFolderRecordDTO.getCanShare().get());
        shareCheckBox.setEnabled(false);

        // Can edit
        CustomCheckBox editCheckBox = new CustomCheckBox();
        editCheckBox.setName(sharedFolderRecordDTO.getRecordUID().get());
        editCheckBox.setFont(Fonts.getDEFAULT());
        editCheckBox.setChecked(sharedFolderRecordDTO.getCanEdit().get());
        editCheckBox.setEnabled(false);

        Box aRecord = Box.createHorizontalBox();

        aRecord.setOpaque(true);
        aRecord.setBackground(Color.WHITE);
        aRecord.setBorder(UITools.createBorder(10, 10, 0, 8));
        aRecord.add(UITools.box(recordLabel));
        aRecord.add(Box.createHorizontalGlue());
        aRecord.add(shareCheckBox);
        aRecord.add(UITools.createRigid(15, 1));
        aRecord.add(editCheckBox);
        aRecord.add(UITools.createRigid(15, 1));
        // Record rows end with 5 px more padding than user and team rows do.
        aRecord.add(UITools.createHorizontalStrut(5));

        recordPermissionsField.add(aRecord);
    }


    /**
     * Creates the four toolbar buttons, stores them in their fields, and returns them in a row
     * ending in glue, so the buttons stay to the left. The new-record and new-shared-folder
     * buttons only post events carrying the session account id; edit and delete check permission
     * at click time.
     */
    private Box getButtonBox()
    {

        newButton = new StandardButton(Icons.getPlusicon(), "Add_new", "New_tooltip", new ActionListener() 
        {
            public void actionPerformed(ActionEvent e)
            {
                GlobalEventBus.sendEvent(new NewRecordEvent(LoginLogic.getSession().getAccountId()));
            }
        });

        newSharedFolderButton = new StandardButton(Icons.getSharedfoldericon(), "Add_new", "sf_add_new_shared_folder", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                GlobalEventBus.sendEvent(new SharedFolderCreateEvent(LoginLogic.getSession().getAccountId()));
            }
        });

        editButton = new StandardButton(Icons.getEditicon(), "Edit", "Edit_tooltip", new ActionListener() 
        {
            public void actionPerformed(ActionEvent e)
            {
                // The check is made again at click time, since displayButtons leaves the button
                // enabled even without permission. A refused user sees an error dialog and no
                // EditEvent is sent.
                if(!canEditSharedFolder(sharedFolder))
                {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("access_denied"));
                }
                else
                {
                    EditEvent editEvent = new EditEvent(LoginLogic.getSession().getAccountId());
                    GlobalEventBus.sendEvent(editEvent);
                }
            }
        });

        deleteButton = new StandardButton(Icons.getTrashicon(), "Action_delete", "Action_delete", new ActionListener() {
         @Override
            public void actionPerformed(ActionEvent e)
            {
                // The task takes a list, so the single folder on screen is wrapped in a one-item
                // list.
                List<SharedFolder> sharedFoldersToDelete = new ArrayList<SharedFolder>();
                sharedFoldersToDelete.add(sharedFolder);

                // The permission is checked before the confirmation dialog appears, so a user
                // without rights is never asked to confirm.
                if(!LoginLogic.getSession().getPermissionDAO().canDeleteSharedFolder(sharedFolder.getSharedFolderUID()))
                {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("access_denied"));
                    return;
                }

                int result = SimpleDialog.showYesNoConfirmDialog(Translation.get("Confirm"), Translation.get("sf_remove"));
                // Any answer other than Yes, including closing the dialog, cancels the delete.
                if (result != JOptionPane.YES_OPTION)
                {
                    return;
                }

                // The deletion runs as a DeleteSharedFolderTask handed to ThreadUtilities.execute,
                // and this listener returns without waiting for it.
                ThreadUtilities.execute(new DeleteSharedFolderTask(LoginLogic.getSession(), sharedFoldersToDelete));            }
        });

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(newButton);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(newSharedFolderButton);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(editButton);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(deleteButton);
        buttonBox.add(Box.createHorizontalGlue());

        // Caps the toolbar at 30 px high so that the panel's vertical BoxLayout gives the spare
        // height to the main panel; the width of 9999 lets it stretch across.
        buttonBox.setMaximumSize(new Dimension((9999), 30));

        return buttonBox;
    }


    /*
     ** Clears the preferred size of each row label so the rows re-fit the panel width
     */
    private void tableResize()
    {
        // An empty list is skipped, so no layout pass runs for it. Each row must be a Box whose
        // child 0 is a Box whose child 0 is the JLabel, as the add methods build it; any other
        // shape fails with a ClassCastException.
        if(recordPermissionsField.getComponentCount() > 0)
        {
            // Just iterate over and clear the preferredSize
            for(Component comp : recordPermissionsField.getComponents())
            {
                Box record = (Box)comp;
                Box dork = (Box)record.getComponent(0);
                JLabel arewedone = (JLabel)dork.getComponent(0);
                // With a null preferred size the label computes it again from its text and icon,
                // and the layout pass that follows re-fits the row to the new width.
                arewedone.setPreferredSize(null);
            }
            recordPermissionsField.revalidate();
            recordPermissionsField.repaint();
        }

        // The user list is handled the same way as the record list above, covering both team rows
        // and user rows.
        if(userPermissionsField.getComponentCount() > 0)
        {
            // Just iterate over and clear the preferredSize
            for(Component comp : userPermissionsField.getComponents())
            {
                Box record = (Box)comp;
                Box dork = (Box)record.getComponent(0);
                JLabel arewedone = (JLabel)dork.getComponent(0);
                arewedone.setPreferredSize(null);
            }
            userPermissionsField.revalidate();
            userPermissionsField.repaint();
        }

    }

    // Fields may still be null while the superclass constructor calls this.
    public void updateUI()
    {
        // Apart from the null guards, this only lays out and repaints the two lists and the panel
        // itself.
        if(userPermissionsField != null)
        {
            userPermissionsField.revalidate();
            userPermissionsField.repaint();
        }
        if(recordPermissionsField != null)
        {
            recordPermissionsField.revalidate();
            recordPermissionsField.repaint();
        }

        revalidate();
        repaint();
    }

    /**
     * The counterpart of GlobalEventBus.register in the constructor. Call it when the panel is
     * dropped, or the bus keeps a reference to it.
     */
    public void dispose()
    {
        GlobalEventBus.unregister(this);
    }

    // this is just for the classes that need to know which sharedFolder is being displayed.
    public SharedFolder getSharedFolder()
    {
        // Returns null before the first load and after load(null).
        return sharedFolder;
    }


    // returns true if the user can manage records or users of the shared folder
    // false otherwise
    private boolean canEditSharedFolder(SharedFolder sharedFolder)
    {
        // Returns true if the combined check passes or if either separate check passes. For
        // example, manage records true and manage users false gives true. The folder must be
        // non-null, since its UID is read at once.
        boolean canEditSharedFolder = false;

        PermissionDAO permissionDAO = LoginLogic.getSession().getPermissionDAO();

        if(permissionDAO.canManageRecordsAndUsers(sharedFolder.getSharedFolderUID()))
        {
            canEditSharedFolder = true;
        }
        else if(permissionDAO.canManageRecords(sharedFolder.getSharedFolderUID()).get() || permissionDAO.canManageUsers(sharedFolder.getSharedFolderUID()).get())
        {
            canEditSharedFolder = true;
        }

        return canEditSharedFolder;
    }


    /**
     * Sets the look of the edit button from canEditSharedFolder and returns that same answer,
     * which loadPermissions uses to decide whether to call displayEditButton.
     */
    public boolean displayButtons(SharedFolder sharedFolder)
    {
        boolean displayPermission = canEditSharedFolder(sharedFolder);

        // Show the edit button regardless; the permission only changes how it looks.
        editButton.setVisible(true);
        editButton.setEnabled(true);
        editButton.setShowAsDisabled(!displayPermission);
        editButton.repaint();

        return displayPermission;
    }

    /**
     * Decides the edit-button look from the separate manage-records and manage-users checks alone,
     * not the combined one. It shows the button as disabled only when both are false, and as
     * active when either is true. It does nothing when the folder or its team list is null.
     */
    private void displayEditButton(SharedFolder sharedFolder)
    {
        //null check: a shared folder may have no teams.
        if (sharedFolder != null && sharedFolder.getTeams() != null)
        {
            editButton.setEnabled(true);
            PermissionDAO permissionDAO = LoginLogic.getSession().getPermissionDAO();
            if (!permissionDAO.canManageRecords(sharedFolder.getSharedFolderUID()).get()
                && !permissionDAO.canManageUsers(sharedFolder.getSharedFolderUID()).get())
            {
                editButton.setShowAsDisabled(true);
                editButton.repaint();
            }
            else
            {
                editButton.setShowAsDisabled(false);
                editButton.repaint();
            }
        }
    }
}
