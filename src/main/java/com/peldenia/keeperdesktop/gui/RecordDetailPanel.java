/*
 * Shows the selected record's fields read-only in a scrolling column, below a row of buttons for
 * new record, new shared folder, edit, delete and share. show(id) looks the record up in the
 * session and runs its work through ThreadUtilities.requiresSwingThread. It fills every field,
 * shows or masks the password according to view permission, sets which buttons are visible, and
 * updates the strength meter. currentRecord holds the last record shown and is read by the share
 * button, processModifiedRecord and getCurrentRecord. The buttons act only by posting events to
 * GlobalEventBus; the constructor registers the panel on that bus and dispose unregisters it.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.Id;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.UploadRequestProcessor;
import com.peldenia.keeperdesktop.files.threads.AuditEventClientLoggingTask;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.DeleteSelectedRecordsEvent;
import com.peldenia.keeperdesktop.gui.event.EditEvent;
import com.peldenia.keeperdesktop.gui.event.NewRecordEvent;
import com.peldenia.keeperdesktop.gui.event.ShareEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderCreateEvent;
import com.peldenia.keeperdesktop.gui.fields.LinkField;
import com.peldenia.keeperdesktop.gui.fields.MultilineTextField;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.gui.password.PasswordStrengthMeter;
import com.peldenia.keeperdesktop.gui.password.Score;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class RecordDetailPanel extends JPanel {

    /**
     * Minimum width handed to setMinimumSize through UITools.dimension, paired with a height of
     * 300.
     */
    public static final int MINWIDTH = 368;

    /**
     * Replaced on every show call; it is null when show gets a null id or an id missing from the
     * session's record map.
     */
    private Record currentRecord;
    private StandardButton newButton;
    private StandardButton editButton;
    protected StandardButton shareButton;
    private StandardButton deleteButton;
    private TextField folderField;
    private TextField titleField;
    /**
     * Explanation label shown only when the password is restricted and non-blank.
     */
    private JLabel restrictTitleField;
    /**
     * Stands in for passwordField when viewing isn't permitted, displaying a fixed mask or an
     * empty string instead of the real value.
     */
    private TextField restrictedPasswordField;
    private TextField usernameField;
    private PasswordField passwordField;
    private LinkField linkField;
    private MultilineTextField notesField;

    private Box fieldPanel;

    private CustomFieldPanel customFields;
    private FilesPanel filesPanel;

    /**
     * Speech bubble beside the new button, made visible only by updateBubble and hidden again when
     * either "new" button is clicked.
     */
    private JLabel noRecordsBubble;

    private JScrollPane scrollPane;
    /**
     * Strength bar under the password fields; its value is set by PasswordStrengthMeter.update and
     * it is hidden whenever the password is blank or not viewable.
     */
    private ProgressBar passwordMeter;
    private StandardButton newSharedFolderButton;

    public RecordDetailPanel() {

        setOpaque(false);

        // ===== Create UI components =====================================================================================

        folderField = new TextField("folder_header", false, "folder_override");
        titleField = new TextField("title_header", false, "title_override");
        // Unlike the other fields, this one receives already translated strings from
        // Translation.get rather than keys.
        restrictedPasswordField = new TextField(Translation.get("secret2_header"), false, Translation.get("secret2_override"), null, false);

        restrictTitleField = UITools.newJLabel(Translation.get("view_password_restriction"));

        usernameField = new TextField("secret1_header", true, "secret1_override");
        passwordField = new PasswordField("secret2_header", "secret2_override", true, true, true, false);
        // The range runs from 0 to the number of Score.Rating values. Disabling it and removing
        // the border leave it as a display only.
        passwordMeter = new ProgressBar(0, Score.Rating.values().length);
        passwordMeter.setEnabled(false);
        passwordMeter.setValue(0);
        passwordMeter.setOpaque(false);
        passwordMeter.setBorderPainted(false);
        UITools.setHeight(passwordMeter, 6, 0);
        // Both start hidden; show reveals them only for a record whose password may not be viewed.
        restrictTitleField.setVisible(false);
        restrictedPasswordField.setVisible(false);
        linkField = new LinkField("Login_Link", "link_override");
        linkField.setCursor(Global.handCursor);

        notesField = new MultilineTextField("notes_header", "notes_override", false);

        customFields = new CustomFieldPanel(false);

        passwordField.getTextField().setFont(Fonts.getPASSWORDFONT());

        filesPanel = new FilesPanel(false, null);

        // Make fields copy accessible.
        folderField.addCopyListenerToTextField();
        titleField.addCopyListenerToTextField();
        usernameField.addCopyListenerToTextField();
        passwordField.addCopyListenerToTextField();

        // ===== Layout ===================================================================================================

        fieldPanel = Box.createVerticalBox();
        fieldPanel.add(UITools.box(titleField));
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(usernameField));
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(passwordField));
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(restrictedPasswordField));
        fieldPanel.add(UITools.createVerticalStrut(2));
        fieldPanel.add(passwordMeter);
        restrictTitleField.setFont(Fonts.getSmall());
        fieldPanel.add(UITools.left(restrictTitleField));
        fieldPanel.add(UITools.createVerticalStrut(6));
        fieldPanel.add(UITools.box(linkField));
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(customFields));
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(folderField));
        fieldPanel.add(UITools.createVerticalStrut(6));
        fieldPanel.add(UITools.box(filesPanel));
        fieldPanel.add(UITools.createVerticalStrut(6));
        fieldPanel.add(UITools.box(notesField));

        // The scroll pane and its viewport are made transparent so the non-opaque panel behind
        // them shows through. A unit increment of 20 makes each wheel or arrow step move 20 units
        // instead of Swing's small default.
        scrollPane = new JScrollPane(fieldPanel);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(20);

        // Creates every button and the bubble. It has to run before anything touches those fields,
        // such as refreshWindowColorsAndLanguage.
        Box buttonBox = getNewButtonBox();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(buttonBox);
        add(UITools.createVerticalStrut(10));
        add(scrollPane);
        setBorder(UITools.createBorder(0, 5, 0, 0));
        setMinimumSize(UITools.dimension(MINWIDTH, 300));

        // ===== Event listeners ==========================================================================================

        GlobalEventBus.register(this);
    }

    /**
     * Call after a theme or language change. It reapplies the Global.hidePasswords setting, the
     * label colour and the bubble text, and lets each child re-read its own colours and strings.
     */
    public void refreshWindowColorsAndLanguage() {
        passwordField.setHidePasswords(Global.hidePasswords);
        restrictTitleField.setForeground(Theme.getLabelColor());
        restrictedPasswordField.refreshWindowColorsAndLanguage();
        passwordField.refreshWindowColorsAndLanguage();
        folderField.refreshWindowColorsAndLanguage();
        titleField.refreshWindowColorsAndLanguage();
        usernameField.refreshWindowColorsAndLanguage();
        linkField.refreshWindowColorsAndLanguage();
        notesField.refreshWindowColorsAndLanguage();
        newButton.refreshWindowColorsAndLanguage();
        editButton.refreshWindowColorsAndLanguage();
        deleteButton.refreshWindowColorsAndLanguage();
        shareButton.refreshWindowColorsAndLanguage();
        customFields.refreshWindowColorsAndLanguage();
        filesPanel.refreshWindowColorsAndLanguage();
        noRecordsBubble.setText(Translation.get("Add_new_bubble"));
        newSharedFolderButton.refreshWindowColorsAndLanguage();

        Logger.log(RecordDetailPanel.class, "width: ", getWidth());
    }

    /**
     * Works out the height the notes need by laying their text out in an off-screen, word-wrapping
     * JTextArea. The area is as wide as the viewport minus 50 and 9999 tall, so only the width
     * causes wrapping. Example: a viewport 400 wide gives a width of 350; if the end of the text
     * maps to y=48 with height 16, notes get a preferred size of 350 by 64. Any exception,
     * including one from modelToView, is logged and the previous size is kept.
     */
    public void resetSize() {
        try {
            Dimension testDimension = UITools.dimension(scrollPane.getViewport().getWidth() - 50, 9999);
            JTextArea measureArea = new JTextArea(notesField.getText());
            measureArea.setWrapStyleWord(true);
            measureArea.setLineWrap(true);
            measureArea.setMaximumSize(testDimension);
            measureArea.setPreferredSize(testDimension);
            measureArea.setSize(testDimension);
            measureArea.setColumns(15);
            measureArea.setFont(Fonts.getDEFAULT());
            // The offset equal to the document length is the caret position after the last
            // character, so the bottom of its rectangle marks the end of the wrapped text.
            Rectangle viewRect = measureArea.modelToView(measureArea.getDocument().getLength());

            // A null rectangle leaves the notes size unchanged.
            if (viewRect != null) {
                Dimension newPreferredSize = new Dimension(scrollPane.getViewport().getWidth() - 50, viewRect.height + viewRect.y);
                notesField.resetSize(newPreferredSize);
            }
        } catch (Exception e) {
            Logger.log(RecordDetailPanel.class, e);
        }
    }

    /**
     * Fills the panel for the given id, or clears it when the id is null or not in the session's
     * records. Every run also re-evaluates button visibility, permissions and the upload state, so
     * calling it again refreshes a record in place.
     */
    public void show(final Id recordUID) {
        Logger.log(RecordDetailPanel.class, "Show record: ", recordUID);

        ThreadUtilities.requiresSwingThread(true, new Runnable() {
            @Override
            public void run() {
                Record record = recordUID == null ? null : LoginLogic.getSession().getAllRecords().get(recordUID);
                currentRecord = record;
                if (record != null) {
                    // An audit event is logged on every show of a record, including refreshes
                    // triggered through processModifiedRecord.
                    AuditEventClientLoggingTask.auditEventClientLogging(record);
                }

                shareButton.setIcon(Icons.getShareplusicon());

                // Edit, delete and share appear only for a record with a non-blank title. Edit and
                // delete are enabled in every case; permission only decides the value passed to
                // setShowAsDisabled.
                if (record != null && !StringUtil.isBlank(record.getTitle())) {
                    editButton.setVisible(true);
                    deleteButton.setVisible(true);
                    shareButton.setVisible(true);
                    final PermissionDAO permissionDAO = LoginLogic.getSession().getPermissionDAO();
                    editButton.setShowAsDisabled(!permissionDAO.canEdit(record.getRecordUID()).get());
                    editButton.setEnabled(true);
                    deleteButton.setShowAsDisabled(!permissionDAO.canRemove(record.getRecordUID()));
                    deleteButton.setEnabled(true);
                    shareButton.setEnabled(true);
                } else {
                    editButton.setVisible(false);
                    shareButton.setVisible(false);
                    deleteButton.setVisible(false);
                }

                // The password field is reset before new text is set, so state from the previous
                // record doesn't carry over.
                passwordField.reset();
                newButton.setEnabled(true);

                if (record == null) {
                    folderField.setText("");
                    titleField.setText("");
                    usernameField.setText("");
                    passwordField.setText("");
                    linkField.setText("");
                    notesField.setText("");
                    restrictTitleField.setVisible(false);
                    restrictedPasswordField.setVisible(false);
                    customFields.loadData(null);
                    filesPanel.loadData(null);
                } else {
                    folderField.setText(record.getFolder());
                    titleField.setText(record.getTitle());
                    usernameField.setText(record.getLogin());
                    // Password visible only with view permission. Otherwise the restricted field
                    // shows a fixed mask when a password exists, with the explanation label, or an
                    // empty string with no label when the password is blank.
                    if (record != null && LoginLogic.getSession().getPermissionDAO().canView(record.getRecordUID()).get()) {
                        restrictTitleField.setVisible(false);
                        restrictedPasswordField.setVisible(false);
                        passwordField.setVisible(true);
                        passwordField.setText(record.getPassword());
                    } else {
                        passwordField.setVisible(false);
                        restrictedPasswordField.setVisible(true);
                        if (StringUtil.isBlank(record.getPassword())){
                            restrictedPasswordField.setText("");
                            restrictTitleField.setVisible(false);
                        } else {
                            // The mask always has the same length, whatever the real password is.
                            restrictedPasswordField.setText("**********");
                            restrictTitleField.setVisible(true);
                            Logger.log(RecordDetailPanel.class, "record password field is restricted for viewing " ,  record != null ? record.getRecordUID() : "record is empty");
                        }
                        restrictedPasswordField.refreshWindowColorsAndLanguage();
                    }
                    linkField.setText(record.getLink());
                    notesField.setText(record.getNotes());
                    customFields.loadData(record);
                    filesPanel.loadData(record);
                }
                // Runs after notesField gets its new text, because resetSize measures
                // notesField.getText().
                resetSize();
                // A record with a nonzero revision that is still being uploaded loses share and
                // edit, overriding the visibility set above. Records at revision 0 skip this
                // check; the share button handles them separately.
                if (record != null && record.getRevision() != 0 && UploadRequestProcessor.isRecordBeingUploaded(record.getRecordUID())) {
                    shareButton.setVisible(false);
                    editButton.setVisible(false);
                }


                // Uses the same canView check as above, so a restricted password is never passed
                // to PasswordStrengthMeter.
                if ( record != null && !StringUtil.isBlank(record.getPassword()) && LoginLogic.getSession().getPermissionDAO().canView(record.getRecordUID()).get()) {
                    passwordMeter.setVisible(true);
                    PasswordStrengthMeter.update(passwordMeter, record.getPassword());
                } else {
                    passwordMeter.setVisible(false);
                }
                editButton.repaint();
                deleteButton.repaint();
            }
        });
    }

    /**
     * Visible only when the session has no records and no shared folders; for example, 0 records
     * and 1 shared folder keep it hidden.
     */
    public void updateBubble() {
        noRecordsBubble.setVisible(LoginLogic.getSession().getAllRecords().size() == 0 && LoginLogic.getSession().getAllSharedFolders().size() == 0);
    }

    /**
     * Each button posts an event to GlobalEventBus; every one except share carries the session's
     * account id. The box's maximum of 9999 by 36 lets BoxLayout stretch the row sideways but not
     * vertically.
     */
    private Box getNewButtonBox() {

        // ===== Create UI components =====================================================================================

        newButton = new StandardButton(Icons.getPlusicon(), "Add_new", "New_tooltip", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                noRecordsBubble.setVisible(false);
                GlobalEventBus.sendEvent(new NewRecordEvent(LoginLogic.getSession().getAccountId()));
            }
        });
        // Draws a pale green rounded box with a darker outline. A triangular tail occupies x 0 to
        // 10, centred vertically and 10 tall; for example, with h=40 its points are (10,15),
        // (0,20) and (10,25). The box starts at x=10, and the left border of 30 keeps the text
        // clear of the tail. Width and height are reduced by 1 so the stroked outline stays inside
        // the bounds, and super.paintComponent runs last so the text lands on top.
        noRecordsBubble = new JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                Rectangle bounds = getBounds();
                int h = bounds.height - 1;
                int w = bounds.width - 1;

                // Bubble tail.
                Area background = new Area(new Polygon(new int[]{10, 0, 10}, new int[]{h / 2 - 5, h / 2, h / 2 + 5}, 3));

                // Bubble.
                background.add(new Area(new RoundRectangle2D.Float(10, 0, w - 10, h, 8, 8)));

                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(193, 224, 163));
                g2.fill(background);
                g2.setColor(new Color(102, 153, 0));
                g2.draw(background);
                super.paintComponent(g);
            }
        };
        noRecordsBubble.setBorder(UITools.createBorder(10, 30, 10, 20));
        noRecordsBubble.setForeground(Color.BLACK);
        noRecordsBubble.setFont(Fonts.getDEFAULT());
        noRecordsBubble.setOpaque(false);
        noRecordsBubble.setVisible(false);

        newSharedFolderButton = new StandardButton(Icons.getSharedfoldericon(), "Add_new", "sf_add_new_shared_folder", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                noRecordsBubble.setVisible(false);
                GlobalEventBus.sendEvent(new SharedFolderCreateEvent(LoginLogic.getSession().getAccountId()));
            }
        });
        
        editButton = new StandardButton(Icons.getEditicon(), "Edit", "Edit_tooltip", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GlobalEventBus.sendEvent(new EditEvent(LoginLogic.getSession().getAccountId()));
            }
        });

        shareButton = new StandardButton(Icons.getShareplusicon(), "Share", "Share", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Without an active subscription only a popup is shown. With one, a record still
                // at revision 0 gets an error dialog and returns before any ShareEvent is sent.
                if (!LoginLogic.getSession().getLicense().isSubscriptionActive()){
                    SimpleDialog.showPopUp();
                } else {
                    setEnabled(false);
                    // check if this is an offline record that cannot be shared yet
                    if (currentRecord != null && currentRecord.getRevision() == 0) {
                        SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("InternetSyncPleaseWait"));
                        return;
                    }
                    GlobalEventBus.sendEvent(new ShareEvent());
                }
            }
        });

        deleteButton = new StandardButton(Icons.getTrashicon(), "Action_delete", "Action_delete", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GlobalEventBus.sendEvent(new DeleteSelectedRecordsEvent(LoginLogic.getSession().getAccountId()));
            }
        });

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.setOpaque(false);
        buttonBox.add(newButton);
        buttonBox.add(noRecordsBubble);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(newSharedFolderButton);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(editButton);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(deleteButton);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(shareButton);
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.setMaximumSize(UITools.dimension(9999, 36));

        return buttonBox;
    }

    /**
     * Refreshes the panel only when the modified record is the one displayed. It is ignored when
     * nothing is shown, and show is re-run through requiresSwingThread.
     */
    public void processModifiedRecord(final RecordUID recordUID) {
        if (currentRecord != null && recordUID.equals(currentRecord.getRecordUID())) {
            ThreadUtilities.requiresSwingThread(false, new Runnable() {
                @Override
                public void run() {
                    show(recordUID);
                }
            });
        }
    }

    /**
     * Releases the files panel, then unregisters from GlobalEventBus so the panel gets no further
     * events.
     */
    public void dispose() {
        filesPanel.dispose();
        GlobalEventBus.unregister(this);
    }

    /**
     * The record from the last show call, or null if that call cleared the panel.
     */
    public Record getCurrentRecord() {
        return currentRecord;
    }
}
