/*
 * Builds a modal dialog that offers a cloud backup and exports of every stored record to PDF,
 * tab-delimited text or Excel. The constructor first reads the account info to set allowExport. It
 * then lays out the labelled buttons and enables them from the database's "exportable" setting. An
 * export click picks a format and file filter, asks for a save path in an AWT FileDialog, and
 * hands an ExportTask to ThreadUtilities. The task disables the buttons, loads, sorts and writes
 * the records, and its updateUI re-enables them and reports the outcome.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.ImportExport;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.util.AccountInfoLookupUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BackupPanel extends JDialog {
    private StandardButton cloudBackupButton;
    private StandardButton exportToPdfButton;
    private StandardButton exportToPlainTextButton;
    private StandardButton exportToExcelButton;

    private static final String EXPORT_TO_EXCEL_ACTION = "exportToExcel";
    private static final String EXPORT_TO_PLAIN_TEXT_ACTION = "exportToPlainText";
    private static final String EXPORT_TO_PDF_ACTION = "exportToPdf";
    /**
     * Starts true but is overwritten by checkIsExportDisallowed before any button exists. It
     * drives both the greyed look of the export buttons and the early return in
     * exportActionListener.
     */
    private boolean allowExport = true;

    public BackupPanel() {
        super(MainFrame.getInstance(), "", true);
        checkIsExportDisallowed();
        JLabel localBackup = UITools.newJLabel(Translation.get("Create_Data_Backup"));
        localBackup.setFont(Fonts.getDEFAULT_BOLD());
        localBackup.setForeground(Theme.ThemeConstants.COLOR_GRAY);
        JLabel backupHeader = UITools.newJLabel(Translation.get("Backup"));
        backupHeader.setFont(Fonts.getDEFAULT_BOLD());
        backupHeader.setForeground(Color.BLACK);
        JLabel exportHeader = UITools.newJLabel(Translation.get("Group2_label"));
        exportHeader.setFont(Fonts.getDEFAULT_BOLD());
        exportHeader.setForeground(Color.BLACK);
        JLabel exportPDF = UITools.newJLabel(Translation.get("Print_to_pdf"));
        exportPDF.setFont(Fonts.getDEFAULT_BOLD());
        exportPDF.setForeground(Theme.ThemeConstants.COLOR_GRAY);
        JLabel exportText = UITools.newJLabel(Translation.get("Export_plain_text"));
        exportText.setFont(Fonts.getDEFAULT_BOLD());
        exportText.setForeground(Theme.ThemeConstants.COLOR_GRAY);
        JLabel exportExcel = UITools.newJLabel(Translation.get("Export_excel"));
        exportExcel.setFont(Fonts.getDEFAULT_BOLD());
        exportExcel.setForeground(Theme.ThemeConstants.COLOR_GRAY);
        JLabel cloudBackup = UITools.newJLabel(Translation.get("Cloud_backup"));
        cloudBackup.setFont(Fonts.getDEFAULT_BOLD());
        cloudBackup.setForeground(Theme.ThemeConstants.COLOR_GRAY);
        cloudBackupButton = UITools.getStandardLongButton("Backup_Now","Backup.backupText");
        exportToPdfButton = UITools.getStandardLongButton("Export_now","Print_to_pdf_tooltip");
        exportToPlainTextButton = UITools.getStandardLongButton("Export_now","Export_plain_text_tooltip");
        exportToExcelButton = UITools.getStandardLongButton("Export_now", "Export_excel_tooltip");
        exportToPdfButton.setActionCommand(EXPORT_TO_PDF_ACTION);
        exportToPdfButton.addActionListener(exportActionListener);
        exportToPlainTextButton.setActionCommand(EXPORT_TO_PLAIN_TEXT_ACTION);
        exportToPlainTextButton.addActionListener(exportActionListener);
        exportToExcelButton.setActionCommand(EXPORT_TO_EXCEL_ACTION);
        exportToExcelButton.addActionListener(exportActionListener);
        cloudBackupButton.addActionListener(cloudBackupListener);
        JPanel panel = UITools.getPopUpPanel();
        panel.add(UITools.left(backupHeader));
        panel.add(UITools.createVerticalStrut(10));
        // Each button gets the same fixed size, so the label-and-button rows built by leftRightBox
        // line up.
        setPreferredButtonSize(cloudBackupButton);
        panel.add(UITools.leftRightBox(cloudBackup,cloudBackupButton,20,20,60));
        panel.add(UITools.createVerticalStrut(40));
        // Only the look depends on allowExport here. The click handler checks allowExport again
        // and answers with an access-denied dialog instead of exporting.
        exportToPdfButton.setShowAsDisabled(!allowExport);
        exportToPlainTextButton.setShowAsDisabled(!allowExport);
        exportToExcelButton.setShowAsDisabled(!allowExport);
        setPreferredButtonSize(exportToPdfButton);
        setPreferredButtonSize(exportToPlainTextButton);
        setPreferredButtonSize(exportToExcelButton);
        panel.add(UITools.left(exportHeader));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.leftRightBox(exportPDF,exportToPdfButton,20,20,60));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.leftRightBox(exportText,exportToPlainTextButton,20,20,60));
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.leftRightBox(exportExcel,exportToExcelButton,20,20,60));
        panel.add(UITools.createVerticalStrut(40));
        panel.setBorder(UITools.createBorder(40,40,40,40));
        panel.setBackground(new Color(236,236,236));
        // Runs after the buttons are built and sets their enabled state from the "exportable"
        // database setting, separately from allowExport.
        loadData();
        add(panel);
        pack();
        setLocationRelativeTo(MainFrame.getInstance());
        setResizable(false);
        setBackground(Color.WHITE);
        this.setTitle(Translation.get("Backup"));
    }

    /**
     * A 260 by 30 size is shared by all four long buttons so their widths match across rows.
     */
    private void setPreferredButtonSize(StandardButton standardButton) {
        UITools.setSize(standardButton, 260, 30);

    }
    
    /**
     * Lowercasing first means names such as "Report.PDF" also pass the filter.
     */
    private class PdfFilter implements FilenameFilter {
        public boolean accept (File dir, String name) {
            return name.toLowerCase().endsWith(".pdf");
        }
    }

    private class TxtFilter implements FilenameFilter {
        public boolean accept (File dir, String name) {
            return name.toLowerCase().endsWith(".txt");
        }
    }

    private class XlsFilter implements FilenameFilter {
        public boolean accept (File dir, String name) {
            return name.toLowerCase().endsWith(".xls");
        }
    }
    /**
     * The subscription check and the switch to CloudBackupPanel run on a new thread named
     * "cloud_backup" rather than in the click handler. If the subscription is inactive,
     * checkLicense shows its popup and this dialog stays visible.
     */
    ActionListener cloudBackupListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    if (checkLicense()) {
                        BackupPanel.this.setVisible(false);
                        GlobalEventBus.showPanel(new CloudBackupPanel());
                    }
                }
            };
            thread.setName("cloud_backup");
            thread.start();
        }
    };

    /**
     * Shared by all three export buttons and tells them apart by the action command set in the
     * constructor. Each branch pairs a filename filter with the task's export type, and that
     * type's extension names the suggested file.
     */
    ActionListener exportActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!allowExport) {
                Logger.log(BackupPanel.class, "Export has been disallowed, ignoring export action");
                SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("access_denied"));
                return;
            }
            ExportTask exportTask = new ExportTask(LoginLogic.getSession());
            FilenameFilter filenameFilter = null;
            File exportFile = null;

            if (e.getActionCommand().equals(EXPORT_TO_PDF_ACTION)) {
                Logger.log(BackupPanel.class, "pdf click");
                filenameFilter = new PdfFilter();
                exportTask.setExportType(ExportType.PDF);
            } else if (e.getActionCommand().equals(EXPORT_TO_PLAIN_TEXT_ACTION)) {
                Logger.log(BackupPanel.class, "tab plain text click");
                filenameFilter = new TxtFilter();
                exportTask.setExportType(ExportType.PlainText);
            } else if (e.getActionCommand().equals(EXPORT_TO_EXCEL_ACTION)) {
                Logger.log(BackupPanel.class, "xls click");
                filenameFilter = new XlsFilter();
                exportTask.setExportType(ExportType.Excel);
            }
            // The default name comes from "export" and the format's extension without a dot, for
            // example "xls" for Excel. Its parent directory becomes the dialog's starting folder.
            exportFile = new File(Global.createDatedFilename("export", exportTask.getExportrType().getExtension()));

            FileDialog fileDialog = new FileDialog(BackupPanel.this, Translation.get("Export"), FileDialog.SAVE);
            fileDialog.setFile(exportFile.getName());
            fileDialog.setDirectory(exportFile.getParent());
            fileDialog.setFilenameFilter(filenameFilter);
            // For a SAVE FileDialog this call blocks until the user confirms or cancels, so the
            // getters below read the final choice.
            fileDialog.setVisible(true);

            String importFile = fileDialog.getFile();
            String importDir = fileDialog.getDirectory();

            // AWT returns a null file name when the dialog is cancelled, so no task is started and
            // only a log line records it.
            if (importFile == null) {
                // cancelled
                Logger.log(BackupPanel.class, exportTask.getExportrType().getExtension(), " export cancelled by user");
            } else {
                // The chosen directory and file name are joined into the path the task will write
                // to.
                String exportLocation = importDir + File.separator + importFile;
                exportTask.setExportLocation(exportLocation);
                // The task does the slow loading and writing, so this listener returns as soon as
                // the task is handed off.
                ThreadUtilities.execute(exportTask);
            }
        }
    };

    /**
     * Called from ExportTask.updateUI once an export attempt has finished.
     */
    public void enableButtons() {
        exportToPdfButton.setEnabled(true);
        exportToPlainTextButton.setEnabled(true);
        exportToExcelButton.setEnabled(true);
    }

    /**
     * Called from ExportTask.dowork before records are loaded, so a second export cannot be
     * started while one is running.
     */
    public void disableButtons(){
        exportToPdfButton.setEnabled(false);
        exportToPlainTextButton.setEnabled(false);
        exportToExcelButton.setEnabled(false);
    }

    /**
     * Reads the boolean "exportable" setting from the session database and applies it to all three
     * export buttons.
     */
    private void loadData() {
        boolean exportable = LoginLogic.getSession().getDatabase().getBooleanSetting("exportable");
        exportToPdfButton.setEnabled(exportable);
        exportToPlainTextButton.setEnabled(exportable);
        exportToExcelButton.setEnabled(exportable);
    }

    /**
     * Returns true only when the session licence reports an active subscription. Otherwise it
     * shows the in-app popup and returns false.
     */
    private boolean checkLicense() {
        if (!LoginLogic.getSession().getLicense().isSubscriptionActive()) {
            SimpleDialog.showInAppPopupMessage();
            return false;
        }
        return true;
    }

    /**
     * Each constant keeps its file extension without the leading dot. It is used for the suggested
     * file name, while the matching FilenameFilter is chosen separately in the listener.
     */
    private enum ExportType {
        PDF("pdf"),
        PlainText("txt"),
        Excel("xls");

        private String extension;

        ExportType(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    /**
     * One instance is made per export click. The listener sets its type and location, dowork fills
     * ie and result, and updateUI reads them to choose the dialog shown.
     */
    class ExportTask extends Worker {
        private ImportExport ie;
        private boolean result;
        private ExportType exportrType;
        private String exportLocation;

        public ExportTask(KeeperSession session) {
            super(session, true, "Export", new Status("Export", false));
        }

        public void setImportFile(File importFile) {

        }

        public void setExportLocation(String exportLocation) {
            this.exportLocation = exportLocation;
        }

        public void setExportType(ExportType exportType) {
            this.exportrType = exportType;
        }

        public ExportType getExportrType() {
            return exportrType;
        }

        @Override
        public void dowork() {
            Logger.log(ExportTask.class, "ImportExportTask doInBackground");
            result = false;
            ie = new ImportExport(LoginLogic.getSession().getRecordDAO());
            Logger.log(ExportTask.class, "exportType: " + exportrType);
            try {
                if (null != exportrType) {
                    disableButtons();
                    // The loaded records' values are copied into a new ArrayList, which
                    // RecordUtil.sort can reorder in place.
                    List<Record> allRecords = new ArrayList<>(LoginLogic.getSession().getRecordDAO().loadAllRecords().values());
                    // PDF and Excel exports sort records by folder, while plain text sorts them by
                    // title ascending. The chosen ImportExport method's return value becomes
                    // result.
                    if (exportrType == ExportType.PDF) {
                        RecordUtil.sort(allRecords, RecordUtil.SortOrder.ORDER_BY_FOLDER);
                        Logger.log(ExportTask.class, "PDF Export of " + allRecords.size() + " records");
                        result = ie.createPDF(allRecords, new File(exportLocation));
                    } else if (exportrType == ExportType.PlainText) {
                        RecordUtil.sort(allRecords, RecordUtil.SortOrder.ORDER_BY_TITLE_ASC);
                        Logger.log(ExportTask.class, "Plain tab Export of " + allRecords.size() + " records");
                        result = ie.createTabDelimited(allRecords, new File(exportLocation));
                    } else if (exportrType == ExportType.Excel) {
                        RecordUtil.sort(allRecords, RecordUtil.SortOrder.ORDER_BY_FOLDER);
                        Logger.log(ExportTask.class, "Excel Export of " + allRecords.size() + " records");
                        result = ie.createExcel(allRecords, new File(exportLocation));
                    }
                }
            } catch (Exception exc) {
                Logger.log(ExportTask.class, "Got exception in dowork: ", exc);
            }

        }

        @Override
        public void updateUI() {
            // Buttons are re-enabled whether the export succeeded or failed.
            enableButtons();
            // When the export fails and ie has no last error, nothing is shown to the user. A
            // success shows ie's last message.
            if (!result) {
                if (ie.getLastError() != null) {
                    Logger.log(BackupPanel.class, "Error: " + ie.getLastError()) ;
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), ie.getLastError()) ;
                }
            } else {
                SimpleDialog.showSuccessDialog(Translation.get("Success"), ie.getLastMessage()) ;
            }
        }
    }

    /**
     * Prefers the account info cached on the session and falls back to a database lookup when that
     * is null. In both paths allowExport is set to the opposite of isDisallowExport for the info
     * obtained.
     */
    private void checkIsExportDisallowed() {
        JSONObject jsonAccountInfo = LoginLogic.getSession().getAccountInfo();
        if (jsonAccountInfo == null) {
            Logger.log(BackupPanel.class, "Account info from session was null");
            jsonAccountInfo = AccountInfoLookupUtil.getAccountInfoFromDatabase(LoginLogic.getSession());
            Logger.log(BackupPanel.class, "Account info loaded from database? " + (jsonAccountInfo != null));
            setAllowExport(!AccountInfoLookupUtil.isDisallowExport(jsonAccountInfo));
        } else {
            setAllowExport(!AccountInfoLookupUtil.isDisallowExport(jsonAccountInfo));
        }
    }

    /**
     * Single point where allowExport changes, logged so the decision shows up in the application
     * log.
     */
    private void setAllowExport(boolean b) {
        Logger.log(BackupPanel.class, "Setting allowExport to " + b);
        allowExport = b;
    }

}
