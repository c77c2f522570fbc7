/*
 * Builds a modal dialog over the main frame that offers two actions: restoring from the cloud and
 * importing records from a .csv or .txt file. The cloud button checks the session's subscription
 * on a new thread, then either shows the in-app purchase popup or hides this dialog and hands a
 * CloudRestoreAuthorizationPanel to GlobalEventBus. The import button is routed through
 * actionPerformed by its action command. That handler opens a file chooser in the data directory
 * and passes the chosen path to an AdvancedImportPanel. loadData gates the import button on the
 * database's "exportable" setting.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportExportPanel extends JDialog implements ActionListener{
	
    private StandardButton importFromTextButton;
    private StandardButton cloudRestoreButton;
    public static JLabel indexImage;

    public ImportExportPanel(){
        super(MainFrame.getInstance(), "", true);

        JLabel localRestore = UITools.newJLabel(Translation.get("Restore_From_Backup"));
        localRestore.setFont(Fonts.getDEFAULT_BOLD());
        localRestore.setForeground(Theme.ThemeConstants.COLOR_GRAY);

        JLabel cloudRestore = UITools.newJLabel(Translation.get("Cloud_restore"));
        cloudRestore.setFont(Fonts.getDEFAULT_BOLD());
        cloudRestore.setForeground(Theme.ThemeConstants.COLOR_GRAY);

        JLabel restoreHeader = UITools.newJLabel(Translation.get("restore"));
        restoreHeader.setFont(Fonts.getDEFAULT_BOLD());
        restoreHeader.setForeground(Color.BLACK);


        JLabel importRecordsHeader = UITools.newJLabel(Translation.get("Group3_label"));
		importRecordsHeader.setFont(Fonts.getDEFAULT_BOLD());
		importRecordsHeader.setForeground(Color.BLACK);

		JLabel helpIconLabel = UITools.newJLabel(Icons.getHelpIcon());
		helpIconLabel.setToolTipText(Translation.get("Help"));

		Box importBox = Box.createHorizontalBox();
		importBox.add(importRecordsHeader);
		importBox.add(UITools.createHorizontalStrut(2));
		importBox.add(helpIconLabel);

        // Removes every literal "<html>" tag from the translated help text before it is shown in
        // the help dialog.
        final String importHelp = Translation.get("Import_Help").replaceAll("<html>", "");

		helpIconLabel.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent e ) {
				SimpleDialog.showSuccessDialog(Translation.get("Help"), importHelp);
			}
		});

        JLabel importRecordsLabel = UITools.newJLabel(Translation.get("Import_from_file_plaintext"));
        importRecordsLabel.setFont(Fonts.getDEFAULT_BOLD());
        importRecordsLabel.setForeground(Theme.ThemeConstants.COLOR_GRAY);

        cloudRestoreButton = UITools.getStandardLongButton(Translation.get("Restore_button_text"), "Backup.restoreText");
        cloudRestoreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The license check and the panel switch run off the calling event thread, so the
                // click handler returns at once.
                Thread cloudRestoreRunner = new Thread() {
                    public void run() {
                        if(checkLicense()) {
                            // Hides this modal dialog first so the authorization panel is not
                            // shown beneath it.
                            ImportExportPanel.this.setVisible(false);
                            GlobalEventBus.showPanel(new CloudRestoreAuthorizationPanel());
                        }
                    }
                };
                cloudRestoreRunner.start();
            }
        });

        importFromTextButton = UITools.getStandardLongButton("Choose_File", null);
        // actionPerformed matches this exact string, so renaming it here means renaming it there
        // too.
        importFromTextButton.setActionCommand("importFromTextButton");
        importFromTextButton.addActionListener(this);

        JPanel panel = UITools.getPopUpPanel();
        panel.add(UITools.left(restoreHeader));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.leftRightBox(cloudRestore, cloudRestoreButton, 20, 20, 60));
        panel.add(UITools.createVerticalStrut(40));
        panel.add(UITools.left(importBox));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.leftRightBox(importRecordsLabel, importFromTextButton, 20, 20, 60));
		panel.setBorder(UITools.createBorder(40, 40, 40, 40));
		panel.setBackground(new Color(236,236,236));
        // Must follow the creation of importFromTextButton, because loadData calls setEnabled on
        // it and would throw a NullPointerException if the field were still null.
        loadData();
        
        add(panel);

        this.pack();
        this.setLocationRelativeTo(MainFrame.getInstance());
        this.setResizable(false);
        this.setBackground(Color.WHITE);
        this.setTitle(Translation.get("Import_and_Export"));
    }

    /**
     * Returns true only for an active subscription; otherwise it shows the purchase popup itself
     * and returns false, so callers just stop.
     */
    private boolean checkLicense() {
        if(!LoginLogic.getSession().getLicense().isSubscriptionActive()) {
            SimpleDialog.showInAppPopupMessage();
            return false;
        } else {
            return true;
        }
    }

    public void enableButtons(){

        importFromTextButton.setEnabled(true);
     }

    public void disableButtons(){

        importFromTextButton.setEnabled(false);

     }

    public void loadData(){

            // When the setting is false the import button is disabled, and the file chooser cannot
            // be reached from this dialog.
            boolean exportable = LoginLogic.getSession().getDatabase().getBooleanSetting("exportable");

            importFromTextButton.setEnabled(exportable);

     }

    public void actionPerformed(final ActionEvent e){
        if (e.getActionCommand().equals("importFromTextButton") ) {
            // A LOAD FileDialog is modal, so setVisible(true) below blocks until the user picks a
            // file or cancels.
            final FileDialog fileDialog = new FileDialog(this, Translation.get("Choose_File"), FileDialog.LOAD);
            fileDialog.setDirectory(Global.getDataDir().getAbsolutePath());
            fileDialog.setFilenameFilter(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // The case-insensitive suffix check accepts, for example, "Records.CSV" and
                    // "notes.txt", but hides "records.xlsx".
                    return (name.toLowerCase().endsWith(".csv") ||name.toLowerCase().endsWith(".txt"));
                }
            });
            fileDialog.setVisible(true);
            final String importFile = fileDialog.getFile();
            final String importDir = fileDialog.getDirectory();

            // getFile returns null when the user cancels the dialog, so nothing is imported.
            if (importFile == null) {
                Logger.log(null, "import cancelled by user");
                
                return;
            }

            // Joins the chosen directory and file name into a single path for the import panel.
            GlobalEventBus.showPanel(new AdvancedImportPanel(importDir + File.separator + importFile));

        }

    }

}
