package com.peldenia.keeperdesktop.gui.event;

/**
 * Signals that the DNA fadeout is complete.
 */
public class DnaFadeoutEventComplete {
}
