package com.peldenia.keeperdesktop.gui.event;

/**
 * This event represents the user requesting the password generator.
 */
public class ShowPasswordGeneratorEvent {


    /**
     * Instantiates a new instance of <code>ShowPasswordGeneratorEvent</code>.
     */
    public ShowPasswordGeneratorEvent() {
        // Not an Event subclass; it carries no account id or data.
        super();
    }
}
