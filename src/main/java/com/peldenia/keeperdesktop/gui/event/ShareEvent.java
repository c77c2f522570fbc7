/*
 * Has no state, so only the type of an instance carries meaning.
 */
package com.peldenia.keeperdesktop.gui.event;

public class ShareEvent {

    public ShareEvent() {
    }

}
