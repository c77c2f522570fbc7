/*
 * Stateless: the empty constructor leaves nothing to read but the type.
 */
package com.peldenia.keeperdesktop.gui.event;

public class ToolBarEvent {

    public ToolBarEvent() {
    }

}
