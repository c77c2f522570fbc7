/*
 * Shows a record's attached files as a vertical list of FileField rows, with a title, an
 * "encrypting and uploading" progress row and, when editable, an add-file button. loadData clears
 * and rebuilds everything from the "files" array in the record's extra JSON, skipping ids the user
 * deleted here, and asks for all missing thumbnails in one DownloadIconRequestEvent. The add
 * button puts an upload status and an UploadRequestEvent on the global event bus.
 * fileChangeProcessor checks the event's record under a lock and then changes rows through
 * ThreadUtilities.requiresSwingThread. The constructor registers on the bus, so dispose must be
 * called when the panel is dropped.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.GlobalInjector;
import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONArray;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.EncryptedFile;
import com.peldenia.keeperdesktop.files.FileField;
import com.peldenia.keeperdesktop.files.UploadRequestProcessor;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.DownloadIconRequestEvent;
import com.peldenia.keeperdesktop.gui.event.FileChangedEvent;
import com.peldenia.keeperdesktop.gui.event.UploadRequestEvent;
import com.peldenia.keeperdesktop.server.License;
import com.peldenia.keeperdesktop.util.GroupEnforcement;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class FilesPanel extends Box {
    
    /**
     * Decides whether the title, progress row and add-file button are placed at all.
     */
    private GroupEnforcement groupEnforcement = (GroupEnforcement) GlobalInjector.getInjector().getInstance(GroupEnforcement.class);
    /**
     * Holds the FileField rows in the order they were added as children; addFileBox, deleteFile
     * and fileChangeProcessor change this list and the layout together.
     */
    private ArrayList< FileField > fields = new ArrayList();
    private boolean editable;
    private StandardButton addFileButton;
    private JLabel mytitle, encryptingLabel;
    private Box titleBox, encryptingBox;
    private Record record;
    /**
     * File ids removed through deleteFile; loadData never clears this list, so reloading a record
     * whose JSON still lists such a file does not show it again.
     */
    private ArrayList<String> deletedFiles;

    public FilesPanel(final boolean editable, RecordEditPanel recordEditPanel) {
        super(BoxLayout.Y_AXIS);
        this.editable = editable;
        setOpaque(false);
        setVisible(true);
        deletedFiles = new ArrayList();
        
        mytitle = UITools.newJLabel(" ");
        mytitle.setFont(Fonts.getFIELD_HEADER() );
        mytitle.setBorder( UITools.createBorder( 10, 0, 0, 0 ) );
        
        titleBox = Box.createHorizontalBox();
        titleBox.add(mytitle);
        titleBox.add(Box.createHorizontalGlue());
        
        JLabel progressIcon = new JLabel(Icons.getProgressicon());
        Box progressBox = Box.createVerticalBox();
        // The 2-pixel rigid area sits above the progress icon and moves it down within its column.
        progressBox.add(Box.createRigidArea(new Dimension(1, 2)));
        progressBox.add(progressIcon);
        
        encryptingLabel = new JLabel(" ");
        encryptingLabel.setFont(Fonts.getFIELD_HEADER());
        
        encryptingBox = Box.createHorizontalBox();
        encryptingBox.add(progressBox);
        encryptingBox.add(Box.createHorizontalStrut(Global.scale(20)));
        encryptingBox.add(encryptingLabel);
        encryptingBox.add(Box.createHorizontalGlue());
        encryptingBox.setBorder( UITools.createBorder( 10, 0, 0, 0 ) );
        
        // Registration lets fileChangeProcessor receive FileChangedEvents; dispose undoes it.
        GlobalEventBus.register(this);
    }

    /**
     * refresh colors with theme changed
     */
    public void refreshWindowColorsAndLanguage() {
        if( addFileButton != null )
            addFileButton.refreshWindowColorsAndLanguage();

        for( FileField f : fields )
            f.refreshWindowColorsAndLanguage();

        mytitle.setForeground(Theme.getLabelColor());
        // The title is the files_label text alone for zero rows, or followed by two spaces and the
        // count, e.g. "  (3)" for three rows.
        mytitle.setText( Translation.get("files_label") + (fields.size() == 0 ? "" : "  (" + fields.size() + ")"));
        
        encryptingLabel.setText(Translation.get("encrypting_and_uploading"));
        encryptingLabel.setForeground(Theme.getLabelColor());
    }

    /**
     * Load Data
     */
    public void loadData(Record record) {
        // Clearing children, rows and the record is done as one step under the panel's monitor;
        // the rebuild after it runs outside the lock.
        synchronized (this) {
            this.removeAll(); //first get rid of anything old
            fields.clear();
            this.record = record;
        }

        // Both rows are only added when the group allows uploads; encryptingBox stays hidden
        // unless an upload for this record is running.
        if(groupEnforcement.fileUploadAllowed()) {
            add(titleBox);
            add(encryptingBox); //may be invisible
        }

        if (editable) {//ADD FILE at BOTTOM of EDIT PANEL
            // A new button is built on each call, and the previous one leaves the layout through
            // removeAll above.
            addFileButton = new StandardButton(Icons.getPlusicon(), "files_button_label", "files_and_photos_overlay2", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // if device is unpaid upload is not allowed
                        if (LoginLogic.getSession().getLicense().isUnpaidDevice()) {
                            SimpleDialog.showPopUp();
                            return;
                        }

                        // Only when file storage is active for uploads is the file chooser opened;
                        // otherwise the click does nothing here.
                        if (LoginLogic.getSession().getLicense().checkFileStorageActive(License.Type.UPLOAD, null)) {
                            FileDialog fd = new FileDialog(MainFrame.getInstance(), Translation.get("Choose_File"), FileDialog.LOAD);
                            // The LOAD FileDialog is modal, so setVisible blocks until the user
                            // picks a file or cancels; getFile then returns null on cancel.
                            fd.setVisible(true);
                            String filename = fd.getFile();
                            if (filename != null) {
                                List<File> files = new ArrayList();
                                File f = new File(fd.getDirectory() + filename);

                                files.add(f);
                                // record here is the loadData parameter captured by the listener,
                                // so the upload targets the record loaded when this button was
                                // built; any exception in the handler is logged and ends the
                                // click.
                                UploadRequestEvent upload = new UploadRequestEvent(LoginLogic.getSession(), record.getRecordUID(), files, f.length());
                                // The status, with zero set as the amount to do, is sent before
                                // the request itself, so listeners see the status first.
                                upload.status.setAmountToDo(0L);
                                GlobalEventBus.sendEvent(upload.status);
                                GlobalEventBus.sendEvent(upload);

                            }
                        }
                    } catch (Exception ex) {
                        Logger.log(null, ex);
                    }
                }
            });
            if(groupEnforcement.fileUploadAllowed()) {
                add(UITools.createRigid(1, 10));
                add(UITools.left(addFileButton));
            }
        }

        // Add file panels for the files and load the photos
        int numberOfFiles = 0;
        // With no record or no extra JSON no rows are built, numberOfFiles stays 0, and only
        // visibility is updated below.
        if (record != null && record.getExtra() != null) {
            try {
                JSONArray files = record.getExtra().optJSONArray("files");
                List<String> thumbsToDownload = new ArrayList();
                if (files != null) {
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject file = files.getJSONObject(i);
                        EncryptedFile ef = new EncryptedFile(file, LoginLogic.getSession());
                        // Files removed in this panel are skipped and not counted.
                        if( ! deletedFiles.contains( ef.getFileId() ) ) {
                            if (ef.hasThumbnail()) {//load image if available
                                if (!ef.isThumbDownloaded()) {
                                    thumbsToDownload.add(ef.getThumbName());
                                }
                            }
                            addFileBox(ef, editable);
                            numberOfFiles += 1;
                        }
                    }
                }
                // All thumbnails not yet downloaded go out in a single event rather than one per
                // file.
                if (thumbsToDownload.size() > 0) {
                    GlobalEventBus.sendEvent(new DownloadIconRequestEvent(thumbsToDownload, LoginLogic.getSession(), record));
                }
            } catch (Exception e) {
                Logger.log(null, "error processing files: ", e);
            }
        }
        refreshWindowColorsAndLanguage();
        this.revalidate();
        // Hide the panel if there are no files in non editable mode, unless an upload for this record is in progress.
        setVisible(editable || numberOfFiles > 0 || (record != null && UploadRequestProcessor.isRecordBeingUploaded(record.getRecordUID())));
        if(record != null)  {
            // With a null record the progress row keeps its previous visibility.
            encryptingBox.setVisible(UploadRequestProcessor.isRecordBeingUploaded(record.getRecordUID()));
        }
    }
    
    /**
     * Colors and text are set before the row is added, and the row is appended to both fields and
     * the layout so their order matches.
     */
    private void addFileBox(EncryptedFile ef, final boolean editable) {
        FileField field = new FileField( ef, editable );
        field.refreshWindowColorsAndLanguage();

        fields.add(field);

        add(field);

    }

    /**
     * Removes the row from the list and layout, remembers its id so loadData skips it, and takes
     * the attachment off the current record; record must already be set by loadData.
     */
    public void deleteFile(FileField fileField) {
        fields.remove(fileField);
        this.remove(fileField);
        revalidate();
        
        deletedFiles.add(fileField.getFileId() );

        record.removeAttachment(fileField.getEncryptedFile());
    }

    @Subscribe
    public void fileChangeProcessor(final FileChangedEvent event) {
        

        // Returns true to stop when the event is not for this panel's record, false when it
        // matches.
        if( (Boolean) ThreadUtilities.lockAndRun(new LockMethod<Boolean>() {

                @Override
                public Boolean run() {

                    if( (event.record != null) && (FilesPanel.this.record != null) 
                            && (event.record.getRecordUID().equals( FilesPanel.this.record.getRecordUID() ) ) ) { 
                        return false; 
                    }

                    Logger.log( null, "File Chaneded Event received, no update processed.");

                    return true;
                }

            }, false ) ) {
            return;
        }

        // The changes to the rows and layout are handed to ThreadUtilities.requiresSwingThread as
        // a Runnable.
        ThreadUtilities.requiresSwingThread(false, new Runnable() {

            @Override
            public void run() {

                // On a delete event the field with the same file id is removed from the layout and
                // the fields list. For other event types a new box for the event's file is added.
                if( FileChangedEvent.Type.DELETE.equals( event.type ) || FileChangedEvent.Type.DELETE.equals( event.type ) ) {

                    for( FileField field : fields ) {
                        if( field.getFileId().equals( event.ef.getFileId()) ) {
                            fields.remove( field );
                            FilesPanel.this.remove( field );
                            // Leaving the loop right after the removal means the for-each never
                            // advances over the list it just modified, which would throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }

                } else {
                    // Any non-delete event appends a new row at the end of the panel, after the
                    // add-file button.
                    addFileBox( event.ef, FilesPanel.this.editable );
                }

            }
        });

    }

    /**
     * Returns the live list, not a copy, so callers that modify it change the panel's state.
     */
    public ArrayList< FileField > getFields() {
        return fields;
    }

    public Record getRecord() {
        return record;
    }

    /**
     * Must be called when the panel is discarded; otherwise it keeps receiving file change events.
     */
    public void dispose() {
        GlobalEventBus.unregister(this);
    }

    /**
     * Returns the live list of ids removed in this panel.
     */
    public ArrayList<String> getDeletedFiles() {
        return deletedFiles;
    }
}
