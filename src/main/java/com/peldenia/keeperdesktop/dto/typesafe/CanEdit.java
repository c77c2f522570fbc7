/*
 * Wraps one mutable edit-permission flag in its own type, keeping it apart from other boolean
 * permissions.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class CanEdit {
	
	private boolean canEdit;
	
	public CanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean get() {
		return canEdit;
	}
	
	public void set(boolean canEdit) {
		this.canEdit = canEdit;
	}
	
	@Override
	public String toString() {
		return "canEdit=" + canEdit;
	}
	
	@Override
	public int hashCode() {
		// Agrees with equals; calling set on an instance held as a hash key changes its hash.
		return canEdit ? 1 : 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof CanEdit)) return false;
		
		return canEdit == ((CanEdit)obj).canEdit;
	}
	
}
