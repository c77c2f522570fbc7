/*
 * A labelled single-line text field whose editing, suggestion list and focus handling are all
 * passed through to one inner AutoSuggestTextField. The base class BaseUIField builds the value
 * box around that inner field. A grey placeholder prompt is attached in the constructor and
 * re-translated, together with the background colours, each time refreshWindowColorsAndLanguage
 * runs.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.TextPrompt;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.FocusListener;
import java.util.Collection;

import javax.swing.JButton;

public class TextField extends BaseUIField<AutoSuggestTextField> {

    protected AutoSuggestTextField textField;
    private String untranslatedPlaceholder;
    // Placeholder text, shown only while the field is editable
    private TextPrompt prompt;

    /**
     * Shortcut constructor with no extra button and the copy button enabled.
     */
    public TextField(String name, boolean monospaced, String placehoderText) {
        this(name, monospaced, placehoderText, null, true);
    }

    public TextField(String name, boolean monospaced, String placeholderText, JButton additionalButton, boolean showCopyButton) {
        super(name);
        untranslatedPlaceholder = placeholderText;
        textField = new AutoSuggestTextField();
        // Only when showCopyButton is true are setTextFieldPopup and, later, addMouseListener
        // called.
        if (showCopyButton) {
            setTextFieldPopup(textField);
        }
        // The prompt starts with the raw placeholder key. Translated text replaces it only in
        // refreshWindowColorsAndLanguage.
        prompt = new TextPrompt(placeholderText, textField, TextPrompt.Show.IF_EDITABLE);
        prompt.setForeground(Color.GRAY);

        setValueBox(textField, monospaced, additionalButton, showCopyButton);

        if(showCopyButton) {
            addMouseListener();
        }
    }

    public void getFocus() {
        Logger.log(null,"requested focus", this);
        textField.requestFocusInWindow();
    }

    @Override
    public void refreshWindowColorsAndLanguage() {
        super.refreshWindowColorsAndLanguage();
        prompt.setText(Translation.get(untranslatedPlaceholder));
        // The outer panel and the inner field both take their colour from the inner field's
        // editable flag, so the two stay the same colour.
        this.setBackground(textField.isEditable() ? Theme.getEditBackground() : Theme.getNonEditBackground());
        textField.setBackground(textField.isEditable() ? Theme.getEditBackground() : Theme.getNonEditBackground());
    }

    @Override
    public String getText() {
        return textField.getText();
    }

    @Override
    public void setText(String text) {
        textField.setText(text);
        // Moves the caret to the start so that a long value shows its beginning.
        textField.setCaretPosition(0);
    }

    @Override
    public String getCopyValue() {
        String selectedText = textField.getSelectedText();
        // A selection wins over the full text: for "abcdef" with "cd" selected, "cd" is returned,
        // and with nothing selected, "abcdef" is returned.
        return selectedText == null ? textField.getText() : selectedText;
    }

    public void setSuggestions(Collection<String> suggestions) { textField.setSuggestions(suggestions); }

    public void addSuggestion(String value) { textField.addSuggestion(value); }

    @Override
    public void grabFocus() {
        textField.grabFocus();
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Focus calls and listeners are forwarded to the inner field, because that is the
        // component that actually receives keyboard focus.
        textField.setFocusable(focusable);
    }

    public AutoSuggestTextField getTextField() {
        return textField;
    }

    @Override
    public void addFocusListener(FocusListener focusListener) {
        textField.addFocusListener(focusListener);
    }

    @Override
    public void removeFocusListener(FocusListener focusListener) {
        textField.removeFocusListener(focusListener);
    }

    /**
     * Replaces the text with the given value and hides the suggestion popup. Unlike setText, it
     * leaves the caret where it is.
     */
    public void clearText(String text) {
        textField.setText(text);
        textField.hidePopup();
    }
}
