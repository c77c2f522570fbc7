/*
 * Checks that Theme.lookupByName returns the theme with a matching name and falls back to METAL
 * for an unknown name or for null.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ThemeTest {

    @Test
    void lookupByNameFindsStoredThemeAndFallsBackToDefault() {
        assertEquals(Theme.VAULT, Theme.lookupByName(Theme.VAULT.name));
        assertEquals(Theme.METAL, Theme.lookupByName("no-such-theme"));
        assertEquals(Theme.METAL, Theme.lookupByName(null));
    }
}
