/*
 * Collects an email, a master password, a security question and an answer, and checks the first
 * three on the Swing thread. It then hands a Worker a pre-register call whose reply says whether
 * the email is already taken and carries the password rules. When the password passes and no user
 * comes back, createAccount registers the account, logs in, builds the local database and stores
 * settings, then backs up the data key and fetches or requests a license. Flags set in dowork
 * decide which dialog or login step updateUI takes. Call setAccount before setVisible(true) to
 * prefill a known account, which hides the password field and skips reset.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.GetLicenseForEmail;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.SecurityQuestions;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.classes.User;
import com.peldenia.keeperdesktop.classes.Validator;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.InputFieldPassword;
import com.peldenia.keeperdesktop.gui.fields.InputFieldSelectionBox;
import com.peldenia.keeperdesktop.gui.fields.InputFieldText;
import com.peldenia.keeperdesktop.gui.password.Score;
import com.peldenia.keeperdesktop.server.FreeLicense;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.clientencryption.RegisterCommand;
import com.peldenia.keeperdesktop.server.clientencryption.SetDataKeyBackupCommand;
import com.peldenia.keeperdesktop.server.command.PreRegisterCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.MasterPasswordUtil;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class RegistrationPanel extends JPanel implements Refreshable {

	/**
	 * Translucent white (alpha 200 of 255) that paintComponent fills behind the controls, because
	 * the panel itself is non-opaque.
	 */
	private final static Color BACKGROUNDCOLOR = new Color(255, 255, 255, 200);
	private JLabel progressIndicator = UITools.newJLabel(" ");
	private InputFieldText accountField, customQuestionField;
	private InputFieldPassword passwordField, securityAnswerField;
	private InputFieldSelectionBox<SecurityQuestions> questionField;
	/**
	 * hideComponent always gets the opposite of this panel's visibility and showComponent gets the
	 * same; either may be null and is then ignored.
	 */
	private final JComponent hideComponent, showComponent;
	private StandardButton cancelButton, createAccountButton;
	private JLabel title;
	private ProgressBar passwordMeter;

	/**
	 * These four are set only through setAccount. A non-blank accountId switches setVisible into
	 * prefill mode, and verificationCode and fromSP are passed unchanged to RegisterCommand.
	 */
	private String accountId;
	private String verificationCode;
	private String fromSP;
	private char[] newPassword;

	public RegistrationPanel(JComponent hideComponent, JComponent showComponent) {
		this.hideComponent = hideComponent;
		this.showComponent = showComponent;

		setOpaque(false);
		setBorder(UITools.createBorder(20, 25, 7, 25));

		this.title = UITools.newJLabel(Translation.get("webapp_reg_create_account_title"));
		this.title.setFont(Fonts.getHEADER_BOLD());

		this.accountField = new InputFieldText("contact.emailaddress");
		this.accountField.setEditable(true);


		// The range runs from 0 to the number of Score.Rating values, so each rating can map to
		// one step; the meter is handed to the password field below.
		this.passwordMeter = new ProgressBar(0, Score.Rating.values().length);
		passwordMeter.setEnabled(false);
		passwordMeter.setValue(0);
		passwordMeter.setOpaque(false);
		passwordMeter.setBorderPainted(false);
		UITools.setHeight(passwordMeter, 6, 0);

		this.passwordField = new InputFieldPassword("webapp_reg_set", passwordMeter);
		this.passwordField.setEditable(true);

		this.customQuestionField = new InputFieldText("NewSecurityQuestion.label");
		this.customQuestionField.setEditable(true);

		final Box customQuestionBox = Box.createVerticalBox();
		customQuestionBox.add(UITools.box(this.customQuestionField));
		customQuestionBox.add(UITools.createVerticalStrut(20));
		customQuestionBox.setVisible(false);

		this.questionField = SecurityQuestions.makeSelectionBox(customQuestionBox, this);

		this.securityAnswerField = new InputFieldPassword("NewSecurityAnswer.label", null);
		this.securityAnswerField.setEditable(true);

		this.cancelButton = new StandardButton(true, "Cancel", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Calls this panel's overridden setVisible, so cancelling also makes hideComponent
				// visible again.
				setVisible(false);
			}
		});
		cancelButton.refreshWindowColorsAndLanguage();
		cancelButton.setFont(Fonts.getBold(18));
		cancelButton.setBorder(UITools.createBorder(10, 30, 10, 30));
		cancelButton.setNormalColors(new Color(180, 180, 180), new Color(198, 198, 198), new Color(198, 198, 198));
		cancelButton.setRollOverColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
		cancelButton.setPressedColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
		cancelButton.setForeground(new Color(89, 89, 89));
		cancelButton.setPreferredSize(null);
		cancelButton.setMaximumSize(null);
		cancelButton.revalidate();
		cancelButton.setHeight(39);

		// The "Login" text is only initial; refreshLanguageAndColors replaces it with the
		// translated create-account label.
		this.createAccountButton = new StandardButton(true, "Login", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// All inputs are disabled first so a second click or Enter cannot start a parallel
				// registration. Each failing check below re-enables them, and the background path
				// re-enables them in updateUI, or in dowork when the password is rejected.
				setEnabled(false);
				// Checks run in order email, question, answer, and only the first failure is
				// reported. The password is not checked here, because its rules arrive with the
				// pre-register reply.
				if (Validator.isEmailAddress(accountField.getText())) {
					if (getSecurityQuestion().length() > 0) {
						if (securityAnswerField.getPassword().length > 0) {
							progressIndicator.setIcon(Icons.getProgressicon());
							Status status = new Status("registration", false);
							ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "PreRegister", status) {

								// These fields carry results from dowork to updateUI, and neither
								// method takes parameters.
								PreRegisterCommand command;
								User user;
								boolean error;
								boolean creationError;

								public void dowork() {
									command = new PreRegisterCommand(new KeeperService(session), accountField.getText(), null);
									try {
										// A null user means the email is not registered yet; a
										// non-null user leads to the "already taken" dialog in
										// updateUI.
										user = command.send();
									} catch (JSONServiceException jse) {
										// Returning early skips password validation; updateUI then
										// inspects the command's response for a result_code.
										error = true;
										return;
									}

									Logger.log(RegistrationPanel.class, user);

									// An empty string means the password meets the server's rules;
									// otherwise the text lists the failed rules and is shown in
									// the dialog below.
									String validationRules = MasterPasswordUtil.validatePassword(command.getResponse(), passwordField.getText());
									Logger.log(RegistrationPanel.class, "Validations Rules : " + validationRules);
									if (validationRules.isEmpty()){
										if (!error && user == null) {
											// createAccount shows its own dialog before returning
											// false, so creationError keeps updateUI from showing
											// another message or logging in.
											creationError = !createAccount(session);
										}
									} else {
										Logger.log(RegistrationPanel.class, "Validation failed for the password... ");
										RegistrationPanel.this.setEnabled(true);
										// Set so that updateUI neither logs in nor shows a second
										// dialog after this password error dialog.
										creationError = true;
										SimpleDialog.showPasswordErrorDialog(validationRules);
									}

								}

								public void updateUI() {
									// With a null response nothing is shown and the form is simply
									// re-enabled. "invalid_client_version" shows the server's
									// message, and any other code, missing or unreadable, offers
									// the proxy settings.
									if (error) {
										JSONObject response = command.getResponse();
										String resultCode = null;
										String message = null;
										if (response != null) {
											try {
												resultCode = (String)response.get("result_code");
												message = response.getString("message");
											} catch (JSONException jsone) {
												Logger.log(RegistrationPanel.class, "Error processing result_code.");
											}
											if ("invalid_client_version".equals(resultCode)) {
												SimpleDialog.showErrorDialog(Translation.get("titleError"),
														message);
											} else {
												Logger.log(RegistrationPanel.class, "Error calling pre_register.");
												promptForProxy();
											}
										}
									} else if (!creationError) {
										// A non-null user means the email was already registered.
										// Otherwise the account was just created and logged in,
										// and MainFrame.login continues from there.
										if(user != null){
											SimpleDialog.showErrorDialog(Translation.get("titleError"),Translation.get("Email_already_taken"));
										} else {
											MainFrame.login();
										}
									}
									// Reached on every path, so the form never stays disabled
									// after a run.
									RegistrationPanel.this.setEnabled(true);
									progressIndicator.setIcon(null);
								}

							});

						} else {
							SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Please_fill_out_restore_fields_security_answer"));
							setEnabled(true);
						}

					} else {
						SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("reset_user_email_bad_question"));
						setEnabled(true);
					}

				} else {
					SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Please_enter_valid_email_address"));
					setEnabled(true);
				}
			}
		});

		createAccountButton.refreshWindowColorsAndLanguage();
		createAccountButton.setFont(Fonts.getBold(18));
		createAccountButton.setBorder(UITools.createBorder(10, 30, 10, 30));
		createAccountButton.setNormalColors(new Color(31, 163, 1), new Color(38, 206, 0), new Color(38, 206, 0));
		createAccountButton.setRollOverColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
		createAccountButton.setPressedColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
		createAccountButton.setForeground(Color.WHITE);
		createAccountButton.setHeight(39);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		final GridLayout layout = new GridLayout(1, 2);
		layout.setHgap(Global.scale(10));
		buttonPanel.setLayout(layout);
		buttonPanel.add(cancelButton);
		buttonPanel.add(createAccountButton);

		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(UITools.hcenter(this.title));
		add(UITools.createVerticalStrut(20));
		add(UITools.box(this.accountField));
		add(UITools.createVerticalStrut(16));
		add(UITools.box(this.passwordField));
		add(UITools.createVerticalStrut(2));
		add(this.passwordMeter);
		add(UITools.createVerticalStrut(8));
		add(UITools.box(this.questionField));
		add(UITools.createVerticalStrut(16));
		add(UITools.box(customQuestionBox));
		add(UITools.box(securityAnswerField));
		add(UITools.createVerticalStrut(26));
		add(buttonPanel);
		add(UITools.createVerticalStrut(2));
		add(UITools.hcenter(this.progressIndicator));


		// Escape and Enter anywhere in the window go through the buttons, so they get the same
		// validation and disabling as a mouse click.
		registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton.doClick();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_IN_FOCUSED_WINDOW);
		registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createAccountButton.doClick();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_IN_FOCUSED_WINDOW);

		// Enter in the question box submits only while its popup is closed, so Enter inside an
		// open list just picks an entry.
		this.questionField.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent ke) {
			}
			public void keyReleased(KeyEvent ke) {
			}
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == '\n' && !questionField.isPopupVisible()) {
					createAccountButton.doClick();
				}
			}
		});
	}

	/**
	 * Replaces JComponent's behaviour with enabling or disabling exactly these input fields and
	 * both buttons.
	 */
	public void setEnabled(boolean enabled) {
		accountField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		questionField.setEnabled(enabled);
		securityAnswerField.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		createAccountButton.setEnabled(enabled);
	}

	public void refreshLanguageAndColors() {
		// Clearing the preferred size lets revalidate compute a natural size for the new
		// language's text. That size is raised to at least 425 by 200 scaled units and fixed as
		// minimum, preferred and maximum; for example, a natural 380x520 at scale 1 becomes
		// 425x520.
		setPreferredSize(null);
		title.setText(Translation.get("webapp_reg_create_account_title"));
		accountField.refreshWindowColorsAndLanguage();
		passwordField.refreshWindowColorsAndLanguage();
		securityAnswerField.refreshWindowColorsAndLanguage();
		cancelButton.setText(Translation.get("Cancel"));
		createAccountButton.setText(Translation.get("webapp_reg_create_account_button"));

		questionField.refreshWindowColorsAndLanguage();
		customQuestionField.refreshWindowColorsAndLanguage();
		revalidate();
		Dimension maxsize = new Dimension(Math.max(Global.scale(425), getPreferredSize().width), Math.max(Global.scale(200), getPreferredSize().height));
		setMaximumSize(maxsize);
		setPreferredSize(maxsize);
		setMinimumSize(maxsize);
		Logger.log(RegistrationPanel.class, "reg size: ", getPreferredSize(), getSize());
	}

	public void setVisible(boolean visible) {
		if (hideComponent != null) {
			hideComponent.setVisible(!visible);
		}

		// Runs on both showing and hiding. The email is locked, and the password field and meter
		// are hidden but still filled from newPassword, because createAccount reads the password
		// from that field.
		if(!StringUtil.isBlank(accountId)){
			accountField.setText(accountId);
			accountField.setEditable(false);
			passwordField.setVisible(false);
			passwordMeter.setVisible(false);
			passwordField.setText(String.valueOf(newPassword));
			refreshLanguageAndColors();
		}

		if (showComponent != null) {
			showComponent.setVisible(visible);
		}
		super.setVisible(visible);
		// Reset runs only without a prefilled account, since it would wipe the prefilled email and
		// password.
		if (visible) {
			if(StringUtil.isBlank(accountId)) {
				reset();
				accountField.getTextField().grabFocus();
			}
		}
		Logger.log(getClass(), getPreferredSize());
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(BACKGROUNDCOLOR);
		// Drawing to width-1 and height-1 keeps the rounded edge, radius 10, inside the
		// component's bounds.
		g2d.fillRoundRect(0, 0, getWidth()-1, getHeight()-1, 10, 10);
	}

	private String getSecurityQuestion() {
		String question = "";
		SecurityQuestions s = questionField.getSelectedObject();
		if (s != null) {
			// The entry with index 7 takes the trimmed custom question text, and any other entry
			// its translated text. With no selection the result is empty, which fails the question
			// check in the create-account action.
			if (s.getIndex() == 7) {
				question = customQuestionField.getText().trim();
			} else {
				question = s.getTranslatedText();
			}
		}
		return question;
	}

	private void promptForProxy() {
		String[] options = new String[]{Translation.proxyConfigTitle(), Translation.get("Cancel")};
		int result = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"),
				Translation.get("Network_error_activation"), options);
		// Index 0 is the proxy configuration option; choosing Cancel or closing the dialog only
		// logs, and the user may try again.
		if (result == 0) {
			GlobalEventBus.showPanel(new ProxyConfigPanel());
		} else {
			Logger.log(null, "User wants to try again without updating proxy settings");
		}
	}

	private boolean createAccount(KeeperSession keeperSession) {
		Logger.log(RegistrationPanel.class, "Completing Registration");
		final String username = accountField.getText().trim().toLowerCase();
		char[] password = passwordField.getPassword();
		// The normalized answer from this object is the one sent to the server, stored locally and
		// sent in the data key backup.
		SecurityQuestionAnswer sqa = new SecurityQuestionAnswer(getSecurityQuestion(), securityAnswerField.getPassword());

		RegisterCommand regCommand = new RegisterCommand(new KeeperService(keeperSession), password, username, sqa.getQuestion(), sqa.getNormalizedAnswer(), verificationCode, fromSP);
		try {
			if (!regCommand.send()) {
				Logger.log(null, "Registration Not Successful");
				SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Unable_to_create_account"));
				return false;
			}
			Logger.log(RegistrationPanel.class, "Registration Successful - create database, save answers, get free license");
			// If the session after login belongs to a different account, compared
			// case-insensitively, a fresh session for this username is installed so the database
			// steps below act on the new account.
			LoginLogic.attemptLogin(username, password, false, null);
			if (!LoginLogic.getSession().getAccountId().equalsIgnoreCase(username)) {
				LoginLogic.setSession(new KeeperSession(MainFrame.getInstance().getCommandFactory(), username));
			}
			KeeperSession session = LoginLogic.getSession();
			// The order matters: the database is created, encryption parameters from the register
			// reply are applied, and only after databaseLogin are settings written.
			session.getDatabase().createDatabase();
			session.afterEncryptionParamsObtained(password, regCommand.getEncryptionParams(), null, false);
			session.getDatabase().databaseLogin(password, session.getEncryptionParams(), session.getPasswordBasedEncrypter());
			session.getDatabase().setStringSetting("email_address", username);
			try {
				// The sync name is the local host name, or "My Computer" when it cannot be
				// resolved.
				session.getDatabase().setStringSetting("sync_name", InetAddress.getLocalHost().getHostName());
			} catch (UnknownHostException uhe) {
				session.getDatabase().setStringSetting("sync_name", "My Computer");
			}

			session.getDatabase().setStringSetting("security_question", sqa.getQuestion());
			session.getDatabase().setStringSetting("security_answer", new String(sqa.getNormalizedAnswer()));
			//save to server
			SetDataKeyBackupCommand command = new SetDataKeyBackupCommand(session, sqa.getQuestion(), sqa.getNormalizedAnswer());
			command.send();

			// A failed backup is only logged, and registration continues.
			if (command.getCommandResult().isSuccess()) {
				Logger.log(RegistrationPanel.class, "backup data key has been set");
			} else {
				Logger.log(RegistrationPanel.class, "Error updating security question / answer: ", command.getCommandResult());
			}

			String licenseKeyFromServer = GetLicenseForEmail.execute(username, session);
			// A null result stores no license. An empty one requests a free trial license and
			// stores its key, or an empty string if none came back. Any other value is stored as
			// it is.
			if(licenseKeyFromServer != null) {
				if(licenseKeyFromServer.length() == 0) {
					FreeLicense freeLicense = new FreeLicense();
					freeLicense.setEmail(username);
					freeLicense.setProductId(Global.FREE_TRIAL_PRODUCT_ID);
					freeLicense.execute(LoginLogic.getSession().getDatabase(), session);
					freeLicense.getPassOrFail();

					String licenseKey = freeLicense.getLicenseKey();
					LoginLogic.getSession().getDatabase().setStringSettingPlaintext("license_key", licenseKey == null ? "" : licenseKey);

				} else {
					LoginLogic.getSession().getDatabase().setStringSettingPlaintext("license_key", licenseKeyFromServer);
				}
			}
			Logger.log(null, "Registration Complete - Account Created");

		} catch (JSONServiceException e) {
			Logger.log(null, "Registration Not Successful.", e);
			SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Unable_to_create_account"));
			return false;
		}
		// Reached only after registration succeeds; the same password then logs into the server
		// before true is returned.
		LoginLogic.getSession().getLoginCommand().logInToServer(password);

		Logger.log(null, "returning from registration");
		return true;
	}

	/**
	 * Clears the question selection and the text fields only; accountId and the other setAccount
	 * values stay as they are, and the controls' enabled state is unchanged.
	 */
	public void reset() {
		questionField.reset();
		accountField.setText("");
		customQuestionField.setText("");
		passwordField.setText("");
		securityAnswerField.setText("");
	}

	/**
	 * Stores the values as given, and the password array is kept by reference, not copied. A blank
	 * accountId leaves setVisible in normal mode.
	 */
	public void setAccount(String accountId, char[] newPassword, String verificationCode, String fromSP) {
		this.accountId = accountId;
		this.newPassword = newPassword;
		this.verificationCode = verificationCode;
		this.fromSP = fromSP;
	}

}
