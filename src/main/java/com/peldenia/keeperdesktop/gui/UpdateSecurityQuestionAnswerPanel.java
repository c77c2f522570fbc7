/*
 * Shows a modal dialog where the signed-in user picks or types a new security question, enters and
 * confirms an answer, and saves it as the data key backup. The Save listener checks four things in
 * turn: the typed master password matches the session's, the question from getSecurityQuestion is
 * non-blank, the normalized answer is non-empty, and the confirmation matches. It then disables
 * the main controls and runs a Worker that sends SetDataKeyBackupCommand. On success it copies the
 * question and answer into the session database's settings. The worker's two phases talk through
 * the dialog's visibility: dowork hides it on failure, and updateUI reads that visibility to pick
 * the success or error dialog.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.SecurityQuestions;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.InputFieldPassword;
import com.peldenia.keeperdesktop.gui.fields.InputFieldSelectionBox;
import com.peldenia.keeperdesktop.gui.fields.InputFieldText;
import com.peldenia.keeperdesktop.server.clientencryption.SetDataKeyBackupCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.bouncycastle.util.Arrays;

/**
 * Implements Refreshable so refreshLanguageAndColors can reapply the theme and translated texts
 * after construction.
 */
public class UpdateSecurityQuestionAnswerPanel extends JDialog implements Refreshable {
    /**
     * Holds a single space rather than empty text, so the label keeps a line of height before the
     * progress icon is set and after it is cleared.
     */
    private JLabel progressIndicator = UITools.newJLabel(" ");
    private JLabel title;
    private InputFieldSelectionBox<SecurityQuestions> questionField;
    private InputFieldPassword passwordField;
    private InputFieldPassword securityAnswer;
    private InputFieldPassword confirmSecurityAnswer;
    private final KeeperSession session;
    private StandardButton cancelButton, saveButton;
    private JPanel panel;
    private InputFieldText customQuestionField;

    public UpdateSecurityQuestionAnswerPanel(final JFrame frame, final KeeperSession session) {
        super(frame, "", true);
        this.session = session;
        title = UITools.newJLabel();
        title.setFont(Fonts.getHEADER_BOLD());

        customQuestionField = new InputFieldText("NewSecurityQuestion.label");
        customQuestionField.setEditable(true);

        // This box wraps the custom question field and starts hidden. Besides the layout, only the
        // selection box built below gets a reference to it, and no other code in this class
        // changes its visibility.
        Box customQuestionBox = Box.createVerticalBox();
        customQuestionBox.add(UITools.box(customQuestionField));
        customQuestionBox.add(UITools.createVerticalStrut(20));
        customQuestionBox.setVisible(false);

        passwordField = new InputFieldPassword("master_password", null);
        passwordField.setEditable(true);
        questionField = SecurityQuestions.makeSelectionBox(customQuestionBox, this);
        securityAnswer = new InputFieldPassword("NewSecurityAnswer.label", null);
        securityAnswer.setEditable(true);
        confirmSecurityAnswer = new InputFieldPassword("NewSecurityAnswerConfirm.label", null);
        confirmSecurityAnswer.setEditable(true);
        cancelButton = new StandardButton(true, "Cancel", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel does not close the dialog itself; it asks GlobalEventBus to show a fresh
                // SettingsPanel.
                GlobalEventBus.showPanel(new SettingsPanel(MainFrame.getInstance()));
            }
        });        cancelButton.refreshWindowColorsAndLanguage();
        cancelButton.setFont(Fonts.getBold(18));
        cancelButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        cancelButton.setNormalColors(new Color(180, 180, 180), new Color(198, 198, 198), new Color(198, 198, 198));
        cancelButton.setRollOverColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        cancelButton.setPressedColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
        cancelButton.setForeground(new Color(89, 89, 89));
        cancelButton.setPreferredSize(null);
        cancelButton.setMaximumSize(null);
        cancelButton.revalidate();
        cancelButton.setHeight(39);
        saveButton = new StandardButton(true, "Save", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The master password is checked first, element by element against the session's
                // copy, so no later check or request runs when it is wrong.
                if (!Arrays.areEqual(session.getMasterPassword(), passwordField.getPassword())) {
                    SimpleDialog.showTranslateErrorDialog("titleError", "PasswordDoesNotMatch");
                    return;
                }
                // getSecurityQuestion returns "" when nothing is selected and the trimmed text for
                // a custom question, so this one test rejects both no selection and an empty
                // custom question.
                if (StringUtil.isBlank(getSecurityQuestion())) {
                    SimpleDialog.showTranslateErrorDialog("titleError", "reset_user_email_bad_question");
                    return;
                }
                // Emptiness is judged on the normalized answer, the same value dowork later sends,
                // not on the raw characters.
                if (new SecurityQuestionAnswer(getSecurityQuestion(), securityAnswer.getPassword()).getNormalizedAnswer().length == 0) {
                    SimpleDialog.showTranslateErrorDialog("titleError", "ExistingSecurityAnswer.error");
                    return;
                }

                if (!Arrays.areEqual(securityAnswer.getPassword(), confirmSecurityAnswer.getPassword())) {
                    SimpleDialog.showTranslateErrorDialog("titleError", "Security_answer_no_match");
                    return;
                }
                // These four controls are disabled before the request starts so Save cannot be run
                // twice. A disabled button's doClick fires no action, so the Enter binding also
                // stops working.
                UpdateSecurityQuestionAnswerPanel.this.cancelButton.setEnabled(false);
                UpdateSecurityQuestionAnswerPanel.this.saveButton.setEnabled(false);
                UpdateSecurityQuestionAnswerPanel.this.securityAnswer.setEnabled(false);
                UpdateSecurityQuestionAnswerPanel.this.questionField.setEnabled(false);
                progressIndicator.setIcon(Icons.getProgressicon());

                // ThreadUtilities.execute runs this Worker. updateUI reads errorMessage, which is
                // set in dowork, so it depends on dowork having finished first.
                ThreadUtilities.execute(new Worker(session, true, "ConfirSecurity", new Status("recovery_update_security_question", false)) {
                   // Stays null on success and holds the command result's text on failure;
                   // updateUI only reads it on the failure path.
                   String errorMessage;
                    @Override
                    public void dowork() {

                        // The question and answer are read again from the fields here. Only the
                        // normalized answer goes to the server.
                        SecurityQuestionAnswer sqa = new SecurityQuestionAnswer(getSecurityQuestion(), securityAnswer.getPassword());
                        SetDataKeyBackupCommand command = new SetDataKeyBackupCommand(getSession(), sqa.getQuestion(), sqa.getNormalizedAnswer());
                        command.send();
                        if (command.getCommandResult().isSuccess()) {
                            Logger.log(UpdateSecurityQuestionAnswerPanel.class, "success");
                            // The question is stored under "security_question", the setting the
                            // verification dialog shows as its question label. The answer is
                            // stored as the field's plain text.
                            getSession().getDatabase().setStringSetting("security_question", sqa.getQuestion());
                            getSession().getDatabase().setStringSetting("security_answer", securityAnswer.getText());
                        } else {
                            // Hiding the dialog is how dowork tells updateUI the request failed,
                            // since no success flag is passed between the two.
                            UpdateSecurityQuestionAnswerPanel.this.setVisible(false);
                          errorMessage =  command.getCommandResult().toString();
                            Logger.log(UpdateSecurityQuestionAnswerPanel.class, "Error updating security question / answer: ", command.getCommandResult());
                        }
                    }

                    @Override
                    public void updateUI() {
                        // Still visible means dowork took the success branch, so the dialog is
                        // hidden here and the success message is shown.
                        if (UpdateSecurityQuestionAnswerPanel.this.isVisible()) {
                            UpdateSecurityQuestionAnswerPanel.this.setVisible(false);
                            SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("recovery_security_updated"));
                        } else{
                            SimpleDialog.showTranslateErrorDialog("recovery_update_security_question", errorMessage);
                        }
                        // The spinner is cleared on both the success and the error path.
                        progressIndicator.setIcon(null);
                    }
                });
            }
        });        saveButton.refreshWindowColorsAndLanguage();

        saveButton.setFont(Fonts.getBold(18));
        saveButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        saveButton.setNormalColors(new Color(31, 163, 1), new Color(38, 206, 0), new Color(38, 206, 0));
        saveButton.setRollOverColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        saveButton.setPressedColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
        saveButton.setForeground(Color.WHITE);
        saveButton.setHeight(39);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        GridLayout layout = new GridLayout(1, 2);
        layout.setHgap(Global.scale(10));
        buttonPanel.setLayout(layout);
        buttonPanel.add(cancelButton);
        buttonPanel.add(saveButton);


        panel = UITools.getVerticalPanel();
        panel.add(UITools.hcenter(title));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.box(passwordField));
        panel.add(UITools.createVerticalStrut(16));
        panel.add(UITools.box(questionField));
        panel.add(UITools.createVerticalStrut(16));
        panel.add(UITools.box(customQuestionBox));
        panel.add(UITools.box(securityAnswer));
        panel.add(UITools.createVerticalStrut(16));
        panel.add(UITools.box(confirmSecurityAnswer));
        panel.add(UITools.createVerticalStrut(26));
        panel.add(buttonPanel);
        panel.add(UITools.createVerticalStrut(2));
        panel.add(UITools.hcenter(progressIndicator));
        panel.setBorder(UITools.createBorder(20, 25, 7, 25));
        panel.setBackground(Color.WHITE);
        UITools.setWidth(panel, 378);
        // Enter anywhere in the window clicks Save, so it runs the same validation chain as a
        // mouse click.
        getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                saveButton.doClick();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        add(panel);
        refreshLanguageAndColors();
        setResizable(false);
        // pack() sizes the dialog to the panel, whose width UITools.setWidth set to 378.
        pack();
    }

    @Override
    public void refreshLanguageAndColors() {
        setBackground(Theme.getEditBackground());
        title.setText(Translation.get("recovery_update_security_question"));
        securityAnswer.refreshWindowColorsAndLanguage();
        questionField.refreshWindowColorsAndLanguage();
        customQuestionField.refreshWindowColorsAndLanguage();
        pack();
    }

    /**
     * Returns "" when no entry is selected. A predefined question returns its translated text, so
     * the question saved and sent is in the current UI language.
     */
    private String getSecurityQuestion() {
        String question = "";
        SecurityQuestions s = questionField.getSelectedObject();
        if (s != null) {
            // index 7 takes the question typed into the custom question field
            if (s.getIndex() == 7) {
                question = customQuestionField.getText().trim();
            } else {
                question = s.getTranslatedText();
            }
        }
        return question;
    }
}
