/*
 * Prepares dropped files and folders for upload. The constructor walks the dropped items
 * recursively. It skips symbolic links and counts files, folders and bytes, and it collects every
 * regular file into a flat list while reporting progress through status. The dialog then shows a
 * summary. go must be called after construction. It marks the scan complete, then blocks uploads
 * of more than 100 files, asks free-plan users with more than 5 files to buy, and shows the dialog
 * only when folders were included. Otherwise it uploads at once. processUploadRequest checks edit
 * permission on the target record and posts an UploadRequestEvent from a new thread.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.event.RequestRefreshWindowEvent;
import com.peldenia.keeperdesktop.gui.event.UploadRequestEvent;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DropPanel extends JDialog {
    public int VSPACER = 10;

    private JLabel headerLabel;
    private JLabel countLabel;
    private JLabel importToRecordLabel;
    private JTextField destinationName;
    private Box baseFolderNameBox;
    private JLabel trimLabel;
    private JTextField removeIncomingPath;
    private StandardButton startUpload;
    private JLabel summaryLabel;

    /**
     * Totals filled in by summarizeFiles during construction and read by go and the summary
     * labels.
     */
    int countFiles = 0;
    int countFolders = 0;
    long size = 0;
    private RecordUID recordUid;
    private static final int MAXFILES = 100;
    private static final int MAXFILESFORFREETRIAL = 5;
    private final Status status;
    /**
     * Flat list of every regular file found, with each folder's contents expanded. This list is
     * what gets uploaded.
     */
    private final List<File> extendedFileList = new ArrayList<File>();
    private final KeeperSession session;

    public DropPanel(JFrame parent, File[] files, int action, Status status, final RecordUID recordUid, final KeeperSession session) {
        super(parent, "files_upload_title", false);

        this.status = status;
        this.recordUid = recordUid;
        this.session = session;

        // The file walk runs inside the constructor, so building this dialog blocks its caller for
        // the whole scan.
        summarizeFiles(files, null, status, extendedFileList);
        status.setState(Status.State.GENERATED);

        Logger.log(DropPanel.class, "# of files: ", countFiles, ", # of Folders: ", countFolders, ", byte count: ", size, ", # in initial array: ", files.length);

        headerLabel = new JLabel("", SwingConstants.CENTER);
        summaryLabel = UITools.newJLabel("");

        countLabel = UITools.newJLabel();
        Box copyMoveBox = Box.createHorizontalBox();
        copyMoveBox.add(countLabel);
        copyMoveBox.add(Box.createHorizontalGlue());
        copyMoveBox.setBorder(UITools.createBorder(0, 0, 10, 0));
        copyMoveBox.setVisible(false);

        importToRecordLabel = UITools.newJLabel();
        importToRecordLabel.setBorder(UITools.createBorder(0, 0, 0, 10));
        destinationName = new JTextField();
        UITools.setHeight(destinationName, 36, 0);
        Box nameBox = Box.createHorizontalBox();
        nameBox.add(importToRecordLabel);
        nameBox.add(destinationName);
        nameBox.setBorder(UITools.createBorder(0, 0, 10, 0));

        trimLabel = UITools.newJLabel();
        removeIncomingPath = new JTextField("                  ");
        UITools.setHeight(removeIncomingPath, 36, 0);
        baseFolderNameBox = Box.createHorizontalBox();
        baseFolderNameBox.setBorder(UITools.createBorder(0, 0, 10, 0));
        baseFolderNameBox.add(trimLabel);
        baseFolderNameBox.add(removeIncomingPath);
        baseFolderNameBox.setVisible(false);

        startUpload = new StandardButton(true, "files_start_upload", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                processUploadRequest();
            }
        });

        JPanel panel = UITools.getPopUpPanel();
        panel.add(UITools.hcenter(headerLabel));
        panel.add(UITools.createRigid(1, VSPACER));
        panel.add(UITools.hcenter(summaryLabel));
        panel.add(UITools.createRigid(1, VSPACER));
        panel.add(copyMoveBox);
        panel.add(UITools.createRigid(1, VSPACER));
        panel.add(UITools.createRigid(1, VSPACER));
        panel.add(UITools.hcenter(startUpload));
        panel.add(Box.createVerticalGlue());

        refreshWindowColorsAndLanguage(null);

        add(panel);
        pack();
        setResizable(true);
    }

    public void refreshWindowColorsAndLanguage(RequestRefreshWindowEvent e) {
        headerLabel.setText(UITools.html("files_upload_title"));
        headerLabel.setFont(Fonts.getHEADER_BOLD());
        setTitle(Translation.get("files_upload_title"));

        countLabel.setText("" + countFiles + " Files, " + countFolders + " Folders" + " to Keeper Secure File Storage.");
        trimLabel.setText("Remove Incoming Path Prefix: ");

        StringBuilder sb = new StringBuilder();
        // The translated text has an XXX placeholder for the file count. Example: 3 files
        // totalling 2048 bytes gives that text with 3 in place of XXX, followed by the byte
        // summary in parentheses.
        sb.append(Translation.get("files_numberof_files").replace("XXX", "" + countFiles));
        sb.append("  (");
        sb.append(UITools.summarizeByteCount(size));
        sb.append(")");
        summaryLabel.setText(sb.toString());

        startUpload.refreshWindowColorsAndLanguage();
    }

    /**
     * Only the parent directory is resolved, then the file's full canonical path is compared with
     * that result. So only a link at the last path element counts. Example: docs linking elsewhere
     * resolves to a different path and is reported as a link. Any error also counts as a link,
     * which makes the walk skip the entry.
     */
    private boolean isSymbolicLink(File file) {
        try {
            File canon;
            if (file.getParent() == null) {
                canon = file;
            } else {
                File canonDir = file.getParentFile().getCanonicalFile();
                canon = new File(canonDir, file.getName());
            }
            return (!canon.getCanonicalFile().equals(canon.getAbsoluteFile()));
        } catch (Exception e) {
            return true; //assume the worst...
        }
    }

    //returns false for an empty list or a symbolically linked folder
    private boolean summarizeFiles(File[] files, File parent, Status status, List<File> extendedFileList) {
        if (files != null) {
            // Progress is reset to the child count of each directory as the walk descends.
            status.setAmountToDo(files.length);
        }

        // Being on the event thread is only logged, with a stack trace, and the scan still runs.
        if (SwingUtilities.isEventDispatchThread()) {
            Logger.log(DropPanel.class, new Exception("On swing thread"));
        }

        if (files == null) return false;
        if (files.length <= 0) return false;

        //check for symbolic links
        try {
            // Checks that the listed children really sit under the parent with its own parent
            // resolved, which catches a parent that is itself a link. Only files[0] is checked,
            // and a mismatch or I/O error means the folder is not counted.
            if (parent != null) {
                File absParent = parent.getAbsoluteFile();
                File expected = absParent.getParentFile() == null ? absParent
                        : new File(absParent.getParentFile().getCanonicalFile(), absParent.getName());
                if (!files[0].getParentFile().getCanonicalPath().equals(expected.getAbsolutePath())) {
                    return false;
                }
            }
        } catch (IOException e) {
            Logger.log(DropPanel.class, e);
            return false;
        }

        for (File f : files) {
            if (!isSymbolicLink(f)) {
                if (f.isDirectory()) {
                    // A folder counts only when its listing is non-null, non-empty and passes the
                    // link check. Empty folders add nothing.
                    if (summarizeFiles(f.listFiles(), f, status, extendedFileList)) {
                        countFolders++;
                    }
                } else if (f.isFile()) {
                    countFiles++;
                    size += f.length();
                    status.doWork(1);
                    extendedFileList.add(f);//non duplicate recursive file list
                }
            }
        }
        return true;
    }

    private void processUploadRequest() {
        Logger.log(DropPanel.class, "Process Upload Request.");
        PermissionDAO permissionDAO = session.getPermissionDAO();
        // A null recordUid means there is no target record, so the permission check is skipped.
        if (recordUid != null && !permissionDAO.canEdit(recordUid).get()) {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("access_denied"));
            return;
        }

        // The event is sent on a fresh thread, so its handlers run there and not on the event
        // thread.
        Thread thread = new Thread() {
            public void run() {
                UploadRequestEvent uploadRequestEvent = new UploadRequestEvent(session, recordUid, extendedFileList, size);
                // Upload progress is measured in bytes, unlike the scan, which counted entries.
                uploadRequestEvent.status.setAmountToDo(size);
                GlobalEventBus.sendEventOnCurrentThread(uploadRequestEvent);
            }
        };
        thread.setName("drop_upload");
        thread.start();

        setVisible(false);
        dispose();
    }

    public void go() {
        // Marks the scan status fully done and broadcasts it before any limit is checked.
        status.setAmountDone(status.getAmountToDo());
        status.setState(Status.State.COMPLETED);
        GlobalEventBus.sendEvent(status);

        // Example: 120 dropped files exceed MAXFILES, so an error shows the count 120 and no
        // upload starts.
        if (countFiles > MAXFILES) {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("file_too_many_selected").replace("XXX", String.valueOf(countFiles)));
        } else {
            final int planId = LoginLogic.getSession().getLicense().getFilesPlan().optInt("id");
            // Example: with plan id 0, 6 files trigger the purchase prompt, while 5 files continue
            // to the next check.
            if (planId == 0 && countFiles > MAXFILESFORFREETRIAL) {
                // Don't let free trial users upload without purchase
                LoginLogic.getSession().getLicense().askToBuy(Translation.get("commerce_popup_exceeding_message"));
            } else if (countFolders > 0) {
                // Only drops that include folders show this dialog for confirmation. Plain files
                // upload immediately.
                GlobalEventBus.showPanel(this);
            } else {
                processUploadRequest();
            }
        }
    }
}
