/*
 * Collects a new master password twice after account recovery and replaces the account's master
 * password with it. show() loads the session and the server responses and swaps this panel's host
 * components. Proceed checks the two entries, then runs the change on a Worker. The Worker unwraps
 * the data key if needed, re-wraps it under the new password, and sends the new verifier and
 * params. On success it logs in again with the new password. Cancel and a successful login both
 * undo the component swap that show() performed.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.InputFieldPassword;
import com.peldenia.keeperdesktop.server.clientencryption.ChangeMasterPasswordCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.MasterPasswordUtil;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.util.URLSafeBase64;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.bouncycastle.util.Arrays;

/**
 * WINDOW FOR SUBMITTING A NEW MASTER PASSWORD AFTER ENTERING RECOVERY CODE.
 */
public class PasswordReset2Panel extends JPanel {

    /**
     * White at alpha 200 of 255, painted by paintComponent as a translucent rounded card because
     * the panel itself is non-opaque.
     */
    private static final Color BACKGROUNDCOLOR = new Color(255, 255, 255, 200);

    private JLabel passwordResetTitle, chooseNewPasswordMessage;
    private InputFieldPassword newMasterPassword2ndEntry;
    private InputFieldPassword newMasterPassword;
    private StandardButton proceedButton, cancelButton;

    /**
     * Set only by show(), so show() must run before either button is clicked or currentSession is
     * still null.
     */
    private KeeperSession currentSession;
    /**
     * Server reply that supplies the session token and, when the session has no data key, the
     * "keys" object holding the encoded encryption params.
     */
    private JSONObject response;
    private JSONObject passwordRulesResponse;

    /**
     * show() makes showComponent visible and hides hideComponent; cancel and a successful login
     * reverse both.
     */
    private final JComponent hideComponent, showComponent;

    public void show(KeeperSession session, JSONObject response, JSONObject passwordRulesResponse) {
        // Falls back to the main response when no separate rules reply is given, so validation
        // always has an object to read.
        this.passwordRulesResponse = passwordRulesResponse == null ? response : passwordRulesResponse;
        this.response = response;
        currentSession = session;
        // Both entries are cleared on every show, so a reopened panel never carries over a
        // previous attempt.
        newMasterPassword.setText("");
        newMasterPassword2ndEntry.setText("");
        showComponent.setVisible(true);
        hideComponent.setVisible(false);        

    }

    public PasswordReset2Panel(final JComponent hideComponent, final JComponent showComponent) {
        this.hideComponent = hideComponent;
        this.showComponent = showComponent;

        // Non-opaque so Swing skips its own background fill and only the rounded shape from
        // paintComponent is visible.
        setOpaque(false);

        passwordResetTitle = UITools.newJLabel();
        passwordResetTitle.setFont(Fonts.getNormal22());
        chooseNewPasswordMessage = UITools.newJLabel();
        chooseNewPasswordMessage.setFont(Fonts.getNormal(16));
        newMasterPassword2ndEntry = new InputFieldPassword("Re_enter_password", null);
        newMasterPassword2ndEntry.setEditable(true);
        newMasterPassword = new InputFieldPassword("master_password", null);
        newMasterPassword.setEditable(true);

        // Checks run in order: entries match, new password differs from the current one, rule
        // check passes; only the first failing check shows a dialog.
        proceedButton = new StandardButton(true, "Backup1.Proceed", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An empty string from the rule check means the password passed; any other text is
                // shown to the user as the failure reason.
                final String validationRules = MasterPasswordUtil.validatePassword(passwordRulesResponse , newMasterPassword.getText());
                if (!org.bouncycastle.util.Arrays.areEqual(newMasterPassword.getPassword(), newMasterPassword2ndEntry.getPassword())) {
                    SimpleDialog.showTranslateErrorDialog("titleError", "The_passwords_do_not_match");
                    newMasterPassword.getTextField().requestFocusInWindow();
                }
                else if (org.bouncycastle.util.Arrays.areEqual(newMasterPassword.getPassword(), currentSession.getMasterPassword())) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"),Translation.get("recovery_choosemasterpass"));
                }
                else if (!validationRules.isEmpty()) {
                    Logger.log(PasswordReset2Panel.class, "Validation failed for the password... ");
                    PasswordReset2Panel.this.setEnabled(true);
                    SimpleDialog.showPasswordErrorDialog(validationRules);
                    newMasterPassword.getTextField().requestFocusInWindow();
                }
                else {
                    // All four controls are disabled while the change runs, so a second click
                    // cannot start a second Worker.
                    proceedButton.setEnabled(false);
                    cancelButton.setEnabled(false);
                    newMasterPassword.setEnabled(false);
                    newMasterPassword2ndEntry.setEnabled(false);

                    ThreadUtilities.execute(new Worker(currentSession, false, "ChangeMasterPassword", null) {

                        // Re-enables the same four controls through a Runnable handed to
                        // ThreadUtilities.requiresSwingThread, since dowork runs off the click
                        // handler.
                        private void enableButtons() {
                            ThreadUtilities.requiresSwingThread(false, new Runnable() {
                                public void run() {
                                proceedButton.setEnabled(true);
                                cancelButton.setEnabled(true);
                                newMasterPassword.setEnabled(true);
                                newMasterPassword2ndEntry.setEnabled(true);
                                }
                            });
                        }

                        public void dowork() {
                            //create new auth verifier and encrypted data key with the new password
                            PasswordBasedKeyDerivationFunction pbkdf2 = new PasswordBasedKeyDerivationFunction();
                            // A new salt per change means the re-wrapped data key and the new
                            // params never reuse the old salt.
                            byte[] salt = BCEncryptionUtil.generateSalt();
                            // The new master password is wrapped with a fresh random salt and the
                            // client's iteration count; the params and verifier below use the same
                            // count, or the stored params will not match the key or verifier.
                            BCPasswordBasedEncrypter passwordBasedEncrypter = new BCPasswordBasedEncrypter(newMasterPassword.getPassword(), salt, EncryptionConstants.PBKDF2_ITERATIONS, pbkdf2);
                            // session here is the Worker's own field; a missing data key means it
                            // must be recovered from the server response before it can be
                            // re-wrapped.
                            byte[] dataKey = session.getDataKey();
                            if (dataKey == null) {
                                try {
                                    JSONObject keys = response.getJSONObject("keys");
                                    // The params arrive URL-safe Base64 encoded and are parsed
                                    // into salt, iteration count and encrypted data key.
                                    byte[] encryptionParam = URLSafeBase64.decode(keys.getString("encryption_params"));
                                    EncryptionParams encryptionParams = null;

                                    if (encryptionParam != null && encryptionParam.length > 0) {

                                        encryptionParams = new EncryptionParams(encryptionParam);
                                    }
                                    // The old wrapping used the login command's server password
                                    // with the stored salt and iterations, so decrypting needs
                                    // those exact values.
                                    BCPasswordBasedEncrypter passwordEncrypter = new BCPasswordBasedEncrypter(session.getLoginCommand().getServerPassword(),
                                            encryptionParams.getSalt(),
                                            encryptionParams.getIterations());
                                    dataKey = passwordEncrypter.decryptDataKey(encryptionParams.getEncryptedDataKey());
                                    // Tells the session about the recovered params and the new
                                    // encrypter before the change is sent; any failure in this
                                    // block shows an error, restores the controls and stops the
                                    // change.
                                    session.afterEncryptionParamsObtained(session.getLoginCommand().getServerPassword(), encryptionParams, passwordBasedEncrypter,false);
                                }
                                catch (Exception e) {
                                    Logger.log(PasswordReset2Panel.class, "error retrieving the keys ",e);
                                    SimpleDialog.showTranslateErrorDialog("titleError", "IE.Alert.Error1");
                                    enableButtons();
                                    return;
                                }
                            }
                            // The same data key is wrapped again under the new password, so data
                            // encrypted with it stays readable.
                            byte[] encryptedKey = passwordBasedEncrypter.encryptDataKey(dataKey);
                            // The new params bundle the iteration count, the new salt and the
                            // re-wrapped key, in the form later logins unwrap.
                            EncryptionParams newParams = new EncryptionParams(EncryptionConstants.PBKDF2_ITERATIONS, salt, encryptedKey);
                            AuthVerifier newAuthVerifier = AuthVerifier.createAuthVerifier(EncryptionConstants.PBKDF2_ITERATIONS, newMasterPassword.getPassword(), pbkdf2);
                            // The command is sent under the token from the recovery response;
                            // optString returns a default instead of throwing when the key is
                            // missing.
                            session.getLoginCommand().setSessionToken(response.optString("session_token"));
                            ChangeMasterPasswordCommand cmpc = new ChangeMasterPasswordCommand(session, newAuthVerifier, newParams);
                            cmpc.send();

                            // Controls come back right after the send, whether it succeeded or
                            // not, before any re-login starts.
                            enableButtons();

                            if (cmpc.getCommandResult().isSuccess()) {
                                //if the database is open, log into it with the new master password
                                //and then log the session out
                                if (session != null && session.getDatabase() != null) {
                                    session.afterEncryptionParamsObtained(newMasterPassword.getPassword(), newParams, passwordBasedEncrypter, false);
                                    session.getDatabase().databaseLogin(newMasterPassword.getPassword(), newParams, passwordBasedEncrypter);
                                    session.logout();
                                }
                                //clear the two-factor token if it exists
                                if (session != null && session.getLoginCommand() != null && session.getLoginCommand().getTwoFactorAuthenticationToken() != null) {
                                    session.getLoginCommand().setTwoFactorAuthenticationToken(null);
                                }
                                // Logs in again from scratch with the account id and the new
                                // password; the callback decides whether the panel closes.
                                LoginLogic.attemptLogin(session.getAccountId(), newMasterPassword.getPassword(), true, new LoginLogic.LoginCallBack() {
                                    public void done(boolean loginSuccess, String message) {
                                        enableButtons();
                                        // On success the panel swap from show() is reversed, the
                                        // main window logs in, and a dialog confirms the reset.
                                        if (loginSuccess) {
                                            showComponent.setVisible(false);
                                            hideComponent.setVisible(true);
                                            MainFrame.login();
                                            SimpleDialog.showDialog(Icons.getSuccessicon(), "recovery_password_restored", "recovery_device_connection_info", "recovery_understand");
                                        }
                                        else {
                                            SimpleDialog.showTranslateErrorDialog("titleError", "IE.Alert.Error1");
                                            newMasterPassword.getTextField().requestFocusInWindow();
                                        }
                                    }
                                });
                            }
                            else {
                                // A failed change keeps the panel open with focus on the first
                                // field so the user can retry.
                                SimpleDialog.showTranslateErrorDialog("titleError", "IE.Alert.Error1");
                                newMasterPassword.getTextField().requestFocusInWindow();
                                enableButtons();
                            }

                        }
                    });
                }

            }
        });

        cancelButton = new StandardButton(true, "Cancel", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancelling ends the current session before the panel swap is reversed.
                currentSession.logout();
                showComponent.setVisible(false);
                hideComponent.setVisible(true);
            }
        });
        JPanel buttonBox = new JPanel();
        buttonBox.setOpaque(false);
        // One row, two equal columns: cancel on the left, proceed on the right, with a gap of 10
        // scaled by Global.scale.
        GridLayout layout = new GridLayout(1, 2);
        layout.setHgap(Global.scale(10));
        buttonBox.setLayout(layout);
        buttonBox.add(cancelButton);
        buttonBox.add(proceedButton);
        proceedButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        proceedButton.setNormalColors(new Color(31, 163, 1), new Color(38, 206, 0), new Color(38, 206, 0));
        proceedButton.setRollOverColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        proceedButton.setPressedColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        proceedButton.setForeground(Color.WHITE);
        proceedButton.setFont(Fonts.getHEADER_BOLD());
        proceedButton.setHeight(39);
        cancelButton.setFont(Fonts.getHEADER_BOLD());
        cancelButton.setForeground(Color.WHITE);
        cancelButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        cancelButton.setNormalColors(new Color(180, 180, 180), new Color(198, 198, 198), new Color(198, 198, 198));
        cancelButton.setRollOverColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        cancelButton.setPressedColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        cancelButton.setForeground(new Color(89, 89, 89));
        cancelButton.setHeight(39);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(UITools.hcenter(passwordResetTitle));
        add(UITools.createVerticalStrut(20));
        add(UITools.box(chooseNewPasswordMessage));
        add(UITools.createVerticalStrut(20));
        add(UITools.box(newMasterPassword));
        add(UITools.createVerticalStrut(20));
        add(UITools.box(newMasterPassword2ndEntry));
        add(UITools.createVerticalStrut(20));
        add(buttonBox);

        // Fills the labels and buttons once at build time; the same method is called again later
        // to apply language or color changes.
        refreshLanguageAndColors();

        setBorder(UITools.createBorder(20, 25, 20, 25));
        setBackground(Color.WHITE);
        // Fixes the panel width at 378 before layout.
        UITools.setWidth(this, 378);

        KeyListener keyListener = new KeyListener() {
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\u001b') {
                    e.consume();
                    cancelButton.doClick();
                }
                else if (e.getKeyChar() == '\n') {
                    e.consume();
                    proceedButton.doClick();
                }
            }

            public void keyReleased(KeyEvent e) {
                 //  not needed
            }

            public void keyPressed(KeyEvent e) {
                 //  not needed
            }
        };
        // The listener is attached to both password fields, so either key works from whichever
        // field has focus.
        newMasterPassword2ndEntry.getTextField().addKeyListener(keyListener);
        newMasterPassword.getTextField().addKeyListener(keyListener);

        // Each time the panel becomes visible, focus moves to the first password field.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                newMasterPassword.requestFocusInWindow();
            }
        });
    }

    public void refreshLanguageAndColors() {
        passwordResetTitle.setText(Translation.get("recovery_password_reset"));
        // The message is wrapped in centered HTML so the label can break it over several centered
        // lines.
        chooseNewPasswordMessage.setText(UITools.html("recovery_choosemasterpass", "<center>", "</center>"));
        newMasterPassword2ndEntry.refreshWindowColorsAndLanguage();
        newMasterPassword.refreshWindowColorsAndLanguage();
        proceedButton.refreshWindowColorsAndLanguage();
        cancelButton.refreshWindowColorsAndLanguage();
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(BACKGROUNDCOLOR);
        // Width and height minus 1 keep the right and bottom edges inside the component, e.g. a
        // 378-wide panel fills 377 pixels; 10 and 10 are the corner arc sizes.
        g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
    }
}
