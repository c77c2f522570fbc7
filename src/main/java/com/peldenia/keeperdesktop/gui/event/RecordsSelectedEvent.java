/*
 * Wraps one untyped selection object, set only by the constructor and read back through the
 * getter, so users must cast it.
 */
package com.peldenia.keeperdesktop.gui.event;

public class RecordsSelectedEvent {

    private Object primarySelection;

    public RecordsSelectedEvent(Object primarySelection) {
	this.primarySelection = primarySelection;
    }

    public Object getPrimarySelection() {
	return primarySelection;
    }

}
