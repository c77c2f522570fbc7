/*
 * A modal dialog, owned by the main frame, lists the given cloud backup records. Selecting a row
 * caches that record's security question and shows the question, an answer field, a "delete
 * existing" checkbox and the Delete and Restore buttons; clearing the selection hides them again.
 * Each button disables both buttons and passes the selected record, the email address, the
 * verification key, the question and the typed answer to a background task through
 * ThreadUtilities. Both handlers use the list's selected index directly as an index into
 * listOfBackups, so the list model must keep the same order as that list. Hiding the dialog clears
 * the typed answer.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.backup.BackupRecord;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.files.threads.DeleteBackupTask;
import com.peldenia.keeperdesktop.files.threads.RestoreTask;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog that allows user to pick a cloud backup to restore.
 */
@SuppressWarnings("serial")
public class CloudRestoreChoosePanel extends JDialog {

    /**
     * Rows follow listOfBackups in the same order, so a selected index here is also a valid index
     * into listOfBackups.
     */
    private JList backupList;
    private DefaultListModel listModel;
    private JLabel securityLabel;
    private PasswordField securityBox;
    private CheckBox deleteBox;
    private StandardButton restoreButton;
    private StandardButton deleteButton;
    private JLabel headerLabel;
    /**
     * Set by the selection listener and sent with the typed answer to both the restore and delete
     * tasks.
     */
    private String securityQuestion;
    private String verificationCode;
    /**
     * The backing list for the rows. DeleteBackupTask receives it together with listModel.
     */
    private ArrayList<BackupRecord> listOfBackups;
    private String emailEntered;

    /**
     * Constructor.
     *
     * @param backups          List of cloud backups to restore
     * @param email_address    Address of user
     * @param verification_key Verification key
     */
    public CloudRestoreChoosePanel(ArrayList<BackupRecord> backups, String email_address, String verification_key) {

        // Modal with an empty title, so the constructor's caller is blocked while the dialog is
        // open.
        super(MainFrame.getInstance(), "", true);
        listOfBackups = backups;
        verificationCode = verification_key;
        emailEntered = email_address;

        JLabel infoLabel = new JLabel(Translation.get("Restore3.Msg"), SwingConstants.LEFT);
        infoLabel.setFont(Fonts.getDEFAULT_BOLD());

        headerLabel = new JLabel("", SwingConstants.CENTER);
        headerLabel.setText(UITools.html("Cloud_restore"));
        headerLabel.setFont(Fonts.getHEADER_BOLD());

        restoreButton = UITools.getStandardLongButton("Menu_restore", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // A restore with a blank answer stops here, before any confirmation or task
                // starts.
                if (StringUtil.isBlank(securityBox.getText())) {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Please_fill_out_restore_fields_security_answer"));
                    return;
                }

                // The confirmation is only asked when existing data is to be deleted. A result of
                // 1 returns early with both buttons still enabled, and any other result continues.
                if (deleteBox.isChecked()) {
                    int res = SimpleDialog.showYesNoConfirmDialog(Translation.get("titleWarning"), Translation.get("Restore_question"));
                    if (res == 1) {
                        return;
                    }
                }

                // Both buttons are disabled before the task starts, so a second click cannot start
                // another task. The buttons are also passed to the task.
                restoreButton.setEnabled(false);
                deleteButton.setEnabled(false);

                // The buttons only become visible while the list has a selection, so the selected
                // index normally points at a record in listOfBackups.
                ThreadUtilities.execute(new RestoreTask(LoginLogic.getSession(), LoginLogic.getSession().getRecordDAO(),
                        emailEntered, verificationCode, securityQuestion, securityBox.getPassword(),
                        listOfBackups.get(backupList.getSelectedIndex()), deleteBox.isChecked(),
                        restoreButton, deleteButton));
            }
        });
        // Hidden until the selection listener finds a selected row.
        restoreButton.setVisible(false);

        // Unlike Restore, this handler neither checks the answer field for blank input nor asks
        // for confirmation before starting its task.
        deleteButton = UITools.getStandardLongButton("Delete", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                restoreButton.setEnabled(false);
                deleteButton.setEnabled(false);

                // The task receives both the displayed model and the backing list, along with the
                // selected record.
                ThreadUtilities.execute(new DeleteBackupTask(LoginLogic.getSession(),
                        emailEntered, verificationCode, securityQuestion, securityBox.getPassword(),
                        listOfBackups.get(backupList.getSelectedIndex()),
                        listModel, listOfBackups,
                        restoreButton, deleteButton));
            }
        });
        deleteButton.setVisible(false);

        UITools.setHeight(deleteButton, 36, 50);
        UITools.setHeight(restoreButton, 36, 50);

        securityLabel = UITools.newJLabel();
        securityLabel.setFont(Fonts.getDEFAULT_BOLD());
        securityLabel.setHorizontalAlignment(SwingConstants.CENTER);

        securityBox = new PasswordField(null, "NewSecurityAnswer.label", false, true, true, false);
        securityBox.setEditable(true);

        securityLabel.setVisible(false);
        securityBox.setVisible(false);
        securityBox.setFont(Fonts.getPASSWORDFONT());

        deleteBox = new CheckBox(Translation.get("Delete_existing"));
        // Checked by default, so the confirmation prompt in the Restore handler appears unless the
        // user unticks this box.
        deleteBox.setChecked(true);
        deleteBox.setFont(Fonts.getDEFAULT());
        deleteBox.setVisible(false);
        deleteBox.setBackground(Color.WHITE);

        ListSelectionListener selListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {

                // JList reports -1 when nothing is selected, and that case falls through to the
                // hiding branch.
                if (backupList.getSelectedIndex() >= 0) {
                    try {
                        // If the index is past the end of listOfBackups, get throws, the catch
                        // logs it, and the controls keep their previous state.
                        securityQuestion = listOfBackups.get(backupList.getSelectedIndex()).getSecurityQuestion();
                        // Wrapping the question in html lets the JLabel wrap long question text
                        // across lines.
                        securityLabel.setText("<html>" + securityQuestion + "</html>");

                        restoreButton.setEnabled(true);
                        restoreButton.setVisible(true);

                        deleteButton.setEnabled(true);
                        deleteButton.setVisible(true);

                        securityLabel.setVisible(true);
                        securityBox.setVisible(true);
                        deleteBox.setVisible(true);
                    } catch (Exception e) {
                        // selected index may be out of range of the backup list
                        Logger.log(null, "Bad index on backup selection...", e);
                    }
                } else {
                    // Hiding every control on deselection means the buttons can only be clicked
                    // while a record is selected.
                    restoreButton.setEnabled(false);
                    restoreButton.setVisible(false);

                    deleteButton.setEnabled(false);
                    deleteButton.setVisible(false);

                    securityLabel.setVisible(false);
                    securityBox.setVisible(false);
                    deleteBox.setVisible(false);
                }
            }
        };

        listModel = new DefaultListModel<BackupRecord>();
        backupList = new JList<BackupRecord>(listModel);
        // Single selection ensures that exactly one record is handed to a task.
        backupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        backupList.setSelectionForeground(Theme.getSelectionTextColor());
        backupList.setSelectionBackground(Theme.getSelectionColor());
        backupList.setBackground(Theme.getEditBackground());
        backupList.setCellRenderer(new BackupListRenderer());
        backupList.addListSelectionListener(selListener);

        JScrollPane listScrollPane = new JScrollPane(backupList);

        // Clearing the answer when the dialog hides keeps a typed security answer from staying in
        // the field for the next showing.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                securityBox.setText("");
            }
        });

        JPanel panel = UITools.getPopUpPanel();
        panel.add(UITools.left(headerLabel));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.left(infoLabel));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(listScrollPane);
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.left(securityLabel));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.left(securityBox));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.hcenter(deleteBox));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.leftRightBox(deleteButton, restoreButton, 40, 40, 40));

        // A fixed 520 by 520 size, with setResizable(false) below, keeps the layout constant.
        UITools.setSize(panel, 520, 520);
        add(panel);

        pack();
        setLocationRelativeTo(MainFrame.getInstance());
        setResizable(false);
        setBackground(Theme.getEditBackground());

        // The list is filled once during construction, after every component is wired.
        go();

    }

    /**
     * Loads cloud backups into list.
     */
    public void go() {

        // Clearing first means repeated calls rebuild the list instead of appending to it. With
        // three records, calling go twice still shows three rows, not six.
        listModel.clear();
        for (BackupRecord br : listOfBackups) {
            listModel.addElement(br);
        }
    }

    /**
     * Updates the list selection color from the current theme.
     */
    public void updateSelectionColor() {
        // Only the selection background is refreshed here. The selection foreground set in the
        // constructor is not updated.
        backupList.setSelectionBackground(Theme.getSelectionColor());
    }

    /**
     * Renderer class for the backup list.
     */
    public class BackupListRenderer implements ListCellRenderer {
        /**
         * Builds a new panel on every call: a cloud icon, then the title, the date and a record
         * count stacked vertically. Nothing is cached between rows.
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {

            BackupRecord br = (BackupRecord) value;
            // For example, a record holding 12 entries gives the "Num_records" translation
            // followed by " 12".
            String nrec = Translation.get("Num_records") + " " + br.getNumRecords();

            JPanel textPanel = UITools.getVerticalPanel();
            textPanel.add(UITools.newJLabel(br.getTitle()));
            textPanel.add(UITools.newJLabel(br.getDateString()));
            textPanel.add(UITools.createVerticalStrut(5));
            textPanel.add(UITools.newJLabel(nrec));

            JPanel thisPanel = UITools.getHorizontalPanel();
            JLabel icon = UITools.newJLabel(Icons.getClouddownicon());
            thisPanel.add(icon);
            thisPanel.add(UITools.createHorizontalStrut(10));
            thisPanel.add(textPanel);
            thisPanel.add(Box.createHorizontalGlue());

            // Only the row background follows the selection. The label text colours are left as
            // UITools creates them.
            if (isSelected) {
                thisPanel.setBackground(list.getSelectionBackground());
            } else {
                thisPanel.setBackground(list.getBackground());
            }

            // A one-pixel gray bottom line separates rows, and ten pixels of padding surround each
            // row's content.
            thisPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
            return thisPanel;
        }
    }
}
