/*
 * Describes one share of a record to a user: the recipient username, record id, record key,
 * recipient public key, and flags for editable, shareable and transfer. The three flags start
 * false and stay false until they are set. The two byte arrays are stored and returned as the same
 * references, not copies.
 */
package com.peldenia.keeperdesktop.dto;

public class ShareObjectDTO {
	private String toUsername;
	private byte[] RecordKey;
	private boolean editable = false;
	private boolean shareable = false;
	private String recordUID;
	private byte[] publicKey;
	private boolean transfer = false;

	public String getToUsername() {
		return toUsername;
	}

	public void setToUsername(String toUsername) {
		this.toUsername = toUsername;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isShareable() {
		return shareable;
	}

	public void setShareable(boolean shareable) {
		this.shareable = shareable;
	}

	public String getRecordUID() {
		return recordUID;
	}

	public void setRecordUID(String recordUID) {
		this.recordUID = recordUID;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public byte[] getRecordKey() {
		return RecordKey;
	}

	public void setRecordKey(byte[] recordKey) {
		RecordKey = recordKey;
	}

	public boolean isTransfer() {
		return transfer;
	}

	public void setTransfer (boolean transfer) {
		this.transfer = transfer;
	}
}
