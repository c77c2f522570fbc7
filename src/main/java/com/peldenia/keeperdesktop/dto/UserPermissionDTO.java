/*
 * Mutable holder for one user's access to a shared item: a user name plus owner, edit, share and
 * pending-approval flags. equals and hashCode are defined over all five fields.
 */
package com.peldenia.keeperdesktop.dto;

import java.util.Objects;

public class UserPermissionDTO {
    private String username;
    private boolean owner;
    private boolean editable;
    private boolean awaiting_approval;
    private boolean shareable;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isAwaiting_approval() {
        return awaiting_approval;
    }

    public void setAwaiting_approval(boolean awaiting_approval) {
        this.awaiting_approval = awaiting_approval;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof accepts subclasses, so a subclass instance can equal a plain one when the
        // five fields match.
        if (!(o instanceof UserPermissionDTO)) return false;
        UserPermissionDTO that = (UserPermissionDTO) o;
        // Objects.equals lets two null usernames count as equal; the flags compare by value.
        return Objects.equals(username, that.username) &&
                owner == that.owner &&
                editable == that.editable &&
                awaiting_approval == that.awaiting_approval &&
                shareable == that.shareable;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects hash alike. Changing
        // a field after the object is in a HashSet or used as a map key leaves it under the old
        // hash.
        return Objects.hash(username, owner, editable, awaiting_approval, shareable);
    }
}
