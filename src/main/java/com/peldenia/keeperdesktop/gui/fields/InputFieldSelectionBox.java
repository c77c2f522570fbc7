/*
 * Puts a JComboBox in the labelled BaseUIField frame and forwards items, listeners, enabling and
 * selection to it. getText and setText expose the selection by its string form, like the other
 * fields. Items that are SecurityQuestions are retranslated in place on refresh.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.SecurityQuestions;

import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;

/**
 * A drop-down list with a label above it, for the security question forms.
 */
public class InputFieldSelectionBox<T> extends BaseUIField<JComboBox<T>> {

    /**
     * The one box handed to setValueBox and used by every method below.
     */
    private final JComboBox<T> comboBox = new JComboBox<T>();

    public InputFieldSelectionBox(String labelKey) {
        super(labelKey);
        setValueBox(comboBox, false, null, false);
        setEditable(true);
    }

    public void addItem(T item) {
        comboBox.addItem(item);
    }

    public Object getSelectedItem() {
        return comboBox.getSelectedItem();
    }

    /**
     * The cast is unchecked because of erasure; an item of another type fails where the caller
     * uses it, not here.
     */
    @SuppressWarnings("unchecked")
    public T getSelectedObject() {
        return (T) comboBox.getSelectedItem();
    }

    /**
     * Selects the first item again.
     */
    public void reset() {
        // JComboBox throws IllegalArgumentException for index 0 on an empty box, so this needs at
        // least one item.
        comboBox.setSelectedIndex(0);
    }

    public void addActionListener(ActionListener listener) {
        comboBox.addActionListener(listener);
    }

    public boolean isPopupVisible() {
        return comboBox.isPopupVisible();
    }

    @Override
    public void addKeyListener(KeyListener listener) {
        comboBox.addKeyListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        comboBox.setEnabled(enabled);
    }

    /**
     * Translates the label and the items again. Fires no action event, since the action listeners
     * of the security question boxes call back into this.
     */
    @Override
    public void refreshWindowColorsAndLanguage() {
        super.refreshWindowColorsAndLanguage();
        // The items stay the same objects and only their text changes, so the selection is kept;
        // repaint makes the box redraw the new text.
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            if (comboBox.getItemAt(i) instanceof SecurityQuestions) {
                ((SecurityQuestions) comboBox.getItemAt(i)).refresh();
            }
        }
        comboBox.repaint();
    }

    @Override
    public String getText() {
        Object selected = comboBox.getSelectedItem();
        // No selection gives an empty string, never null.
        return selected == null ? "" : selected.toString();
    }

    @Override
    public void setText(String text) {
        // No match leaves the selection as it was; if two items share the text, the later one ends
        // up selected.
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            if (comboBox.getItemAt(i).toString().equals(text)) {
                comboBox.setSelectedIndex(i);
            }
        }
    }

    @Override
    public String getCopyValue() {
        return getText();
    }
}
