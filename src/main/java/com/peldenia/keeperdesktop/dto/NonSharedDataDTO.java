/*
 * Pairs a record id with its non-shared data, held both as encrypted bytes and as a JSONObject.
 * The two are set independently, and nothing here keeps them in step.
 */
package com.peldenia.keeperdesktop.dto;

import org.json.JSONObject;

public class NonSharedDataDTO {
	private String recordUID;
	private byte[] encryptedData;
	private JSONObject Data;

	public String getRecordUID() {
		return recordUID;
	}

	public void setRecordUID(String recordUID) {
		this.recordUID = recordUID;
	}

	public byte[] getEncryptedData() {
		return encryptedData;
	}

	public void setEncryptedData(byte[] encryptedData) {
		this.encryptedData = encryptedData;
	}

	public JSONObject getData() {
		return Data;
	}

	public void setData(JSONObject data) {
		Data = data;
	}
	
}
