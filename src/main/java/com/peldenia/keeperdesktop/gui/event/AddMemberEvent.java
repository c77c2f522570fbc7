/*
 * Carries a request to add members for an account. It holds either text still to be looked up or
 * the id of one chosen suggestion.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.Id;
import com.peldenia.keeperdesktop.events.Event;
import com.peldenia.keeperdesktop.gui.fields.SharedFolderMemberTextField;

import java.util.HashSet;
import java.util.Set;

public class AddMemberEvent extends Event {
    public final String enteredTextToLookForMembers;
    /**
     * Empty when the event is built from text; holds exactly one id when built from a selection.
     */
    public final Set<Id> memberIds = new HashSet<>();

    public AddMemberEvent(String accountId, String enteredTextToLookForMembers) {
        super(accountId);
        this.enteredTextToLookForMembers = enteredTextToLookForMembers;
    }

    public AddMemberEvent(String accountId, SharedFolderMemberTextField.SharedFolderMemberSuggestRecord selection) {
        super(accountId);
        // A null text marks the selection form, and toString relies on that to print the ids
        // instead.
        this.enteredTextToLookForMembers = null;
        memberIds.add(selection.id);
    }

    @Override
    public String toString() {
        return super.toString() + ", " + (enteredTextToLookForMembers == null ? memberIds.toString() : enteredTextToLookForMembers);
    }
}
