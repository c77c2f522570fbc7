/*
 * Carries a delete or change notice for one KeeperRecord in final public fields; the two-argument
 * constructor leaves selectRecord false.
 */
package com.peldenia.keeperdesktop.db;

public class RecordModifiedEvent {
	public final Type type;
	public final KeeperRecord record;
	public final boolean selectRecord;

	public enum Type{
		DELETE, CHANGED
	}

	public RecordModifiedEvent(Type theType, KeeperRecord theRecord) {
		this.type = theType;
		this.record = theRecord;
		this.selectRecord = false;
	}

	public RecordModifiedEvent(Type theType, KeeperRecord theRecord, boolean setRecordSelected){
		this.type = theType;
		this.record = theRecord;
		this.selectRecord = setRecordSelected;
	}
}
