package com.peldenia.keeperdesktop.gui.event;

/**
 * Show the DNA verification window with the given message.
 */
public class ShowDnaVerificationWindowEvent {

    /**
     * The message is stored as given, with no check for null or empty.
     */
    private final String message;

    public ShowDnaVerificationWindowEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
