/*
 * Bundles one share of a KeeperRecord: the recipient email, server id, permissions, a public key
 * byte array and a ShareStatus. All of these are set once in the constructor and read through
 * getters, with no setters.
 */
package com.peldenia.keeperdesktop.db;

public class ShareDTO {

	private String toEmail;
	private int serverId;
	private boolean editable;
	private boolean owner;
	private KeeperRecord keeperRecord;
	private byte[] publicKey;
	private ShareStatus status;
	private boolean shareable;

	public ShareDTO(String toEmail, int serverId, boolean editable, KeeperRecord keeperRecord,
			byte[] publicKey, ShareStatus status, boolean shareable) {
		this.toEmail = toEmail;
		this.serverId = serverId;
		this.editable = editable;
		// Owner is fixed to false here, and nothing else in the class assigns it, so isOwner
		// always returns false.
		this.owner = false;
		this.keeperRecord = keeperRecord;
		this.publicKey = publicKey;
		this.status = status;
		this.shareable = shareable;
	}

    public String getToEmail() {
		return toEmail;
	}

	public int getServerId() {
		return serverId;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isOwner() {
		return owner;
	}

	public KeeperRecord getKeeperRecord() {
		return keeperRecord;
	}

	/**
	 * Returns the array passed to the constructor, so any changes made to it are shared.
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	public ShareStatus getShareStatus() {
		return status;
	}

	public boolean isShareable() { return shareable; }

}
