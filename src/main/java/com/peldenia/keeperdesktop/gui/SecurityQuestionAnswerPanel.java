/*
 * A non-modal dialog where the user picks a backup security question, types an answer and saves
 * both to the server without blocking the UI. Save disables every input and starts a worker. Its
 * dowork sends a SetDataKeyBackupCommand and, on success, sets a flag and stores the question and
 * answer in the session database. Its updateUI then either hides the dialog with a success message
 * or re-enables the inputs and shows an error. updateColorLanguage refreshes the title and colours
 * and refills both fields from those stored settings.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.CustomizableSelectionBox;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;
import com.peldenia.keeperdesktop.server.clientencryption.SetDataKeyBackupCommand;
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

public class SecurityQuestionAnswerPanel extends JDialog {
	private JLabel title;
	private CustomizableSelectionBox securityQuestion;
	private PasswordField masterPassword;
	private PasswordField securityAnswer;
	private KeeperSession session;
	private StandardButton cancelButton;
	private StandardButton saveButton;
	private JPanel panel;

	public SecurityQuestionAnswerPanel(final JFrame frame, final KeeperSession session) {
		// The false argument makes the dialog non-modal. The window title is left empty because
		// the visible heading is the title label, whose text is set in updateColorLanguage.
		super(frame, "", false);
		this.session = session;
		

		// Panel
		title = UITools.newJLabel();
		title.setFont(Fonts.getNormal22());

		securityQuestion = new CustomizableSelectionBox(new String[]{
				"Choose_a_question",
				"backup_question_1",
				"backup_question_2",
				"backup_question_3",
				"backup_question_4",
				"backup_question_5",
				"backup_question_6",
				"backup_question_7",
				"custom.question.text"}, true, this);
		
		securityAnswer = new PasswordField("NewSecurityAnswer.label", "", false, true, true, false);
		securityAnswer.setEditable(true);


		cancelButton = new StandardButton(true);
		cancelButton.setText(Translation.get("Cancel"));
		saveButton = new StandardButton(true);
		saveButton.setText(Translation.get("Save"));

		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(cancelButton);
		buttonBox.add(UITools.createHorizontalStrut(20));
		buttonBox.add(saveButton);
		buttonBox.add(Box.createHorizontalGlue());

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel asks the global event bus to show a fresh SettingsPanel on the main
				// frame.
				GlobalEventBus.showPanel(new SettingsPanel(MainFrame.getInstance()));
			}
		});
		
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The inputs are disabled before the worker starts, so no second save can be
				// queued and no field can change while the request runs. updateUI turns them back
				// on only when the save fails.
				cancelButton.setEnabled(false);
				saveButton.setEnabled(false);
				securityAnswer.setEnabled(false);
				securityQuestion.setEnabled(false);
				
				ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "SetDataKeyBackup",
						new Status("Update Security Question and Answer", false)) {

					// This flag is written in dowork and read in updateUI. Being volatile, the
					// write is visible even if the two methods run on different threads.
					private volatile boolean saved;

					@Override
					public void dowork() {
						// The question is whatever text the selection box currently holds, and the
						// answer is read through getPassword.
						SetDataKeyBackupCommand command = new SetDataKeyBackupCommand(this.getSession(), securityQuestion.getText(), securityAnswer.getPassword());
						command.send();
						
						if (command.getCommandResult().isSuccess()) {
							Logger.log(SecurityQuestionAnswerPanel.class, "success");
							saved = true;

							// Remember the question and answer in the local settings
							getSession().getDatabase().setStringSetting("security_question", securityQuestion.getText());
							getSession().getDatabase().setStringSetting("security_answer", securityAnswer.getText());							
						} else {
							Logger.log(SecurityQuestionAnswerPanel.class, "Error updating security question / answer: ", 
										command.getCommandResult());
						}

					}


					@Override
					public void updateUI() {		
						// The flag stays false for any command result that is not a success, so
						// this branch doubles as the retry path.
						if (saved) {
							SecurityQuestionAnswerPanel.this.setVisible(false);
							SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("Your Security Question and Answer Have Been Updated"));
						} else {
							cancelButton.setEnabled(true);
							saveButton.setEnabled(true);
							securityAnswer.setEnabled(true);
							securityQuestion.setEnabled(true);
							SimpleDialog.showErrorDialog(Translation.get("Update Security Question and Answer"), Translation.get("titleError"));
						}
					}
				});
			}
		});


		// Panel
		panel = UITools.getVerticalPanel();

		panel.add(UITools.hcenter(title));
		panel.add(UITools.createVerticalStrut(10));

		panel.add(UITools.box(securityQuestion));
		panel.add(UITools.createVerticalStrut(10));
		panel.add(UITools.box(securityAnswer));

		panel.add(UITools.createVerticalStrut(20));
		panel.add(buttonBox);
		panel.add(UITools.createVerticalStrut(10));

		panel.setBorder(UITools.createBorder(20, 20, 20, 20));
		panel.setBackground(Color.WHITE);
		UITools.setWidth(panel, 378);

		add(panel);

		// Called here so the title, theme colours and saved values are in place before the final
		// pack sizes the window.
		updateColorLanguage();
		setResizable(true);

		pack();
	}

	public void updateColorLanguage() {
		setBackground(Theme.getEditBackground());
		title.setText(Translation.get("Update Security Question and Answer"));
		securityAnswer.refreshWindowColorsAndLanguage();
		
		// Fill in the saved question and answer from the db
		securityQuestion.setText(session.getDatabase().getStringSetting("security_question"));
		securityAnswer.setText(session.getDatabase().getStringSetting("security_answer"));
		// Packing again lets the dialog resize to the translated title and the restored text.
		pack();
	}
}
