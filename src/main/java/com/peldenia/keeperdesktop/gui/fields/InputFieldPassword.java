/*
 * A PasswordField with fixed settings that forwards enabling and focus to its inner text field
 * and, when a meter is given, rescores the password after every insertion or deletion through
 * PasswordStrengthMeter.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.ProgressBar;
import com.peldenia.keeperdesktop.gui.password.PasswordStrengthMeter;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A hidden password entry with a label above it, for the account and recovery forms. A strength
 * meter, when given, follows every edit.
 */
public class InputFieldPassword extends PasswordField {

    public InputFieldPassword(String labelKey, final ProgressBar strengthMeter) {
        super(labelKey, null, false, true, true, false);
        // A null meter means no strength display; no listener is added.
        if (strengthMeter != null) {
            getTextField().getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    PasswordStrengthMeter.update(strengthMeter, getText());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    PasswordStrengthMeter.update(strengthMeter, getText());
                }

                // changedUpdate reports attribute changes, not text changes, so the score cannot
                // change here.
                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super.setEnabled affects only the wrapper, so the inner field is enabled separately.
        getTextField().setEnabled(enabled);
    }

    @Override
    public boolean requestFocusInWindow() {
        // Focus goes straight to the inner field so typing can start at once.
        return getTextField().requestFocusInWindow();
    }
}
