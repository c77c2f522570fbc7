/*
 * A password field used as a visible text input: echo char 0 shows the typed characters, getText
 * builds a String from getPassword, and setting the error flag repaints the field.
 */
package com.peldenia.keeperdesktop.gui;

import javax.swing.JPasswordField;

public class StandardInputField extends JPasswordField implements ErrorShowingComponent {

    private boolean showingError = false;


    public StandardInputField() {
        this(0);
        putClientProperty("JPasswordField.cutCopyAllowed", Boolean.TRUE);
        setFont(Fonts.getDEFAULT());
    }

    public StandardInputField(int columns) {
        super(columns);
        setOpaque(false);
        setEchoChar((char) 0);
        setDragEnabled(false);
    }

    @Override
    public void setShowingError(boolean error) {
        showingError = error;
        repaint();
    }

    @Override
    public boolean isShowingError() {
        return showingError;
    }

    @Override
    public String getText() {
        return new String(getPassword());
    }
}
