/*
 * Changes the account's master password by checking the new password against the session's current
 * one and against its repeat, then deriving new encryption parameters from the old ones. If a
 * session token can be had with the current password, the new auth verifier and parameters are
 * sent to the server. Otherwise the client logs in to the server with the new password. Every
 * outcome is stored in a static CommandResult shared by all instances, which getCommandResult and
 * the isErrorIn checks read afterwards.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.ChangeMasterPasswordCommand;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.Arrays;

public class ChangeMasterPasswordLogic {

    /**
     * Static, so the latest result from any instance overwrites it; the isErrorIn methods compare
     * its code with the codes sendError sets.
     */
    private static CommandResult commandResult;

    private String fromSP;

    public boolean changeMasterPassword(char [] newPassword, char [] newPasswordRepeated, String fromSP) {
    	// Stored before delegating because changeServerPassword reads the field, not a parameter;
    	// it stays set for later calls on this instance.
    	this.fromSP = fromSP;
    	return changeMasterPassword(newPassword, newPasswordRepeated);
    }
    public boolean changeMasterPassword(char[] newPassword, char[] newPasswordRepeated) {
        KeeperSession session = LoginLogic.getSession();
        // Precondition: the session must hold a non-empty current password; without one this
        // throws instead of reporting through commandResult.
        if (session.getMasterPassword() == null || session.getMasterPassword().length == 0) {
            throw new IllegalArgumentException("MasterPassword is null");
        }
        if (newPassword.length == 0)
            return sendError(CommandResultCode.ERROR_ENTER_NEW_PASSWORD);

        if (Arrays.equals(newPassword, session.getMasterPassword()))     // need different password
            return sendError(CommandResultCode.ERROR_ENTER_NEW_PASSWORD);

        if (!Arrays.equals(newPassword, newPasswordRepeated))
            return sendError(CommandResultCode.ERROR_PASSWORDS_DO_NOT_MATCH);

        String sessionToken = session.getLoginCommand().getSessionToken(false, session.getMasterPassword(), false);
        // The new parameters are derived before the branch is chosen but are only sent to the
        // server in the logged-in branch.
        EncryptionParams newEncryptionParams = BCEncryptionUtil.changeMasterPassword(newPassword, session.getMasterPassword(), session.getEncryptionParams());
        if (!StringUtil.isBlank(sessionToken)) {
            // we are logged in (server password is correct):
            // change server password
            boolean retval = changeServerPassword(newPassword, newEncryptionParams);
            if (!retval) {
                return false;
            }
        } else {
            sessionToken = session.getLoginCommand().logInToServer(newPassword);
            if (StringUtil.isBlank(sessionToken)) {
                commandResult = session.getLoginCommand().getCommandResult();
                return false;
            }
        }

        // Reached only after either branch succeeds; it resets the stored retry counter to zero.
        session.getDatabase().setIntSetting("retries", 0);

        Logger.log(null, "Finished changing the master password");

        commandResult = new CommandResult(true);
        return true;
    }

    private boolean changeServerPassword(char[] newPassword, EncryptionParams newEncryptionParams) {

        KeeperSession mySession = LoginLogic.getSession();
        AuthVerifier newAuthVerifier = AuthVerifier.createAuthVerifier(newEncryptionParams.getIterations(), newPassword, new PasswordBasedKeyDerivationFunction());
        ChangeMasterPasswordCommand cmpc;
        if(StringUtil.isBlank(this.fromSP)) {
        	cmpc = new ChangeMasterPasswordCommand(mySession, newAuthVerifier, newEncryptionParams);
        } else {
        	cmpc = new ChangeMasterPasswordCommand(mySession, newAuthVerifier, newEncryptionParams, this.fromSP);
        }
        cmpc.send();
        commandResult = cmpc.getCommandResult();
        if (!cmpc.getCommandResult().isSuccess()) {
            return false;
        }

        Logger.log(null, "Changed local password - logging in again");
        // The local session switches to the new password and params only after the server accepts
        // the change; the stored device-token params and the device token are then dropped.
        mySession.afterEncryptionParamsObtained(newPassword, newEncryptionParams, null, false);
        mySession.getDatabase().deleteSetting("device_token_encryption_params");
        mySession.setDeviceToken(null);
        return true;
    }

    public static CommandResult getCommandResult() {
        return commandResult;
    }

    public boolean isErrorInCurrentPassword() {
        return commandResult.getErrorCode() == CommandResultCode.ERROR_ENTER_CURRENT_PASSWORD;
    }

    public boolean isErrorInNewPassword() {
        return commandResult.getErrorCode() == CommandResultCode.ERROR_ENTER_NEW_PASSWORD;
    }

    public boolean isErrorInConfirmPassword() {
        return commandResult.getErrorCode() == CommandResultCode.ERROR_PASSWORDS_DO_NOT_MATCH;
    }

    private boolean sendError(CommandResultCode error) {
        commandResult = new CommandResult(false, error);
        return false;
    }
}
