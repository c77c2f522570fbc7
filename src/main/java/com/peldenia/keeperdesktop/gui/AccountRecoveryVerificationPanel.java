/*
 * A modal dialog shows the account's security question and answer as stored in the session
 * database, with Edit and OK buttons. Edit hands a new SecurityQuestionAnswerPanel to
 * GlobalEventBus.showPanel, and OK logs the panel's sizes and then calls showPanel with null. The
 * constructor lays out a fixed-width panel and fills it through updateColorLanguage. It then
 * measures the wrapped HTML message at a set width before the final pack.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.View;

public class AccountRecoveryVerificationPanel extends JDialog {
    private JLabel accountRecoveryTitle;
    private JLabel accountRecoveryMessage;
    private TextField securityQuestion;
    private PasswordField securityAnswer;
    private KeeperSession session;
    private  StandardButton okButton;
    private StandardButton updateButton;

    private JPanel panel;

    public AccountRecoveryVerificationPanel(JFrame mainFrame,
                                    KeeperSession session) {
        super(mainFrame, "", true);

        this.session = session;

        accountRecoveryTitle = UITools.newJLabel();
        accountRecoveryTitle.setFont(Fonts.getNormal22());

        accountRecoveryMessage = UITools.newJLabel();
        accountRecoveryMessage.setFont(Fonts.getDEFAULT());

        securityQuestion = new TextField("NewSecurityQuestion.label", false, "", null, false);
        securityQuestion.setFont(Fonts.getDEFAULT());

        securityAnswer = new PasswordField("NewSecurityAnswer.label","", false, true, true, false);

        okButton = new StandardButton(true);
        okButton.setText(Translation.get("OK"));

        updateButton = new StandardButton(true);
        updateButton.setText(Translation.get("Edit"));

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(updateButton);
        buttonBox.add(UITools.createHorizontalStrut(20));
        buttonBox.add(okButton);
        buttonBox.add(Box.createHorizontalGlue());

        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Logger.log(AccountRecoveryVerificationPanel.class, panel.getSize());
                Logger.log(AccountRecoveryVerificationPanel.class, panel.getPreferredSize());
                GlobalEventBus.showPanel(null);
            }
        });


        updateButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The new panel gets the frame from MainFrame.getInstance() and the session from
                // LoginLogic, not the session held by this dialog.
                GlobalEventBus.showPanel(new SecurityQuestionAnswerPanel(MainFrame.getInstance(),
                        LoginLogic.getSession()));

            }
        });

        panel = UITools.getVerticalPanel();
        panel.add(UITools.hcenter(accountRecoveryTitle));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.box(accountRecoveryMessage));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.box(securityQuestion));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.box(securityAnswer));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(buttonBox);
        panel.add(UITools.createVerticalStrut(10));
        panel.setBorder(UITools.createBorder(20, 20, 20, 20));
        panel.setBackground(Color.WHITE);

        // The 378 width minus the 20 + 20 side border leaves 338, the width the message is
        // measured at below.
        UITools.setWidth(panel, 378);

        add(panel);

        updateColorLanguage();
        setResizable(true);
        // Size the message label to its wrapped HTML height at a fixed width
        View view = (View)accountRecoveryMessage.getClientProperty("html");
        // The "html" client property holds the View that Swing builds for HTML label text. It
        // exists only because updateColorLanguage has already set HTML text, so that call must
        // come first. Passing 0 as the height lets the view wrap at the given width and report the
        // height it needs.
        view.setSize(Global.scale(338), 0);
        float w=view.getPreferredSpan(View.X_AXIS);
        float h = view.getPreferredSpan(View.Y_AXIS);
        accountRecoveryMessage.setSize((int) w, (int) h);
        pack();
    }

    /**
     * Fills both fields from the "security_question" and "security_answer" database settings after
     * refreshing their colours and language. It ends with pack() so the dialog fits the new text.
     */
    public void updateColorLanguage() {
        setBackground(Theme.getEditBackground());
        accountRecoveryTitle.setText(Translation.get("Account Recovery"));

        accountRecoveryMessage.setText(Translation.get("<html><center>" +
                Translation.get("To ensure account recovery is possible in case of lost master password, please verify your security question and answer") +
                "</center></html>"));
        securityQuestion.refreshWindowColorsAndLanguage();
        securityAnswer.refreshWindowColorsAndLanguage();
        securityQuestion.setText(session.getDatabase().getStringSetting("security_question"));
        securityAnswer.setText(session.getDatabase().getStringSetting("security_answer"));
        pack();
    }
}
