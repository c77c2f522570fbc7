/*
 * Modal dialog that restores records from an iTunes backup into the current session's database.
 * When the dialog is built, a background SwingWorker asks ITunesRestoreLogic for the available
 * backups, then adds one row with a restore button per backup to the scroll panel. Clicking a
 * row's button reads the password field, the conflict combo box and the include-deleted check box
 * and passes them to the session database's restoreFromBackup. On success it triggers an internet
 * sync and a tree reload. The shared status label reports progress, errors and results throughout.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.ITunesRestoreLogic;
import com.peldenia.keeperdesktop.classes.MasterPasswordLogic;
import com.peldenia.keeperdesktop.files.threads.InternetSyncTask;
import com.peldenia.keeperdesktop.gui.event.LoadTreeEvent;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;
import com.peldenia.keeperdesktop.gui.fields.ComboBox;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingworker.SwingWorker;

public class ITunesRestorePanel extends JDialog {
    /**
     * Only the selected index is read: restore passes index 0 as true and any other index as
     * false.
     */
    ComboBox conflictResolutionComboBox;
    private RoundedPasswordField password;
    private StandardButton cancelButton;
    private JLabel status;
    private JScrollPane scrollPane;
    private JPanel backupListPanel;
    private CheckBox includeDeleted;

    /**
     * Shared by the scan worker and the dialog: clickStartButton supplies the backup list, and
     * getErrorMessage supplies the text shown when that list is null.
     */
    ITunesRestoreLogic restoreLogic = new ITunesRestoreLogic();

    public ITunesRestorePanel() {
        // The dialog is modal and owned by the main frame; its title starts empty and is set at
        // the end of the constructor.
        super(MainFrame.getInstance(), "", true);

        // Conflict panel
        JLabel conflictLabel = UITools.newJLabel(Translation.get("Conflict_resolution"));
        UITools.setSize(conflictLabel, 196, UITools.STANDARDHEIGHT);

        // Keep this order, since restore relies on the indexes: "Delete_existing" at index 0
        // becomes true, "Both_win" at index 1 becomes false.
        String conflicts[] = {
                Translation.get("Delete_existing"),
                Translation.get("Both_win")
        };

        conflictResolutionComboBox = new ComboBox(conflicts);
        conflictResolutionComboBox.setSelectedIndex(0);
        conflictResolutionComboBox.setBackground(Color.WHITE);
        conflictResolutionComboBox.setFont(Fonts.getDEFAULT());

        conflictLabel.setToolTipText(Translation.get("Conflict_tooltip"));
        conflictResolutionComboBox.setToolTipText(Translation.get("Conflict_tooltip"));

        conflictResolutionComboBox.setSize(200,50);
        UITools.setSize(conflictResolutionComboBox, 200, 50);

        includeDeleted = new CheckBox("Include Deleted Records");
        Box conflictBox = Box.createHorizontalBox();
        conflictBox.add(conflictLabel);
        conflictBox.add(conflictResolutionComboBox);
        conflictBox.add(Box.createHorizontalGlue());

        JLabel passwordLabel = UITools.newJLabel("Password for backup: ");
        UITools.setSize(passwordLabel, 200, UITools.STANDARDHEIGHT);

        password = new RoundedPasswordField();
        password.setBackground(Color.WHITE);
        password.setFont(Fonts.getPASSWORDFONT());

        UITools.setHeight(password, UITools.STANDARDHEIGHT, 200);
        Box passwordBox = Box.createHorizontalBox();
        passwordBox.add(passwordLabel);
        passwordBox.add(password);

        backupListPanel = UITools.getVerticalPanel();
        backupListPanel.setBorder(UITools.createBorder(20, 20, 10, 20));
        backupListPanel.setPreferredSize(UITools.dimension(700, 300));

        // The status label starts with a progress icon, which the scan worker's done clears
        // whether the scan succeeds or fails.
        status = new JLabel(Translation.get("desktop_searching_backups"), Icons.getProgressicon(), JLabel.LEFT);
        status.setIconTextGap(20);
        status.setFont(Fonts.getDEFAULT());

        scrollPane = new JScrollPane(backupListPanel);

        cancelButton = new StandardButton(true, "Cancel", null,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        GlobalEventBus.showPanel(null);
                    }
                }
        );
        cancelButton.refreshWindowColorsAndLanguage();

        JPanel panel = UITools.getPopUpPanel();

        JLabel title = new JLabel("<html>Restore from an iTunes Backup</html>", JLabel.CENTER);
        title.setFont(Fonts.getHEADER_BOLD());

        panel.add(UITools.hcenter(title));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.hcenter(status));
        panel.add(UITools.createVerticalStrut(10));

        panel.add(conflictBox);
        panel.add(UITools.createVerticalStrut(10));

        panel.add(UITools.left(includeDeleted));
        panel.add(UITools.createVerticalStrut(10));

        panel.add(passwordBox);
        panel.add(UITools.createVerticalStrut(20));

        panel.add(scrollPane);
        panel.add(UITools.createVerticalStrut(20));

        panel.add(UITools.hcenter(cancelButton));


        // The scan starts before the dialog is packed; its rows are added to backupListPanel
        // later, when done runs.
        new ScanITunesForBackupFiles().execute();

        add(panel);
        pack();

        setLocationRelativeTo(MainFrame.getInstance());
        setBackground(Color.WHITE);
        setTitle("Keeper iTunes Restore Utility");
    }

    /**
     * Builds one list row: the record's toString text on the left, glue, and a restore button on
     * the right bound to this record.
     */
    private Box getBox(final ITunesRestoreLogic.ITunesBackupRecord r) {
        Box result = Box.createHorizontalBox();

        StandardButton restoreButton = new StandardButton(true, "restore", null,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        restore(r);
                    }
                }
        );

        restoreButton.refreshWindowColorsAndLanguage();
        result.add(UITools.newJLabel(r.toString()));
        result.add(Box.createHorizontalGlue());

        result.add(restoreButton);
        result.setBorder(UITools.createBorder(0, 0, 10, 0));

        return result;
    }


    /**
     * Runs on the thread that fired the button and calls restoreFromBackup synchronously, then
     * reports the outcome in the status label.
     */
    private void restore(ITunesRestoreLogic.ITunesBackupRecord r) {
        Logger.log(null, "Restore: ", r.getName());
        // Clears any message and red colour left from an earlier attempt before validating again.
        status.setText(" ");
        status.setForeground(Color.BLACK);
        char[] passwordChars = password.getPassword();

        // A null or empty password stops here with an error, so restoreFromBackup is never called
        // without a password.
        if (passwordChars == null || passwordChars.length == 0) {
            status.setText("Invalid Password");
            status.setForeground(Color.RED);
        } else {
            // The backup is addressed by its path, and the conflict flag comes from the combo
            // index, e.g. "Both_win" selected means index 1, which passes false.
            CommandResult result = MasterPasswordLogic.getSession().getDatabase().restoreFromBackup(new File(r.getPath()),
                    password.getPassword(),
                    conflictResolutionComboBox.getSelectedIndex() == 0,
                    includeDeleted.isChecked(),
                    MasterPasswordLogic.getSession().getKeeperRecordDAO());

            if (result.isSuccess()) {
                status.setText(Translation.get("Success"));
                status.setForeground(Color.GREEN);
                // Only after a successful restore: sync the session and send LoadTreeEvent so the
                // tree reloads the merged records.
                InternetSyncTask.sync(false, false, MasterPasswordLogic.getSession());
                GlobalEventBus.sendEvent(new LoadTreeEvent());
            } else {
                status.setText(result.getMessage());
                status.setForeground(Color.RED);
            }
        }
    }

    private class ScanITunesForBackupFiles
            extends SwingWorker<Void, Void> {
        /**
         * Written in doInBackground and read in done; it stays null if clickStartButton returns
         * null.
         */
        private List<ITunesRestoreLogic.ITunesBackupRecord> backups;

        public Void doInBackground() {
            // Runs off the event thread, so scanning for backups does not freeze the dialog.
            backups = restoreLogic.clickStartButton();
            return null;
        }

        /**
         * Runs on the event thread after doInBackground. An empty list adds no rows but still
         * shows the instructions, while null shows the logic's error message instead.
         */
        public void done() {
            if (backups != null) {
                for (ITunesRestoreLogic.ITunesBackupRecord r : backups) {
                    backupListPanel.add(getBox(r));
                }

                status.setText("Choose conflict resolution, enter password, then click on restore.");
            } else {
                status.setText(restoreLogic.getErrorMessage());

            }
            status.setIcon(null);
        }
    }
}
