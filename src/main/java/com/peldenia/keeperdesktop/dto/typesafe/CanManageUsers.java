/*
 * Holds one mutable user-management permission flag as its own type, with value equality on that
 * flag.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class CanManageUsers {

	private boolean canManageUsers;

	public CanManageUsers(boolean canManageUsers) {
		this.canManageUsers = canManageUsers;
	}

	public boolean get() {
		return canManageUsers;
	}

	public void set(boolean canManageUsers) {
		this.canManageUsers = canManageUsers;
	}
	
	@Override
	public String toString() {
		return "canManageUsers="+canManageUsers;
	}
	
	@Override
	public int hashCode() {
		return canManageUsers ? 1 : 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		// Rejects any object that is not a CanManageUsers, including another permission wrapper
		// holding the same flag.
		if (!(obj instanceof CanManageUsers)) return false;
		
		return canManageUsers == ((CanManageUsers)obj).canManageUsers;
	}
	
}
