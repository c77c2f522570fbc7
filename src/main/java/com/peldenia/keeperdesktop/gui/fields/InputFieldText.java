package com.peldenia.keeperdesktop.gui.fields;

/**
 * An editable text field with a label above it, for the account and verification forms.
 */
public class InputFieldText extends TextField {

    public InputFieldText(String labelKey) {
        super(labelKey, false, null, null, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner field is switched too, so a disabled field also refuses typing.
        textField.setEnabled(enabled);
    }
}
