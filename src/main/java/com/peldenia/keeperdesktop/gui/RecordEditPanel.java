/*
 * Provides a Swing panel for editing one record. edit(record) copies the record's values into the
 * fields, and executeSave copies them back, stores them through the session's RecordDAO, puts the
 * record in the session's record map and starts a sync. The constructor registers the panel on
 * GlobalEventBus: the buttons post DoneEditingEvent or CancelEditingEvent, and the @Subscribe
 * methods receive password-generator events until dispose unregisters the panel. currentRecord is
 * the baseline shared by hasRecordChanged, executeSave and processModifiedRecord, and
 * processModifiedRecord merges incoming changes only into fields the user has not touched.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.FileField;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.CancelEditingEvent;
import com.peldenia.keeperdesktop.gui.event.DoneEditingEvent;
import com.peldenia.keeperdesktop.gui.event.GeneratePasswordEvent;
import com.peldenia.keeperdesktop.gui.event.ShowPasswordGeneratorEvent;
import com.peldenia.keeperdesktop.gui.fields.LinkField;
import com.peldenia.keeperdesktop.gui.fields.MultilineTextField;
import com.peldenia.keeperdesktop.gui.fields.NameAndTextField;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.gui.password.PasswordGeneratorPanel;
import com.peldenia.keeperdesktop.gui.password.PasswordStrengthMeter;
import com.peldenia.keeperdesktop.gui.password.Score;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.RecordPasswordScoreUtil;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RecordEditPanel extends JPanel 
{
    private final StandardButton saveButton;
    private final StandardButton cancelButton;    
    private final Box fieldPanel; 
    private final TextField folderField; 
    private final TextField titleField; 
    private final TextField usernameField;
    private final PasswordField passwordField;
    private final PasswordGeneratorPanel passwordGeneratorPanel;
    private final LinkField linkField;
    private final MultilineTextField notesField;
    private final CustomFieldPanel customFields; 
    private final JScrollPane scrollPane;
    private final FilesPanel filesPanel;
    private final ProgressBar passwordMeter;
    private final RecordPasswordScoreUtil passwordScoreUtil;
    
    /**
     * Record being edited and the baseline for change checks; null before the first edit, after
     * edit(null), or after "No" in executeSave's prompt.
     */
    private Record currentRecord;
    
    /**
     * Password captured in edit, so Save can pass the before and after values to the score
     * utility.
     */
    private String oldRecordPassword;
    /**
     * Stays null until the password document reports a change; Save skips password scoring while
     * it is null.
     */
    private String newRecordPassword;
    
    public RecordEditPanel()
    {
        setOpaque(false);
        
        passwordScoreUtil = new RecordPasswordScoreUtil();
        
        folderField = new TextField("folder_header", false, "folder_override");
        titleField = new TextField("title_header", false, "title_override");
        usernameField = new TextField("secret1_header", true, "secret1_override");
        
        passwordGeneratorPanel = new PasswordGeneratorPanel();
        passwordGeneratorPanel.setVisible(false);
        
        passwordField = new PasswordField("secret2_header", "secret2_override", true, true, true, true, passwordGeneratorPanel);
         
        // All three callbacks do the same thing: store the current text and recompute the meter.
        // Any insert, delete or attribute change therefore keeps both in step. The meter field is
        // read when an event fires, not when the listener is created.
        passwordField.getTextField().getDocument()
          .addDocumentListener(new DocumentListener(){
              @Override
              public void removeUpdate(DocumentEvent e)
              {
                  newRecordPassword = passwordField.getText();
                  PasswordStrengthMeter.update(passwordMeter, newRecordPassword);
              }
              @Override
              public void insertUpdate(DocumentEvent e)
              {
                  newRecordPassword = passwordField.getText();
                  PasswordStrengthMeter.update(passwordMeter, newRecordPassword);
              }
              @Override
              public void changedUpdate(DocumentEvent e)
              {
                  newRecordPassword = passwordField.getText();
                  PasswordStrengthMeter.update(passwordMeter, newRecordPassword);
              }
          });

        // One meter step per Score.Rating value, so each rating maps to a distinct fill level
        // starting from 0.
        passwordMeter = new ProgressBar(0,Score.Rating.values().length);
        passwordMeter.setEnabled(false);
        passwordMeter.setValue(0);
        passwordMeter.setOpaque(false);
        passwordMeter.setBorderPainted(false);
        UITools.setHeight(passwordMeter, 6, 0);

        linkField = new LinkField("Login_Link", "link_override");
        notesField = new MultilineTextField("notes_header", "notes_override", true);
        customFields = new CustomFieldPanel(true);                
        filesPanel = new FilesPanel(true, this);
        
        // The listeners only use scrollPane when focus arrives, so they can be attached before the
        // scroll pane exists.
        addScrollFocusListeners();        
        
        // The order of these adds is the on-screen top-to-bottom order. The folder field sits
        // below the custom fields even though getFocus targets it first.
        fieldPanel = Box.createVerticalBox();
        
        fieldPanel.add(UITools.box(titleField));  
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(usernameField)); 
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(passwordField)); 
        fieldPanel.add(UITools.createVerticalStrut(2));
        fieldPanel.add(passwordMeter);
        fieldPanel.add(UITools.createVerticalStrut(2));
        fieldPanel.add(UITools.left(passwordGeneratorPanel));
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(linkField)); 
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(customFields)); 
        fieldPanel.add(UITools.createVerticalStrut(10));
        fieldPanel.add(UITools.box(folderField));
        fieldPanel.add(UITools.box(filesPanel));
        fieldPanel.add(UITools.createVerticalStrut(6));
        fieldPanel.add(UITools.box(notesField));
        
        folderField.setEditable(true);
        titleField.setEditable(true);
        usernameField.setEditable(true);
        passwordField.setEditable(true);
        linkField.setEditable(true);
        notesField.setEditable(true);
          
        scrollPane = new JScrollPane(fieldPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
            
        // The save is not done here. This posts DoneEditingEvent, and then scores the password
        // only if it was edited after the last edit() call.
        saveButton = new StandardButton(Icons.getSaveicon(), "Save", "Save_tooltip", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                GlobalEventBus.sendEvent(new DoneEditingEvent(LoginLogic.getSession().getAccountId(), DoneEditingEvent.TypeOfEdit.SAVE));
                if (newRecordPassword != null)
                {
                    passwordScoreUtil.processRecordPasswordScore(oldRecordPassword, newRecordPassword);
                }
            }
        });
        
        cancelButton = new StandardButton(Icons.getRedxicon(), "Cancel", "Cancel_tooltip", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (hasRecordChanged())
                {
                    // Only answer 0 (confirm) discards the edits; any other answer leaves the
                    // editor open with its changes.
                    int result = SimpleDialog.showYesNoConfirmDialog(Translation.get("Confirm"), Translation.get("Discard_changes"));                   
                    if (result == 0)
                    {
                        GlobalEventBus.sendEvent(new CancelEditingEvent(LoginLogic.getSession().getAccountId()));
                    }
                }
                else
                {
                     GlobalEventBus.sendEvent(new CancelEditingEvent(LoginLogic.getSession().getAccountId()));
                }
            }
        });
        
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.setOpaque(false);
        buttonBox.add(saveButton);
        buttonBox.add(UITools.createHorizontalStrut(10));
        buttonBox.add(cancelButton);
        buttonBox.add(Box.createHorizontalGlue());
        // The very wide maximum lets BoxLayout stretch the row across the panel while capping its
        // height at 30.
        buttonBox.setMaximumSize(new Dimension(9999, 30));

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(buttonBox);
        add(UITools.createVerticalStrut(10));
        add(scrollPane);
        setBorder(UITools.createBorder(0, 5, 0, 0));
      
        setMinimumSize(UITools.dimension(368, 300));
        // Registration lets the @Subscribe methods below receive events; dispose must be called to
        // undo it.
        GlobalEventBus.register(this);
    }

    private void addScrollFocusListeners()
    {
        addScrollFocusListener(folderField);
        addScrollFocusListener(titleField);
        addScrollFocusListener(usernameField);
        addScrollFocusListener(passwordField);
        addScrollFocusListener(linkField);
        addScrollFocusListener(notesField);
    }

    /**
     * comp is final so the anonymous listener can capture it. Only comp is used to find the Box to
     * scroll to; the event's component is passed along but not used for that lookup.
     */
    private void addScrollFocusListener(final Component comp)
    {
        comp.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(final FocusEvent e)
            {
                scrollIfOutOfView(scrollPane, comp, e.getComponent());
            }

            @Override
            public void focusLost(FocusEvent e)
            {
            }
        });
    }

    /**
     * Scrolls just far enough to show the field's nearest Box ancestor. Example with view y 100
     * and height 300: a box at y 60 is hidden at the top, so the view moves to 60. A box at y 380
     * with height 50 ends at 430, which is 330 below the view top and 30 past its height, so the
     * view moves to 130 and the box bottom lines up with the viewport bottom. When a box is hidden
     * at both ends, the top case wins.
     */
    private void scrollIfOutOfView(JScrollPane scrollPane, Component labelAndFieldComponent, Component eventComponent)
    {
        int viewportYPos = (int)scrollPane.getViewport().getViewPosition().getY();
        int viewportHeight = scrollPane.getViewport().getHeight();

        // fieldPanel is itself a Box and contains every field given a listener, so an ancestor is
        // found. The y value used is relative to that ancestor's parent.
        Container labelAndFieldComponentBoxAncestor = SwingUtilities.getAncestorOfClass(Box.class, labelAndFieldComponent);

        int boxYPos = labelAndFieldComponentBoxAncestor.getY();
        boolean hiddenAtTop = boxYPos < viewportYPos;
        boolean hiddenAtBottom = (boxYPos + labelAndFieldComponentBoxAncestor.getHeight()) - viewportYPos > viewportHeight;
        Logger.log(RecordEditPanel.class, String.format("viewportYPos %d, viewportHeight %d, boxYPos %d, hiddenAtTop %b, hiddenAtBottom %b",
                viewportYPos, viewportHeight, boxYPos, hiddenAtTop, hiddenAtBottom));

        Point scrollToPoint = null;
        if (hiddenAtTop)
        {
            scrollToPoint = new Point(0, boxYPos);
        }
        else if (hiddenAtBottom)
        {
            int amountBelowViewport = (boxYPos + labelAndFieldComponentBoxAncestor.getHeight() - viewportYPos) - viewportHeight;
            scrollToPoint = new Point(0, amountBelowViewport + (int)scrollPane.getViewport().getViewPosition().getY());
        }
        // When the box is already fully visible, no point is set and the view does not move.
        if (scrollToPoint != null)
        {
            scrollPane.getViewport().setViewPosition(scrollToPoint);
        }
    }

    /**
     * Measures the wrapped notes text and resizes the notes field to fit it.
     */
    public void resetSize()
    {
        // An off-screen JTextArea with the same text is wrapped by words at the viewport width
        // minus 50. modelToView at the end offset then gives the rectangle after the last
        // character, whose y plus height is the text's height. Example: y 180 and height 16 give a
        // preferred height of 296, since 100 is added. A null rectangle leaves the size unchanged.
        // Any exception, such as a bad offset, is logged and not rethrown.
        try
        {
            Dimension testDimension = new Dimension(scrollPane.getViewport().getWidth()-50, 9999);
            JTextArea textArea = new JTextArea(notesField.getText());
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
            textArea.setMaximumSize(testDimension);
            textArea.setPreferredSize(testDimension);
            textArea.setSize(testDimension);
            textArea.setColumns(15);
            textArea.setFont(Fonts.getDEFAULT());
            Rectangle r = textArea.modelToView(textArea.getDocument().getLength());
            if (r != null)
            {
                Dimension newPreferredSize = new Dimension(scrollPane.getViewport().getWidth()-50, r.height + r.y+100);

                notesField.resetSize(newPreferredSize);
            }
        }
        catch(Exception e)
        {
            Logger.log((Class)null, e );
        }
    }
    
    public void refreshWindowColorsAndLanguage() 
    {   
        // The hide setting is applied before the refresh so the field redraws with the current
        // choice.
        passwordField.setHidePasswords(Global.hidePasswords);
        passwordField.refreshWindowColorsAndLanguage();
        folderField.refreshWindowColorsAndLanguage();
        titleField.refreshWindowColorsAndLanguage();
        usernameField.refreshWindowColorsAndLanguage();
        linkField.refreshWindowColorsAndLanguage();
        notesField.refreshWindowColorsAndLanguage();
        customFields.refreshWindowColorsAndLanguage();
        saveButton.refreshWindowColorsAndLanguage();
        cancelButton.refreshWindowColorsAndLanguage();
        filesPanel.refreshWindowColorsAndLanguage();
        passwordGeneratorPanel.refreshWindowColorsAndLanguage();
    }

    public void getFocus()
    {
        folderField.getFocus();
    }

    // copies all record config updates to a passed in record
    private boolean getModifiedRecord(Record recordToModiy)
    {
        // Returns false for a null record. If JSON handling fails, the text values above have
        // already been written into the record before false is returned.
        if(recordToModiy != null) {
            recordToModiy.setTitle(titleField.getText());
            recordToModiy.setLogin(usernameField.getText());
            recordToModiy.setPassword(passwordField.getText());
            recordToModiy.setLink(linkField.getText());
            recordToModiy.setNotes(notesField.getText());
            recordToModiy.setFolder(folderField.getText());
            recordToModiy.setCustomFields(customFields.getCustomFieldsAsJson());
            try
            {
                // With no file fields, the "files" key is removed. Otherwise the array is rebuilt
                // from scratch and skips fields with no encrypted file, so a panel holding only
                // such fields stores an empty array rather than removing the key.
                if (filesPanel.getFields().size() == 0)
                {
                    recordToModiy.getExtra().remove("files");
                }
                else
                {
                    JSONArray files = new JSONArray();
                    recordToModiy.getExtra().put("files",files);
                    for (FileField f : filesPanel.getFields())
                    {
                        if (f.getEncryptedFile() != null)
                        {
                            JSONObject fileJSON = f.getJson();
                            files.put(fileJSON);
                        }
                    }
                }
                return true;
            } catch (JSONException e){
                Logger.log(RecordEditPanel.class, e);
                return false;
            }
        }
        return false;
    }

    private boolean saveModifiedRecord()
    {
        // Nothing is stored or synced if copying the field values fails.
        if (getModifiedRecord(currentRecord))
        {
            RecordDAO recordDAO = LoginLogic.getSession().getRecordDAO();
            if (currentRecord.getRevision() == 0) {
                // Not on the server yet: stored as the user's own record, with its meta data.
                recordDAO.saveNewRecord(currentRecord);
            }
            // This runs for both new and existing records. For revision 0 it follows
            // saveNewRecord. The map entry is then replaced by UID so the session sees the edited
            // object.
            recordDAO.saveModifiedRecord(currentRecord);
            LoginLogic.getSession().getAllRecords().put(currentRecord.getRecordUID(), currentRecord);
            InternetSyncTask.sync(false, false, LoginLogic.getSession());

            return true;
        }
        return false;
    }

    public boolean hasValidTitle()
    {
        // Requires both checks to pass, so an empty title and one made only of spaces both count
        // as invalid.
        return !StringUtil.isBlank(titleField.getText()) && !titleField.getText().matches("\\s*");
    }

    public void edit(Record record)
    {
        // This is set before the null check, so edit(null) drops the baseline but leaves the field
        // texts as they were.
        currentRecord = record;
        if (record == null)
        {
            return;
        }

        passwordField.reset();
        folderField.setText(record.getFolder());
        titleField.setText(record.getTitle());
        usernameField.setText(record.getLogin());
        passwordField.setText(record.getPassword());
        linkField.setText(record.getLink());
        notesField.setText(record.getNotes());
        // Deleted-file tracking is cleared before loading so removals from an earlier edit do not
        // carry over.
        filesPanel.getDeletedFiles().clear();
        filesPanel.loadData(record);
        oldRecordPassword = record.getPassword();
        PasswordStrengthMeter.update(passwordMeter, record.getPassword());
        customFields.loadData(record);
        passwordGeneratorPanel.setVisible(false);
        // Runs last because it measures the notes text that has just been set.
        resetSize();
    }

    public boolean hasRecordChanged()
    {
        if (currentRecord == null)
        {
            return false;
        }
        // The text fields and custom fields are compared first. The files are checked only when
        // all of these match.
        boolean result = !(currentRecord.getTitle().equals(titleField.getText()) &&
                       usernameField.getText().equals(currentRecord.getLogin()) &&
                       passwordField.getText().equals(currentRecord.getPassword()) &&
                       notesField.getText().equals(currentRecord.getNotes()) &&
                       folderField.getText().equals(currentRecord.getFolder()) &&
                       customFields.getCustomFieldsAsJson().similar(currentRecord.getCustomFields()) &&
                       linkField.getText().equals(currentRecord.getLink()));
        if(!result)
        {
            // Builds the file list the same way getModifiedRecord does, so the comparison matches
            // what a save would store.
            JSONArray files = new JSONArray();
            for (FileField f : filesPanel.getFields())
            {
                if (f.getEncryptedFile() != null)
                {
                    JSONObject fileJSON = f.getJson();
                    files.put(fileJSON);                    
                } 
            }
            
            // Compares against the copy stored in the DAO, not currentRecord; a missing stored
            // record counts as having no files.
            Record originalRecord = LoginLogic.getSession().getRecordDAO().getRecord(currentRecord.getRecordUID());
            JSONArray origFiles = originalRecord != null ? originalRecord.getExtra().optJSONArray("files") : new JSONArray();
            // A missing or empty stored list together with no current files counts as unchanged. A
            // null stored list with current files fails similar, so it counts as changed.
            if ((origFiles == null || origFiles.length() == 0) && files.length() == 0)
            {
                result = false;
            } 
            else 
            {
                result = !files.similar(origFiles);
            }
            
        }
        return result;
    }

    public void setSuggestions(Set<String> folderSet,
                                Set<String> titleSet,
                                Set<String> loginSet,
                                Set<String> linkSet,
                                Set<String> customFieldNameSet,
                                Set<String> customFieldValueSet)
    {
        folderField.setSuggestions(folderSet);
        titleField.setSuggestions(titleSet);
        usernameField.setSuggestions(loginSet);
        linkField.setSuggestions(linkSet);
        customFields.setSuggestions(customFieldNameSet, customFieldValueSet);
    }

    /**
     * Adds one record's values to each field's suggestions, for example after that record is
     * saved.
     */
    public void addSuggestion(Record record)
    {
        folderField.addSuggestion(record.getFolder());
        titleField.addSuggestion(record.getTitle());
        usernameField.addSuggestion(record.getLogin());
        linkField.addSuggestion(record.getLink());
        customFields.addSuggestion(record.getCustomFields());
    }

    public boolean validateFields()
    {
        // Stops at the first failure and shows one dialog. Unlike hasValidTitle, this uses only
        // StringUtil.isBlank.
        if (StringUtil.isBlank(titleField.getText())) {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Title_is_required"));
            return false;
        }
        for (NameAndTextField field : customFields.getFields())
        {
            // A custom field with an empty name blocks the save even when it has a value.
            if (field.getNameText().length() == 0)
            {
                SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("FieldNameIsRequired"));
                return false;
            }
        }
        return true;
    }

    public boolean executeSave(boolean prompt)
    {
        // Choice 1 (No) returns true without saving and clears the baseline. Choice 2 (Cancel)
        // returns false. Any other value, including 0 (Yes), continues to validation and save.
        if (prompt)
        {
            String[] options = {Translation.get("Yes"), Translation.get("No"), Translation.get("Cancel")};
            int choice = SimpleDialog.showMultipleChoiceInfoDialog(Translation.get("Confirm"), Translation.get("Save_question"), options);
            if(choice == 1)
            {
                // sets current record to null so it won't check for changes when exiting
                currentRecord = null;
                return true;
            }
            else if (choice ==2)
            {
                return false;
            }
        }

        if(validateFields())
        {
            if(currentRecord.getRevision() == -1) {
                // unsaved new record: rebuild it with revision 0 before saving
                int versionWithPassword = 2;
                // The rebuilt record keeps the UID, key, client time, extra and data but has
                // revision 0, so saveModifiedRecord sends it through saveNewRecord first.
                currentRecord = new Record(currentRecord.getRecordUID(), currentRecord.getRecordKey(), 0, versionWithPassword, false, currentRecord.getClientModifiedTime(), currentRecord.getExtra(), currentRecord.getData());
            }
            return saveModifiedRecord();
        }
        return false;
    }

    public Record getCurrentRecord()
    {
        return currentRecord;
    }

    public void processModifiedRecord(RecordUID recordUID)
    {
        // Ignores updates for any record other than the one open in the editor.
        if (currentRecord != null && recordUID.equals(currentRecord.getRecordUID()))
        {
            final Record record = LoginLogic.getSession().getAllRecords().get(recordUID);
            Logger.log(RecordEditPanel.class,"reload",record);
            // The runnable reads and writes Swing components, so it is handed to
            // ThreadUtilities.requiresSwingThread.
            ThreadUtilities.requiresSwingThread(true,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Each block replaces a field only if the user has not edited it (its
                            // text still equals the baseline) and the incoming value differs.
                            // Example: the user changed the title but not the notes, and both
                            // changed remotely; the title edit is kept and the notes take the new
                            // value.
                            if (customFields.getCustomFieldsAsJson().equals(currentRecord.getCustomFields())
                            && !record.getCustomFields().equals(currentRecord.getCustomFields()))
                            {
                                customFields.loadData(record);
                            }

                            if (passwordField.getText().equals(currentRecord.getPassword()) &&
                                    !record.getPassword().equals(currentRecord.getPassword()))
                            {
                                passwordField.setText(record.getPassword());
                            }

                            if (folderField.getText().equals(currentRecord.getFolder()) &&
                                    !record.getFolder().equals(currentRecord.getFolder()))
                            {
                                folderField.setText(record.getFolder());
                            }

                            if (titleField.getText().equals(currentRecord.getTitle()) &&
                                    !record.getTitle().equals(currentRecord.getTitle()))
                            {
                                titleField.setText(record.getTitle());
                            }


                            if (usernameField.getText().equals(currentRecord.getLogin()) &&
                                    !record.getLogin().equals(currentRecord.getLogin()))
                            {
                                usernameField.setText(record.getLogin());
                            }

                            if (notesField.getText().equals(currentRecord.getNotes()) &&
                                    !record.getNotes().equals(currentRecord.getNotes()))
                            {
                                notesField.setText(record.getNotes());
                            }

                            if (linkField.getText().equals(currentRecord.getLink()) &&
                                    !record.getLink().equals(currentRecord.getLink()))
                            {
                                linkField.setText(record.getLink());
                            }
                            
                            // File fields are reloaded on every update, whatever the user has done
                            // with them.
                            filesPanel.loadData(record);
                            resetSize();
                            // Replaced last so each comparison above uses the old baseline; any
                            // edits the user kept now count as changes against the new record.
                            currentRecord = record;
                        }
                    });
        }
    }
    
    @Subscribe
    public void updatePasswordValue(GeneratePasswordEvent generatePasswordEvent)
    {
        // A generated password from the event bus is handed to the password field.
        passwordField.updatePasswordValue(generatePasswordEvent);
    }
    
    @Subscribe
    public void showPasswordGeneratorPanel(ShowPasswordGeneratorEvent showPasswordGeneratorEvent)
    {
        // Refreshed before it is shown so its colors and language match the current settings.
        passwordGeneratorPanel.refreshWindowColorsAndLanguage();
        passwordGeneratorPanel.setVisible(true);
    }  
    
    public void dispose()
    {
        filesPanel.dispose();
        // After this call the panel receives no further bus events.
        GlobalEventBus.unregister(this);
    }
}
