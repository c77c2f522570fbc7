/*
 * A modal dialog that asks for the code emailed to the account, checks it with the server and lets
 * the user ask for a new code. Verify, or Enter anywhere in the window, rejects a blank code.
 * Otherwise it disables the controls and hands a Worker to ThreadUtilities.execute. The worker's
 * dowork sends VerifyEmailCommand and records the outcome in its Status, and its updateUI reads
 * that Status to close the dialog or report the error. The resend link follows the same worker
 * pattern with SendEmailVerificationCodeCommand. A successful verify and Cancel both set
 * settings.email_verified to true in the session's cached account info.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.InputFieldText;
import com.peldenia.keeperdesktop.server.clientencryption.SendEmailVerificationCodeCommand;
import com.peldenia.keeperdesktop.server.clientencryption.VerifyEmailCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jsoup.helper.StringUtil;

public class EmailVerificationPanel extends JDialog implements Refreshable {
    private JLabel progressIndicator = UITools.newJLabel(" ");

    private JLabel title;
    private InputFieldText verificationCode;
    private JLabel emailVerificationMessage;
    private JLabel resendLink;

    /**
     * Gives the account id shown in the message and the cached account info, and is passed to
     * every Worker and command.
     */
    private final KeeperSession session;

    private StandardButton cancelButton;
    private StandardButton verifyButton;

    private JPanel panel;

    public EmailVerificationPanel(JFrame frame, KeeperSession session) {
        // Modal, owned by the given frame, with an empty window title; the visible heading is the
        // title label.
        super(frame, "", true);

        this.session = session;

        title = UITools.newJLabel();
        title.setFont(Fonts.getHEADER_BOLD());

        emailVerificationMessage = UITools.newJLabel();
        emailVerificationMessage.setFont(Fonts.getDEFAULT());

        resendLink = UITools.newJLabel();
        resendLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        resendLink.setCursor(Global.handCursor);
        resendLink.addMouseListener(resendLinkAdapter);

        verificationCode = new InputFieldText(Translation.get("recovery_verification_code"));
        verificationCode.setEditable(true);

        // Cancel first marks the email as verified in the local account info and then asks
        // GlobalEventBus to show no panel.
        cancelButton = new StandardButton(true, "Cancel", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                suppressVerificationDialogForSession();
                GlobalEventBus.showPanel(null);
            }
        });
        cancelButton.refreshWindowColorsAndLanguage();

        cancelButton.setFont(Fonts.getBold(18));
        cancelButton.setBorder(UITools.createBorder(10, 30, 10, 30));

        cancelButton.setNormalColors(new Color(180, 180, 180), new Color(198, 198, 198), new Color(198, 198, 198));
        cancelButton.setRollOverColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        cancelButton.setPressedColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        cancelButton.setForeground(new Color(89, 89, 89));

        // Clears any preferred and maximum size the button already held so layout recomputes them;
        // the fixed height of 39 is set afterwards.
        cancelButton.setPreferredSize(null);
        cancelButton.setMaximumSize(null);
        cancelButton.revalidate();

        cancelButton.setHeight(39);

        verifyButton = new StandardButton(true, Translation.get("verify"), null, verifyActionListener);
        verifyButton.refreshWindowColorsAndLanguage();

        verifyButton.setFont(Fonts.getBold(18));
        verifyButton.setBorder(UITools.createBorder(10, 30, 10, 30));

        verifyButton.setNormalColors(new Color(31, 163, 1), new Color(38, 206, 0), new Color(38, 206, 0));
        verifyButton.setRollOverColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        verifyButton.setPressedColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        verifyButton.setForeground(Color.WHITE);

        verifyButton.setHeight(39);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        // One row and two columns give Cancel and Verify equal widths, with a gap scaled by
        // Global.scale.
        GridLayout layout = new GridLayout(1, 2);
        layout.setHgap(Global.scale(10));
        buttonPanel.setLayout(layout);

        buttonPanel.add(cancelButton);
        buttonPanel.add(verifyButton);

        panel = UITools.getVerticalPanel();
        panel.add(UITools.hcenter(title));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.box(emailVerificationMessage));
        panel.add(UITools.createVerticalStrut(16));
        panel.add(UITools.box(verificationCode));
        panel.add(UITools.createVerticalStrut(5));
        panel.add(UITools.left(resendLink));
        panel.add(UITools.createVerticalStrut(16));
        panel.add(buttonPanel);
        panel.add(UITools.createVerticalStrut(2));
        panel.add(UITools.hcenter(progressIndicator));
        panel.setBorder(UITools.createBorder(20, 25, 7, 25));
        panel.setBackground(Color.WHITE);

        // Fixes the content width at 378; the message paragraph is capped at 300px to fit inside
        // it.
        UITools.setWidth(panel, 378);

        // Enter goes through verifyButton.doClick rather than the listener directly, so it behaves
        // like a click, including the blank-code check.
        getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                verifyButton.doClick();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        add(panel);

        // Texts are filled before pack so the first layout is sized to the translated strings.
        refreshLanguageAndColors();
        setResizable(false);
        pack();
    }

    /**
     * Overrides the dialog's own setEnabled without calling super, so the window stays enabled.
     * Only the inner controls toggle, and the progress icon shows while they are disabled.
     */
    public void setEnabled(boolean enabled) {
        verificationCode.setEnabled(enabled);
        emailVerificationMessage.setEnabled(enabled);
        resendLink.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        verifyButton.setEnabled(enabled);
        progressIndicator.setIcon(enabled ? null : Icons.getProgressicon());
    }

    /**
     * Field initializers run before the constructor body, so this listener and resendLinkAdapter
     * are already set when the constructor passes them on.
     */
    private final ActionListener verifyActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // A null, empty or whitespace-only code shows an error dialog and sends nothing.
            if (StringUtil.isBlank(verificationCode.getText())) {
                SimpleDialog.showTranslateErrorDialog("titleError", Translation.get("Please_fill_out_restore_fields_code"));
            } else {
                setEnabled(false);
                progressIndicator.setIcon(Icons.getProgressicon());
                ThreadUtilities.execute(new Worker(session, true, "VerifyEmailCommand", new Status(Translation.get("emailconfirmation"), false)) {
                            @Override
                            public void dowork() {
                                // The code is read from the field again here, inside dowork.
                                VerifyEmailCommand command = new VerifyEmailCommand(getSession(), verificationCode.getText());
                                command.send();
                                if (command.getCommandResult().isSuccess()) {
                                    getStatus().setCondition(Status.Condition.OK);
                                    // Only a successful verify marks the account info; a failure
                                    // leaves it unchanged.
                                    suppressVerificationDialogForSession();
                                    Logger.log(EmailVerificationPanel.class, "success");
                                } else {
                                    getStatus().setCondition(Status.Condition.ERROR);
                                    // Keeps the server's message so updateUI can show it in the
                                    // error dialog.
                                    getStatus().setMessage(command.getCommandResult().getMessage());
                                    Logger.log(EmailVerificationPanel.class, "Error verifying email: ", command.getCommandResult());
                                }
                            }

                            @Override
                            public void updateUI() {
                                // On OK the dialog is hidden and a success dialog follows. On
                                // error the message is shown, the field is cleared and the
                                // controls are re-enabled. On success the controls stay disabled
                                // and only the progress icon is removed.
                                if (getStatus().getCondition() == Status.Condition.OK) {
                                    if (EmailVerificationPanel.this.isVisible()) {
                                        EmailVerificationPanel.this.setVisible(false);
                                    }
                                    SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("email_verified"));
                                } else {
                                    SimpleDialog.showTranslateErrorDialog(Translation.get("dna_verification_failed"), getStatus().getMessage());
                                    verificationCode.setText("");
                                    EmailVerificationPanel.this.setEnabled(true);
                                }
                                progressIndicator.setIcon(null);
                            }
                        }
                );
            }
        }
    };

    /**
     * Hovering underlines the link with a 1px bottom border in its text colour. Leaving restores
     * the empty 1px border set in the constructor, so the label's size stays the same.
     */
    private final MouseAdapter resendLinkAdapter = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            Logger.log(EmailVerificationPanel.class, "User clicked resend code button");
            resendCode();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            resendLink.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, resendLink.getForeground()));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            resendLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        }
    };

    /**
     * Writes email_verified=true into the "settings" object of the session's account info. A null
     * account info leaves it untouched. A JSONException from put is ignored.
     */
    private void suppressVerificationDialogForSession() {
        JSONObject accountInfoJson = session.getAccountInfo();
        if (accountInfoJson != null) {
            JSONObject settingsJson = accountInfoJson.optJSONObject("settings");
            try {
                settingsJson.put("email_verified", true);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Swaps the link text for a sending notice and disables the controls while the request runs.
     * The outcome only changes the worker's Status and the log. The link and controls are restored
     * in both cases.
     */
    private void resendCode() {
        resendLink.setText(Translation.get("Sending_verification_code"));
        setEnabled(false);
        ThreadUtilities.execute(new Worker(session, true, "SendEmailVerification", new Status(Translation.get("emailconfirmation"), false)) {
            @Override
            public void dowork() {
                SendEmailVerificationCodeCommand command = new SendEmailVerificationCodeCommand(session);
                // Flags this request as a resend rather than the first send.
                command.setResend(true);
                command.send();
                if (command.getCommandResult().isSuccess()) {
                    getStatus().setCondition(Status.Condition.OK);
                    Logger.log(EmailVerificationPanel.class, "SendEmailVerificationCodeCommand success");
                } else {
                    getStatus().setCondition(Status.Condition.ERROR);
                    Logger.log(EmailVerificationPanel.class, "Error running SendEmailVerificationCodeCommand: ", command.getCommandResult());
                }
            }

            @Override
            public void updateUI() {
                // Runs whether the send succeeded or failed; the user gets no dialog either way.
                EmailVerificationPanel.this.setEnabled(true);
                resendLink.setText(Translation.get("recovery_resend_code"));
            }
        });
    }

    public void refreshLanguageAndColors() {
        setBackground(Theme.getEditBackground());
        title.setText(Translation.get("emailconfirmation"));
        verificationCode.refreshWindowColorsAndLanguage();
        // Puts the account id in place of the "xxx" placeholder in the translated text. The
        // 300px-wide HTML paragraph makes the label wrap instead of widening the dialog.
        emailVerificationMessage.setText("<html><p style=\"width:300px;\">" + Translation.get("recovery_email_not_verified").replace("xxx", session.getAccountId()) + "</p></html>");
        resendLink.setFont(Fonts.getNormal(11));
        resendLink.setText(Translation.get("recovery_resend_code"));
        // Packs again because new translated texts can change the required size.
        pack();
    }
}
