/*
 * Wraps a wrapping, auto-suggesting recipient text area in a labelled field and keeps the field's
 * height matched to the wrapped text. The inner text area calls resize after edits and after a
 * suggestion is picked, and resize measures the text in a throwaway JTextArea to find the height
 * it needs. Suggestions are passed straight through to the text area. The placeholder prompt is
 * re-translated whenever colors and language are refreshed.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.StandardButton;
import com.peldenia.keeperdesktop.gui.TextPrompt;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JTextArea;

public class ShareField extends BaseUIField<ShareSuggestTextField> {

    private ShareSuggestTextField textField;
    private String untranslatedPlaceholder;
    private TextPrompt prompt;
    /**
     * When true, resize sizes only the text area and leaves the outer field height to the
     * surrounding layout.
     */
    private boolean sharedFolders = false;

    /**
     * Starts at a fixed height of 36, which resize later grows or shrinks with the wrapped text.
     */
    public ShareField(String fieldName, boolean isFocusable, String untranslatedPlaceholder, final StandardButton sendButton) {
        super(fieldName, 18, 0, false);
        this.untranslatedPlaceholder = untranslatedPlaceholder;

        textField = new ShareSuggestTextField(this, sendButton);

        setTextFieldPopup(textField);

        prompt = new TextPrompt(untranslatedPlaceholder, textField, TextPrompt.Show.IF_EDITABLE);
        prompt.setForeground(Color.GRAY);
        setValueBox(textField, isFocusable, null, true);
        UITools.setHeight(this, 36, 0);

        textField.setBorder(UITools.createBorder(7, 0, 7, 0));
    }

    /**
     * Uses the base class's default layout arguments, and fixes the starting height only when
     * sharedFolders is false.
     */
    public ShareField(String fieldName, boolean isFocusable, String untranslatedPlaceholder, final StandardButton sendButton,boolean sharedFolders) {
        super(fieldName);
        this.untranslatedPlaceholder = untranslatedPlaceholder;
        this.sharedFolders = sharedFolders;
        textField = new ShareSuggestTextField(this, sendButton);

        setTextFieldPopup(textField);

        prompt = new TextPrompt(untranslatedPlaceholder, textField, TextPrompt.Show.IF_EDITABLE);
        prompt.setForeground(Color.GRAY);
        setValueBox(textField, isFocusable, null, false);
        if (!sharedFolders ) {
            UITools.setHeight(this, 36, 0);
        }
        textField.setBorder(UITools.createBorder(7, 0, 7, 0));
    }

    public void resize() {
        if (textField == null)
            return;
        try {
            // Usable text width is the field width minus 22 scaled pixels, e.g. 400 - 22 * 1.5 =
            // 367 at 150% scaling.
            int width = getWidth() - (int) (22 * Global.getScaling());

            // The 9999 height keeps the measuring area from clipping, so line wrapping depends
            // only on the width.
            Dimension testDimension = new Dimension(width, 9999);
            JTextArea measureArea = new JTextArea(textField.getText());
            measureArea.setWrapStyleWord(true);
            measureArea.setLineWrap(true);
            measureArea.setMaximumSize(testDimension);
            measureArea.setPreferredSize(testDimension);
            measureArea.setSize(testDimension);
            measureArea.setFont(Fonts.getDEFAULT());

            // Gets the rectangle of the position after the last character. Its y plus height is
            // the bottom of the last wrapped line, which becomes the needed height. If this is
            // null, nothing is resized.
            Rectangle r = measureArea.modelToView(measureArea.getDocument().getLength());
            if (r != null) {
                if (r.height != textField.getHeight() || r.width != textField.getWidth()) {
                    Dimension newPreferredSize = new Dimension(width, r.height + r.y);
                    textField.setPreferredSize(newPreferredSize);
                    textField.setSize(newPreferredSize);
                    if (!sharedFolders) {
                        // Converts the pixel height back to unscaled units, rounds it, and adds 18
                        // for padding. For example, 60 px at scaling 1.5 gives 40 + 18 = 58.
                        UITools.setHeight(this, (int) (textField.getPreferredSize().height / Global.getScaling() + 0.5f) + 18, 0);
                    }
                    // Makes the enclosing layout pick up the new sizes.
                    revalidate();
                }
            }

        } catch (Exception e) {
            // A measuring failure is only logged, and the field keeps its previous size.
            Logger.log(null,e);
        }
    }

    public void getFocus() {
        textField.requestFocusInWindow();
    }

    @Override
    public void refreshWindowColorsAndLanguage() {
        super.refreshWindowColorsAndLanguage();
        prompt.setText(Translation.get(untranslatedPlaceholder));
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String s) {
        textField.setText(s);
        // Moving the caret to 0 keeps the start of long text in view.
        textField.setCaretPosition(0);
    }

    /**
     * Copy returns only the selected text when there is a selection, otherwise the whole text.
     */
    public String getCopyValue() {
        String selectedText = textField.getSelectedText();
        return selectedText == null ? getTextField().getText() : selectedText;
    }

    public void setSuggestions(List<ShareSuggestTextField.ShareSuggestRecord> suggestions) {
        textField.setSuggestions(suggestions);
    }

    public void grabFocus() {
        textField.grabFocus();
    }

    public ShareSuggestTextField getTextField() {
        return textField;
    }

}
