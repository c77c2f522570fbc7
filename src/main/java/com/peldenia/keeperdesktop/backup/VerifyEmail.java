/*
 * Checks the account info held by the session and, when the email is not verified, starts a
 * background request for a verification email and shows the verification panel. verifyEmail backs
 * off when any dialog is open, and reads the verification flag from the settings object inside the
 * account info. The panel is shown right after the task is queued, without waiting for the send to
 * finish. The task reports failures on its own through its status and, for most errors, an error
 * dialog.
 */
package com.peldenia.keeperdesktop.backup;

import com.peldenia.keeperdesktop.classes.CommandResultCode;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.EmailVerificationPanel;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.server.clientencryption.SendEmailVerificationCodeCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

public class VerifyEmail {

    private KeeperSession session;

    public VerifyEmail(KeeperSession session) {
        this.session = session;
    }

    public void verifyEmail() {
        // Returning here means the prompt is not shown this time; nothing in this class retries
        // it.
        if (UITools.isJDialogVisible()) {
            Logger.log(VerifyEmail.class, "A JDialog appears to be open, won't prompt user to verify email");
            return;
        }

        boolean emailVerified = getEmailVerified();
        Logger.log(this.getClass(), "emailVerified = ", emailVerified); // shows up as true/false in the log
        if (!emailVerified) {
            sendVerifyEmailCommand();
            promptToVerifyEmail();
        }
    }

    private void sendVerifyEmailCommand() {
        Logger.log(VerifyEmail.class, "Executing VerifyEmailTask");
        ThreadUtilities.execute(new VerifyEmailTask(session, false, null));
    }

    private void promptToVerifyEmail() {
        EmailVerificationPanel emailVerificationPanel = new EmailVerificationPanel(MainFrame.getInstance(), session);
        GlobalEventBus.showPanel(emailVerificationPanel);
    }

    private boolean getEmailVerified() {
        JSONObject settingsJson = getSessingsJson();
        if (settingsJson == null) {
            return true; // missing "settings" data counts as verified
        } else {
            // Settings present but without email_verified count as unverified.
            return settingsJson.optBoolean("email_verified", false);
        }
    }

    /**
     * Returns null for missing account info and for a settings entry that is absent or not a JSON
     * object.
     */
    private JSONObject getSessingsJson() {
        JSONObject accountInfoJson = session.getAccountInfo();
        if (accountInfoJson != null) {
            return accountInfoJson.optJSONObject("settings");
        }
        return null;
    }

    private class VerifyEmailTask extends Worker {

        public VerifyEmailTask(KeeperSession session, boolean updateUi, Status status) {
            super(session, updateUi, "verifyEmail", status);
        }

        @Override
        public void dowork() {
            SendEmailVerificationCodeCommand command = new SendEmailVerificationCodeCommand(session);
            Logger.log(VerifyEmail.class, "Executing SendEmailVerificationCodeCommand");

            try {
                command.send();
                Logger.log(VerifyEmail.class, "Done, result = " + command.getCommandResult());

                if (!command.getCommandResult().isSuccess()) {
                    getStatus().setCondition(Status.Condition.ERROR);
                    getStatus().setMessage(command.getCommandResult().getMessage());

                    // INVALID_AUTH failures are only logged; every other failure also opens an
                    // error dialog with the server's message.
                    if (!CommandResultCode.INVALID_AUTH.equals(command.getCommandResult().getErrorCode())) {
                        SimpleDialog.showErrorDialog(Translation.get("Error"), command.getCommandResult().getMessage());
                    } else {
                        Logger.log(VerifyEmail.class, "INVALID_AUTH during Verify Email: ", command.getCommandResult().getMessage());
                    }
                }
            } finally {
                // In finally so the status reaches COMPLETED even when send throws.
                getStatus().setState(Status.State.COMPLETED);
            }
        }
    }

}
