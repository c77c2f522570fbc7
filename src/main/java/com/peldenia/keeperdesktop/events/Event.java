/*
 * Base event carrying the account id it belongs to; toString prints the runtime subclass name and
 * that id.
 */
package com.peldenia.keeperdesktop.events;

public class Event {
    
    public final String accountId;

    public Event(String accountId) {
        this.accountId = accountId;
    }

	@Override
	public String toString() {
		return ""+this.getClass().getSimpleName()+", accountId="+accountId;
	}
    
}
