/*
 * Sets a new master password for an SSO account from a server login response, then logs in with
 * it. A fresh salt and the PBKDF2 iteration constant drive both the new encrypter and the new auth
 * verifier. The account's data key comes from the session, or, when the session has none, is
 * decrypted from the response's encryption params with the server password. The key is
 * re-encrypted under the new password and sent in a ChangeMasterPasswordCommand. On success the
 * local database, if present, is logged into with the new credentials, the session is logged out,
 * and a fresh login is attempted.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.CommitPasswordEvent;
import com.peldenia.keeperdesktop.server.clientencryption.ChangeMasterPasswordCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

/**
 * Resets the master password of an SSO account.
 */
public class ResetSSOMasterPasswordTask extends Worker {

    /**
     * Held by reference for the task's lifetime and used for the new encrypter, the auth verifier,
     * the local database login and the final login attempt.
     */
    private final char[] newPassword;
    /**
     * Response from the SSO step; its "keys" object is read only when the session has no data key,
     * and its "session_token" is read before the change command is sent.
     */
    private final JSONObject response;

    public ResetSSOMasterPasswordTask(KeeperSession session, JSONObject response, char[]
            newPassword) {
        super(session,
                true, "ChangeMasterPassword", new Status("enterprise_sso_login", true));
        this.newPassword = newPassword;
        this.response = response;
    }

    @Override
    public void dowork() {
        Logger.log(ResetSSOMasterPasswordTask.class, "Resetting masterpassword for SSO account");

        // The same derivation function and iteration count are used for the new encrypter
        // here and for the auth verifier below, so both come from one consistent set of
        // parameters.
        PasswordBasedKeyDerivationFunction pbkdf2 = new PasswordBasedKeyDerivationFunction();
        byte[] salt = BCEncryptionUtil.generateSalt();
        BCPasswordBasedEncrypter passwordBasedEncrypter = new BCPasswordBasedEncrypter(newPassword, salt,
                EncryptionConstants.PBKDF2_ITERATIONS, pbkdf2);

        // A non-null key from the session skips the decryption branch entirely.
        byte[] dataKey = session.getDataKey();

        if (dataKey == null) {
            try {
                // Any exception in this block, including a missing JSON entry, is caught below;
                // dataKey then stays null and the task ends at the null-key log without contacting
                // the server.
                JSONObject keys = response.getJSONObject("keys");

                byte[] encryptionParam = URLSafeBase64.decode(keys.getString("encryption_params"));
                EncryptionParams encryptionParams = null;
                if (encryptionParam != null && encryptionParam.length > 0) {
                    encryptionParams = new EncryptionParams(encryptionParam);
                }

                // Decrypts with the salt and iteration count carried in the server's params, not
                // the count used for the new password.
                BCPasswordBasedEncrypter passwordEncrypter =
                        new BCPasswordBasedEncrypter(session.getLoginCommand().getServerPassword(),
                                encryptionParams.getSalt(),
                                encryptionParams.getIterations());

                dataKey = passwordEncrypter.decryptDataKey(encryptionParams.getEncryptedDataKey());

                // Gives the session the server password and the server's params together with the
                // encrypter built for the new password, before any change is sent.
                session.afterEncryptionParamsObtained(session.getLoginCommand().getServerPassword(),
                        encryptionParams, passwordBasedEncrypter, false);
            } catch (Exception e) {
                Logger.log(ResetSSOMasterPasswordTask.class, "error retrieving the keys ", e);
            }
        }

        if (dataKey != null) {
            // The new params pair the fresh salt and the iteration constant with the same data key
            // wrapped under the new password, so only the key's wrapping changes.
            byte[] encryptedKey = passwordBasedEncrypter.encryptDataKey(dataKey);
            EncryptionParams newParams =
                    new EncryptionParams(EncryptionConstants.PBKDF2_ITERATIONS, salt, encryptedKey);

            AuthVerifier newAuthVerifier =
                    AuthVerifier.createAuthVerifier(EncryptionConstants.PBKDF2_ITERATIONS, newPassword, pbkdf2);

            // The change command runs under the SSO session token from the response, so the token
            // is set on the login command before the send.
            session.getLoginCommand().setSessionToken(response.optString("session_token"));
            ChangeMasterPasswordCommand cmpc = new ChangeMasterPasswordCommand(session,
                    newAuthVerifier, newParams, "true");
            cmpc.send();

            // On success the local database, when it exists, is logged into with the new password
            // and params and the session is logged out, so the following login starts from the new
            // credentials; the login attempt runs whether or not a database exists.
            if (cmpc.getCommandResult().isSuccess()) {
                if (session != null && session.getDatabase() != null && session.getDatabase().exists()) {
                    session.afterEncryptionParamsObtained(newPassword, newParams, passwordBasedEncrypter, false);

                    session.getDatabase().databaseLogin(newPassword, newParams, passwordBasedEncrypter);
                    session.logout();
                }
            LoginLogic.attemptLogin(session.getAccountId(), newPassword, true,
                    new LoginLogic.LoginCallBack() {
                        @Override
                        public void done(boolean loginSuccess, String message) {
                            // Only a successful login opens the main frame, shows the
                            // restored-password dialog and posts CommitPasswordEvent; a failed one
                            // shows a generic error.
                            if (loginSuccess) {
                                MainFrame.login();
                                SimpleDialog.showDialog(Icons.getSuccessicon(), "recovery_password_restored",
                                        "recovery_device_connection_info",
                                        "recovery_understand");
                                GlobalEventBus.sendEvent(new CommitPasswordEvent());
                        } else {
                                SimpleDialog
                                        .showTranslateErrorDialog("titleError", "IE.Alert.Error1");
                        }
                        }
                    });

            } else if (cmpc != null && cmpc.getCommandResult().getErrorCode().equals(CommandResultCode.CANT_BE_SSO_USER)) {
                // An account the server rejects with CANT_BE_SSO_USER sees the server's own
                // message; every other failure gets the generic error key.
                SimpleDialog.showTranslateErrorDialog("titleError", cmpc.getCommandResult().getMessage());
            } else {
                SimpleDialog.showTranslateErrorDialog("titleError", "IE.Alert.Error1");
            }
        } else {
            // Reached only when the session had no key and decryption failed; nothing is sent to
            // the server and no dialog is shown.
            Logger.log(ResetSSOMasterPasswordTask.class, "data key value for the user account is null");
        }
    }
}
