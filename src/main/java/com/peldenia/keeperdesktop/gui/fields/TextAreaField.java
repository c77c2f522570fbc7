/*
 * A labelled field around an AutoSuggestAreaField that wraps at word boundaries and shows a grey
 * placeholder while editable. The copy popup and the mouse listener are attached only when
 * showCopyButton is set. getCopyValue returns the selected text when there is a selection, or else
 * the whole text.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.TextPrompt;

import java.awt.Color;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

/**
 * The multi-line twin of TextField: a wrapping text area with suggestions, whose box grows with
 * its text.
 */
public class TextAreaField extends BaseUIField<AutoSuggestAreaField> {

    private final AutoSuggestAreaField textArea;

    public TextAreaField(String name, boolean monospaced, String placeholderText, JButton additionalButton, boolean showCopyButton) {
        super(name, Fonts.getTextHeight(), 0, true);
        textArea = new AutoSuggestAreaField();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        if (showCopyButton) {
            setTextFieldPopup(textArea);
        }
        // The prompt attaches itself to the area; the reference is kept only to style it.
        TextPrompt prompt = new TextPrompt(placeholderText, textArea, TextPrompt.Show.IF_EDITABLE);
        // Top alignment puts the placeholder on the first line instead of centring it in the tall
        // area.
        prompt.setVerticalAlignment(SwingConstants.TOP);
        prompt.setForeground(Color.GRAY);

        setValueBox(textArea, monospaced, additionalButton, showCopyButton);

        if (showCopyButton) {
            addMouseListener();
        }
    }

    public JTextComponent getTextField() {
        return textArea;
    }

    @Override
    public String getText() {
        return textArea.getText();
    }

    @Override
    public void setText(String text) {
        textArea.setText(text);
        // setText leaves the caret at the end, so without this a long text would open scrolled to
        // its last line.
        textArea.setCaretPosition(0);
    }

    @Override
    public String getCopyValue() {
        String selectedText = textArea.getSelectedText();
        // getSelectedText is null when nothing is selected, so the whole text is copied.
        return selectedText == null ? textArea.getText() : selectedText;
    }

    public void setSuggestions(Collection<String> suggestions) {
        textArea.setSuggestions(suggestions);
    }
}
