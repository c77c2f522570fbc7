/*
 * Restores records from a chosen backup on a worker, then refreshes the session's cached data and
 * reports the outcome. dowork fills a Restore request from the email, verification code, security
 * question and answer, and backup id. When the backup carries a salt and an iteration count, it
 * also adds a hashed answer, then executes the request against the record DAO. updateUI then shows
 * success or an error, offering proxy settings on a network failure, and re-enables the caller's
 * components. updateUI reads the Restore built in dowork, so it relies on dowork having run first.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.keeperdesktop.backup.BackupRecord;
import com.peldenia.keeperdesktop.backup.Restore;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.ProxyConfigPanel;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.FullSyncEvent;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import javax.swing.JComponent;

/**
 * Run's a Restore asynchronously
 */
public class RestoreTask extends Worker {
    private RecordDAO recordDAO;
    private String email;
    private String verificationCode;
    private String securityQuestion;
    private char[] securityAnswer;
    private BackupRecord selectedBackup;
    private boolean deleteFirst;
    /**
     * Components the caller disabled while the restore runs; updateUI re-enables every one of them
     * on either outcome.
     */
    private JComponent[] componentsToEnable;
    private Restore restore;
    /**
     * Set by dowork and read by updateUI to pick the success or error path.
     */
    private boolean restoreResult;

    public RestoreTask(KeeperSession session, RecordDAO recordDAO, String email, String verificationCode,
                       String securityQuestion, char[] securityAnswer, BackupRecord selectedBackup,
                       boolean deleteFirst, JComponent... componentsToEnable) {
        
        super(session, true, "RestoreTask", new Status("restore", true));

        this.recordDAO = recordDAO;
        this.email = email;
        this.verificationCode = verificationCode;
        this.securityQuestion = securityQuestion;
        this.securityAnswer = securityAnswer;
        this.selectedBackup = selectedBackup;
        this.deleteFirst = deleteFirst;
        this.componentsToEnable = componentsToEnable;
    }

    @Override
    public void dowork() {
        Logger.log(null, "Restoring records");

        restore = new Restore(Global.languageCode, Global.countryCode,
                Global.variantCode, new HttpClientUtil(), session);
        restore.setEmail(email);
        restore.setVerificationCode(verificationCode);
        restore.setSecurityQuestion(securityQuestion);
        restore.setSecurityQuestionResponse(securityAnswer);
        restore.setBackupId(selectedBackup.getBackupId());

        // A hash is computed only when the backup has a non-empty salt and a positive iteration
        // count; otherwise only the plain answer set above goes with the request.
        if (selectedBackup.getSalt() != null && selectedBackup.getSalt().length > 0 &&
                selectedBackup.getIterations() > 0) {
            AuthVerifier authVerifier = SecurityQuestionAnswer.generateAuthVerifier(securityAnswer,
                    selectedBackup.getSalt(), selectedBackup.getIterations());
            restore.setSecurityQuestionResponseHash(authVerifier.getPbkdf2Result());
            restore.setIterations(selectedBackup.getIterations());
        }

        // deleteFirst is passed straight through to the restore request along with the DAO.
        restoreResult = restore.executeRestoreRequest(recordDAO, deleteFirst);
        if (restoreResult) {
            // A successful restore triggers a sync; a failed one marks the status as an error
            // carrying the restore's last message and shows that message in a dialog.
            InternetSyncTask.sync(false, false, getSession());
        } else {
            getStatus().setCondition(Status.Condition.ERROR);
            getStatus().setMessage(restore.getLastMessage());
            SimpleDialog.showErrorDialog(Translation.get("Error"), restore.getLastMessage());
        }

        // These steps run on both outcomes: the status completes, the session reloads all records
        // and shared folders from its DAOs, and a FullSyncEvent for the account is sent on this
        // thread.
        getStatus().setState(Status.State.COMPLETED);
        getSession().setAllRecords(getSession().getRecordDAO().loadAllRecords());
        getSession().setAllSharedFolders(getSession().getSharedFolderDAO().loadAllSharedFolders());
        GlobalEventBus.sendEventOnCurrentThread(new FullSyncEvent(getSession().getAccountId()));
    }

    @Override
    public void updateUI() {
        if (restoreResult) {
            GlobalEventBus.showPanel(null);

            SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("Restore4.SuccessMsg"));
        } else {
            // A blank message or the network-activation message is treated as a connection
            // problem: option 0 opens the proxy settings panel, and any other choice only logs.
            if (StringUtil.isBlank(restore.getLastMessage()) || restore.getLastMessage()
                    .equals(Translation.get("Network_error_activation"))) {
                String[] options = new String[]{Translation.get("ProxyConfigTitle"), Translation.get("Cancel")};
                int choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"),
                        Translation.get("Network_error_activation"), options);
                if (choice == 0) {
                    GlobalEventBus.showPanel(new ProxyConfigPanel());
                } else {
                    Logger.log(null, "User wants to try again");
                }
            } else {
                SimpleDialog.showErrorDialog(Translation.get("titleError"), restore.getLastMessage());
            }
        }
        for (JComponent c : componentsToEnable) {
            c.setEnabled(true);
        }
    }
}
