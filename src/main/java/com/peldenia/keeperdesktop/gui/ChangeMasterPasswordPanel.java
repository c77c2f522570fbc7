/*
 * Modal dialog that lets the logged-in user replace the master password. Save and Enter in any of
 * the three password fields both run changePassword, which checks the input against the session's
 * master password, against itself and against the account's password rules, and shows the first
 * failure in a dialog. When every check passes, the form is disabled and a ConvertPasswordsTask is
 * handed to ThreadUtilities. Its updateUI either resets and hides the dialog and starts an
 * internet sync, or shows the failure in the generic error label and re-enables the form.
 * resetForm is the shared step that clears the fields after cancel or success.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.ChangeMasterPasswordLogic;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.MasterPasswordUtil;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChangeMasterPasswordPanel extends JDialog {
    private PasswordField currentPassword;
    private PasswordField newPassword;
    private PasswordField newPasswordRepeated;
    private StandardButton changePasswordButton;
    private StandardButton cancelButton;
    /**
     * The only error label the shown code fills with a real message, from
     * ConvertPasswordsTask.updateUI; changePassword blanks it at the start of every attempt.
     */
    private JLabel genericErrorLabel;
    private JLabel newPasswordErrorLabel;
    private JLabel currentPasswordErrorLabel;

    /**
     * The owner is the main frame and modal is true, so showing the dialog blocks input to the
     * main window until it is hidden again.
     */
    public ChangeMasterPasswordPanel() {
        super(MainFrame.getInstance(), "", true);
        setupUI();
        setResizable(false);
        setBackground(Color.WHITE);
    }

    /**
     * Clears and re-enables only the inputs and buttons; the error labels are left alone because
     * changePassword blanks them at the start of each attempt.
     */
    public void resetForm() {
        currentPassword.setText("");
        newPassword.setText("");
        newPasswordRepeated.setText("");
        currentPassword.setEnabled(true);
        newPassword.setEnabled(true);
        newPasswordRepeated.setEnabled(true);
        cancelButton.setEnabled(true);
        changePasswordButton.setEnabled(true);
    }

    public void setupUI() {
        // Wrapping the translated text in html lets the label break long titles over several lines
        // instead of widening the dialog.
        JLabel title = UITools.newJLabel("<html>" + Translation.get("Reset_Master_Password") + "</html>");
        title.setFont(Fonts.getHEADER_BOLD());
        title.setHorizontalAlignment(JLabel.CENTER);
        
        // A single space rather than an empty string keeps the label one text line high, so the
        // layout does not jump when a message is set later.
        currentPasswordErrorLabel = UITools.newJLabel(" ");
        currentPasswordErrorLabel.setFont(Fonts.getDEFAULT());
        currentPasswordErrorLabel.setForeground(Theme.getErrorColor());
        JPanel currentPasswordErrorPanel = UITools.getHorizontalPanel();
        currentPasswordErrorPanel.add(currentPasswordErrorLabel);
        currentPasswordErrorPanel.setBackground(Color.WHITE);
        currentPasswordErrorPanel.add(Box.createHorizontalGlue());
        
        newPasswordErrorLabel = UITools.newJLabel(" ");
        newPasswordErrorLabel.setFont(Fonts.getDEFAULT());
        newPasswordErrorLabel.setForeground(Theme.getErrorColor());
        JPanel newPasswordErrorPanel = UITools.getHorizontalPanel();
        newPasswordErrorPanel.add(newPasswordErrorLabel);
        newPasswordErrorPanel.add(Box.createHorizontalGlue());
        newPasswordErrorPanel.setBackground(Color.WHITE);
        
        genericErrorLabel = UITools.newJLabel(" ");
        genericErrorLabel.setFont(Fonts.getDEFAULT());
        genericErrorLabel.setForeground(Theme.getErrorColor());
        JPanel genericErrorPanel = UITools.getHorizontalPanel();
        genericErrorPanel.add(genericErrorLabel);
        genericErrorPanel.add(Box.createHorizontalGlue());
        genericErrorPanel.setBackground(Color.WHITE);

        JLabel passwordInstructionsLabel = UITools.newJLabel("<html>" + Translation.get("Password_help_text") + "</html>");
        passwordInstructionsLabel.setVerticalAlignment(JLabel.TOP);
        passwordInstructionsLabel.setFont(Fonts.getDEFAULT());
        JPanel passwordInstructionPanel = UITools.getHorizontalPanel();
        passwordInstructionPanel.add(passwordInstructionsLabel);
        // The fixed 520 by 100 size gives the html text a width to wrap at; without it the label
        // would size itself to one long line.
        UITools.setSize(passwordInstructionsLabel, 520, 100);
        passwordInstructionPanel.setBackground(Color.WHITE);
        
        changePasswordButton = UITools.getStandardLongButton("Save",null);
        changePasswordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                changePassword();
            }
        });
        
        // Cancel resets before hiding because the dialog is only hidden, not disposed, and the
        // same instance may be shown again with the old input still in it.
        cancelButton = UITools.getStandardLongButton("Cancel",null);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resetForm();
                setVisible(false);
            }
        });
        currentPassword = new PasswordField(Translation.get("ChangeMasterPassword.currentPassword.label"),"", false,true,true,false);
        currentPassword.setEditable(true); 
        currentPassword.getTextField().setShowCapsWarning(true);
        currentPassword.getLabel().setFont(Fonts.getDEFAULT());
        currentPassword.getLabel().setForeground(Color.BLACK);
        
        newPassword = new PasswordField(Translation.get("Please_choose_master_password"),"", false,true,true,false);
        newPassword.setEditable(true);
        newPassword.getTextField().setShowCapsWarning(true);
        newPassword.getLabel().setFont(Fonts.getDEFAULT());
        newPassword.getLabel().setForeground(Color.BLACK);
        
        newPasswordRepeated = new PasswordField(Translation.get("Please_reenter_password"),"", false,true,true,false);
        newPasswordRepeated.setEditable(true);
        newPasswordRepeated.getTextField().setShowCapsWarning(true);
        newPasswordRepeated.getLabel().setFont(Fonts.getDEFAULT());
        newPasswordRepeated.getLabel().setForeground(Color.BLACK);

    // A JTextField fires its ActionListeners when Enter is pressed, so this one shared listener
    // turns Enter in any password field into the same submit as the Save button.
    ActionListener enterActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                changePassword();
            }
        };

        currentPassword.getTextField().addActionListener(enterActionListener);
        newPassword.getTextField().addActionListener(enterActionListener);
        newPasswordRepeated.getTextField().addActionListener(enterActionListener);
            
        // Runs each time the dialog becomes visible, not only the first time, so every opening
        // starts with the cursor in the current-password field.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                currentPassword.requestFocusInWindow();
            }
        });

        // Components stack top to bottom in this order; each error panel sits directly under the
        // field it belongs to, and the generic one sits above the buttons.
        JPanel panel = UITools.getPopUpPanel();
        panel.add(UITools.box(title));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.box(currentPassword));
        panel.add(UITools.createVerticalStrut(5));
        panel.add(currentPasswordErrorPanel);
        panel.add(UITools.createVerticalStrut(5));
        panel.add(UITools.box(newPassword));
        panel.add(UITools.createVerticalStrut(5));
        panel.add(newPasswordErrorPanel);
        panel.add(UITools.createVerticalStrut(5));
        panel.add(UITools.box(newPasswordRepeated));
        panel.add(UITools.createVerticalStrut(5));
        panel.add(genericErrorPanel);
        panel.add(UITools.createVerticalStrut(5));
        panel.add(UITools.centerComponents(20,cancelButton,changePasswordButton));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(passwordInstructionPanel);
        panel.setBorder(UITools.createBorder(40,40,40,40));
        add(panel);
        // pack must come before setLocationRelativeTo, because centring over the main frame needs
        // the dialog's final size.
        pack();
        setLocationRelativeTo(MainFrame.getInstance());
    }

    /**
     * Clears old messages, then applies the checks in a fixed order and reports only the first
     * failure. For example, with a correct current password, new "abc1" and repeat "abd1", the
     * second branch shows the mismatch dialog and the rule check is never reported.
     */
    private void changePassword() {
        newPasswordErrorLabel.setText(" ");
        currentPasswordErrorLabel.setText(" ");
        genericErrorLabel.setText(" ");

        // Password rules come from the login response's settings, with the account info's settings
        // as the fallback; if neither has a settings object, null is passed on to
        // validatePassword.
        JSONObject accountSettings = LoginLogic.getSession().getLoginCommand().getResponse().optJSONObject("settings");

        if (accountSettings == null) {
            accountSettings = LoginLogic.getSession().getAccountInfo().optJSONObject("settings");
        }

        // Computed before any branch runs, although it is used only when the first three checks
        // pass; an empty string means the new password meets every rule.
        String validationRules = MasterPasswordUtil.validatePassword(accountSettings, newPassword.getText());

        // Arrays.equals compares the char arrays element by element, so the check never has to
        // build a String from the password.
        if (!Arrays.equals(currentPassword.getPassword(),LoginLogic.getSession().getMasterPassword())) {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Incorrect_password"));
        } else if (!Arrays.equals(newPassword.getPassword(), newPasswordRepeated.getPassword())) {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Mpwd.pwdsdontmatch").replace("XXX", String.valueOf(6)));
        } else if (Arrays.equals(currentPassword.getPassword(), newPassword.getPassword())) {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("recovery_choosemasterpass"));
        } else if (!validationRules.isEmpty()) {
            Logger.log(ChangeMasterPasswordPanel.class, "Validation failed for the password... ");

            setEnabled(true);
            SimpleDialog.showPasswordErrorDialog(validationRules);
            // Focus goes back to the new-password field so the user can type a compliant password
            // straight away.
            newPassword.getTextField().requestFocusInWindow();
        } else {
            // Locking every input and both buttons keeps the fields from changing, and stops a
            // second submit, while the task reads them; updateUI unlocks them on failure, and
            // resetForm does it on success.
            currentPassword.setEnabled(false);
            newPassword.setEnabled(false);
            newPasswordRepeated.setEnabled(false);
            cancelButton.setEnabled(false);
            changePasswordButton.setEnabled(false);

            ThreadUtilities.execute(new ConvertPasswordsTask());
        }
    }

    /**
     * Background job that changes the master password through ChangeMasterPasswordLogic and then
     * updates this dialog from the outcome; the session, the name and the Status given to Worker
     * identify the job.
     */
    class ConvertPasswordsTask extends Worker {
        ChangeMasterPasswordLogic mpl = new ChangeMasterPasswordLogic();

        public ConvertPasswordsTask() {
            super(LoginLogic.getSession(), true, "ChangeMasterPassword", new Status("master_password", true));
        }

        /**
         * Reads the new and repeated passwords from the outer dialog's fields, which stay disabled
         * and so unchanged while the task runs.
         */
        public void dowork() {
            mpl.changeMasterPassword(newPassword.getPassword(), newPasswordRepeated.getPassword());
        }

        /**
         * Counts as success only when the worker status is OK and the command result, read through
         * a static getter on ChangeMasterPasswordLogic rather than from mpl, also reports success.
         */
        public void updateUI() {
            boolean result = false;
            if (Status.Condition.OK.equals(getStatus().getCondition())) {
                result = mpl!=null && ChangeMasterPasswordLogic.getCommandResult().isSuccess();
            }
            
            if (result) { //resetMasterPassword success
                Logger.log(null, "Password reset completed");
                resetForm();
                SimpleDialog.showSuccessDialog(Translation.get("Success"),
                                         Translation.get("KeeperProfile.masterPasswordSet"));
                // After success, an internet sync runs for the session.
                InternetSyncTask.sync(false, false, LoginLogic.getSession());
                setVisible(false);
            } else {
                String errorMessage;
                if (mpl == null) {
                    mpl = new ChangeMasterPasswordLogic();
                    errorMessage = "Error changing master password";
                } else {
                    // On failure, the text shown to the user is the command result's message.
                    errorMessage = ChangeMasterPasswordLogic.getCommandResult().getMessage();
                }
                Logger.log(null, "Error: " + errorMessage );
                // Html lets a long message wrap inside the label instead of being cut off.
                errorMessage = wrapInHtml(errorMessage);
                genericErrorLabel.setText(errorMessage);
                currentPassword.setEnabled(true);
                newPassword.setEnabled(true);
                newPasswordRepeated.setEnabled(true);
                cancelButton.setEnabled(true);
                changePasswordButton.setEnabled(true);
                // Forces the condition to ERROR, so a run whose status was OK but whose command
                // failed is still recorded as an error.
                getStatus().setCondition(Status.Condition.ERROR);
            }
            // Both branches end with the status marked FINISHED.
            getStatus().setState(Status.State.FINISHED);
        }

        /**
         * Adds html tags only when they are missing: "Bad code" becomes "<html>Bad code</html>",
         * and text that already starts with "<html>" is returned as is.
         */
        private String wrapInHtml(String message) {
            if(message.startsWith("<html>")) {
                return message;
            }
            return "<html>" + message + "</html>";
        }
    }
}
