package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.Theme;

import javax.swing.JComboBox;

/**
 * A JComboBox in the program's font and field colour.
 */
public class ComboBox<E> extends JComboBox<E> {

    public ComboBox(E[] items) {
        super(items);
        // Font and background are set only here. This class has no refresh for a later theme
        // change.
        setFont(Fonts.getDEFAULT());
        setBackground(Theme.getEditBackground());
    }
}
