/*
 * Holds one mutable view permission flag as its own type, compared and hashed by that flag alone.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class CanView {
	
	private boolean canView;

	public CanView(boolean canView) {
		this.canView = canView;
	}

	public boolean get() {
		return canView;
	}

	public void set(boolean canView) {
		this.canView = canView;
	}
	
	@Override
	public String toString() {
		return "canEdit=" + canView;
	}
	
	@Override
	public int hashCode() {
		return canView ? 1 : 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		// A different permission wrapper with the same flag is never equal to this one.
		if (!(obj instanceof CanView)) return false;
		
		return canView == ((CanView)obj).canView;
	}
	
}
