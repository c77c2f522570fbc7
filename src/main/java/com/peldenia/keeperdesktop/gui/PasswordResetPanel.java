/*
 * Drives the first step of an account password reset: the user answers their security question and
 * enters an emailed verification code, plus a two-factor code when the server asks for one.
 * Proceed validates the inputs, then a background worker requests the encrypted data key backup
 * and a pre-register response. It derives the data key from the answer and decrypts the RSA
 * private key from the backup. Its updateUI step then hands the session and both responses to the
 * final reset panel, reports an error, or returns to the previous view. The panel shares email,
 * user and the input fields between show(), the button listeners and the two resend links.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.RSAEncryptionUtil;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.User;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.InputFieldPassword;
import com.peldenia.keeperdesktop.gui.fields.InputFieldText;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.command.GetDataKeyBackupCommand;
import com.peldenia.keeperdesktop.server.command.PreRegisterCommand;
import com.peldenia.keeperdesktop.server.command.SendKeyVerificationCodeCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.util.URLSafeBase64;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PasswordResetPanel extends JPanel {
    /**
     * Holds the busy icon that setEnabled sets and clears; the single space gives the label a
     * height even when no icon is shown, so the layout does not jump.
     */
    private JLabel progressIndicator = UITools.newJLabel(" ");
    /**
     * White with alpha 200 of 255, so the rounded fill in paintComponent is slightly see-through;
     * the panel itself is non-opaque.
     */
    private static final Color BACKGROUNDCOLOR = new Color(255, 255, 255, 200);

    private JLabel passwordResetTitle;
    private JLabel securityQuestionMessage;
    private JLabel securityQuestion;
    private JLabel verificationMessage;
    private JLabel totpMessage;
    private JLabel resendVerificationCodeLink;
    private JLabel resendTotpLink;
    private InputFieldPassword securityAnswerField;
    private InputFieldText verificationCodeField;
    private InputFieldText totpField;
    private JPanel totpBox;
    private StandardButton proceedButton;
    private StandardButton cancelButton;

    /**
     * show() makes hideComponent invisible and showComponent visible; Cancel and the give-up path
     * of the worker reverse both, so the two always toggle together.
     */
    private final JComponent hideComponent;
    private final JComponent showComponent;

    /**
     * Receives the session plus the backup and pre-register responses only after both the data key
     * and the private key were decrypted.
     */
    private final PasswordReset2Panel finalResetPanel;

    /**
     * Set by show() and read by both workers and by refreshLanguageAndColors; a failed resend of
     * the email code sets user to null, after which the question label is no longer updated.
     */
    private String email;
    private User user;


    /**
     * Builds every child before refreshLanguageAndColors runs at the end, because that method sets
     * fonts and text on all of them, including the TOTP widgets.
     */
    public PasswordResetPanel(JComponent hideComponent, JComponent showComponent, PasswordReset2Panel finalResetPanel) {
        this.hideComponent = hideComponent;
        this.showComponent = showComponent;
        this.finalResetPanel = finalResetPanel;

        setOpaque(false);

        passwordResetTitle = UITools.newJLabel();

        securityQuestionMessage = UITools.newJLabel();
        securityQuestion = UITools.newJLabel();
        verificationMessage = UITools.newJLabel();
        setupResendVerificationCodeLink();

        verificationCodeField = new InputFieldText("recovery_verification_code");
        verificationCodeField.setEditable(true);

        securityAnswerField = new InputFieldPassword("NewSecurityAnswer.label", null);
        securityAnswerField.setEditable(true);

        // Creates totpBox, totpMessage, totpField and resendTotpLink; it already adds totpBox
        // here, but Swing removes a component from its parent before re-adding it, so the later
        // add(totpBox) decides its final position.
        setupTotpPanel();

        proceedButton = new StandardButton(true);
        cancelButton = new StandardButton(true);

        JPanel buttonBox = new JPanel();
        buttonBox.setOpaque(false);

        // One row, two columns: Cancel on the left, Proceed on the right, with a gap scaled by
        // Global.scale.
        GridLayout layout = new GridLayout(1, 2);
        layout.setHgap(Global.scale(10));
        buttonBox.setLayout(layout);
        buttonBox.add(cancelButton);
        buttonBox.add(proceedButton);

        proceedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The answer is checked before the code, so with both empty only the answer error
                // appears; the TOTP field is never checked and may be sent empty.
                if (securityAnswerField.getPassword().length == 0) {
                    SimpleDialog.showTranslateErrorDialog("titleError", "ExistingSecurityAnswer.error");
                    securityAnswerField.getTextField().requestFocusInWindow();
                } else if (verificationCodeField.getText().length() == 0) {
                    SimpleDialog.showTranslateErrorDialog("titleError", "Please_fill_out_restore_fields_code");
                    verificationCodeField.getTextField().requestFocusInWindow();
                } else {
                    // The answer is captured here, on the click, while the code and TOTP texts are
                    // read later inside dowork.
                    final SecurityQuestionAnswer sqa = new SecurityQuestionAnswer(user, securityAnswerField.getPassword());

                    // Disables the inputs and shows the busy icon; each branch of updateUI calls
                    // setEnabled(true) again.
                    setEnabled(false);
                    ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "GetDataKeyBackup", null) {

                        // These fields are filled by dowork and read by updateUI, which picks its
                        // branch from which of them are non-null.
                        byte[] dataKey;
                        JSONObject response;
                        JSONObject preRegisterResponse;
                        RSAPrivateCrtKeySpec privateKey;
                        EncryptionParams params = null;
                        // Stays -1 when no error dialog was shown; updateUI treats 0 as giving up
                        // and leaves the panel, any other value keeps it open.
                        int errorDialogResult = -1;

                        public void dowork() {
                            // The backup request carries the email, the hashed answer, the emailed
                            // code and the TOTP text; the pre-register request asks for the
                            // account's "security" data.
                            final GetDataKeyBackupCommand getKey = new GetDataKeyBackupCommand(LoginLogic.getSession(),
                                    new KeeperService(LoginLogic.getSession()), email, sqa.getHash(), verificationCodeField.getText(), totpField.getText());
                            final PreRegisterCommand regCommand = new PreRegisterCommand(new KeeperService(LoginLogic.getSession()),
                                    LoginLogic.getSession().getAccountId(), new String[]{"security"});

                            try {
                                // send() returns the encryption params, or null when the server
                                // refuses; if it throws, regCommand is never sent and params stays
                                // null. If regCommand throws instead, params is set but both
                                // responses stay null.
                                params = getKey.send();
                                regCommand.send();
                                response = getKey.getResponse();
                                preRegisterResponse = regCommand.getResponse();
                            } catch (JSONServiceException e) {
                                Logger.log(PasswordResetPanel.class, "JSON Error during execution of GetDataKeyBackupCommand : " + e);
                            }

                            if (params == null) {
                                // The server wants a second factor: the TOTP box is revealed so
                                // the user can type the code and press Proceed again, which then
                                // sends totpField's text with the request.
                                if (getKey.getCommandResult().getErrorCode().equals(CommandResultCode.TWOFA_NEED_TOTP)) {
                                    JSONObject response = getKey.getResponse();
                                    if (response != null) {
                                        try {
                                            // getString throws when "channel" is missing; the
                                            // error is logged and the box is still shown with
                                            // whatever message it already had.
                                            String channel = response.getString("channel");
                                            if (channel != null) {
                                                // The channel string itself becomes the translation
                                                // key for the message above the TOTP field.
                                                setTotpChannelContext(channel);
                                            }
                                        } catch (JSONException e) {
                                            Logger.log(PasswordResetPanel.class, "Error. Expected 2FA 'channel' in JSON. " + response.toString());
                                        }

                                        totpBox.setVisible(true);
                                        revalidate();
                                    }
                                } else {
                                    // Any other refusal shows the server's message with Cancel and
                                    // TryAgain choices; the choice is kept for updateUI.
                                    errorDialogResult = SimpleDialog.showBadDialog(Icons.getAlerticon(), 400,"dna_verification_failed", getKey.getCommandResult().getMessage(), "Cancel", "TryAgain");
                                    securityAnswerField.getTextField().requestFocusInWindow();
                                }

                            } else {
                                // The session is initialised from the normalized answer before the
                                // data key is decrypted, and again from the raw answer below when
                                // the normalized one does not open the backup.
                                LoginLogic.getSession().afterEncryptionParamsObtained(sqa.getNormalizedAnswer(), params, new BCPasswordBasedEncrypter(sqa.getNormalizedAnswer(), params.getSalt(), params.getIterations()), true);
                                // Once the server accepted the answer and code, the stored
                                // "retries" setting is reset to 0.
                                LoginLogic.getSession().getDatabase().setIntSetting("retries", 0);
                                // decryptDataKey returns null when the key derived from salt and
                                // iterations does not open the backup, which triggers the
                                // raw-answer attempt below.
                                dataKey = new BCPasswordBasedEncrypter(sqa.getNormalizedAnswer(), params.getSalt(), params.getIterations()).decryptDataKey(params.getEncryptedDataKey());
                                if (dataKey == null) {
                                    // On this second attempt the session gets a null encrypter
                                    // instead of a BCPasswordBasedEncrypter.
                                    LoginLogic.getSession().afterEncryptionParamsObtained(securityAnswerField.getPassword(), params, null, true);
                                    dataKey = new BCPasswordBasedEncrypter(securityAnswerField.getPassword(), params.getSalt(), params.getIterations()).decryptDataKey(params.getEncryptedDataKey());
                                    Logger.log(PasswordResetPanel.class, "trying not normalized password, decryption " + (dataKey == null ? "did not work" : "succeeded"));
                                }
                                try {
                                    // The data key decrypts the base64 "encrypted_private_key"
                                    // from the backup response; only a JSONException is caught,
                                    // and privateKey then stays null.
                                    privateKey = RSAEncryptionUtil.convertToPrivateKey(new BCStrongEncrypter(dataKey).decrypt(URLSafeBase64.decode(getKey.getResponse().getString("encrypted_private_key"))));
                                } catch (JSONException e) {
                                    Logger.log(PasswordResetPanel.class, "unable to decrypt private key.", e);
                                }
                            }
                        }

                        // Decision: no params and Cancel chosen returns to the previous view; no
                        // params otherwise leaves the panel open, maybe with the TOTP box shown;
                        // both keys present hands off; params without keys shows a generic error.
                        public void updateUI() {
                            if (params == null && errorDialogResult == 0) {
                                totpBox.setVisible(false);
                                setEnabled(true);
                                hideComponent.setVisible(true);
                                showComponent.setVisible(false);
                            } else {
                                setEnabled(true);
                                if (dataKey != null && privateKey != null) {
                                    totpBox.setVisible(false);
                                    showComponent.setVisible(false);
                                    // hideComponent stays hidden here, so after the hand-off only
                                    // the final reset panel is meant to be on screen.
                                    finalResetPanel.show(LoginLogic.getSession(), response, preRegisterResponse);
                                } else if (params != null) {
                                    SimpleDialog.showTranslateErrorDialog("titleError", "IE.Alert.Error1");
                                    securityAnswerField.getTextField().requestFocusInWindow();
                                }
                            }
                        }
                    });
                }
            }
        });

        // Green colour triples for normal, hover and pressed states; the last two triples are
        // identical.
        proceedButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        proceedButton.setNormalColors(new Color(31, 163, 1), new Color(38, 206, 0), new Color(38, 206, 0));
        proceedButton.setRollOverColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        proceedButton.setPressedColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        proceedButton.setForeground(Color.WHITE);
        proceedButton.setFont(Fonts.getHEADER_BOLD());
        proceedButton.setHeight(39);
        // Also hides the TOTP box, so the next show() starts without it even though show() itself
        // does not touch totpBox.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hideComponent.setVisible(true);
                showComponent.setVisible(false);
                totpBox.setVisible(false);
            }
        });
        cancelButton.setFont(Fonts.getHEADER_BOLD());
        cancelButton.setForeground(Color.WHITE);
        cancelButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        cancelButton.setNormalColors(new Color(180, 180, 180), new Color(198, 198, 198), new Color(198, 198, 198));
        cancelButton.setRollOverColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        cancelButton.setPressedColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        // This overrides the white foreground set three lines above, so the Cancel text is drawn
        // in dark grey.
        cancelButton.setForeground(new Color(89, 89, 89));
        cancelButton.setHeight(39);
        // keyTyped compares characters: VK_ESCAPE and VK_ENTER equal the ESC and newline
        // characters, so the key codes work as chars. Consuming the event keeps the field from
        // handling the key, and doClick goes through the same listeners and validation as a mouse
        // click. A disabled button's model ignores the press, so Enter does nothing while a worker
        // runs.
        KeyListener keyListener = new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                if(e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                    e.consume();
                    cancelButton.doClick();
                } else if(e.getKeyChar() == KeyEvent.VK_ENTER) {
                    e.consume();
                    proceedButton.doClick();
                }
            }
            @Override
            public void keyReleased(KeyEvent e) {}
            @Override
            public void keyPressed(KeyEvent e) {}
        };
        // Only these two fields get the listener; Enter or Escape typed in totpField has no
        // effect.
        securityAnswerField.getTextField().addKeyListener(keyListener);
        verificationCodeField.getTextField().addKeyListener(keyListener);
        // Stacked vertically in screen order: title, question, answer, code with resend link, TOTP
        // box, buttons, then the busy indicator.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(UITools.hcenter(passwordResetTitle));
        add(UITools.createVerticalStrut(20));
        add(UITools.box(securityQuestionMessage));
        add(UITools.box(securityQuestion));
        add(UITools.createVerticalStrut(10));
        add(UITools.box(securityAnswerField));
        add(UITools.createVerticalStrut(20));
        add(UITools.box(verificationMessage));
        add(UITools.createVerticalStrut(10));
        add(UITools.box(verificationCodeField));
        add(UITools.createVerticalStrut(5));
        add(UITools.left(resendVerificationCodeLink));
        add(UITools.createVerticalStrut(15));
        add(totpBox);
        add(UITools.createVerticalStrut(20));
        add(buttonBox);
        add(UITools.createVerticalStrut(2));
        add(UITools.hcenter(progressIndicator));

        setBorder(UITools.createBorder(20, 25, 7, 25));
        setBackground(Color.WHITE);
        refreshLanguageAndColors();
        // Fixed width, so long HTML labels wrap instead of widening the panel.
        UITools.setWidth(this, 378);
        revalidate();
    }

    /**
     * The 1-pixel empty bottom border reserves the space that the hover underline, a 1-pixel matte
     * border, later fills, so the text does not shift on hover.
     */
    private void setupResendVerificationCodeLink() {
        resendVerificationCodeLink = UITools.newJLabel();
        resendVerificationCodeLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        resendVerificationCodeLink.setCursor(Global.handCursor);
        resendVerificationCodeLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                setEnabled(false);

                ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "SendKeyVerification", null) {

                    public void dowork() {
                        // Asks the server to email a new verification code to the current address;
                        // a false result clears user, and an exception leaves everything
                        // unchanged.
                        SendKeyVerificationCodeCommand verifyCodeCommand = new SendKeyVerificationCodeCommand(new KeeperService(session), email);
                        try {
                            if (!verifyCodeCommand.send()) {
                                user = null;
                            }
                        } catch (JSONServiceException e) {
                        }
                    }

                    public void updateUI() {
                        setEnabled(true);
                    }
                });
            }
            public void mouseEntered(MouseEvent e) {
                resendVerificationCodeLink.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, resendVerificationCodeLink.getForeground()));
            }
            public void mouseExited(MouseEvent e) {
                resendVerificationCodeLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
            }
        });
    }

    /**
     * Built like the email resend link but sends a fresh data key backup request with the current
     * field values. Its response and params are never read, so unlocking still has to go through
     * Proceed.
     */
    private void setupResendTotpLink() {
        resendTotpLink = UITools.newJLabel();
        resendTotpLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        resendTotpLink.setCursor(Global.handCursor);
        resendTotpLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                setEnabled(false);

                ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "GetDataKeyBackup", null) {
                    public void dowork() {
                        // Reads the answer field when the link is clicked; an empty answer is
                        // hashed and sent as it is.
                        SecurityQuestionAnswer sqa = new SecurityQuestionAnswer(user, securityAnswerField.getPassword());
                        GetDataKeyBackupCommand getDataKeyBackupCommand = new GetDataKeyBackupCommand(
                                LoginLogic.getSession(),
                                new KeeperService(session),
                                email,
                                sqa.getHash(),
                                verificationCodeField.getText(),
                                totpField.getText());

                        try {
                            getDataKeyBackupCommand.send();
                        } catch (JSONServiceException ignored) {
                        }
                    }

                    public void updateUI() {
                        setEnabled(true);
                    }
                });
            }
            public void mouseEntered(MouseEvent e) {
                resendTotpLink.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, resendTotpLink.getForeground()));
            }
            public void mouseExited(MouseEvent e) {
                resendTotpLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
            }
        });
    }

    /**
     * Does not call super, and totpField and resendTotpLink are never toggled, so both stay usable
     * while a worker runs.
     */
    public void setEnabled(boolean enabled) {
        securityAnswerField.setEnabled(enabled);
        verificationCodeField.setEnabled(enabled);
        resendVerificationCodeLink.setEnabled(enabled);
        proceedButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        progressIndicator.setIcon(enabled ? null : Icons.getProgressicon());
    }

    /**
     * The parent is non-opaque, so super paints no background and this rounded rectangle with a
     * 10-pixel arc is the visible card.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(BACKGROUNDCOLOR);
        g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
    }

    /**
     * Clearing the preferred size lets the layout measure again after texts change; called from
     * the constructor and from every show().
     */
    public void refreshLanguageAndColors() {
        setPreferredSize(null);
        passwordResetTitle.setFont(Fonts.getNormal22());
        resendVerificationCodeLink.setFont(Fonts.getNormal(11));
        proceedButton.refreshWindowColorsAndLanguage();
        proceedButton.setText(Translation.get("Backup1.Proceed"));
        cancelButton.refreshWindowColorsAndLanguage();
        cancelButton.setText(Translation.get("Cancel"));
        passwordResetTitle.setText(Translation.get("recovery_password_reset"));
        securityQuestion.setFont(Fonts.getBold(16));
        resendVerificationCodeLink.setText(Translation.get("recovery_resend_code"));
        verificationCodeField.refreshWindowColorsAndLanguage();
        securityAnswerField.refreshWindowColorsAndLanguage();
        securityQuestionMessage.setText(UITools.html("recovery_answer_security_question"));
        if (user != null) {
            // Wrapping the question in html lets the label wrap within the panel's fixed width.
            securityQuestion.setText("<html>" + user.getSecurityQuestion() + "</html>");
        }
        verificationMessage.setText(UITools.html("Please_fill_out_restore_fields_code"));
        // Resets the TOTP message to the SMS text, replacing any channel text set by
        // setTotpChannelContext whenever the panel is refreshed or shown.
        totpMessage.setText(Translation.get("two_factor_channel_sms"));
        totpField.refreshWindowColorsAndLanguage();
        resendTotpLink.setFont(Fonts.getNormal(11));
        resendTotpLink.setText(Translation.get("two_factor_send_new_code"));
        revalidate();
    }

    /**
     * Clears all three inputs so no earlier answer or code is reused, loads the new user's
     * question through the refresh, swaps the two components and focuses the answer field.
     */
    public void show(String email, User user) {
        this.email = email;
        this.user = user;
        securityAnswerField.setText("");
        verificationCodeField.setText("");
        totpField.setText("");
        refreshLanguageAndColors();
        hideComponent.setVisible(false);
        showComponent.setVisible(true);
        securityAnswerField.getTextField().requestFocusInWindow();
    }

    /**
     * One column with three rows: the message, the code field and the resend link; the box starts
     * hidden until the server asks for a second factor.
     */
    private void setupTotpPanel() {

        totpBox = new JPanel();
        totpBox.setOpaque(false);
        add(totpBox);

        GridBagLayout gbl_totpPanel = new GridBagLayout();
        // The extra trailing entries with Double.MIN_VALUE weight take up any spare space, so the
        // real rows keep their natural height.
        gbl_totpPanel.columnWidths = new int[] { 0, 0 };
        gbl_totpPanel.rowHeights = new int[] { 0, 0, 0, 0 };
        gbl_totpPanel.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gbl_totpPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };

        totpBox.setLayout(gbl_totpPanel);

        totpMessage = UITools.newJLabel();
        totpMessage.setVerticalAlignment(SwingConstants.TOP);
        GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
        gbc_lblNewLabel.insets = new Insets(0, 0, 10, 0);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 0;
        totpBox.add(totpMessage, gbc_lblNewLabel);

        // Receives text that is translated once at construction, while verificationCodeField is
        // given a key, so this label is not re-translated on a language change.
        totpField = new InputFieldText(Translation.get("two_factor_verification"));

        GridBagConstraints gbc_textField = new GridBagConstraints();
        gbc_textField.insets = new Insets(0, 0, 5, 0);
        gbc_textField.fill = GridBagConstraints.HORIZONTAL;
        gbc_textField.gridx = 0;
        gbc_textField.gridy = 1;
        totpBox.add(totpField, gbc_textField);

        setupResendTotpLink();
        GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
        gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
        gbc_lblNewLabel_1.gridx = 0;
        gbc_lblNewLabel_1.gridy = 2;
        totpBox.add(resendTotpLink, gbc_lblNewLabel_1);

        totpBox.setVisible(false);
    }

    /**
     * The channel value from the server is used directly as a translation key;
     * "two_factor_channel_sms" is the key refreshLanguageAndColors sets by default.
     */
    private void setTotpChannelContext(String channel) {
        totpMessage.setText(Translation.get(channel));
    }
}
