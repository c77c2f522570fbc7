/*
 * Deletes one saved backup through the server and then brings the backup list UI in line with the
 * outcome. dowork builds a Restore that carries the caller's email, verification code, security
 * question and answer plus the backup's id, runs the delete, and keeps the outcome in deleteResult
 * and restore. updateUI reads both of those fields, so it relies on dowork having run first, and
 * it re-enables the caller's components whichever branch it takes.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.backup.BackupRecord;
import com.peldenia.keeperdesktop.backup.Restore;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.ProxyConfigPanel;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;

public class DeleteBackupTask extends Worker {

    private BackupRecord selectedBackup;
    /**
     * Written only by dowork and false until a delete succeeds, which is what steers updateUI into
     * its error branches.
     */
    boolean deleteResult;
    private JComponent[] componentsToEnable;
    private Restore restore;
    private String email;
    private String verificationCode;
    private String securityQuestion;
    private char[] securityAnswer;
    private DefaultListModel listModel;
    private ArrayList<BackupRecord> listOfBackups;

    public DeleteBackupTask(KeeperSession session, String email, String verificationCode,
			    String securityQuestion, char[] securityAnswer, BackupRecord selectedBackup, 
			    DefaultListModel listModel, ArrayList<BackupRecord> listOfBackups,
			    JComponent... componentsToEnable) {
	super(session,true,"DeleteBackup",new Status("Delete",true));
	this.email = email;
	this.verificationCode = verificationCode;
	this.securityQuestion = securityQuestion;
	this.securityAnswer = securityAnswer;
	this.selectedBackup = selectedBackup;
	this.componentsToEnable = componentsToEnable;
	this.listModel = listModel;
	this.listOfBackups = listOfBackups;
    }

    @Override
    public void dowork() {
	Logger.log(null, "deleting backup record");
	restore = new Restore(Global.languageCode, Global.countryCode, Global.variantCode, 
		new HttpClientUtil(), session);
	restore.setEmail(email);
	restore.setVerificationCode(verificationCode);
	restore.setSecurityQuestion(securityQuestion);
	restore.setSecurityQuestionResponse(securityAnswer);
	restore.setBackupId(selectedBackup.getBackupId());
	deleteResult = restore.executeDeleteBackup();
	// The state becomes COMPLETED whether or not the delete worked; failure is marked separately
	// through the ERROR condition below.
	getStatus().setState(Status.State.COMPLETED);

	if(!deleteResult) {
	    getStatus().setCondition(Status.Condition.ERROR);
	    getStatus().setMessage(restore.getLastMessage());
	    SimpleDialog.showErrorDialog(Translation.get("Error"), restore.getLastMessage());
	}
    }

    @Override
    public void updateUI() {
	if(deleteResult) {
	    // The same record is removed from both the visible list model and the backing list, so the
	    // two stay in step.
	    listModel.removeElement(selectedBackup);
	    listOfBackups.remove(selectedBackup);
	    SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("Restore3.DeleteSucceed"));
	} 
	else if (StringUtil.isBlank(restore.getLastMessage()) == false && 
		!restore.getLastMessage().equals(Translation.get("Network_error_activation"))) {
	    // Reached only for a non-blank message other than the network-error text; a blank message,
	    // or exactly that text, falls through to the proxy offer below.
	    SimpleDialog.showErrorDialog(Translation.get("titleError"), restore.getLastMessage());
	}
	else {
	    String options[] = new String[]{Translation.get("ProxyConfigTitle"), Translation.get("Cancel")};
	    int choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), 
		    Translation.get("Network_error_activation"), options);

	    // Index 0 is the first option, the proxy settings button; any other returned value only
	    // logs and leaves the user to retry.
	    if(choice == 0) {
		Logger.log(null, "User wants to set up proxy");
		GlobalEventBus.showPanel(new ProxyConfigPanel());
	    }
	    else {
		Logger.log(null, "User wants to try again");
	    }
	}

	// Runs on every path, so the passed components end up enabled after success and failure alike.
	for (JComponent c: this.componentsToEnable) {
	    c.setEnabled(true);
	}
    }
}
