/*
 * Holds one mutable record-management permission flag as a distinct type; equality and hashing
 * depend only on that flag.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class CanManageRecords {
	
	private boolean canManageRecords;

	public CanManageRecords(boolean canManageRecords) {
		this.canManageRecords = canManageRecords;
	}

	public boolean get() {
		return canManageRecords;
	}

	public void set(boolean canManageRecords) {
		this.canManageRecords = canManageRecords;
	}
	
	@Override
	public String toString() {
		return "canManageRecords=" + canManageRecords;
	}
	
	@Override
	public int hashCode() {
		// Returns 1 for true and 0 for false, so equal instances hash alike; calling set on an
		// instance held as a hash key changes its hash.
		return canManageRecords ? 1 : 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof CanManageRecords)) return false;
		
		return canManageRecords == ((CanManageRecords)obj).canManageRecords;
	}
	
}
