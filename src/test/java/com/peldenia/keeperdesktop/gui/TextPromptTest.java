/*
 * Checks that a TextPrompt built with Show.IF_EDITABLE follows its field: it is visible while the
 * field is empty and editable, hidden once text is typed or editing is turned off, and visible
 * again when either is undone.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class TextPromptTest {

    @Test
    void showsOnlyWhileFieldIsEmptyAndEditable() {
        JTextField field = new JTextField();
        TextPrompt prompt = new TextPrompt("hint", field, TextPrompt.Show.IF_EDITABLE);
        assertTrue(prompt.isVisible());

        field.setText("typed");
        assertFalse(prompt.isVisible());
        field.setText("");
        assertTrue(prompt.isVisible());

        field.setEditable(false);
        assertFalse(prompt.isVisible());
        field.setEditable(true);
        assertTrue(prompt.isVisible());
    }
}
