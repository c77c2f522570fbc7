package com.peldenia.keeperdesktop.gui;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Placeholder text laid over a text component, shown while the component has no text.
 */
public class TextPrompt extends JLabel implements DocumentListener, PropertyChangeListener {

    public enum Show {
        /** Shown only while the component is editable and empty. */
        IF_EDITABLE
    }

    private final JTextComponent component;

    /**
     * IF_EDITABLE is the only way of showing that the fields use.
     */
    public TextPrompt(String text, JTextComponent component, Show show) {
        super(text);
        this.component = component;
        setFont(Fonts.getPROMPT_FONT());
        // The component's insets line the prompt up with typed text.
        setBorder(new EmptyBorder(component.getInsets()));
        setHorizontalAlignment(JLabel.LEADING);

        component.getDocument().addDocumentListener(this);
        component.addPropertyChangeListener("editable", this);
        // Replaces the component's layout so the label fills it.
        component.setLayout(new BorderLayout());
        component.add(this);
        // Sets the first state for text that is already present.
        checkForPrompt();
    }

    private void checkForPrompt() {
        setVisible(component.getDocument().getLength() == 0 && component.isEditable());
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        checkForPrompt();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        checkForPrompt();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        checkForPrompt();
    }
}
