/*
 * Mutable carrier for an enterprise enforcement request: a command string, an account folder key,
 * a verification code, a session and a JSON array of accounts to share to. The string fields start
 * as empty strings and the array as an empty JSONArray, so their getters return non-null values
 * unless a setter stores null. The session starts null.
 */
package com.peldenia.keeperdesktop.dto;

import org.json.JSONArray;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class EnterpriseEnforcementDTO {
	private String accountFolderKey = "";
	private String enterpriseEnforcementCommand = "";
	private KeeperSession session;
	/**
	 * Starts as an empty array so items can be added without first setting one.
	 */
	private JSONArray shareAccountTo = new JSONArray();
	
	public JSONArray getShareAccountTo() {
		return shareAccountTo;
	}

	public void setShareAccountTo(JSONArray shareAccountTo) {
		this.shareAccountTo = shareAccountTo;
	}

	private String verificationCode="";

	public String getVerificationCode() {
		return verificationCode;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}

	public String getAccountFolderKey() {
		return accountFolderKey;
	}

	public void setAccountFolderKey(String accountFolderKey) {
		this.accountFolderKey = accountFolderKey;
	}

	public String getEnterpriseEnforcementCommand() {
		return enterpriseEnforcementCommand;
	}

	public void setEnterpriseEnforcementCommand(String enterpriseEnforcementCommand) {
		this.enterpriseEnforcementCommand = enterpriseEnforcementCommand;
	}

	public KeeperSession getSession() {
		return session;
	}

	public void setSession(KeeperSession session) {
		this.session = session;
	}


}
