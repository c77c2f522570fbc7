/*
 * Builds one bordered row that shows a single user's access to a shared record. For the record's
 * owner, the row also lets them change that access. Each change builds one ShareObjectDTO for this
 * user and record and sends it on a background worker. The edit/view and can-share controls undo
 * their change if the server rejects it, detaching their own listeners during the undo so it
 * doesn't send another update. The delete button offers removal from this record or from every
 * share through CancelShareCommand, and the make-owner box transfers ownership and then syncs. The
 * label text and the radio-button captions stay empty until refreshWindowColorsAndLanguage runs.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.TransferResult;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.ShareObjectDTO;
import com.peldenia.keeperdesktop.dto.ShareObjectStatusDTO;
import com.peldenia.keeperdesktop.dto.UserPermissionDTO;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.event.DeleteRecordForTransferOwnerEvent;
import com.peldenia.keeperdesktop.gui.event.RemoveFromRecordEvent;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.server.clientencryption.CancelShareCommand;
import com.peldenia.keeperdesktop.server.clientencryption.RecordShareUpdateCommand;
import com.peldenia.keeperdesktop.server.clientencryption.ResendShareInviteCommand;
import com.peldenia.keeperdesktop.server.result.RecordShareUpdateResult;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdesktop.swingworker.SwingWorker;

public class SharingPermissionPanel extends JPanel {

    /**
     * Shows the shared user's name taken from the permission object.
     */
    private final TextField permissionField;
    /**
     * Starting flags for the controls; this panel never writes back to it, so after a change the
     * controls, not this object, hold the current editable and shareable values.
     */
    private final UserPermissionDTO permission;
    private final Record record;
    /**
     * Decides whether the row gets the edit controls, make-owner box, resend and delete buttons,
     * or only a text summary of the permission.
     */
    private final boolean ownerOfCurrentRecord;
    private JRadioButton canEditButton;
    private JRadioButton canViewButton;
    private CheckBox canShareCheckBox;
    private CheckBox makeOwnerCheckBox;
    private JLabel permissionAndPendingLabel;
    private StandardButton deleteButton;
    private ButtonGroup permissionButtonGroup;
    private StandardButton resendButton;
    /**
     * Both listeners are kept in fields so removeButtonListeners and addButtonListeners can detach
     * and reattach the same instances around a rollback.
     */
    private ItemListener viewOrEditItemListener;
    private ActionListener canShareActionListener;

    public SharingPermissionPanel(Record record, UserPermissionDTO permissionToThisRecord, boolean ownerOfCurrentRecord) {
        super();

        this.permission = permissionToThisRecord;
        this.ownerOfCurrentRecord = ownerOfCurrentRecord;
        this.record = record;

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setOpaque(true);
        this.setBackground(Color.WHITE);

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.getBorderColor()),
                UITools.createBorder(10, 10, 10, 9)
        ));

        // The row is made up of the name field, then the make-owner box (owners only), then the
        // permission box.
        permissionField = new TextField(null, false, "", null, false);
        permissionField.setText(permission.getUsername());
        add(UITools.box(permissionField));

        permissionAndPendingLabel = UITools.newJLabel("");
        permissionAndPendingLabel.setFont(Fonts.getFIELD_TEXT());
        permissionAndPendingLabel.setForeground(Color.BLACK);

        // Hidden here; refreshWindowColorsAndLanguage shows it only when the permission is
        // awaiting approval.
        resendButton = new StandardButton(false, "resend_invite", null);
        resendButton.setEnabled(true);
        deleteButton = new StandardButton(Icons.getTrashicon(), null, "Delete");
        resendButton.setVisible(false);
        // Must run after resendButton and deleteButton exist, because it attaches listeners to
        // them.
        setupButtonListeners();
        setupListeners();

        canEditButton = new JRadioButton();
        canEditButton.setFont(Fonts.getDEFAULT());
        canEditButton.setBackground(Color.WHITE);
        // Exactly one of the two radio buttons starts selected, from isEditable: true selects "can
        // edit", false selects "can view".
        canEditButton.setSelected(permission.isEditable());

        canViewButton = new JRadioButton();
        canViewButton.setFont(Fonts.getDEFAULT());
        canViewButton.setBackground(Color.WHITE);
        canViewButton.setSelected(!permission.isEditable());

        canShareCheckBox = new CheckBox(Translation.get("can_share"));
        canShareCheckBox.setChecked(permission.isShareable());

        makeOwnerCheckBox = new CheckBox(Translation.get("make_owner"));
        makeOwnerCheckBox.setChecked(false);
        // makeOwnerActionListener is a field initializer, so it is already set when the
        // constructor body runs, even though it is declared near the end of the class.
        makeOwnerCheckBox.addActionListener(makeOwnerActionListener);

        // The group keeps the two choices exclusive; selecting one deselects the other, so each
        // switch fires a SELECTED and a DESELECTED item event.
        permissionButtonGroup = new ButtonGroup();
        permissionButtonGroup.add(canEditButton);
        permissionButtonGroup.add(canViewButton);

        // Listeners are attached only after the initial setSelected and setChecked calls, so
        // building the row sends no update to the server.
        canEditButton.addItemListener(viewOrEditItemListener);
        canViewButton.addItemListener(viewOrEditItemListener);
        canShareCheckBox.addActionListener(canShareActionListener);

        Box makeOwnerBox = Box.createHorizontalBox();
        makeOwnerBox.add(makeOwnerCheckBox);
        makeOwnerBox.add(Box.createHorizontalGlue());
        makeOwnerBox.setBorder(UITools.createBorder(10, 0, 0, 0));
        makeOwnerBox.setOpaque(true);
        makeOwnerBox.setBackground(Theme.getEditBackground());

        Box permissionBox = Box.createHorizontalBox();
        // Non-owners still get all controls created, so setButtonsEnabled and the listener helpers
        // work, but only the label is placed in the row.
        if (ownerOfCurrentRecord) {
            permissionBox.add(canEditButton);
            permissionBox.add(canViewButton);
            permissionBox.add(canShareCheckBox);
        }
        permissionBox.add(UITools.createRigid(20, 1));
        permissionBox.add(permissionAndPendingLabel);
        permissionBox.add(Box.createHorizontalGlue());
        if (ownerOfCurrentRecord) {
            permissionBox.add(resendButton);
            permissionBox.add(UITools.createRigid(10, 1));
            permissionBox.add(deleteButton);

        }
        permissionBox.add(UITools.createRigid(1, 1));
        permissionBox.setBorder(UITools.createBorder(10, 0, 0, 0));
        permissionBox.setOpaque(true);
        permissionBox.setBackground(Theme.getEditBackground());

        if (ownerOfCurrentRecord) {
            add(makeOwnerBox);
        }
        add(permissionBox);

        GlobalEventBus.closePopupOnClick(this);
    }

    /**
     * Creates the two listeners for the owner's edit/view and can-share controls. Each sends both
     * flags for the user: the one just changed plus the current value of the other control.
     */
    private void setupListeners() {
        // Sends one share update that changes the editable flag for this user on this record and keeps
        // the shareable flag the row shows, and rolls the radio buttons back if the server rejects it.
        viewOrEditItemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Ignores the DESELECTED event the ButtonGroup fires for the button that lost
                // selection, so one switch sends one request.
                if (ItemEvent.SELECTED != e.getStateChange()) {
                    return;
                }

                // Clicking "can view" makes this false and "can edit" makes it true; the value is
                // final so the rollback can reverse it.
                final boolean changedToEdit = (e.getSource() == canEditButton);

                List<ShareObjectDTO> updateShares = new ArrayList<ShareObjectDTO>();
                ShareObjectDTO share = new ShareObjectDTO();
                share.setToUsername(permission.getUsername());
                share.setRecordUID(record.getRecordUID().get());
                share.setEditable(changedToEdit);
                share.setShareable(canShareCheckBox.isChecked());
                updateShares.add(share);

                // The update list goes in the third argument; the delete path puts its removal
                // list in the fourth.
                RecordShareUpdateCommand shareCommand = new RecordShareUpdateCommand(LoginLogic.getSession(), null, updateShares, null);
                // Keeps the user from starting another change while this one is in flight; success
                // or error() turns the buttons back on.
                setButtonsEnabled(false);
                ThreadUtilities.execute(new Worker(LoginLogic.getSession(), false, "ShareSetSettings", new Status("Share", true)) {
                    // Rolls the radio buttons back through ThreadUtilities.requiresSwingThread.
                    // The listeners are removed first so the programmatic setSelected calls do not
                    // send a second update; for example, a failed switch to edit reselects "can
                    // view".
                    public void error() {
                        ThreadUtilities.requiresSwingThread(false, new Runnable() {
                            public void run() {
                                removeButtonListeners();
                                canEditButton.setSelected(!changedToEdit);
                                canViewButton.setSelected(changedToEdit);
                                addButtonListeners();
                                setButtonsEnabled(true);
                                Logger.log(null, "error editing shared record permissions");
                                getStatus().setCondition(Status.Condition.ERROR);
                                getStatus().setState(Status.State.FINISHED);
                                SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("error_setting_permissions"));
                            }
                        });
                    }

                    @Override
                    public void dowork() {
                        RecordShareUpdateResult shareResult = (RecordShareUpdateResult) shareCommand.send();
                        // Success is judged from the command's CommandResult, not from the
                        // returned result object.
                        if (shareCommand.getCommandResult().isSuccess()) {
                            setButtonsEnabled(true);
                            getStatus().setState(Status.State.COMPLETED);
                        } else {
                            // Failure calls error() directly, so the rollback and error dialog
                            // follow the same path as a worker error.
                            error();
                        }
                    }
                });
            }
        };

        // Same flow as the edit/view listener, but for the shareable flag (the editable flag the row
        // shows is kept); it does not disable the buttons before sending.
        canShareActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Read after the click, so this is the new state; the rollback restores !canShare.
                final boolean canShare = canShareCheckBox.isChecked();
                // Logs "Changing to can share" or "Changing to cannot share".
                Logger.log(null, "Changing to can" + (canShare ? "" : "not") + " share");

                List<ShareObjectDTO> updateShares = new ArrayList<ShareObjectDTO>();
                ShareObjectDTO share = new ShareObjectDTO();
                share.setToUsername(permission.getUsername());
                share.setRecordUID(record.getRecordUID().get());
                share.setShareable(canShare);
                // Keeps the editable flag the radio buttons currently show.
                share.setEditable(canEditButton.isSelected());
                updateShares.add(share);

                RecordShareUpdateCommand shareCommand = new RecordShareUpdateCommand(LoginLogic.getSession(), null, updateShares, null);
                ThreadUtilities.execute(new Worker(LoginLogic.getSession(), false, "RecordShareUpdate", new Status("Share", true)) {
                    public void error() {
                        ThreadUtilities.requiresSwingThread(false, new Runnable() {
                            public void run() {
                                // Detaches listeners so restoring the checkbox does not trigger
                                // another share update.
                                removeButtonListeners();
                                canShareCheckBox.setChecked(!canShare);
                                addButtonListeners();
                                Logger.log(null, "error editing shared record permissions");
                                getStatus().setCondition(Status.Condition.ERROR);
                                getStatus().setState(Status.State.FINISHED);
                                SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("error_setting_permissions"));
                            }
                        });
                    }

                    @Override
                    public void dowork() {
                        RecordShareUpdateResult shareResult = (RecordShareUpdateResult) shareCommand.send();
                        if (shareCommand.getCommandResult().isSuccess()) {
                            setButtonsEnabled(true);
                            getStatus().setState(Status.State.COMPLETED);
                        } else {
                            error();
                        }
                    }
                });
            }
        };
    }

    /**
     * Wires the resend and delete buttons. Both run their network call in a SwingWorker's
     * doInBackground and show any dialog from done().
     */
    private void setupButtonListeners() {
        resendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Logger.log(null, "resend pushed");
                new SwingWorker<Void, Void>() {
                    ResendShareInviteCommand resend;
                    protected Void doInBackground() throws Exception {
                        // Addresses the invite by the shared user's username only; no record UID
                        // is passed.
                        resend = new ResendShareInviteCommand(LoginLogic.getSession(), permission.getUsername());
                        resend.send();
                        Logger.log(null, "resend finished, waiting for swing thread.");
                        return null;
                    }

                    @Override
                    protected void done() {
                        // resend stays null if doInBackground throws before assigning it; a missing
                        // command result is then reported as an error.
                        CommandResult commandResult = (resend == null ? null : resend.getCommandResult());
                        Logger.log(null, "resend result: ", (commandResult == null ? "null" : commandResult.getMessage()));
                        Logger.log(null, "success: ", (commandResult != null && commandResult.isSuccess()));
                        if (commandResult == null) {
                            // The translated error title is used for both the dialog title and its
                            // message, because there is no server message to show.
                            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("titleError"));
                        } else if(!commandResult.isSuccess()) {
                            SimpleDialog.showErrorDialog(Translation.get("titleError"), commandResult.getMessage());
                        } else {
                            SimpleDialog.showSuccessDialog(Translation.get("sharing.result"), Translation.get("Success"));
                        }
                    }
                }.execute();
                Logger.log(null, "resend worker started.");
            }
        });

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the two removal choices act; any other dialog result leaves the share
                // unchanged.
                DeleteSharedRecordDialog.Result result = DeleteSharedRecordDialog.showDialog();
                if (result == DeleteSharedRecordDialog.Result.REMOVE_FROM_RECORD) {
                    List<ShareObjectDTO> removeShares = new ArrayList<ShareObjectDTO>();
                    ShareObjectDTO removeShare = new ShareObjectDTO();
                    removeShare.setToUsername(permission.getUsername());
                    removeShare.setRecordUID(record.getRecordUID().get());
                    removeShares.add(removeShare);

                    // Removal goes in the fourth argument, and its DTO sets only username and
                    // record UID, with no editable or shareable flags.
                    final RecordShareUpdateCommand shareCommand = new RecordShareUpdateCommand(LoginLogic.getSession(), null, null, removeShares);
                    setButtonsEnabled(false);
                    new SwingWorker<Void, Void>() {
                        public Void doInBackground() {
                            RecordShareUpdateResult shareResult = (RecordShareUpdateResult) shareCommand.send();
                            if (shareCommand.getCommandResult().isSuccess()) {
                                // The event is posted from the background thread and only on
                                // success, so a failed removal leaves the row in place.
                                GlobalEventBus.sendEvent(new RemoveFromRecordEvent(record, permission));
                            }
                            return null;
                        }

                        // done() runs after doInBackground, so it re-enables the buttons in every
                        // case and reports failure from the same command result.
                        protected void done() {
                            setButtonsEnabled(true);
                            if ( ! shareCommand.getCommandResult().isSuccess()) {
                                SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("error_deleting_permission"));
                            }
                        }
                    }.execute();
                } else if (result == DeleteSharedRecordDialog.Result.REMOVE_FROM_ALL) {
                    // The command is given only the user's email (their username) and no record
                    // UID. The success event still names just this record and permission.
                    final CancelShareCommand command = new CancelShareCommand(LoginLogic.getSession());
                    command.setToEmail(permission.getUsername());
                    setButtonsEnabled(false);
                    new SwingWorker<Void, Void>() {
                        public Void doInBackground() {
                            command.send();
                            if (command.getCommandResult().isSuccess()) {
                                setButtonsEnabled(true);
                                GlobalEventBus.sendEvent(new RemoveFromRecordEvent(record, permission));
                            }
                            return null;
                        }

                        protected void done() {
                            setButtonsEnabled(true);
                            if ( ! command.getCommandResult().isSuccess()) {
                                SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("error_deleting_permission"));
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    /**
     * Sets translated text and theme colours. Owners see the edit controls, so their label carries
     * only "awaiting approval" when pending. For non-owners, the label spells out the permission;
     * for example, editable, shareable and pending gives "can edit", five spaces, "can share",
     * five spaces, "awaiting approval".
     */
    public void refreshWindowColorsAndLanguage() {
        StringBuilder sb = new StringBuilder();
        if (ownerOfCurrentRecord) {
            canEditButton.setText(Translation.get("can_edit"));
            canEditButton.setBackground(Theme.getEditBackground());

            canViewButton.setText(Translation.get("can_view"));
            canViewButton.setBackground(Theme.getEditBackground());

            // The resend button is only ever made visible here, never hidden again by this method.
            if (permission.isAwaiting_approval()) {
                sb.append(Translation.get("awaiting_approval"));
                resendButton.setVisible(true);
            }
            deleteButton.setVisible(ownerOfCurrentRecord);
        } else {
            sb.append(permission.isEditable() ? Translation.get("can_edit") : Translation.get("can_view"));
            if (permission.isShareable()) {
                sb.append("     ");
                sb.append(Translation.get("can_share"));
            }
            if (permission.isAwaiting_approval()) {
                sb.append("     ");
                sb.append(Translation.get("awaiting_approval"));
                resendButton.setVisible(true);
            }
        }

        permissionAndPendingLabel.setText(sb.toString());

        if (resendButton != null) {
            resendButton.refreshWindowColorsAndLanguage();
            resendButton.setBackground(Theme.getNonEditBackground());
        }

        if (deleteButton != null) {
            deleteButton.refreshWindowColorsAndLanguage();
            deleteButton.setBackground(Theme.getNonEditBackground());
        }

        if (canShareCheckBox != null) {
            canShareCheckBox.setText(Translation.get("can_share"));
        }
    }

    /**
     * Covers the edit, view, share and delete controls; the make-owner box and resend button are
     * not disabled.
     */
    private void setButtonsEnabled(boolean enabled) {
        canEditButton.setEnabled(enabled);
        canViewButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        canShareCheckBox.setEnabled(enabled);
    }

    /**
     * Paired with addButtonListeners around programmatic changes, so a rollback's setSelected or
     * setChecked does not re-enter the listeners and send another request.
     */
    private void removeButtonListeners() {
        canEditButton.removeItemListener(viewOrEditItemListener);
        canViewButton.removeItemListener(viewOrEditItemListener);
        canShareCheckBox.removeActionListener(canShareActionListener);
    }

    private void addButtonListeners() {
        canEditButton.addItemListener(viewOrEditItemListener);
        canViewButton.addItemListener(viewOrEditItemListener);
        canShareCheckBox.addActionListener(canShareActionListener);
    }

    /**
     * Package-private accessors for the record and permission this row was built with.
     */
    Record getRecord() {
        return record;
    }

    UserPermissionDTO getSharedRecordPermission() {
        return permission;
    }

    /**
     * Acts only when the box becomes checked. Result 1 corresponds to the second dialog button,
     * "Confirm", and starts the transfer. Any other result unchecks the box, and unchecking it
     * sends nothing.
     */
    ActionListener makeOwnerActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (makeOwnerCheckBox.isChecked()) {
                int result = SimpleDialog.showBadDialog(Icons.getQuestionicon(), 400, "Confirm", "transfer_warning", "Cancel", "Confirm");
                if (result == 1) {
                    transferOwnership();
                } else {
                    makeOwnerCheckBox.setChecked(false);
                }
            }
        }
    };

    /**
     * Runs the transfer on a Worker. updateUI reads the shareCommand and shareResult fields that
     * dowork assigns, so it relies on dowork having run first on the same Worker instance.
     */
    private void transferOwnership() {
        ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "Transfer", new Status("Share", true)) {
            RecordShareUpdateCommand shareCommand = null;
            RecordShareUpdateResult shareResult = null;

            public void dowork() {
                List<ShareObjectDTO> transferRecords = new ArrayList<ShareObjectDTO>();
                ShareObjectDTO transferRecord = new ShareObjectDTO();
                transferRecord.setToUsername(permission.getUsername());
                transferRecord.setRecordUID(record.getRecordUID().get());
                // Always true here, because makeOwnerActionListener calls this method only while
                // the box is checked.
                transferRecord.setTransfer(makeOwnerCheckBox.isChecked());
                transferRecords.add(transferRecord);

                // The transfer DTO travels in the update list, the same slot the permission
                // changes use.
                shareCommand = new RecordShareUpdateCommand(LoginLogic.getSession(), null, transferRecords, null);
                shareResult = shareCommand.send();
            }

            public void updateUI() {
                Logger.log(SharingPermissionPanel.class, "command.getCommandResult() = ", shareCommand.getCommandResult());
                getStatus().setState(Status.State.FINISHED);
                List<ShareObjectStatusDTO> updatedStatuses = shareResult.getUpdatedStatuses();
                if (updatedStatuses == null) {
                    Logger.log(SharingPermissionPanel.class, "No transfer_results received from server");
                } else {
                    for (ShareObjectStatusDTO status : updatedStatuses) {
                        // Enum.valueOf throws IllegalArgumentException if the server's status
                        // string is not exactly one of the ResultCode constant names.
                        TransferResult.ResultCode resultCode = TransferResult.ResultCode.valueOf(status.getStatus());

                        // success sets OK and skips the dialog. The four failure codes set ERROR,
                        // pending_accept sets OK, and any other code leaves the condition
                        // unchanged. Every code except success shows the server message. Each
                        // status overwrites the condition, so the last one processed decides the
                        // check below.
                        if (resultCode == TransferResult.ResultCode.success) {
                            getStatus().setCondition(Status.Condition.OK);
                            continue;
                        } else if (resultCode == TransferResult.ResultCode.record_not_found ||
                                resultCode == TransferResult.ResultCode.insufficient_permissions ||
                                resultCode == TransferResult.ResultCode.not_shared ||
                                resultCode == TransferResult.ResultCode.unknown_failure) {
                            getStatus().setCondition(Status.Condition.ERROR);
                        } else if (resultCode == TransferResult.ResultCode.pending_accept) {
                            getStatus().setCondition(Status.Condition.OK);
                        }

                        String message = status.getMessage();
                        SimpleDialog.showBadDialog(Icons.getAlerticon(), 400, "transfer_result", message, "OK");
                    }
                }

                // On an OK condition the record is synced and removed locally through
                // DeleteRecordForTransferOwnerEvent, sent on the current thread rather than
                // queued.
                if (getStatus().getCondition() == Status.Condition.OK) {
                    InternetSyncTask.sync(false, false, getSession());
                    GlobalEventBus.sendEventOnCurrentThread(new DeleteRecordForTransferOwnerEvent(record));
                }
            }
        });
    }
}
