/*
 * A modal dialog asks the user to answer their stored security question again, then checks that
 * answer with the server off the event thread. The constructor builds the layout, wires Enter to
 * the submit button and fills the texts through updateColorLanguage. The question itself comes
 * from the session database setting "security_question". Submit disables the controls, shows a
 * progress icon and starts VerifySecurityAnswerWorker. That worker fetches the user, verifies the
 * answer and then sends a data-key backup built from the question and the same answer. Its done()
 * either disposes the dialog with a thank-you message or re-enables the controls and shows an
 * error.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.classes.User;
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

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jdesktop.swingworker.SwingWorker;

public class AccountRecoverySecurityQuestionPanel extends JDialog {
    private static final long serialVersionUID = -596292037286497980L;

    /**
     * Base height and width passed through UITools.dimension for both the starting size and the
     * minimum size; the maximum is the separate 650 by 481 pair.
     */
    private static final int MINHEIGHT = 370;
    private static final int MINWIDTH = 500;


    private JLabel accountRecoveryTitle;
    private JLabel accountRecoveryMessage;
    private JLabel securityQuestionLabel;

    private JLabel securityQuestionErrorLabel;


    /**
     * The only answer field. Its text is read twice on submit: once for the blank check and once
     * as the char array handed to the worker.
     */
    private InputFieldPassword securityAnswer2;
    private KeeperSession session;
    private StandardButton skipButton;
    private StandardButton submitButton;

    private JPanel panel;
    /**
     * Points at the worker started by the last submit. done() reads its result through this field,
     * which is sound because the controls stay disabled until that worker's done() re-enables
     * them.
     */
    private VerifySecurityAnswerWorker verifySecurityAnswerWorker = null;
    private JLabel progressIndicator;

    public AccountRecoverySecurityQuestionPanel(final JFrame mainFrame,
                                                KeeperSession session) {
        // The third argument makes the dialog modal, so a caller's setVisible(true) blocks until
        // Skip hides it or a successful verification disposes it.
        super(mainFrame, "", true);

        this.session = session;

        accountRecoveryTitle = UITools.newJLabel();
        accountRecoveryTitle.setFont(Fonts.getNormal22());

        accountRecoveryMessage = UITools.newJLabel();
        accountRecoveryMessage.setFont(Fonts.getDEFAULT());

        securityQuestionLabel = UITools.newJLabel();
        securityQuestionLabel.setFont(Fonts.getDEFAULT_BOLD());

        securityQuestionErrorLabel = UITools.newJLabel();
        securityQuestionErrorLabel.setFont(Fonts.getDEFAULT());
        securityQuestionErrorLabel.setForeground(Theme.getErrorColor());

        this.securityAnswer2 = new InputFieldPassword(Translation
                .get("Backup3.answer1Label"), null);
        this.securityAnswer2.setEditable(true);

        // Skip only hides the dialog. It sends nothing to the server and leaves the typed answer
        // in the field.
        this.skipButton = new StandardButton(true, "Skip", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        skipButton.refreshWindowColorsAndLanguage();
        skipButton.setFont(Fonts.getBold(18));
        skipButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        skipButton.setNormalColors(new Color(180, 180, 180), new Color(198, 198, 198), new Color(198, 198, 198));
        skipButton.setRollOverColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        skipButton.setPressedColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        skipButton.setForeground(new Color(89, 89, 89));

        // submitActionListener is declared further down, but field initializers run right after
        // super(), before this constructor body, so it is already set here.
        this.submitButton = new StandardButton(true, "submit", null, submitActionListener);
        submitButton.refreshWindowColorsAndLanguage();
        submitButton.setFont(Fonts.getBold(18));
        submitButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        submitButton.setNormalColors(new Color(31, 163, 1), new Color(38, 206, 0), new Color(38, 206, 0));
        submitButton.setRollOverColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        submitButton.setPressedColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        submitButton.setForeground(Color.WHITE);

        // A single space instead of empty text keeps the label one line tall, so showing or
        // clearing the progress icon does not shift the layout.
        progressIndicator = UITools.newJLabel(" ");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);

        // One row and two columns give Skip and Submit equal widths, with a gap that goes through
        // Global.scale.
        GridLayout layout = new GridLayout(1,2);
        layout.setHgap(Global.scale(10));
        buttonPanel.setLayout(layout);

        buttonPanel.add(skipButton);
        buttonPanel.add(submitButton);

        panel = UITools.getVerticalPanel();
        panel.add(UITools.hcenter(accountRecoveryTitle));
        panel.add(UITools.createVerticalStrut(15));
        panel.add(UITools.box(accountRecoveryMessage));
        panel.add(UITools.createVerticalStrut(30));
        panel.add(UITools.box(securityQuestionLabel));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.box(securityAnswer2));
        panel.add(UITools.createVerticalStrut(5));
        panel.add(UITools.box(securityQuestionErrorLabel));
        panel.add(progressIndicator);
        panel.add(UITools.createVerticalStrut(10));
        panel.add(buttonPanel);
        panel.add(UITools.createVerticalStrut(10));
        panel.setBorder(UITools.createBorder(20, 20, 20, 20));
        panel.setBackground(Color.WHITE);

        // Enter in the answer field submits
        securityAnswer2.registerKeyboardAction(new ActionListener() {
            // WHEN_IN_FOCUSED_WINDOW fires on Enter anywhere in the dialog, not only when the
            // answer field has focus. doClick on a disabled Submit button fires no action, so
            // Enter does nothing while a check is running.
            @Override
            public void actionPerformed(ActionEvent e) {
                submitButton.doClick();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        pack();

        // The explicit size after pack() sets the starting size to the minimum dimensions instead
        // of the packed size.
        setSize(UITools.dimension(MINWIDTH, MINHEIGHT));
        setMinimumSize(UITools.dimension(MINWIDTH, MINHEIGHT));
        setMaximumSize(UITools.dimension(650, 481));

        add(panel);

        // Runs last so the labels get their text; it needs the session stored above to read the
        // question.
        updateColorLanguage();
        setResizable(true);
    }

    /**
     * Resets every visible text from translations and the session database, and can be called
     * again to refresh them. It also clears any earlier error message.
     */
    public void updateColorLanguage() {
        setBackground(Theme.getEditBackground());

        accountRecoveryTitle.setText(Translation.get("Backup3.securityLabel"));

        // The HTML center wrapper makes the label wrap and centre the sentence. The outer
        // Translation.get receives the whole assembled string as its key.
        accountRecoveryMessage.setText(Translation.get("<html><center>" +
                Translation.get("Once per year, we ask you to verify your Security Question and Answer.  This will ensure you can recover your Keeper account in case you forget your Master Password.") +
                "</center></html>"));

        securityQuestionLabel.setText(session.getDatabase().getStringSetting("security_question"));

        securityAnswer2.refreshWindowColorsAndLanguage();
        // A space rather than empty text keeps the error line's height reserved, so an error
        // appearing later does not push the buttons down.
        securityQuestionErrorLabel.setText(" ");


    }

    /**
     * Disables the controls before anything else. A blank answer, as StringUtil.isBlank judges it,
     * shows the error and re-enables them without contacting the server. Any other answer starts a
     * new worker with the progress icon on.
     */
    ActionListener submitActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            setEnabled(false);
            securityQuestionErrorLabel.setText(" ");
            if (StringUtil.isBlank(securityAnswer2.getText())) {
                securityQuestionErrorLabel
                        .setText(Translation.get("ExistingSecurityAnswer.error"));
                setEnabled(true);
            } else {
                progressIndicatorOn();
                verifySecurityAnswerWorker = new VerifySecurityAnswerWorker(securityAnswer2.getText().toCharArray());
                verifySecurityAnswerWorker.execute();

            }
        }
    };

    /**
     * Runs three server commands in a fixed order; each stage runs only if the previous one
     * succeeded. Every failing stage returns a result instead of throwing, so done() can show a
     * message for it.
     */
    private class VerifySecurityAnswerWorker extends SwingWorker<CommandResult, Void> {
        private char[] securityAnswerToValidate;

        public VerifySecurityAnswerWorker(char[] answer) {
            securityAnswerToValidate = answer;
        }

        @Override
        protected com.peldenia.keeperdesktop.classes.CommandResult doInBackground() throws Exception {
            // Asks the server for the account's "security" data. A null user ends the check with a
            // plain failure before the answer is ever sent.
            PreRegisterCommand regCommand = new PreRegisterCommand(new KeeperService(LoginLogic.getSession()),
                    LoginLogic.getSession().getAccountId(), new String[]{"security"});
            Logger.log(AccountRecoverySecurityQuestionPanel.class, "Sending PreRegisterCommand");
            User user = regCommand.send();
            Logger.log(AccountRecoverySecurityQuestionPanel.class, "user = ",
                    user, ", regCommand.getResponse() = ",
                    regCommand.getResponse());
            if (user == null) {
                return new com.peldenia.keeperdesktop.classes.CommandResult(false);
            }
            // The answer is checked against the user just fetched. A missing result becomes a
            // plain failure, while a failed result is returned unchanged so its error code, such
            // as a mismatch, reaches done().
            VerifySecurityQAndACommand verifyCommand = new VerifySecurityQAndACommand(session, new SecurityQuestionAnswer(user,
                    securityAnswerToValidate));
            Logger.log(AccountRecoverySecurityQuestionPanel.class, "Sending VerifySecurityQAndACommand");
            verifyCommand.send();
            if (verifyCommand.getCommandResult() == null) {
                return new com.peldenia.keeperdesktop.classes.CommandResult(false);
            } else if (!verifyCommand.getCommandResult().isSuccess()) {
                return verifyCommand.getCommandResult();
            }

            // Reached only after verification succeeds. It resends the backup using the user's
            // security question and the same answer characters. The boolean from send() is only
            // logged; the command's own result is what done() sees.
            SetDataKeyBackupCommand command = new SetDataKeyBackupCommand(
                    LoginLogic.getSession(),
                    user.getSecurityQuestion(), securityAnswerToValidate);
            Logger.log(AccountRecoverySecurityQuestionPanel.class, "Sending SetDataKeyBackupCommand");
            boolean result = command.send();
            Logger.log(AccountRecoverySecurityQuestionPanel.class, "SetDataKeyBackupCommand was ", result ? "" : "not ", "successful");
            return command.getCommandResult();
        }

        @Override
        protected void done() {
            CommandResult result = null;
            try {
                result = verifySecurityAnswerWorker.get();
                Logger.log(AccountRecoverySecurityQuestionPanel.class, "VerifySecurityAnswerWorker doInBackground result = ", result);
                if (result.isSuccess()) {
                    dispose();
                    SimpleDialog.showSuccessDialog("", "Thank you for verifying your Security Question and Answer.");
                } else {
                    progressIndicatorOff();
                    setEnabled(true);
                    if (result.getErrorCode() == CommandResultCode.SECURITY_ANSWER_DOESNT_MATCH) {
                        securityQuestionErrorLabel.setText(Translation.securityAnswerNoMatch());
                    } else if (StringUtil.isBlank(result.getMessage())) {
                        securityQuestionErrorLabel.setText(Translation.securityAnswerNoMatch());
                    } else {
                        securityQuestionErrorLabel.setText(result.getMessage());
                    }
                }
            } catch (InterruptedException e) {
                Logger.log(AccountRecoverySecurityQuestionPanel.class, "Error in verifying security answer ", e);
                progressIndicatorOff();
                setEnabled(true);
                SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("IE.Alert.Error1"));

            } catch (ExecutionException e) {
                Logger.log(AccountRecoverySecurityQuestionPanel.class, "Error in verifying security answer ", e);
                progressIndicatorOff();
                setEnabled(true);
                SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("IE.Alert.Error1"));
            }
        }
    }

    private void progressIndicatorOff() {
        progressIndicator.setIcon(null);
    }

    private void progressIndicatorOn() {
        progressIndicator.setIcon(Icons.getProgressicon());
    }

    /**
     * Replaces the dialog's own setEnabled without calling super. Only the two buttons and the
     * answer field are toggled, and the window stays enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        skipButton.setEnabled(enabled);
        submitButton.setEnabled(enabled);
        securityAnswer2.setEnabled(enabled);

    }

}
