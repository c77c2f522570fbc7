/*
 * Runs one login attempt for an account, then picks which dialog or screen to show from the
 * outcome. For an existing account, dowork hands the attempt to LoginLogic.attemptLogin, and the
 * callback calls showUI. For a forced login with no existing account, dowork first asks the server
 * for the user record and a session token, then calls showUI. showUI reads the shared fields user,
 * sessionToken and error, plus the task status, to choose between the security question, the main
 * frame, a password error, a proxy prompt or an invalid-credentials message.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.MasterPasswordLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.classes.User;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.ConfirmSecurityQuestion;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.LoginPanel;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.ProxyConfigPanel;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.PasswordResetEvent;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.command.PreRegisterCommand;
import com.peldenia.keeperdesktop.server.command.SendKeyVerificationCodeCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import javax.swing.JOptionPane;

public class LoginTask extends Worker {
    /**
     * When true, a failed existing-account login triggers a server user lookup. It also lets the
     * new-account path run, and it has the login form re-enabled at the end of showUI.
     */
    private boolean forcedLogin;
    /**
     * Kept as given. Once a session token is obtained, it is stored as the session's master
     * password before the security question is shown.
     */
    private char[] password;
    private String accountId;
    /**
     * Blank means no usable token. The marker "not converted" is not blank, so it also leads to
     * the security question in showUI.
     */
    private String sessionToken;
    private boolean existingAccount;
    private boolean existsLocally;
    /**
     * Set only by a PreRegisterCommand lookup. When non-null, showUI follows the password or
     * security-question branch instead of the existing-account and new-account branches.
     */
    private User user;
    /**
     * Set only when the new-account lookup throws. showUI then offers proxy settings instead of an
     * invalid-credentials message.
     */
    private Exception error;
    private LoginPanel panel;


    public LoginTask(KeeperSession session, LoginPanel panel, String account, char[] password, boolean forcedLogin, boolean existing, boolean existsLocally) {
        super(session, false, new Status("Login", false));
        this.panel = panel;
        this.forcedLogin = forcedLogin;
        this.password = password;
        accountId = account;
        existingAccount = existing;
        this.existsLocally = existsLocally;
    }

    @Override
    public void dowork() {
        // Returns without calling showUI, so this task shows nothing and does not re-enable the
        // form.
        if (LoginLogic.isLoggedIn()) {
            getStatus().setCondition(Status.Condition.CANCELED);
            return;
        }

        try {
            if (existingAccount) {
                // The outcome arrives through this callback. It is the only place showUI runs for
                // an existing account, unless attemptLogin itself throws.
                LoginLogic.attemptLogin(accountId, password, forcedLogin, new LoginLogic.LoginCallBack() {
                    @Override
                    public void done(Boolean loginSuccess) {
                        // sessionToken is never set on this path, so a user fetched here sends
                        // showUI to the password-error prompt.
                        if(forcedLogin && !loginSuccess) {
                            try {
                                user = new PreRegisterCommand(new KeeperService(), accountId, new String[]{"security"}).send();
                            }
                            catch (JSONServiceException ignored) {
                                // A failed lookup leaves user null, so showUI falls through to the
                                // local-login checks instead.
                                user = null;
                            }
                        }
                        showUI();
                    }
                });
            } else {
                // When forcedLogin is false and the account is new, nothing runs and showUI is not
                // called.
                if(forcedLogin) {
                    Logger.log(null, "No database found, checking if user exists");

                    try {
                        user = new PreRegisterCommand(new KeeperService(), accountId,
                                new String[]{"security"}).send();

                        if (user != null) {
                            // The session gets the account id before its login command is asked
                            // for a token.
                            getSession().setAccountId(accountId);
                            sessionToken = getSession().getLoginCommand().getSessionToken(false, true,
                                    password, false);

                            // An account reported as not converted gets a placeholder token, so
                            // showUI still proceeds to the security question rather than the
                            // password error.
                            if (CommandResultCode.NOT_CONVERTED.equals(getSession().getLoginCommand()
                                    .getCommandResult().getErrorCode())) {
                                sessionToken = "not converted";
                            }
                        }
                    }
                    catch (Exception e) {
                        error = e;
                        Logger.log(null, "Error checking if user exists: ", e);
                    }

                    showUI();
                }
            }
        } catch (Exception ex) {
            Logger.log(null, "Error logging in: ", ex);
            // Marking ERROR makes showUI skip the OK branch. It then calls onFailure only for a
            // forced login that has a local database.
            getStatus().setCondition(Status.Condition.ERROR);
            showUI();
        }
    }

    public void showUI() {
        // Only an OK status shows dialogs based on user and token. Other non-canceled conditions
        // go to the else branch below.
        if (Status.Condition.OK.equals(getStatus().getCondition())) {
            if (user != null) {
                if (StringUtil.isBlank(sessionToken)) {
                    // Throttling shows the server's own message and skips the password prompt.
                    if (CommandResultCode.THROTTLED.equals(getSession().getLoginCommand().getCommandResult().getErrorCode())) {
                        SimpleDialog.showErrorDialog(Translation.get("titleError"),
                                getSession().getLoginCommand().getCommandResult().getMessage());
                    } else {
                        // prompt for forgot password, then login again.
                        String message = LoginLogic.getErrorMessage();
                        // LoginLogic's message takes precedence. The login command's result
                        // message is the fallback when it is blank.
                        if (StringUtil.isBlank(message)) {
                            message = getSession().getLoginCommand().getCommandResult().getMessage();
                        }
                        promptInvalidPassword(message, user.hasBackupKey());
                    }
                    // Reached after either dialog. A self-destruct performed during the failed
                    // login ends the process.
                    if (LoginLogic.getSelfDestructPerformed()) {
                        System.exit(0);
                    }
                } else {
                    getSession().setMasterPassword(password);
                    new ConfirmSecurityQuestion(user).setVisible(true);
                }
            } else {

                // With no user record, an existing account is judged by whether LoginLogic now
                // reports a logged-in state.
                if(existingAccount) {
                    if(LoginLogic.isLoggedIn()) {
                        Logger.log(null, "Local Database Existed, local login was successful");
                        MainFrame.login();
                    }
                    else if(forcedLogin && existsLocally) {
                        Logger.log(null, "Local Database Existed, but login was unsuccessful.");
                        onFailure();
                    }
                }
                else {
                    if(error != null) {
                        String[] options = {Translation.proxyConfigTitle(), Translation.get("Cancel")};
                        int choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), Translation.get("Network_error_activation"), options);
                        // Choosing OK_OPTION opens the proxy settings panel. Any other answer only
                        // logs, leaving the user free to retry.
                        if (choice == JOptionPane.OK_OPTION) {
                            GlobalEventBus.showPanel(new ProxyConfigPanel());
                        }
                        else {
                            Logger.log(null, "User wants to try again without updating proxy settings");
                        }
                    }
                    else {
                        Logger.log(null, "No user existed.");
                        SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("InvalidEmailOrPassword"));
                    }
                }
            }
        }
        else if (!Status.Condition.CANCELED.equals(getStatus().getCondition())) {
            if(forcedLogin && existsLocally) {
                Logger.log(null, "Local Database Existed, but login was unsuccessful.");
                onFailure();
            }
        }

        // Runs for every forced login that reaches showUI, whatever the outcome, so the user can
        // edit the form again.
        if (forcedLogin && panel != null) {
            ThreadUtilities.requiresSwingThread(false, new Runnable() {
                @Override
                public void run() {
                    panel.setFormEnabled(true);
                }
            });
        }
    }

    private void promptInvalidPassword(String errorMessage, boolean hasBackupKey) {
        String[] options = {Translation.get("Forgot Password"), Translation.get("TryAgain")};
        // Starts at 0, the value of JOptionPane.OK_OPTION. When no options dialog is shown, the
        // reset condition below therefore depends on hasBackupKey alone.
        int choice = 0;
        hasBackupKey = false; // password reset is currently disabled
        if(hasBackupKey) {
            choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), errorMessage, options);
        }
        else if(!StringUtil.isBlank(errorMessage)) {
            // Without the options dialog, a blank message shows nothing at all.
            SimpleDialog.showErrorDialog(Translation.get("titleError"), errorMessage);
        }

        if (panel != null) {
            // The form is reset once the dialog call returns, whether or not a dialog was shown.
            panel.resetForm();
        }

        if (choice == JOptionPane.OK_OPTION && hasBackupKey) {
            Logger.log(LoginTask.class, "Chose to reset password");
            // The reset check runs as a separate Worker on the master-password session. Its own
            // user field hides the outer one.
            ThreadUtilities.execute(new Worker(MasterPasswordLogic.getSession(), true, null) {
                User user;
                @Override
                public void dowork() {
                    try {
                        // check if we can reset password.
                        PreRegisterCommand regCommand = new PreRegisterCommand(new KeeperService(), accountId, new String[]{"security"});
                        user = regCommand.send();
                        if (user != null) {
                            SendKeyVerificationCodeCommand verifyCodeCommand = new SendKeyVerificationCodeCommand(new KeeperService(), accountId);
                            // A failed verification-code send clears user, so updateUI posts no
                            // reset event.
                            if (!verifyCodeCommand.send()) {
                                user = null;
                            }
                        }
                    } catch (JSONServiceException ignored) {
                    }
                }

                @Override
                public void updateUI() {
                    // Only a user that came through both server calls triggers the
                    // PasswordResetEvent.
                    if (user != null) {
                        GlobalEventBus.sendEvent(new PasswordResetEvent(accountId, user));
                    }
                }
            });
        }
    }

    /**
     * Failure path for local logins. It shows LoginLogic's message without the reset option and
     * exits if a self-destruct was performed.
     */
    private void onFailure() {
        String errorMessage = LoginLogic.getErrorMessage();
        promptInvalidPassword(errorMessage, false);
        if (LoginLogic.getSelfDestructPerformed()) {
            System.exit(0);
        }
    }
}
