/*
 * Modal dialog for the first steps of a cloud restore: asking for a verification code by email,
 * then fetching the list of backups with that email and code. Each button starts a new SwingWorker
 * that builds a fresh Restore from the global locale codes, a new HttpClientUtil and the session,
 * runs one request in doInBackground and reports in done. A fetched list opens
 * CloudRestoreChoosePanel. A failure shows the server message, or, when that message is blank or
 * is the network-error text, offers proxy configuration instead.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.backup.Restore;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.swingworker.SwingWorker;

public class CloudRestoreAuthorizationPanel extends JDialog {
    private JTextField restoreEmailField;
    private JTextField restoreCodeField;
    private StandardButton restoreEmailButton;
    private StandardButton proceedButton;
    public static JLabel indexImage;

    public CloudRestoreAuthorizationPanel() {
        super(MainFrame.getInstance(), "", true);
        JLabel restoreTitle = new JLabel(UITools.html("Cloud_restore"), SwingConstants.CENTER);
        restoreTitle.setFont(Fonts.getHEADER_BOLD());
        UITools.setSize(restoreTitle, 500, 26);
        JLabel restoreDescription = UITools.newJLabel();
        restoreDescription.setFont(Fonts.getDEFAULT_BOLD());
        restoreDescription.setText(UITools.html("Restore1.Msg"));

        JLabel restoreEmailLabel = UITools.newJLabel(UITools.html("Restore_email"));
        restoreEmailLabel.setFont(Fonts.getDEFAULT_BOLD());
        restoreEmailField = new JTextField();
        restoreEmailField.setFont(Fonts.getDEFAULT());
        restoreEmailField.setComponentPopupMenu(UITools.setCopyPasteMenu());
        // The email field is prefilled with the session's account id, so the common case needs no
        // typing.
        restoreEmailField.setText(LoginLogic.getSession().getAccountId());
        UITools.setSize(restoreEmailField, 300, 36);
        restoreEmailButton = new StandardButton(true, "get_verification_code_button", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A blank email ignores the click without any message.
                if (!StringUtil.isBlank(restoreEmailField.getText())) {
                    // A new worker is built on every click because a SwingWorker can run only
                    // once.
                    new SendRestoreCodeTask(restoreEmailField.getText()).execute();
                }
            }
        });
        restoreEmailButton.refreshWindowColorsAndLanguage();
        UITools.setSize(restoreEmailButton, 152, 22);

        JLabel restoreCodeLabel = UITools.newJLabel(UITools.html("Restore2.Msg"));
        restoreCodeLabel.setFont(Fonts.getDEFAULT_BOLD());
        restoreCodeField = new JTextField();
        restoreCodeField.setFont(Fonts.getDEFAULT());
        restoreCodeField.setComponentPopupMenu(UITools.setCopyPasteMenu());
        UITools.setSize(restoreCodeField, 300, 36);
        // Proceed checks the email before the code, so only one missing field is reported at a
        // time.
        proceedButton = new StandardButton(true, "Backup1.Proceed", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (StringUtil.isBlank(restoreEmailField.getText())) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Please_fill_out_restore_fields_email"));
                } else if (StringUtil.isBlank(restoreCodeField.getText())) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Please_fill_out_restore_fields_code"));
                } else {
                    new GetRestoreListTask(restoreEmailField.getText(), restoreCodeField.getText()).execute();
                }
            }
        });
        proceedButton.refreshWindowColorsAndLanguage();
        UITools.setSize(proceedButton, 152, 22);
   
        JPanel panel = UITools.getPopUpPanel();
        panel.add(UITools.hcenter(restoreTitle));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.left(restoreDescription));
        panel.add(UITools.createVerticalStrut(40));
        panel.add(UITools.left(restoreEmailLabel));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.left(restoreEmailField)); 
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.left(restoreEmailButton));
        panel.add(UITools.createVerticalStrut(40));
        panel.add(UITools.left(restoreCodeLabel));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.left(restoreCodeField));        
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.left(proceedButton));
        UITools.setSize(panel, 720, 520);
        add(panel);
        pack();
        setLocationRelativeTo(MainFrame.getInstance());
        setResizable(false);
        setBackground(Theme.getEditBackground());
        setTitle(Translation.get("Cloud_restore"));
    }

    /**
     * result and r are written in doInBackground and read in done, which SwingWorker calls only
     * after doInBackground has returned.
     */
    private class SendRestoreCodeTask extends SwingWorker<Void, Void> {
        boolean result = false;
        private String email;
        Restore r;

        public SendRestoreCodeTask(String email) {
            this.email = email;
        }

        @Override
        public Void doInBackground() {
            r = new Restore(Global.languageCode, Global.countryCode, Global.variantCode, new HttpClientUtil(), LoginLogic.getSession());
            r.setEmail(email);
            result = r.executeSendVerificationCode();
            return null;
        }

        @Override
        public void done() {
            Logger.log(null, "Send restore list done.");
            if (!result) {
                // A non-blank message that differs from the network-error text is shown as is.
                // Anything else is treated as a connection problem and offers proxy settings.
                if (!StringUtil.isBlank(r.getLastMessage()) && !r.getLastMessage().equals(Translation.get("Network_error_activation"))) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), r.getLastMessage());
                } else {
                    String[] options = new String[]{Translation.get("ProxyConfigTitle"), Translation.get("Cancel")};
                    int choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), Translation.get("Network_error_activation"), options);
                    // Index 0 is the first option, proxy configuration; Cancel or closing the
                    // dialog takes the other branch and only logs.
                    if (choice == 0) {
                        GlobalEventBus.showPanel(new ProxyConfigPanel());
                    } else {
                        Logger.log(null, "User wants to try again");
                    }
                }
            } else {
                // The success text names the address the code was sent to, as held by Restore.
                SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("Sending_verification_code_success") + " " + r.getEmail());
            }
        }
    }

    /**
     * Holds the email and code captured when Proceed was clicked, so editing the fields afterwards
     * does not change this request.
     */
    private class GetRestoreListTask extends SwingWorker<Void, Void> {
        boolean restoreResult = false;
        private final String email;
        private final String verificationCode;
        Restore restore;

        public GetRestoreListTask(String email, String verificationCode) {
            this.email = email;
            this.verificationCode = verificationCode;
        }

        @Override
        public Void doInBackground() {
            restore = new Restore(Global.languageCode, Global.countryCode, Global.variantCode, new HttpClientUtil(), LoginLogic.getSession());
            restore.setEmail(email);
            restore.setVerificationCode(verificationCode);
            Logger.log(null, restoreEmailField.getText());
            restoreResult = restore.executeBackupListRequest();
            return null;
        }

        @Override
        public void done() {
            Logger.log(null, "Restore list downloaded");
            if (restoreResult) {
                // Email and code are passed on so the next panel can make its restore request with
                // the same credentials.
                GlobalEventBus.showPanel(new CloudRestoreChoosePanel(restore.getListOfBackups(), email, verificationCode));
            } else {
                Logger.log(null, "Failed to get list of backups");
                // Failure handling matches SendRestoreCodeTask: a specific server message is
                // shown, otherwise proxy configuration is offered.
                if (!StringUtil.isBlank(restore.getLastMessage()) && !restore.getLastMessage().equals(Translation.get("Network_error_activation"))) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), restore.getLastMessage());
                } else {
                    String[] options = new String[]{Translation.get("ProxyConfigTitle"), Translation.get("Cancel")};
                    int choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), Translation.get("Network_error_activation"), options);
                    if (choice == 0) {
                        GlobalEventBus.showPanel(new ProxyConfigPanel());
                    } else {
                        Logger.log(null, "User wants to try again");
                    }
                }
            }
        }
    }
}
