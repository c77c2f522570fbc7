/*
 * Shows a modal dialog that asks the user to re-answer their stored security question to confirm
 * their recovery backup. The question label comes from the local "security_question" setting. Edit
 * opens UpdateSecurityQuestionAnswerPanel instead. Submit rejects a blank answer, disables the
 * controls and starts VerifySecurityAnswerWorker. The worker sends PreRegisterCommand, then
 * VerifySecurityQAndACommand, then SetDataKeyBackupCommand, and stops at the first failure. Its
 * done() runs on the Swing event thread: on success it stamps the backup date into the cached
 * login response and disposes the dialog, and otherwise it re-enables the controls and shows the
 * error.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.classes.User;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.fields.InputFieldPassword;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.clientencryption.SetDataKeyBackupCommand;
import com.peldenia.keeperdesktop.server.clientencryption.VerifySecurityQAndACommand;
import com.peldenia.keeperdesktop.server.command.PreRegisterCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jdesktop.swingworker.SwingWorker;

public class VerifySecurityQuestionForAccountRecoveryPanel extends JDialog {
    /**
     * Starts as a single space so the label keeps its height while no progress icon is shown.
     */
    private JLabel progressIndicator = UITools.newJLabel(" ");
    private JLabel accountRecoveryTitle, accountRecoveryMessage, securityQuestionLabel;
    private InputFieldPassword securityAnswer2;
    private final KeeperSession session;
    private StandardButton editButton, submitButton;
    private JPanel panel;

    /**
     * Holds the worker most recently started. done() reads the result through this field, which is
     * why it is assigned before execute() is called.
     */
    private VerifySecurityAnswerWorker verifySecurityAnswerWorker = null;

    public VerifySecurityQuestionForAccountRecoveryPanel(final JFrame frame, final KeeperSession session) {
        super(frame, "", true);
        this.session = session;

        accountRecoveryTitle = UITools.newJLabel();
        accountRecoveryTitle.setFont(Fonts.getNormal22());

        accountRecoveryMessage = UITools.newJLabel();
        accountRecoveryMessage.setFont(Fonts.getDEFAULT());

        securityQuestionLabel = UITools.newJLabel();
        securityQuestionLabel.setFont(Fonts.getDEFAULT_BOLD());

        securityAnswer2 = new InputFieldPassword(Translation.get("Backup3.answer1Label"), null);
        securityAnswer2.setEditable(true);

        editButton = new StandardButton(true, "Edit", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the update dialog through GlobalEventBus; this dialog is not disposed
                // here.
                GlobalEventBus.showPanel(new UpdateSecurityQuestionAnswerPanel(MainFrame.getInstance(), session));
            }
        });
        editButton.refreshWindowColorsAndLanguage();
        editButton.setFont(Fonts.getBold(18));
        editButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        editButton.setNormalColors(new Color(180, 180, 180), new Color(198, 198, 198), new Color(198, 198, 198));
        editButton.setRollOverColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        editButton.setPressedColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        editButton.setForeground(new Color(89, 89, 89));

        // Instance field initializers run right after super(...) returns, before the rest of the
        // constructor body. So submitActionListener, declared further down, is already set here.
        submitButton = new StandardButton(true, "submit", null, submitActionListener);
        submitButton.refreshWindowColorsAndLanguage();
        submitButton.setFont(Fonts.getBold(18));
        submitButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        submitButton.setNormalColors(new Color(31, 163, 1), new Color(38, 206, 0), new Color(38, 206, 0));
        submitButton.setRollOverColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        submitButton.setPressedColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        submitButton.setForeground(Color.WHITE);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        GridLayout layout = new GridLayout(1, 2);
        layout.setHgap(Global.scale(10));
        buttonPanel.setLayout(layout);
        buttonPanel.add(editButton);
        buttonPanel.add(submitButton);

        panel = UITools.getVerticalPanel();
        panel.add(UITools.hcenter(accountRecoveryTitle));
        panel.add(UITools.createVerticalStrut(20));
        Box msgBox = UITools.box(accountRecoveryMessage);
        // The message box gets a fixed 400 by 50 area, matching the 400 width given to the whole
        // panel below.
        UITools.setSize(msgBox, 400, 50);
        panel.add(msgBox);
        panel.add(UITools.createVerticalStrut(16));

        panel.add(UITools.box(securityQuestionLabel));
        panel.add(UITools.createVerticalStrut(16));
        panel.add(UITools.box(securityAnswer2));

        panel.add(UITools.createVerticalStrut(26));
        panel.add(buttonPanel);
        panel.add(UITools.createVerticalStrut(2));
        panel.add(UITools.hcenter(progressIndicator));
        panel.setBorder(UITools.createBorder(20, 20, 7, 20));
        panel.setBackground(Color.WHITE);

        // Bound with WHEN_IN_FOCUSED_WINDOW, so Enter anywhere in the dialog clicks Submit. While
        // the button is disabled, doClick fires no action.
        securityAnswer2.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                submitButton.doClick();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        UITools.setWidth(panel, 400);
        add(panel);
        updateColorLanguage();
        setResizable(false);
        pack();
    }

    /**
     * Called once from the constructor. The question label shows the setting that
     * UpdateSecurityQuestionAnswerPanel writes after a successful save.
     */
    public void updateColorLanguage() {
        setBackground(Theme.getEditBackground());
        accountRecoveryTitle.setText(Translation.get("Backup3.securityLabel"));

        accountRecoveryMessage.setText(UITools.html("recovery_onceperyear","<center>","</center>"));

        securityQuestionLabel.setText(session.getDatabase().getStringSetting("security_question"));
        securityAnswer2.refreshWindowColorsAndLanguage();
    }


    ActionListener submitActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {

            //Validate inputs
            setEnabled(false);
            // Trimming means an answer of only spaces counts as blank. The untrimmed text is what
            // gets passed to the worker.
            if (StringUtil.isBlank(securityAnswer2.getText().trim())) {
                SimpleDialog.showTranslateErrorDialog("titleError", "ExistingSecurityAnswer.error");
                setEnabled(true);
            }
            else {
                progressIndicatorOn();

                // The worker is stored in the field before execute(), because done() reads its
                // result through that field.
                verifySecurityAnswerWorker = new VerifySecurityAnswerWorker(securityAnswer2.getText().toCharArray());
                verifySecurityAnswerWorker.execute();
            }

        }
    };


    /**
     * Runs the three server commands off the event thread and returns a CommandResult. Its done()
     * turns that result into the dialog's next state.
     */
    private class VerifySecurityAnswerWorker extends SwingWorker<CommandResult, Void> {

        private char[] securityAnswerToValidate;

        public VerifySecurityAnswerWorker(char[] answer) {
            securityAnswerToValidate = answer;
        }

        @Override
        protected CommandResult doInBackground() throws Exception {

            // Asks the server for the "security" data of the session's account; a null User ends
            // the flow with a plain failed result.
            PreRegisterCommand regCommand = new PreRegisterCommand(new KeeperService(session), session.getAccountId(), new String[]{"security"});
            Logger.log(VerifySecurityQuestionForAccountRecoveryPanel.class, "Sending PreRegisterCommand");
            User user = regCommand.send();
            Logger.log(VerifySecurityQuestionForAccountRecoveryPanel.class, "user = ", user, ", regCommand.getResponse() = ", regCommand.getResponse());

            if (user == null) {
                return new CommandResult(false);
            }



            // The answer is checked against the User just fetched, not against the locally stored
            // question.
            VerifySecurityQAndACommand verifyCommand = new VerifySecurityQAndACommand(session, new SecurityQuestionAnswer(user, securityAnswerToValidate));
            Logger.log(VerifySecurityQuestionForAccountRecoveryPanel.class, "Sending VerifySecurityQAndACommand");
            verifyCommand.send();

            // A missing result is mapped to a failed result. An unsuccessful result is returned as
            // it is, so done() can show its message.
            if (verifyCommand.getCommandResult() == null) {
                return new CommandResult(false);
            }

            if (!verifyCommand.getCommandResult().isSuccess()) {
                return verifyCommand.getCommandResult();
            }

            // Only reached after verification passed. The backup is saved again with the server's
            // question and the answer characters as typed.
            SetDataKeyBackupCommand command = new SetDataKeyBackupCommand(session, user.getSecurityQuestion(), securityAnswerToValidate);
            Logger.log(VerifySecurityQuestionForAccountRecoveryPanel.class, "Sending SetDataKeyBackupCommand");
            // The boolean from send() is only logged; the caller gets command.getCommandResult().
            boolean result = command.send();
            Logger.log(VerifySecurityQuestionForAccountRecoveryPanel.class, "SetDataKeyBackupCommand was ", result?"":"not ", "successful");
            return command.getCommandResult();
        }

        @Override
        protected void done() {
            CommandResult result = null;
            try {
                result = verifySecurityAnswerWorker.get();
                Logger.log(VerifySecurityQuestionForAccountRecoveryPanel.class, "VerifySecurityAnswerWorker doInBackground result = ", result);
                if (result.isSuccess()) {
                    // The backup date is updated before dispose(), so the cached login data is
                    // current by the time the success dialog appears.
                    updateDataKeyBackupDate();
                    VerifySecurityQuestionForAccountRecoveryPanel.this.dispose();
                    SimpleDialog.showSuccessDialog("", Translation.get("recovery_thankyou_verifying"));
                } else {
                    progressIndicatorOff();
                    setEnabled(true);
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), result.getMessage());
                }
            } catch (InterruptedException e) {
                Logger.log(VerifySecurityQuestionForAccountRecoveryPanel.class, "Error in verifying security answer ", e);
                progressIndicatorOff();
                setEnabled(true);
                SimpleDialog.showTranslateErrorDialog("titleError", "IE.Alert.Error1");
            } catch (ExecutionException e) {
                Logger.log(VerifySecurityQuestionForAccountRecoveryPanel.class, "Error in verifying security answer ", e);
                progressIndicatorOff();
                setEnabled(true);
                SimpleDialog.showTranslateErrorDialog("titleError", "IE.Alert.Error1");
            }
        }
    }

    /**
     * Writes the current time in whole seconds into the cached login response's "keys" object, for
     * example 1234567890123 ms becomes 1234567890. org.json's getJSONObject throws JSONException
     * when "keys" is absent. That exception is only logged, so the success flow goes on.
     */
    private void updateDataKeyBackupDate() {
        try {
            JSONObject keys = session.getLoginCommand().getResponse().getJSONObject("keys");
            if (keys != null) {
                keys.put("data_key_backup_date", System.currentTimeMillis()/1000);
            }

        } catch (JSONException e) {
            Logger.log(VerifySecurityQuestionForAccountRecoveryPanel.class, "Error attempting to update 'data_key_backup_date' in JSON response ", e);
        }

    }

    private void progressIndicatorOff() {
        progressIndicator.setIcon(null);
    }

    private void progressIndicatorOn() {
        progressIndicator.setIcon(Icons.getProgressicon());
    }

    @Override
    public void setEnabled(boolean enabled){
        editButton.setEnabled(enabled);
        submitButton.setEnabled(enabled);
        securityAnswer2.setEnabled(enabled);
    }


}
