/*
 * Puts an AutoSuggestTextField for shared-folder users in a labelled field, built like the record
 * field but fed ShareSuggestTextField.ShareSuggestRecord suggestions. On each refresh, the
 * placeholder prompt is re-translated and both the panel and the text field are recoloured
 * according to whether it is editable. Focus requests are logged before they are passed on.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.TextPrompt;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.util.List;

public class SharedFolderUserField extends BaseUIField<AutoSuggestTextField> {
  protected AutoSuggestTextField textField;
  private String untranslatedPlaceholder;
  private TextPrompt prompt;

  public SharedFolderUserField(String name, boolean monospaced, String placeholderText) {
    super(name);
    untranslatedPlaceholder = placeholderText;

    textField = new AutoSuggestTextField();

    setTextFieldPopup(textField);
    prompt = new TextPrompt(placeholderText, textField, TextPrompt.Show.IF_EDITABLE );
    prompt.setForeground(Color.GRAY);
    setValueBox(textField, monospaced, null, true);
  }

  public void getFocus() {
    // Logs each focus request together with this field, then passes it to the text field.
    Logger.log((Class) null, "requested focus" , this);
    textField.requestFocusInWindow();
  }

  public void refreshWindowColorsAndLanguage() {
    super.refreshWindowColorsAndLanguage();
    prompt.setText(Translation.get(untranslatedPlaceholder));
    // Edit and non-edit backgrounds follow the text field's editable flag and are applied to the
    // panel and the field alike.
    this.setBackground(textField.isEditable() ? Theme.getEditBackground() : Theme.getNonEditBackground());
    textField.setBackground(textField.isEditable() ? Theme.getEditBackground() : Theme.getNonEditBackground());
  }

  public String getText() {
    return textField.getText();
  }

  public void setText(String text) {
    textField.setText(text);
    // Resetting the caret to 0 shows a long value from its start.
    textField.setCaretPosition(0);
  }

  public String getCopyValue() {
    String selectedText = textField.getSelectedText();
    // Copy returns the selection if there is one, otherwise the full text.
    return selectedText == null ? textField.getText() : selectedText;
  }

  /**
   * Hands the records to the text field as they are.
   */
  public void setSuggestions(List<ShareSuggestTextField.ShareSuggestRecord> values) {
    textField.setSuggestions(values);
  }

  public AutoSuggestTextField getTextField() {
    return textField;
  }

  public void grabFocus() {
    textField.grabFocus();
  }
}
