/*
 * Holds one mutable sharing permission flag as its own type, compared and hashed by that flag
 * alone.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class CanShare {

	private boolean canShare;
	
	public CanShare(boolean canShare) {
		this.canShare = canShare;
	}

	public boolean get() {
		return canShare;
	}

	public void set(boolean canShare) {
		this.canShare = canShare;
	}
	
	@Override
	public String toString() {
		return "canShare="+canShare;
	}
	
	@Override
	public int hashCode() {
		// Returns 1 or 0, so equal instances share a hash code.
		return canShare ? 1 : 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof CanShare)) return false;
		
		return canShare == ((CanShare)obj).canShare;
	}
	
}
