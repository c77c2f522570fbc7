/*
 * Finishes login against the server after the local vault has opened, reusing an earlier
 * successful server login result when there is one. A failed result is handled per error code:
 * most codes log the user out and stop, while expired-password, proxy, transfer-accept and generic
 * failures show UI and fall through. On success the login response is trimmed into the session's
 * account summary, and a required-two-factor setting forces logout. License retrieval follows, and
 * sync, backup, email verification and the socket connection start only when both license and
 * login succeeded. Every helper reads the login command's response, so they rely on the server
 * login having run first.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.backup.AutoBackup;
import com.peldenia.keeperdesktop.backup.BackupDataKeyUtil;
import com.peldenia.keeperdesktop.backup.VerifyEmail;
import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.dto.EnterpriseEnforcementDTO;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.DialogDTO;
import com.peldenia.keeperdesktop.gui.EnterpriseInvitationDialog;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.ProxyConfigPanel;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.gui.VerifySecurityQuestionForAccountRecoveryPanel;
import com.peldenia.keeperdesktop.gui.event.MasterPasswordResetEvent;
import com.peldenia.keeperdesktop.gui.event.UserReportEvent;
import com.peldenia.keeperdesktop.server.clientencryption.enterprise.EnterpriseEnforcementCommand;
import com.peldenia.keeperdesktop.server.result.EnterpriseEnforcementResult;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AfterSuccessfulLocalLoginTask extends Worker {



	boolean canceled=false;

	public AfterSuccessfulLocalLoginTask(KeeperSession session) {
		// The Status created here is later switched to tracking, renamed to the sync header and
		// published on the event bus, then marked finished at the end of dowork.
		super(session, false, "AfterSuccessLogin", new Status("Login", false));
	}

	@Override
	public void dowork() {

		Logger.log(AfterSuccessfulLocalLoginTask.class, "After Successful Login Task.");

		// log into the server unless that already succeeded
		if (session.getLoginCommand().getCommandResult() == null || !session.getLoginCommand().getCommandResult().isSuccess())
			session.getLoginCommand().logInToServer(session.getMasterPassword());
		// Read after the optional login call, so it holds either the earlier success or the
		// outcome of the fresh attempt.
		CommandResult commandResult = session.getLoginCommand().getCommandResult();

		if (!commandResult.isSuccess()) {
			Logger.log(AfterSuccessfulLocalLoginTask.class, "Login to server was unsuccessful.");
			// Option 0 or -1 logs out; any other choice sends the share-account request and the
			// task goes on to license retrieval while the login result is still a failure.
			if (CommandResultCode.AUTH_EXPIRED_TRANSFER.equals(commandResult.getErrorCode())) {
				
				final DialogDTO dialogDTO = SimpleDialog.showDialog(false, Icons.getQuestionicon(), 400,
						Translation.get("Confirm"), Translation.get("expired_account_transfer_description"),
						Translation.get("Logout"), Translation.get("Accept"));
						

				if (dialogDTO.getOption() == 0
						|| dialogDTO.getOption() == -1) {
					// Logout the user
					MainFrame.logoutAndShowLoginPanel(true);
					return;

				} else {
					// Force the account sharing operation to enterprise with
					// confirmation
					acceptShareAccountToEnterprise();
				}

			} else if (CommandResultCode.ACCOUNT_LOCKED.equals(commandResult.getErrorCode())) {

				// Removes the stored encryption_params setting from the local database before
				// logging out of a locked account.
				session.getDatabase().deleteSetting("encryption_params");
				MainFrame.logoutAndShowLoginPanel(true);
				return;

				
			} else if (CommandResultCode.INVALID_AUTH.equals(commandResult.getErrorCode())) {

				// Records the password mismatch on the session before logging out; the success
				// branch below clears it again.
				session.setServerPasswordMismatch(true);
				MainFrame.logoutAndShowLoginPanel(true, true);
				return;

			} else if (CommandResultCode.AUTH_EXPIRED.equals(commandResult.getErrorCode())) {

 					// Unlike the branches above, this one doesn't return: after logout it
 					// publishes a reset event carrying the account id and the raw login response,
 					// and dowork then carries on.
 					MainFrame.logoutAndShowLoginPanel(true);
 					GlobalEventBus.sendEvent(new MasterPasswordResetEvent(session.getAccountId(), session.getLoginCommand().getResponse()));
 			
			} else if(CommandResultCode.PROXY_AUTHENTICATION_REQUIRED.equals(commandResult.getErrorCode())){
					
					String[] options = {Translation.proxyConfigTitle(),
                    Translation.get("Cancel")};

					// Answer 0 is the proxy settings option; neither answer returns, so the task
					// continues with a failed login result.
					int answer = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), Translation.get("Network_error_activation"),options);
					if (answer == 0) { // User chose to change proxy settings
						GlobalEventBus.showPanel(new ProxyConfigPanel());
					} else {
						Logger.log(AfterSuccessfulLocalLoginTask.class, "User wants to try again without updating proxy settings");
					}
					
                    
			} else if(CommandResultCode.PRIVATE_KEY_CORRUPT.equals(commandResult.getErrorCode())){
				// Ends the task without a dialog; like the other early returns it skips license
				// retrieval, the finished status and the enterprise checks.
				return;
			}else {

				// Any other failure shows the server message and then falls through.
				SimpleDialog.showErrorDialog(Translation.get("titleFailed"), commandResult.getMessage());
			}
		} else {

			session.setServerPasswordMismatch(false);
			// Must run before the next line, which reads the summary it builds.
			persistAccountSummary();
			JSONObject settings = session.getAccountSummary().optJSONObject("settings");
			if (settings != null) {
				boolean requireTwoFactor = settings.optBoolean("twoFactorRequired");
				if (requireTwoFactor) {
					// Index 1 is the continue button: the web vault's settings page for this
					// account is opened before the session is reset, since the URL takes the
					// account id from the current session; either answer then logs out and ends
					// the task.
					int i = SimpleDialog.showBadDialog(Icons.getQuestionicon(), 400, "two_factor_required", "two_factor_signup_message", "Cancel", "tour_continue");
					if (i == 1) { // user wants to set up two-factor now
						Global.openURL(session.getkeeperSite() + "/vault/#settings/email/" + LoginLogic.getSession().getAccountId());
						LoginLogic.resetSession();
						MainFrame.logoutAndShowLoginPanel(true);
					} else {
						MainFrame.logoutAndShowLoginPanel(true);
					}
					return;
				}
			}
		}
		Logger.log(AfterSuccessfulLocalLoginTask.class, "Get License information.");
		// licensing info.
		session.getLicense().retrieveLicense(session, getStatus());

		// if we're still logged in
		if (session.getLicense().getCommandResult() != null && session.getLicense().getCommandResult().isSuccess() && session.getLoginCommand().getCommandResult().isSuccess()) {

			// Reached only when license and login both succeeded; the login check is repeated
			// because the expired, proxy, transfer and generic failure paths above fall through to
			// here.
			getStatus().setTrack(true);
			getStatus().setUntranslatedName("Backup.InternetSyncHeader");
			GlobalEventBus.sendEvent(getStatus());

			// Check if we need to create data key backup.
			checkCreateDataKeyBackup();

			// sync with internet
			InternetSyncTask.sync(false, false, session);
			// Auto-logout starts only after the sync call returns, followed by the backup check.
			LoginLogic.startAutoLogoutThread();
			enforceAutoBackup();
			// Email verification is skipped when the global sso_enabled setting is on.
			if (!Global.globalSettings.getBooleanSetting("sso_enabled")) {
				new VerifyEmail(session).verifyEmail();
			}
			session.makeWebSocketConnection();
			GlobalEventBus.sendEvent(new UserReportEvent(session));
		}
		// Set even when the guard above failed, and the enterprise checks then run whatever the
		// login outcome, relying on their own catch for a missing response.
		getStatus().setState(Status.State.FINISHED);
		enterpriseEnforcementAccount();
	}



	/**
	 * Replaces the session's account summary with a new object holding only keys, settings, group
	 * and enforcements from the login response; putOpt leaves out any that are absent, and a null
	 * response leaves the previous summary in place.
	 */
	private void persistAccountSummary() {
		JSONObject accountSummary = new JSONObject();
		JSONObject loginResponse = session.getLoginCommand().getResponse();

		if (loginResponse != null) {
			try {
				accountSummary.putOpt("keys", loginResponse.opt("keys"));
				accountSummary.putOpt("settings", loginResponse.opt("settings"));
				accountSummary.putOpt("group", loginResponse.opt("group"));
				accountSummary.putOpt("enforcements", loginResponse.opt("enforcements"));
				session.setAccountSummary(accountSummary);
			} catch (JSONException e) {
				Logger.log(AfterSuccessfulLocalLoginTask.class, "error reading account summary information from login response. ", e);
			}
		}
	}

	/**
	 * Both enforcements and settings must exist in the response, since getJSONObject throws
	 * otherwise and the outer catch then silently skips the invitation and transfer prompts.
	 */
	private void enterpriseEnforcementAccount() {

		JSONObject response = session.getLoginCommand().getResponse();
		EnterpriseEnforcementDTO enterpriseEnforcementDTO = new EnterpriseEnforcementDTO();
		try {

			String mustAcceptAccountBy = "";
			String enterpriseInvited = "";
			JSONArray shareAccountTo = new JSONArray();
			Long acceptanceDate = null;
			enterpriseEnforcementDTO.setSession(session);
			JSONObject enforcements = response.getJSONObject("enforcements");
			JSONObject settings = response.getJSONObject("settings");

			// enterprise_invited is read first, so a missing share_account_to array, which throws
			// here, still keeps the invitation while leaving the share list empty.
			try {
				enterpriseInvited = enforcements.optString("enterprise_invited");
				shareAccountTo = settings.getJSONArray("share_account_to");
				// optLong gives 0 when the key is absent, so acceptanceDate stays null only if the
				// throw happens before this line.
				acceptanceDate = Long.valueOf(settings.optLong("must_perform_account_share_by"));

			} catch (Exception je) {

				// Suppressing: these settings are optional
			}

			if (enterpriseInvited != null && !enterpriseInvited.isEmpty()) {

				// Display a pop-up for the enterprise invitation

				final EnterpriseInvitationDialog enterpriseInvitationInfo = new EnterpriseInvitationDialog(MainFrame.getInstance(), LoginLogic.getSession(), enterpriseInvited);
				GlobalEventBus.showPanel(enterpriseInvitationInfo);

				// Drops the key from the enforcements object read from the login response once the
				// invitation panel has been shown.
				enforcements.remove("enterprise_invited");

			}
			// With no accounts to share to there is no transfer prompt.
			if (shareAccountTo.length() == 0) {
				return;
			}

			String enterpriseInvitedReceivedMsg = Translation.get("account_transfer_popup_message");
			String translatedString = "";
			

			try {

				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
				// Formats as abbreviated month, two-digit day and four-digit year; if
				// acceptanceDate is still null the unboxing throws, which is logged and leaves the
				// date text empty.
				mustAcceptAccountBy = dateFormat.format(new Date(acceptanceDate));

			} catch (Exception ex) {
				Logger.log(AfterSuccessfulLocalLoginTask.class, "Error formatting the date from server : ", ex);
			}

			// replaceAll takes a regex, but the placeholder has no special characters so it
			// matches literally, and the formatted date holds no $ or backslash that the
			// replacement would interpret.
			translatedString = enterpriseInvitedReceivedMsg.replaceAll("XXXDATEXXX", mustAcceptAccountBy);

			final DialogDTO dialogDTO = SimpleDialog.showDialog(false, Icons.getQuestionicon(),
					400, Translation.get("account_transfer_popup_title"), translatedString, "files_sorry_later",
					Translation.get("Accept"));
					

			// Option 1 is the Accept button; any other choice only logs.
			if (dialogDTO.getOption() == 1) {

				acceptShareAccountToEnterprise();

			} else {

				// Do nothing
				Logger.log(AfterSuccessfulLocalLoginTask.class, "Denied the account changes from admin. Do nothing");

			}

		} catch (Exception e) {
			// Suppressing
		}
	}
	
	/**
	 * Sends a share_account enforcement command carrying the settings' share_account_to array; it
	 * is called from the expired-transfer branch and from the transfer prompt, the result is only
	 * logged, and any failure, including missing settings, is swallowed.
	 */
	private void acceptShareAccountToEnterprise() {

		JSONObject response = session.getLoginCommand().getResponse();
		EnterpriseEnforcementDTO enterpriseEnforcementDTO = new EnterpriseEnforcementDTO();
		JSONArray shareAccountTo = new JSONArray();
		try {

			enterpriseEnforcementDTO.setSession(session);
			JSONObject settings = response.getJSONObject("settings");
			shareAccountTo = settings.getJSONArray("share_account_to");
			enterpriseEnforcementDTO.setShareAccountTo(shareAccountTo);
			enterpriseEnforcementDTO.setEnterpriseEnforcementCommand("share_account");

			EnterpriseEnforcementCommand enterpriseCreateAccountCommand = new EnterpriseEnforcementCommand(
					enterpriseEnforcementDTO);
			EnterpriseEnforcementResult result = enterpriseCreateAccountCommand.send();
			Logger.log(AfterSuccessfulLocalLoginTask.class, "Response of Share Account folder : ", result.getResult());
		} catch (Exception e) {

			// Suppressing

		}
	}

	/**
	 * Builds a fresh AutoBackup for the session on each call and lets it check and run the backup.
	 */
	private void enforceAutoBackup(){
		AutoBackup autoBack = new AutoBackup(session);
		autoBack.checkAndDoAutoBackup();
	}
	
	/**
	 * Opens the security-answer panel only when the login response has keys, BackupDataKeyUtil
	 * reports a backup is needed, and the server data key equals the local one; a mismatch is just
	 * logged, and only JSONException is caught here.
	 */
	private void checkCreateDataKeyBackup() {
		try {

			// Get 'keys' from JSON response
			JSONObject keys = session.getLoginCommand().getResponse().optJSONObject("keys");
			if (keys != null) {

				boolean backupDataKeyNeeded = BackupDataKeyUtil.isBackupDataKeyNeeded(keys);
				Logger.log(AfterSuccessfulLocalLoginTask.class, "backupDataKeyNeeded = ", backupDataKeyNeeded);

				if (backupDataKeyNeeded) {

					boolean dataKeysEqual = BackupDataKeyUtil.isServerDataKeyEqualToLocalDataKey(session, keys);
					Logger.log(AfterSuccessfulLocalLoginTask.class, "dataKeysEqual = ", dataKeysEqual);

					if (dataKeysEqual) {

						launchVerifySecurityAnswerPanel();

					} else {

						Logger.log(AfterSuccessfulLocalLoginTask.class,
								"Data key from local database and server are not equal");
						Logger.log(AfterSuccessfulLocalLoginTask.class, "Updating local database's data key...");
					}

				}
			}

		} catch (JSONException e) {
			Logger.log(AfterSuccessfulLocalLoginTask.class, "Error retrieving 'keys' from JSON response", e);
		}
	}

	private void launchVerifySecurityAnswerPanel() {

		// The panel is dropped, not deferred, when any JDialog is reported visible.
		if (UITools.isJDialogVisible()) {
			Logger.log(AfterSuccessfulLocalLoginTask.class,
					"A JDialog appears to be open, won't display the VerifySecurityQuestionForAccountRecoveryPanel");
		} else {
			final VerifySecurityQuestionForAccountRecoveryPanel panelForSecurityAnswerVerification = new VerifySecurityQuestionForAccountRecoveryPanel(
					MainFrame.getInstance(), session);
			GlobalEventBus.showPanel(panelForSecurityAnswerVerification);
		}

	}

}
