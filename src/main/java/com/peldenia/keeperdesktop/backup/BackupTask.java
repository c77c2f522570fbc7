/*
 * A Worker that asks the server to store a backup of the records under the given title. dowork
 * fills a SimpleBackupCommand from the session returned by LoginLogic.getSession(), not from the
 * session given to the constructor. It sets the account id, the database UID as the device and the
 * security question and answer read from database settings. After sending, it marks the status
 * completed and, on a failed result, flags an error carrying the server's message.
 */
package com.peldenia.keeperdesktop.backup;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.server.clientencryption.SimpleBackupCommand;

public class BackupTask extends Worker {

    private final String title;

    public BackupTask(KeeperSession session, boolean updateUi, Status status, String title) {
        super(session, updateUi, "Backup", status);
        this.title = title;
    }

    @Override
    public void dowork() {
        SimpleBackupCommand simpleBackup = new SimpleBackupCommand(LoginLogic.getSession());
        simpleBackup.setCredentials(LoginLogic.getSession().getAccountId());
        simpleBackup.setDevice(LoginLogic.getSession().getDatabase().getUID());
        simpleBackup.setTitle(title);
        simpleBackup.setSecurityQuestionAndAnswer(LoginLogic.getSession().getDatabase().getStringSetting("security_question"),
                LoginLogic.getSession().getDatabase().getStringSetting("security_answer").toCharArray());
        simpleBackup.send();
        // The state is COMPLETED whether or not the send succeeded; only the condition and message
        // tell a failure apart.
        this.getStatus().setState(Status.State.COMPLETED);

        if (!simpleBackup.getCommandResult().isSuccess()) {
            this.getStatus().setCondition(Status.Condition.ERROR);
            this.getStatus().setMessage(simpleBackup.getCommandResult().getMessage());
        }
    }


}
