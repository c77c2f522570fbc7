/*
 * Holds one user's flags on a shared record: owner, editable, pending and shareable. Two instances
 * are equal when the user strings and all four flags match, and hashCode combines the same five
 * values so equal instances hash alike.
 */
package com.peldenia.keeperdesktop.server.result;

public class SharedRecordPermission {

  public final String user;
  public final boolean owner;
  public final boolean editable;
  public final boolean pending;
  public final boolean shareable;

  public SharedRecordPermission(String user, boolean owner,
                         boolean editable, boolean pending,
                         boolean shareable) {
    this.user = user;
    this.owner = owner;
    this.editable = editable;
    this.pending = pending;
    this.shareable = shareable;
  }

  @Override
  public boolean equals(Object aThat) {
    if ( this == aThat ) return true;
    if ( !(aThat instanceof SharedRecordPermission) ) return false;
    SharedRecordPermission that = (SharedRecordPermission)aThat;
    // user must not be null; a null user throws NullPointerException here and in hashCode.
    return user.equals(that.user) &&
      owner == that.owner &&
      editable == that.editable &&
      pending == that.pending &&
      shareable == that.shareable;
  }


  @Override
  public int hashCode() {
    // Starts at 17, then for each field multiplies by 31 and adds the user's hash, or 1 or 0 for a
    // flag.
    int result = 17;
    result = 31 * result + user.hashCode();
    result = 31 * result + (owner ? 1 : 0);
    result = 31 * result + (editable ? 1 : 0);
    result = 31 * result + (pending ? 1 : 0);
    result = 31 * result + (shareable ? 1 : 0);
    return result;
  }
}
