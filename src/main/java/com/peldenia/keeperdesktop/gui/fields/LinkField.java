package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.Global;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * The record's login link. While the field is not editable, a left click opens the link in the
 * browser.
 */
public class LinkField extends TextField {

    public LinkField(String labelKey, String placeholderKey) {
        super(labelKey, false, placeholderKey, null, true);
        textField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left click on a read-only field opens the link. While editing, a click
                // just places the caret.
                if (SwingUtilities.isLeftMouseButton(e) && !textField.isEditable()) {
                    Global.openURL(getText());
                }
            }
        });
    }
}
