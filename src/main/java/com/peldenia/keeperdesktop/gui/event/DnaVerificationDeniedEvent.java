package com.peldenia.keeperdesktop.gui.event;

/**
 * Dna Verification Denied event.
 */
public class DnaVerificationDeniedEvent {
}
