/*
 * Holds the outcome of a record share change: three lists of per-object share statuses, split into
 * added, updated and removed entries, plus a result string and a message. The constructor stores
 * each list reference exactly as it is passed, and the getters return those same references.
 */
package com.peldenia.keeperdesktop.server.result;

import com.peldenia.keeperdesktop.dto.ShareObjectStatusDTO;

import java.util.List;

public class RecordShareUpdateResult
{
	private List<ShareObjectStatusDTO> addedStatuses;
	private List<ShareObjectStatusDTO> updatedStatuses;
	private List<ShareObjectStatusDTO> removedStatuses;
	private String message;
	private String result;
	
	/**
	 * The parameter order is result then message, which is the reverse of the field order, so
	 * callers must pass the result string before the message.
	 */
	public RecordShareUpdateResult(List<ShareObjectStatusDTO> addedStatuses, List<ShareObjectStatusDTO> updatedStatuses, List<ShareObjectStatusDTO> removedStatuses, String result, String message)
	{
		this.addedStatuses = addedStatuses;
		this.updatedStatuses = updatedStatuses;
		this.removedStatuses = removedStatuses;
		this.message = message;
		this.result = result;		
	}

	public List<ShareObjectStatusDTO> getAddedStatuses() {
		return addedStatuses;
	}

	public List<ShareObjectStatusDTO> getUpdatedStatuses() {
		return updatedStatuses;
	}

	public List<ShareObjectStatusDTO> getRemovedStatuses() {
		return removedStatuses;
	}

	public String getMessage() {
		return message;
	}

	public String getResult() {
		return result;
	}
}
