/*
 * Wraps a word-wrapping JTextArea as a labeled field, either inside a JScrollPane or on its own,
 * with a gray placeholder prompt, a bordered value box and a context popup. Both constructors
 * build the same text area and border and leave the field read-only. Only the three-argument
 * constructor adds the copy button to the label row and installs the mouse listener. Text, copy,
 * size and focus calls go to the inner text area, so listeners and focus settings act on the part
 * the user types in rather than on the wrapper.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.TextPrompt;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

public class MultilineTextField extends BaseUIField<JComponent> 
	{
	private JTextArea textArea;
	/**
	 * Kept as the key rather than the translated text, so refreshWindowColorsAndLanguage can
	 * translate it again after a language switch.
	 */
	private String untranslatedPlaceholder;

	private TextPrompt prompt;
	//create a multiline field.
	public MultilineTextField(String name, String placeHolder, boolean createScrollPane)
		{
		super(name, 28, 0, false);
		untranslatedPlaceholder = placeHolder;
		textArea = new JTextArea();
		textArea.setFont(Fonts.getFIELD_TEXT());
		//this allows a tab to go to the text area.
		textArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		// Together with the forward call above, passing null makes the area inherit its
		// container's traversal keys, so Tab and Shift-Tab move focus instead of inserting a tab
		// character.
		textArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		// Transparent with no background of its own, so the viewport's theme edit background set
		// below shows through behind the text.
		textArea.setOpaque(false);
		textArea.setBackground(null);
		
		textArea.setLineWrap(true);		
		textArea.setWrapStyleWord(true);
		
		prompt = new TextPrompt(placeHolder,textArea,TextPrompt.Show.IF_EDITABLE);
		// Top alignment keeps the placeholder on the first line of the multi-line area instead of
		// centering it vertically.
		prompt.setVerticalAlignment(SwingConstants.TOP);
				
		prompt.setForeground(Color.GRAY);
		if(createScrollPane)
			{
			JScrollPane scroller = new JScrollPane(textArea);
			// valueBox becomes the scroll pane here, so the border set below surrounds the
			// scroller rather than the bare text area.
			setValueBox(scroller, false, null, false);
			scroller.getViewport().setBackground(Theme.getEditBackground());
			}
		else
			setValueBox(textArea, false, null, false);
		
		
		// A one-pixel outline in the theme border color, around 10 pixels of inner padding on
		// every side.
		valueBox.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(
						1, 1, 1, 1, Theme.getBorderColor()), 
						UITools.createBorder(10, 10, 10, 10)));
		setTextFieldPopup(textArea);
		// Assigned after setValueBox so that base-class code working through valueTextField
		// reaches the text area.
		valueTextField = textArea;
		// Starts read-only; the override below also sets the text cursor.
		setEditable(false);
		labelBox.add(copyButton);
		labelBox.add(UITools.createRigid(10, 30));
		
		addMouseListener();
		}


	public MultilineTextField(String name, String placeHolder)
		{
		super(name, 28, 0, false);
		untranslatedPlaceholder = placeHolder;
		textArea = new JTextArea();
		textArea.setFont(Fonts.getFIELD_TEXT());
		//this allows a tab to go to the text area.
		textArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		textArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		textArea.setOpaque(false);
		textArea.setBackground(null);
		
		textArea.setLineWrap(true);		
		textArea.setWrapStyleWord(true);
		
		prompt = new TextPrompt(placeHolder,textArea,TextPrompt.Show.IF_EDITABLE);
		prompt.setVerticalAlignment(SwingConstants.TOP);
				
		prompt.setForeground(Color.GRAY);

		JScrollPane scroller = new JScrollPane(textArea);
		setValueBox(scroller, false, null, false);
		scroller.getViewport().setBackground(Theme.getEditBackground());
		
		valueBox.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(
						1, 1, 1, 1, Theme.getBorderColor()), 
						UITools.createBorder(10, 10, 10, 10)));
		setTextFieldPopup(textArea);
		valueTextField = textArea;
		setEditable(false);
		}	
	
	public void refreshWindowColorsAndLanguage()
		{
		prompt.setText(Translation.get(untranslatedPlaceholder));
    ((Icons.TextIcon)copyButton.getIcon()).getLabel().setForeground(Theme.getIconColor());
    copyButton.setRolloverIcon(new Icons.TextIcon("B", Theme.getNotesCopyColor(), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24),30));
		super.refreshWindowColorsAndLanguage();
		}

	
	
	public String getText()
		{
		return textArea.getText();
		}

	
	public void setText(String text)
		{
		textArea.setText(text);
		// Moving the caret to 0 keeps a long value scrolled to its first line instead of wherever
		// setText leaves the caret.
		textArea.setCaretPosition(0);
		}

	/**
	 * Get the value that should be copied. Usually all the text. If
	 * the textfield has selected text that should be copied, then return
	 * that. 
	 */
	public String getCopyValue()
		{
		// getSelectedText returns null when nothing is selected, and that null triggers the
		// whole-text fallback.
		String value = textArea.getSelectedText();
		if(value == null) value = textArea.getText();
		return value;
		}

	

	public void resetSize(Dimension preferredSize)
		{
		// With a scroll pane the area's parent is the JViewport, so the size goes on the viewport
		// and the area can still grow with wrapped text inside it. Without a scroll pane the area
		// itself is sized.
		if(textArea.getParent() instanceof JViewport)
			{
			textArea.getParent().setPreferredSize(preferredSize);
			}
		else
			textArea.setPreferredSize(preferredSize);
		revalidate();
		}


		public void setEditable(boolean editable)
			{
			super.setEditable(editable);
			// The text cursor is set whatever the editable flag is.
			textArea.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			}
		
	public void addFocusListener(FocusListener focusListener)
		{
		// Listeners attach to the text area, so they fire when the typing surface gains or loses
		// focus rather than the wrapper panel.
		textArea.addFocusListener(focusListener);
		}
	
	public void removeFocusListener(FocusListener focusListener)
		{
		textArea.removeFocusListener(focusListener);
		}

	public void setFocusable(boolean focusable)
		{
		// textArea stays null until the constructor body assigns it, so calls that arrive before
		// then are ignored.
		if(textArea!= null)
			{
			textArea.setFocusable(focusable);
			}
		}		


		
	}
