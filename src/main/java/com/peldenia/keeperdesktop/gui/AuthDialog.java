/*
 * Asks on the Swing event thread for a password when the session's stored one fails, and hands any
 * non-empty entry to the session's login command as the server password. The constructor builds
 * the panel once; getPassword shows it as a modal option dialog, repeating until the user enters
 * something or cancels. setPasswordDialog reads the same password field to re-key the local
 * encryption parameters and log in locally and on the server, so it only has a real password to
 * work with after getPassword has returned true. The firstDisplay and passwordEntered fields carry
 * state between these calls.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/*
 * When a password is not correct for the account on the client side,
 * require the input of the correct password and regenerate the encryption parameters with it
 */
public class AuthDialog {
    private JPasswordField passwordField;
    private JPanel dialogPanel;
    /**
     * Never reset, so only the first dialog this object shows gets the enter-password title; every
     * later one, including those from another getPassword call, shows the mismatch title.
     */
    private boolean firstDisplay = true;
    private JLabel passwordLabel;
    private JLabel header;
    private final KeeperSession session;
    private boolean passwordEntered;

    public AuthDialog(KeeperSession session) {
        this.session = session;
        
        createPasswordDialogPanel(session.getAccountId());
    }

    /**
     * Blocks the caller until the dialog loop ends, since invokeAndWait waits for it. Returns true
     * only once a non-empty password was stored on the login command; Cancel or closing the dialog
     * gives false, and exceptions from invokeAndWait are only logged.
     */
    public boolean getPassword() {
        // Cleared first so that success from an earlier call cannot skip the loop in
        // getNewPassword.
        passwordEntered = false;

        if (SwingUtilities.isEventDispatchThread()) {
            getNewPassword();
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run()
                    {
                        getNewPassword();
                    }
                });
            } catch (InvocationTargetException e) {
                Logger.log(AuthDialog.class, e);
            } catch (InterruptedException e) {
                Logger.log(AuthDialog.class, e);
            }
        }
        
        return passwordEntered;
    }

    private void getNewPassword() {
        passwordLabel.setText(Translation.get("secret2_header"));
        header.setText(Translation.get("KeeperProfile.wrongPassword"));

        while (!passwordEntered) {
            if (!displayPasswordDialog()) {
                break;
            } else {
                char[] enteredPassword = passwordField.getPassword();

                // An empty entry does not end the loop: the dialog is shown again, now with the
                // mismatch title.
                if (enteredPassword.length == 0) {
                    continue;
                }

                session.getLoginCommand().setServerPassword(enteredPassword);
                passwordEntered = true;
            }
        }
    }

    private boolean displayPasswordDialog() {
        String title;
        if (firstDisplay) {
            title = Translation.get("Login.enterpwd");
            firstDisplay = false;
        } else {
            title = Translation.get("PasswordDoesNotMatch");
        }

        Object[] options = new Object[]{Translation.get("OK"), Translation.get("Cancel")};
        int result = JOptionPane.showOptionDialog(MainFrame.getInstance(),
                dialogPanel,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                Icons.getQuestionicon(),
                options,
                null);

        // With custom options the result is the index of the chosen button, so OK at index 0
        // matches OK_OPTION (0); Cancel gives 1 and closing the window gives CLOSED_OPTION (-1),
        // both false.
        return result == JOptionPane.OK_OPTION;

    } // private boolean displayPasswordDialog() closes

    public void setPasswordDialog() {
        char[] enteredPassword = passwordField.getPassword();

        // Derives parameters for the entered password from the session's current master password
        // and parameters, and installs them before the logins below use the new password.
        EncryptionParams newEncryptionParams = BCEncryptionUtil.changeMasterPassword(enteredPassword, session.getMasterPassword(), session.getEncryptionParams());

        session.afterEncryptionParamsObtained(enteredPassword, newEncryptionParams, null, false);

        Logger.log(AuthDialog.class, "New password worked on server, changed local password to match, log in locally");

        LoginLogic.attemptLogin(session.getAccountId(), enteredPassword, true, null);
        session.getLoginCommand().logInToServer(enteredPassword);
        SimpleDialog.showSuccessDialog(Translation.get("Your_password_updated"), Translation.get("KeeperProfile.masterPasswordSet"));
    } // public void setPasswordDialog() closes

    private void createPasswordDialogPanel(String currentEmail) {
        dialogPanel = new JPanel(new GridBagLayout());
        header = UITools.newJLabel();
        JPanel headerPanel = new JPanel(new GridLayout(1, 1));
        headerPanel.add(header);
        passwordLabel = UITools.newJLabel(Translation.get("secret2_header"));
        
        passwordField = new JPasswordField("", 20);
        passwordField.setFont(Fonts.getDEFAULT());

        // Row 0 holds the header across both columns; the label and field leave gridy relative,
        // which places them beneath it in columns 0 and 1.
        final GridBagConstraints cons1 = new GridBagConstraints();
        cons1.gridx = 0;
        cons1.gridy = 0;
        cons1.gridwidth = 2;
        cons1.insets.bottom = 5;
        cons1.anchor = GridBagConstraints.WEST;
        dialogPanel.add(headerPanel, cons1);

        final GridBagConstraints cons2 = new GridBagConstraints();
        cons2.gridx = 0;
        cons2.anchor = GridBagConstraints.WEST;
        dialogPanel.add(passwordLabel, cons2);

        final GridBagConstraints cons3 = new GridBagConstraints();
        cons3.gridx = 1;
        cons3.anchor = GridBagConstraints.WEST;
        cons3.insets.left = 10;
        dialogPanel.add(passwordField, cons3);
    }
} // AuthDialog class closes
