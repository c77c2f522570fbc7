/*
 * A modal dialog shows the user's existing security question and asks for its answer and a device
 * name, with the device name prefilled from the host name when it can be resolved. confirm() shows
 * the dialog and blocks until it is hidden, then returns whether the answer was verified. Login
 * validates both fields and then runs VerifySecurityAnswerWorker, which sends
 * VerifySecurityQAndACommand off the event thread, records success in confirmed, and hides the
 * dialog. When the result is missing or unsuccessful, done() calls postCompleteRegistration to
 * show the error. completeRegistration stores the answer, question, device name and account id as
 * database settings, may back up the data key, and then also calls postCompleteRegistration.
 * Because postCompleteRegistration reads verifySecurityAnswerWorker, the worker must have been
 * created by a Login click before either path reaches it.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.backup.BackupDataKeyUtil;
import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.User;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;
import com.peldenia.keeperdesktop.server.clientencryption.SetDataKeyBackupCommand;
import com.peldenia.keeperdesktop.server.clientencryption.VerifySecurityQAndACommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingworker.SwingWorker;
import org.jsoup.helper.StringUtil;

public class ConfirmSecurityQuestion extends JDialog {
    private final KeeperSession session;
    private final User user;
    /**
     * Written by the worker thread and read by confirm() once the modal setVisible returns. It
     * stays false if the user presses Back or closes the dialog.
     */
    private boolean confirmed;
    private JLabel questionText;
    private PasswordField answerField;
    private JLabel deviceErrorLabel;
    private JLabel answerErrorLabel;
    private PasswordField deviceField;
    private StandardButton loginButton;
    private JLabel progressIndicator;
    /**
     * Null until the first Login click that passes validation. postCompleteRegistration
     * dereferences it.
     */
    private VerifySecurityAnswerWorker verifySecurityAnswerWorker = null;

    public ConfirmSecurityQuestion(KeeperSession session, User user) {
        super(MainFrame.getInstance(), true);
        this.user = user;
        this.session = session;
        setupGUI();
    }

    /**
     * For a modal dialog, setVisible(true) blocks until the dialog is hidden, so the returned
     * value reflects the final outcome.
     */
    public boolean confirm() {
        setVisible(true);
        return confirmed;
    }

    private void setupGUI() {
        JLabel title = UITools.newJLabel(UITools.html("SecurityQuestion.complete"));
        title.setFont(Fonts.getHEADER_BOLD());
        title.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel header = UITools.newJLabel(Translation.get("ExistingSecurityQuestion.label"));
        header.setFont(Fonts.getFIELD_HEADER());

        questionText = UITools.newJLabel(user.getSecurityQuestion());

        answerField = new PasswordField("ExistingSecurityAnswer.label", null, false, true, true, false, true);
        answerField.setEditable(true);
        answerField.refreshWindowColorsAndLanguage();
        answerField.getLabel().setForeground(Color.BLACK);
        // Pressing Enter in the answer field moves focus to the device field, but only when both
        // fields pass validation.
        answerField.getTextField().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (checkAnswers()) {
                    deviceField.getTextField().requestFocusInWindow();
                }
            }
        });

        answerErrorLabel = UITools.newJLabel(" ");
        answerErrorLabel.setForeground(Color.RED);
        answerErrorLabel.setFont(Fonts.getDEFAULT());

        deviceField = new PasswordField("device_name", "InternetSyncDeviceNameOverride2", false, false, false, false);
        deviceField.setEditable(true);
        deviceField.refreshWindowColorsAndLanguage();
        deviceField.getTextField().setFont(Fonts.getFIELD_TEXT());
        deviceField.getLabel().setForeground(Color.BLACK);
        // This translated default stays unless the host name lookup below returns a non-blank
        // name.
        deviceField.setText(Translation.get("InternetSyncDeviceNameOverride3"));
        deviceField.getTextField().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pressing Enter in the device field takes the same path as clicking Login.
                loginButton.doClick();
            }
        });

        deviceErrorLabel = UITools.newJLabel(" ");
        deviceErrorLabel.setForeground(Color.RED);
        deviceErrorLabel.setFont(Fonts.getDEFAULT());

        String hostname;
        try {
            // The lookup runs during construction. An UnknownHostException or a blank result keeps
            // the translated default name.
            hostname = InetAddress.getLocalHost().getHostName();
            if (!StringUtil.isBlank(hostname)) {
                deviceField.setText(hostname);
            }
        } catch (UnknownHostException ignored) {
        }

        loginButton = new StandardButton("Login", 152, 22);
        loginButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Old messages are cleared first, and checkAnswers sets new ones. The worker is
                // only started when both fields are filled.
                clearErrors();
                if (checkAnswers()) {
                    progressIndicatorOn();
                    // The answer characters are read once, at click time, and the worker keeps
                    // them for the whole request.
                    verifySecurityAnswerWorker = new VerifySecurityAnswerWorker(answerField.getPassword());
                    verifySecurityAnswerWorker.execute();
                }
            }
        });
        loginButton.refreshWindowColorsAndLanguage();

        JButton backButton = new StandardButton(Translation.get("Back"), 152, 22);
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearErrors();
                // Back only hides the dialog, which lets confirm() return with confirmed
                // unchanged.
                setVisible(false);
            }
        });

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(backButton);
        buttonBox.add(UITools.createHorizontalStrut(20));
        buttonBox.add(loginButton);
        buttonBox.add(Box.createHorizontalGlue());

        progressIndicator = UITools.newJLabel(" ");

        JPanel panel = UITools.getPopUpPanel();
        panel.add(UITools.hcenter(title));
        panel.add(UITools.createVerticalStrut(18));
        panel.add(UITools.left(header));
        panel.add(UITools.createVerticalStrut(5));
        panel.add(UITools.left(questionText));
        panel.add(UITools.createVerticalStrut(18));
        panel.add(UITools.left(answerField));
        panel.add(UITools.left(answerErrorLabel));
        panel.add(UITools.createVerticalStrut(18));
        panel.add(UITools.left(deviceField));
        panel.add(UITools.left(deviceErrorLabel));
        panel.add(UITools.createVerticalStrut(18));
        panel.add(progressIndicator);
        panel.add(UITools.createVerticalStrut(18));
        panel.add(buttonBox);

        panel.setBackground(Color.WHITE);
        panel.setBorder(UITools.createBorder(40, 40, 40, 40));

        add(panel);
        pack();
        setLocationRelativeTo(MainFrame.getInstance());
        setResizable(false);
    }

    private class VerifySecurityAnswerWorker extends SwingWorker<CommandResult, Void> {
        final char[] securityAnswerToValidate;
        VerifySecurityQAndACommand command;

        public VerifySecurityAnswerWorker(char[] answer) {
            securityAnswerToValidate = answer;
        }

        /**
         * Returns null until doInBackground has built the command, for example when constructing
         * the command throws.
         */
        public CommandResult getResult() {
            return command == null ? null : command.getCommandResult();
        }

        @Override
        protected CommandResult doInBackground() throws Exception {

            command = new VerifySecurityQAndACommand(LoginLogic.getSession(),
                    new SecurityQuestionAnswer(user, securityAnswerToValidate));
            command.send();
            // On success the dialog is hidden from the worker thread, which ends the blocking call
            // in confirm().
            confirmed = command.getCommandResult().isSuccess();
            if (confirmed) {
                setVisible(false);
            }
            return command.getCommandResult();
        }

        @Override
        protected void done() {
            // On success nothing more happens here, because doInBackground has already hidden the
            // dialog. A null result or a failure goes on to error reporting.
            if (getResult() == null || !getResult().isSuccess()) {
                postCompleteRegistration();

            }
        }
    }

    /**
     * Login is re-enabled only when some answer text is present. With an empty answer it stays
     * disabled after a failed attempt.
     */
    private void progressIndicatorOff() {
        progressIndicator.setIcon(null);
        if (answerField.getPassword().length > 0) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    private void progressIndicatorOn() {
        loginButton.setEnabled(false);
        progressIndicator.setIcon(Icons.getProgressicon());
    }

    /**
     * Both fields are checked on every call so that both error labels are refreshed. When both are
     * empty, focus ends on the answer field, because its focus request runs last.
     */
    private boolean checkAnswers() {
        boolean result = true;
        if (deviceField.getText().length() == 0) {
            result = false;
            deviceErrorLabel.setText(Translation.deviceNameMissing());
            deviceField.getTextField().requestFocusInWindow();
        } else {
            deviceErrorLabel.setText(" ");
        }
        if (answerField.getPassword() == null || answerField.getPassword().length == 0) {
            result = false;
            answerErrorLabel.setText(Translation.get("ExistingSecurityAnswer.error"));
            answerField.getTextField().requestFocusInWindow();
        } else {
            answerErrorLabel.setText(" ");
        }
        return result;
    }

    private void clearErrors() {
        deviceErrorLabel.setText(" ");
        answerErrorLabel.setText(" ");
    }

    /**
     * Throws IllegalStateException unless the database exists and a connection has been
     * established. The settings are written before the data key backup is attempted.
     */
    public void completeRegistration() {
        // database must exist and a connection must have been established by now
		if (!session.getDatabase().exists() || session.getDatabase().existsAndNoConnectionHasBeenEstablished()) {
            throw new IllegalStateException();
        }

        session.getDatabase().setStringSetting("security_answer", answerField.getText());
        session.getDatabase().setStringSetting("security_question", user.getSecurityQuestion());
        session.getDatabase().setStringSetting("sync_name", deviceField.getText());
        session.getDatabase().setStringSetting("email_address", session.getAccountId());
        session.getDatabase().getUID();

        createDataKeyBackup();

        postCompleteRegistration();
    }

    private void createDataKeyBackup() {
        try {
            // A JSONException, for example when "keys" is absent, is logged and caught, so
            // completeRegistration still goes on to postCompleteRegistration.
            JSONObject keys = session.getLoginCommand().getResponse().getJSONObject("keys");
            if (keys != null) {
                // The backup is only sent when BackupDataKeyUtil reports that one is needed and
                // the server and local data keys match.
                boolean backupDataKeyNeeded = BackupDataKeyUtil.isBackupDataKeyNeeded(keys);
                Logger.log(ConfirmSecurityQuestion.class, "backupDataKeyNeeded = ", backupDataKeyNeeded);
                if (backupDataKeyNeeded) {
                    boolean dataKeysEqual = BackupDataKeyUtil.isServerDataKeyEqualToLocalDataKey(session, keys);
                    Logger.log(ConfirmSecurityQuestion.class, "dataKeysEqual = ", dataKeysEqual);
                    // server and local data keys are expected to match here; error out otherwise
                    if (!dataKeysEqual) {
                        throw new IllegalStateException();
                    }

                    // The question and the typed answer go to the backup command. Its success flag
                    // is only logged, not acted on.
                    SetDataKeyBackupCommand command = new SetDataKeyBackupCommand(session, user.getSecurityQuestion(), answerField.getText().toCharArray());
                    boolean success = command.send();
                    Logger.log(ConfirmSecurityQuestion.class, "SetDataKeyBackupCommand was success=", success);
                }
            }
        } catch (JSONException e) {
            Logger.log(ConfirmSecurityQuestion.class, "Error retrieving 'keys' from JSON response", e);
        }
    }

    private void postCompleteRegistration() {
        CommandResult result = null;
        progressIndicatorOff();
        // This reads the verification worker's result, not anything produced by
        // completeRegistration.
        result = verifySecurityAnswerWorker.getResult();
        // A null result is reported as a network error, the same message as NETWORK_ERROR.
        if (result == null) {
            SimpleDialog.showErrorDialog(Translation.get("Error"), Translation.get("Network_error_activation"));
        } else if (result.isSuccess()) {
            setVisible(false);
        } else {
            switch (result.getErrorCode()) {
                case NETWORK_ERROR:
                    SimpleDialog.showErrorDialog(Translation.get("Error"), Translation.get("Network_error_activation"));
                    break;
                case THROTTLED:
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), result.getMessage());
                    break;
                // A wrong answer is shown inline under the answer field instead of in a separate
                // dialog.
                case SECURITY_ANSWER_DOESNT_MATCH:
                    answerErrorLabel.setText(Translation.securityAnswerNoMatch());
                    answerErrorLabel.setVisible(true);
                    break;
                // THROTTLED and any other code show the server's message in an error dialog.
                default:
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), result.getMessage());
                    break;
            }
        }
    }
}
