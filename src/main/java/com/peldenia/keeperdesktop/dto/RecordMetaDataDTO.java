/*
 * Holds one record's permissions: edit and share rights as typed wrappers plus an owner flag. All
 * three are fixed in the constructor, and the record id is the only field that can be replaced
 * afterwards.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;

/**
 * Data Transfer Object. This class is used to to store meta data about
 * a shared database record
 * 
 *
 */
public class RecordMetaDataDTO {
	private final CanEdit canEdit;
	private final CanShare canShare;
	private final boolean owner;

	/**
	 * Not final, unlike the permissions, so setRecordUID can point this metadata at another record
	 * while its rights stay the same.
	 */
	private RecordUID recordUID;

	public RecordMetaDataDTO(RecordUID recordUID, CanEdit canEdit, CanShare canShare, boolean owner) {
		this.canEdit = canEdit;
		this.canShare = canShare;
		this.owner = owner;

		this.recordUID = recordUID;
	}

	public RecordUID getRecordUID() {
		return recordUID;
	}

	public void setRecordUID(RecordUID recordUID) {
		this.recordUID = recordUID;
	}

	public CanEdit getCanEdit() {
		return canEdit;
	}

	public CanShare getCanShare() {
		return canShare;
	}

	public boolean isOwner() {
		return owner;
	}

	@Override
	public String toString() {
		return recordUID + ", " + canEdit + ", " + canShare + ", owner=" + owner;
	}
}
