package com.peldenia.keeperdesktop.gui.event;

/**
 * Hide the DNA verification window.
 */
public class HideDnaVerificationWindowEvent {
}
