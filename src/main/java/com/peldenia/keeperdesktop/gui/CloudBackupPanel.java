/*
 * Modal dialog that starts a cloud backup of the session's records under a title the user types.
 * Backup Now requires at least one record and a non-blank title, and only then runs a
 * CloudBackupTask through ThreadUtilities. The button stays disabled from the click until either
 * check fails or the task's updateUI reports success or the status message.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.backup.BackupTask;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CloudBackupPanel extends JDialog {

    private JTextField titleBox;
    private StandardButton backupButton;
    /**
     * Created and translated when the field is initialised, before the constructor body sets its
     * font.
     */
    private JLabel headerLabel = UITools.newJLabel(Translation.get("Cloud_backup"));

    public CloudBackupPanel() {
        super(MainFrame.getInstance(), "", true);
        headerLabel.setFont(Fonts.getDEFAULT_BOLD());

        final JLabel backupDesc = UITools.newJLabel(Translation.get("Backup.backupText"));
        backupDesc.setFont(Fonts.getDEFAULT_BOLD());

        final JLabel bTitleLabel = UITools.newJLabel(Translation.get("Backup_title"));
        bTitleLabel.setFont(Fonts.getDEFAULT_BOLD());

        backupButton = new StandardButton(true, "Backup_Now", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Disabling first stops a quick second click from starting a second backup; every
                // early return below re-enables the button, and otherwise CloudBackupTask.updateUI
                // does.
                backupButton.setEnabled(false);
                if(LoginLogic.getSession().getRecordDAO().getNumRecords() == 0) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("No_passwords_for_backup"));
                    backupButton.setEnabled(true);
                   return;
                }
                // titleBox is assigned further down in the constructor, but this listener runs
                // only on a click after construction, so the field is set by then.
                String title = titleBox.getText();
                // A blank title shows an error and stops.
                if (StringUtil.isBlank(title)) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"),Translation.get("Backup4.warning"));
                    backupButton.setEnabled(true);
                    return;
                }
                ThreadUtilities.execute(new CloudBackupTask(title));
            }
        });
        backupButton.refreshWindowColorsAndLanguage();

        titleBox = new JTextField();
        // The translated word for backup is the default title and is put back after each
        // successful backup.
        titleBox.setText(Translation.get("Backup"));
        titleBox.setFont(Fonts.getDEFAULT());

        JPanel panel = UITools.getPopUpPanel();
        panel.setBorder(UITools.createBorder(40,60,60,60));
        panel.add(UITools.hcenter(headerLabel));
        panel.add(UITools.createVerticalStrut(40));
        panel.add(UITools.hcenter(backupDesc));
        panel.add(UITools.createVerticalStrut(60));
        panel.add(UITools.hcenter(bTitleLabel));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(titleBox);
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.hcenter(backupButton));
        add(panel);
        pack();
        setLocationRelativeTo(MainFrame.getInstance());
        setResizable(true);
        setBackground(Theme.getEditBackground());
        setTitle(Translation.get("Cloud_backup"));
    }

    /**
     * Runs the backup through BackupTask with the chosen title; updateUI re-enables the button
     * whatever the outcome, then reports it.
     */
    private class CloudBackupTask extends BackupTask {

        public CloudBackupTask(String title) {
            super(LoginLogic.getSession(), true, new Status("Backup",true),title);
        }

        public void updateUI() {
            Logger.log(null, "BackupTask done");
            backupButton.setEnabled(true);
            if (Status.Condition.OK.equals(getStatus().getCondition()))  {
                GlobalEventBus.showPanel(null);
                SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("Backup4.SuccessMsg"));
                titleBox.setText(Translation.get("Backup"));
            } else {
                // On failure, the text shown is the message stored in the task's Status.
                SimpleDialog.showErrorDialog(Translation.get("titleError"), getStatus().getMessage());
            }
        }
    }
}
