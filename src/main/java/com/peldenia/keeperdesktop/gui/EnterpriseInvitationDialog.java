/*
 * Shows a modal dialog that lets the signed-in user accept or decline an enterprise invitation,
 * ask for the invitation to be resent, or postpone the decision. The three server actions all go
 * through one shared EnterpriseEnforcementDTO. Each action fills its session, verification code
 * and command name before building an EnterpriseEnforcementCommand and sending it from a Worker.
 * Accept and resend disable the controls through the overridden setEnabled while the request runs.
 * Their updateUI re-enables the controls or hides the dialog, depending on the Status condition
 * that dowork set. Translated texts are applied in refreshLanguageAndColors, which ends the
 * constructor.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.dto.EnterpriseEnforcementDTO;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.InputFieldText;
import com.peldenia.keeperdesktop.server.clientencryption.enterprise.EnterpriseEnforcementCommand;
import com.peldenia.keeperdesktop.server.result.EnterpriseEnforcementResult;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jsoup.helper.StringUtil;

public class EnterpriseInvitationDialog extends JDialog implements Refreshable
{
	private JLabel progressIndicator = UITools.newJLabel(" ");
	private JLabel title, emailVerificationMessage, resendLink, remindMeLater;
	private InputFieldText verificationCode;
	/**
	 * Session passed to every Worker and copied into the DTO before each command is sent.
	 */
	private final KeeperSession session;
	private StandardButton denyButton, acceptButton;
	/**
	 * Name substituted for the "XXX" placeholder in the translated header. It must be non-null,
	 * because String.replace throws on a null replacement.
	 */
	private final String enterpriseInvitedAdmin;
	private JPanel panel;
	/**
	 * One DTO is reused by accept, decline and resend. Each action overwrites all three of its
	 * fields, so values from an earlier action never reach the next command.
	 */
	private final EnterpriseEnforcementDTO enterpriseEnforcementDTO;

	public EnterpriseInvitationDialog(JFrame frame, final KeeperSession session, String enterpriseInvitedAdmin)
	{
		// The dialog is modal with an empty window title; the visible heading is the title label
		// instead.
		super(frame,"",true);
		this.session = session;
		this.enterpriseEnforcementDTO = new EnterpriseEnforcementDTO();
		this.enterpriseInvitedAdmin = enterpriseInvitedAdmin;

		title = UITools.newJLabel();
		title.setFont(Fonts.getHEADER_BOLD());

		emailVerificationMessage = UITools.newJLabel();
		emailVerificationMessage.setFont(Fonts.getDEFAULT());

		resendLink = UITools.newJLabel();
		// An empty one-pixel bottom border reserves the space that the hover underline later
		// fills, so the label does not shift when the underline appears.
		resendLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		resendLink.setCursor(Global.handCursor);
		// The adapter fields are declared below the constructor, but Java runs every field
		// initializer before the constructor body, so they are already set here.
		resendLink.addMouseListener(resendLinkAdapter);
		remindMeLater = UITools.newJLabel();
		remindMeLater.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		remindMeLater.setCursor(Global.handCursor);
		remindMeLater.addMouseListener(remindMeLaterAdapter);

		verificationCode = new InputFieldText(Translation.get("invitation_code"));
		verificationCode.setEditable(true);

		// Decline sends an empty verification code. This Worker has no Status, so dowork hides the
		// dialog itself only when the result is "success". Any other result is only logged and the
		// dialog stays open.
		denyButton = new StandardButton(true, Translation.get("Deny"), null, new ActionListener(){
			public void actionPerformed(ActionEvent e){
				try
				{
					ThreadUtilities.execute(new Worker(session, true, "DeclineEnterpriseInvite", null)
					{
						public void dowork()
						{
							enterpriseEnforcementDTO.setSession(session);
							enterpriseEnforcementDTO.setVerificationCode("");
							enterpriseEnforcementDTO.setEnterpriseEnforcementCommand("decline_enterprise_invite");
							EnterpriseEnforcementCommand enterpriseEnforcementCommand = new EnterpriseEnforcementCommand(enterpriseEnforcementDTO);
							EnterpriseEnforcementResult denyResult = enterpriseEnforcementCommand.send();

							Logger.log(EnterpriseInvitationDialog.class, "Declined the enterprise invitation request " + denyResult.getResult());
							if(denyResult.getResult().equalsIgnoreCase("success")){
								EnterpriseInvitationDialog.this.setVisible(false);
								return;
							}

						}

					});
				}
				catch (Exception ex)
				{
					Logger.log(EnterpriseInvitationDialog.class, "Error during the execution of deny enterprise invitation command : ",ex);
				}
			}
		});

		denyButton.refreshWindowColorsAndLanguage();
		denyButton.setFont(Fonts.getBold(18));
		denyButton.setBorder(UITools.createBorder(10, 30, 10, 30));
		denyButton.setNormalColors(new Color(180, 180, 180), new Color(198, 198, 198), new Color(198, 198, 198));
		denyButton.setRollOverColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
		denyButton.setPressedColors(new Color(138, 138, 138), new Color(166, 166, 166), new Color(166, 166, 166));
		denyButton.setForeground(new Color(89, 89, 89));
		// Clearing the fixed preferred and maximum sizes lets the layout size this button from its
		// text and border, like the accept button.
		denyButton.setPreferredSize(null);
		denyButton.setMaximumSize(null);
		denyButton.revalidate();
		denyButton.setHeight(39);

		acceptButton = new StandardButton(true, Translation.get("Accept"), null, acceptActionListener);
		acceptButton.refreshWindowColorsAndLanguage();
		acceptButton.setFont(Fonts.getBold(18));
		acceptButton.setBorder(UITools.createBorder(10, 30, 10, 30));
		acceptButton.setNormalColors(new Color(31, 163, 1), new Color(38, 206, 0), new Color(38, 206, 0));
		acceptButton.setRollOverColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
		acceptButton.setPressedColors(new Color(38, 202, 1), new Color(45, 240, 1), new Color(45, 240, 1));
		acceptButton.setForeground(Color.WHITE);
		acceptButton.setHeight(39);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		// A one-row, two-column GridLayout gives both buttons equal width, with a scaled 10-pixel
		// gap between them.
		GridLayout layout = new GridLayout(1, 2);
		layout.setHgap(Global.scale(10));
		buttonPanel.setLayout(layout);
		buttonPanel.add(denyButton);
		buttonPanel.add(acceptButton);

		panel = UITools.getVerticalPanel();
		panel.add(UITools.hcenter(title));
		panel.add(UITools.createVerticalStrut(20));
		panel.add(UITools.box(emailVerificationMessage));
		panel.add(UITools.createVerticalStrut(16));
		panel.add(UITools.box(verificationCode));
		panel.add(UITools.createVerticalStrut(5));
		panel.add(UITools.left(resendLink));
		panel.add(UITools.createVerticalStrut(16));
		panel.add(buttonPanel);
		panel.add(UITools.createVerticalStrut(16));
		panel.add(UITools.center(remindMeLater));
		panel.add(UITools.createVerticalStrut(2));
		panel.add(UITools.hcenter(progressIndicator));
		panel.setBorder(UITools.createBorder(20, 25, 7, 25));
		panel.setBackground(Color.WHITE);
		UITools.setWidth(panel, 378);

		// Enter anywhere in the focused window clicks Accept, so it goes through the same
		// blank-code check. When the button is disabled during a request, the default button model
		// ignores doClick.
		getRootPane().registerKeyboardAction(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				acceptButton.doClick();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),JComponent.WHEN_IN_FOCUSED_WINDOW);
		add(panel);
		// Sets every translated text and packs the dialog, so the final size reflects the real
		// label contents.
		refreshLanguageAndColors();
		setResizable(false);
		pack();
	}

	/**
	 * Overrides the dialog's setEnabled to toggle each interactive control separately. It shows
	 * the progress icon while disabled and clears it when re-enabled.
	 */
	public void setEnabled(boolean enabled){
		verificationCode.setEnabled(enabled);
		emailVerificationMessage.setEnabled(enabled);
		resendLink.setEnabled(enabled);
		remindMeLater.setEnabled(enabled);
		denyButton.setEnabled(enabled);
		acceptButton.setEnabled(enabled);

		progressIndicator.setIcon(enabled ? null : Icons.getProgressicon());
	}

	private final ActionListener acceptActionListener =  new ActionListener(){
		public void actionPerformed(ActionEvent e){
			// An empty or whitespace-only code (jsoup isBlank) shows an error and returns before
			// any control is disabled or any request starts.
			if (StringUtil.isBlank(verificationCode.getText())){
				SimpleDialog.showTranslateErrorDialog("titleError", Translation.get("enterprise_invited_email_verification_code"));
				return;
			}
			setEnabled(false);
			progressIndicator.setIcon(Icons.getProgressicon());

			ThreadUtilities.execute(new Worker(session,true,"AcceptEnterpriseInvite",new Status(Translation.get("emailconfirmation"), false)){
				public void dowork()
				{
					enterpriseEnforcementDTO.setEnterpriseEnforcementCommand("accept_enterprise_invite");
					enterpriseEnforcementDTO.setVerificationCode(verificationCode.getText());
					enterpriseEnforcementDTO.setSession(session);
					EnterpriseEnforcementCommand enterpriseEnforcementCommand = new EnterpriseEnforcementCommand(enterpriseEnforcementDTO);
					EnterpriseEnforcementResult acceptInviteResult = enterpriseEnforcementCommand.send();
					// Only a case-insensitive "success" counts as accepted. Any other result
					// becomes ERROR, carrying the server's message for updateUI to display.
					if (acceptInviteResult.getResult().equalsIgnoreCase("success")) {
						getStatus().setCondition(Status.Condition.OK);
						Logger.log(EnterpriseInvitationDialog.class, "success");
					}
					else{
						getStatus().setCondition(Status.Condition.ERROR);
						getStatus().setMessage(acceptInviteResult.getMessage());
						Logger.log(EnterpriseInvitationDialog.class, "Error accepting invitation: ", acceptInviteResult.getResult());
					}
				}

				public void updateUI()
				{
					// Branches on the condition set in dowork. On success the dialog is hidden
					// only if it is still visible.
					if(getStatus().getCondition() == Status.Condition.OK)
					{
						if(EnterpriseInvitationDialog.this.isVisible()) {
							EnterpriseInvitationDialog.this.setVisible(false);
						}
					}
					else
					{
						// On failure the error is shown, the entered code is cleared for a fresh
						// attempt, and the controls are re-enabled, which also removes the
						// progress icon.
						SimpleDialog.showTranslateErrorDialog(Translation.get("verification_code_failed"),getStatus().getMessage());
						verificationCode.setText("");
						EnterpriseInvitationDialog.this.setEnabled(true);
					}
					progressIndicator.setIcon(null);
				}
			});
		}
	};

	private final MouseAdapter resendLinkAdapter = new MouseAdapter()
	{
		public void mouseClicked(MouseEvent e){
			Logger.log(EnterpriseInvitationDialog.class, "User clicked resend code button");
			resendCode();
		}

		public void mouseEntered(MouseEvent e)
		{
			// On hover, a bottom matte border in the label's own foreground color draws an
			// underline; mouseExited swaps back the same-height empty border.
			resendLink.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, resendLink.getForeground()));
		}

		public void mouseExited(MouseEvent e)
		{
			resendLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		}
	};

	private final MouseAdapter remindMeLaterAdapter = new MouseAdapter()
	{
		// Hides the dialog without contacting the server, leaving the invitation pending.
		public void mouseClicked(MouseEvent e){
			Logger.log(EnterpriseInvitationDialog.class, "User clicked remindMeLater button. Do nothing");
			setVisible(false);
		}
	};

	/**
	 * Replaces the link text with a sending notice and disables the controls while the resend
	 * command runs. updateUI re-enables them and restores the link text whatever the outcome. A
	 * failed resend is only logged, with no dialog shown.
	 */
	private void resendCode()
	{
		resendLink.setText(Translation.get("Sending_verification_code"));
		setEnabled(false);
		try
		{
			ThreadUtilities.execute(new Worker(session,true,"SendEmailVerification",new Status(Translation.get("emailconfirmation"), false))
			{
				public void dowork()
				{
					enterpriseEnforcementDTO.setSession(session);
					enterpriseEnforcementDTO.setVerificationCode("");
					enterpriseEnforcementDTO.setEnterpriseEnforcementCommand("resend_my_invite");
					EnterpriseEnforcementCommand enterpriseEnforcementCommand = new EnterpriseEnforcementCommand(enterpriseEnforcementDTO);
					EnterpriseEnforcementResult resendInviteResult = enterpriseEnforcementCommand.send();
					if(resendInviteResult.getResult().equalsIgnoreCase("success")) {
						getStatus().setCondition(Status.Condition.OK);
						Logger.log(EnterpriseInvitationDialog.class, "ResendMyInviteCommand success");
					}
					else{
						getStatus().setCondition(Status.Condition.ERROR);
						Logger.log(EnterpriseInvitationDialog.class, "Error running ResendMyInviteCommand: ", resendInviteResult.getResult());
					}
				}

				public void updateUI()
				{
					EnterpriseInvitationDialog.this.setEnabled(true);
					resendLink.setText(Translation.get("enterprise_invited_request_new_invitation"));
				}
			});
		}
		catch (Exception e)
		{
			Logger.log(EnterpriseInvitationDialog.class, "Error during the execution of resend enterprise invitation command : ",e);
		}
	}

	@Override
	public void refreshLanguageAndColors() {
		setBackground(Theme.getEditBackground());
		String unTranslatedMessage = Translation.get("enterprise_invited_header");
		// Fills the header template with the inviting admin's name; for example, "XXX invited you"
		// with "Sales Team" becomes "Sales Team invited you".
		String translatedMessage = unTranslatedMessage.replace("XXX",enterpriseInvitedAdmin);
		title.setText(translatedMessage);
		verificationCode.refreshWindowColorsAndLanguage();
		// Wrapping the text in html lets the JLabel break the long message across lines instead of
		// clipping it.
		emailVerificationMessage.setText("<html>"+Translation.get("enterprise_invited_email_verification_code")+"</html>");
		resendLink.setFont(Fonts.getNormal(11));
		resendLink.setText(Translation.get("enterprise_invited_request_new_invitation"));
		remindMeLater.setFont(Fonts.getNormal(11));
		remindMeLater.setText(Translation.get("enterprise_invite_remind_me_later"));
		// Re-packs the dialog because new translations can change label sizes.
		pack();
	}

}
