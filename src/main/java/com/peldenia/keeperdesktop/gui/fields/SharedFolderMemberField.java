/*
 * Puts a shared-folder member text area in a labelled field with a grey placeholder prompt, and
 * announces typed entries on the global event bus. Pressing Enter with non-empty text sends an
 * AddMemberEvent carrying the session's account id and the raw text. Picks from the suggestion
 * list are handled inside the text area itself. resize lets the field's height follow its content
 * by measuring the text in a throwaway text area. refreshWindowColorsAndLanguage re-translates the
 * placeholder on each UI refresh.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.events.Event;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.SharedFolderMemberTable;
import com.peldenia.keeperdesktop.gui.TextPrompt;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.gui.event.AddMemberEvent;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;

public class SharedFolderMemberField extends BaseUIField<SharedFolderMemberTextField> {
  private final SharedFolderMemberTextField textField;
  private final String untranslatedPlaceholder;
  private final TextPrompt prompt;

  public SharedFolderMemberField(String name, boolean monospaced, String placeholderText, SharedFolderMemberTable sharedFolderMemberTable) {
    super(name);
    untranslatedPlaceholder = placeholderText;

    textField = new SharedFolderMemberTextField(this, sharedFolderMemberTable);

    setTextFieldPopup(textField);
    // The prompt starts with the untranslated placeholder; refreshWindowColorsAndLanguage later
    // swaps in the translated text.
    prompt = new TextPrompt(placeholderText, textField, TextPrompt.Show.IF_EDITABLE );
    prompt.setForeground(Color.GRAY);
    setValueBox(textField, monospaced, null, false);
    //get a bunch of padding around the box regardless of text size.
    textField.setBorder(UITools.createBorder(7,0,7,0));
    textField.addKeyListener(new KeyListener() {
      @Override
      public void keyTyped(KeyEvent e) {

      }

      @Override
      public void keyPressed(KeyEvent e) {
        // Key listeners run before the text area's Enter key binding, so this sees the typed text
        // before that binding clears the field; empty text sends nothing.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && !getText().isEmpty()) {
          GlobalEventBus.sendEvent(new Event[]{new AddMemberEvent(LoginLogic.getSession().getAccountId(), SharedFolderMemberField.this.getText())});
        }
      }

      @Override
      public void keyReleased(KeyEvent e) {

      }
    });
  }

  /**
   * Force a resize check based on current content.
   * Allows the box to grow and shrink based on content size.
   */
  public void resize() {
    if (textField == null) {
      return;
    }
    try {
      // Usable text width is the field width less 22 pixels scaled for the display; for example,
      // 300 wide at scaling 1.0 gives 278.
      int width = getWidth() - (int) (22*Global.getScaling());

      // Next we build a fake JTextArea with the appropriate box sizes so that we can
      // let the Swing library calculate the proper height our box needs to grow to
      Dimension testDimension = new Dimension(width,9999);
      JTextArea textArea = new JTextArea(textField.getText());
      textArea.setWrapStyleWord(true);
      textArea.setLineWrap(true);
      textArea.setMaximumSize(testDimension);
      textArea.setPreferredSize(testDimension);
      textArea.setSize(testDimension);
      textArea.setFont(Fonts.getDEFAULT());
      // This is the rectangle at the position after the last character. Its y plus its height is
      // the bottom of the last wrapped line, which becomes the field's new height; a null result
      // leaves the size alone.
      Rectangle r = textArea.modelToView(textArea.getDocument().getLength());
      if(r == null || (r.height == textField.getHeight() &&
              r.width == textField.getWidth())){
        //no changes to be done.
      } else {
        Dimension newPreferredSize = new Dimension(width, r.height + r.y);
        textField.setPreferredSize(newPreferredSize);
        textField.setSize(newPreferredSize);
        // revalidate lets the enclosing layout pick up the new preferred size.
        revalidate();
      }
    } catch (Exception e) {
      // modelToView can throw BadLocationException; any failure is only logged and the size stays
      // as it was.
      Logger.log((Class) null, e);
    }
  }

  public void getFocus() {
    textField.requestFocusInWindow();
  }

  public void refreshWindowColorsAndLanguage() {
    super.refreshWindowColorsAndLanguage();
    prompt.setText(Translation.get(untranslatedPlaceholder));
  }

  public String getText() {
    return textField.getText();
  }

  public void setText(String text) {
    textField.setText(text);
    // The caret goes to 0 so a long value shows from its beginning.
    textField.setCaretPosition(0);
  }

  public String getCopyValue() {
    String selectedText = textField.getSelectedText();
    // Copy returns the highlighted part if there is one, otherwise the whole text.
    return selectedText == null ? textField.getText() : selectedText;
  }

  public void grabFocus() {
    textField.grabFocus();
  }

  public SharedFolderMemberTextField getTextField() {
    return textField;
  }
}
