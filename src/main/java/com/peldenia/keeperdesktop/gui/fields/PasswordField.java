/*
 * A labeled password field whose characters are masked or shown depending on a hide setting and an
 * eye toggle, with an optional dice button that fills in a value. The eye button flips the pushed
 * flag, and setEchoCharacter derives the echo character, eye icon and font from hidePasswords and
 * pushed. refreshWindowColorsAndLanguage reapplies the font from the current echo character. The
 * dice button exists only when showDice is set, starts hidden and is shown by setEditable(true).
 * When clicked, it either fills the field itself or asks an attached PasswordGeneratorPanel to
 * generate, and then unmasks the field.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.PasswordGenerator;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.RoundedPasswordField;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.TextPrompt;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.gui.event.GeneratePasswordEvent;
import com.peldenia.keeperdesktop.gui.event.ShowPasswordGeneratorEvent;
import com.peldenia.keeperdesktop.gui.password.PasswordGeneratorPanel;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;

public class PasswordField extends BaseUIField<RoundedPasswordField> 
	{

	private RoundedPasswordField textField;
	private JButton diceButton;
	private JButton eyeButton;
	/**
	 * True while the user has toggled the password visible with the eye button; reset clears it.
	 */
	private boolean pushed;
	private Icon redIcon;
	private Icon greenIcon;
	private boolean showEyeball;
	private boolean showDice;
	private String untranslatedPlaceholder;

	private boolean hidePasswords;
	private TextPrompt prompt;
	/**
	 * The font for visible text, swapped with whenHidden whenever the echo character changes.
	 */
	private Font whenShown;
	private Font whenHidden;
	private PasswordGeneratorPanel passwordGeneratorPanel;
	
	public PasswordField(String name, String placeholderText, boolean showCopyButton, boolean hidePasswords, boolean showEyeball, boolean showDice, final boolean isAnswerField)
		{
		this(name, placeholderText, showCopyButton, hidePasswords, showEyeball, showDice, null);
		// This runs after the full constructor, so for answer fields in Korean, Japanese or
		// Chinese on Windows the new font takes effect at the next toggle or refresh, not in the
		// initial layout.
		if (Global.WINDOWS && isAnswerField && (Global.languageCode.equalsIgnoreCase("ko") || Global.languageCode.equalsIgnoreCase("ja") || Global.languageCode.equalsIgnoreCase("zh")))
			whenShown = new Font("Dialog", Font.PLAIN, (int)(14.0F * Global.getScaling()));
		}
  
	public PasswordField(String name, String placeholderText, boolean showCopyButton, boolean hidePasswords, boolean showEyeball, boolean showDice)
		{
		this(name, placeholderText, showCopyButton, hidePasswords, showEyeball, showDice, null);
		}
  
	public PasswordField(String name, String placeholderText, boolean showCopyButton, final boolean hidePasswords, boolean showEyeball, boolean showDice, PasswordGeneratorPanel passwordGeneratorPanel)
		{
    super(name);
    this.passwordGeneratorPanel = passwordGeneratorPanel;
		this.showDice = showDice;
		this.showEyeball = showEyeball;
		untranslatedPlaceholder = placeholderText;
		this.hidePasswords = hidePasswords;
		whenShown = Fonts.getPasswordFontVisible();
		whenHidden = Fonts.getPASSWORDFONT();
				
		textField = new RoundedPasswordField();
		setTextFieldPopup(textField);		

		// Starts with the hidden font; setEchoCharacter below then picks the right font for the
		// initial state.
		textField.setFont(whenHidden);
		UITools.setHeight(textField, 28, 0);
		
		prompt = new TextPrompt(placeholderText,textField,TextPrompt.Show.IF_EDITABLE);
		prompt.setForeground(Color.GRAY);
		redIcon = Icons.getHideicon();
		greenIcon = Icons.getShowicon();
		eyeButton = new JButton(greenIcon);
		eyeButton.setBorder(UITools.createBorder(0, 5, 0, 0));
		eyeButton.setFocusPainted(true);
		eyeButton.setContentAreaFilled(false);
		eyeButton.setFocusable(false);
		eyeButton.setCursor(Global.handCursor);
		eyeButton.addActionListener(new ActionListener()
			{

			public void actionPerformed(ActionEvent arg0)
				{
				// setEchoCharacter overwrites this icon right away, setting it from the new pushed
				// value.
				eyeButton.setIcon(pushed ? greenIcon : redIcon);
				pushed = !pushed;
				setEchoCharacter();
				}
			});
		// Applies the initial state: masked when hidePasswords is true, plain otherwise.
		setEchoCharacter();
	
		Box buttons = Box.createHorizontalBox();
		buttons.add(eyeButton);
		if (showDice)
			{
			buttons.add(UITools.createHorizontalStrut(5));
			buttons.add(getDiceIcon());
			}

		setValueBox(textField, true, buttons, showCopyButton);
		

		
		addMouseListener();
		
		// Passes the inherited editable value, so the dice button, caps warning and cursor match
		// it from the start.
		setEditable(editable);
		refreshWindowColorsAndLanguage();
		}

	public TextPrompt getPrompt()
		{
		return prompt;
		}
	
	public void setHidePasswords(boolean hidePasswords)
		{
		this.hidePasswords = hidePasswords;
		setEchoCharacter();
		}
	
	public RoundedPasswordField getTextField()
		{
		return textField;
		}
	
	public void refreshWindowColorsAndLanguage()
		{
		super.refreshWindowColorsAndLanguage();
		prompt.setText(Translation.get(untranslatedPlaceholder));
		prompt.setFont(whenHidden);
		
		// The eye button appears only when masking is on and the caller asked for it; with
		// hidePasswords false the text is always plain.
		eyeButton.setVisible(hidePasswords && showEyeball);
		// An echo character of 0 means the text is shown unmasked.
		if (textField.getEchoChar() == 0)
			textField.setFont(whenShown);
		else
			textField.setFont(whenHidden);
		}
	
	private void setEchoCharacter()
		{
		// The text is shown when masking is off or the eye toggle is pushed. For example,
		// hidePasswords true with pushed false gives the filled-circle echo and the hidden font.
		if (!hidePasswords || pushed)
			{
			textField.setEchoChar((char)0);
			eyeButton.setIcon(redIcon);
			textField.setFont(whenShown);
			}
		else
			{
			textField.setEchoChar('\u25cf');
			eyeButton.setIcon(greenIcon);
			textField.setFont(whenHidden);
			}
		// Marks the layout stale, since the font change can change the preferred size.
		textField.invalidate();
		}

	private JButton getDiceIcon()
		{
		Icon diceIcon = Icons.getDicenormalicon();
		diceButton = new JButton(diceIcon);
		diceButton.setSelectedIcon(Icons.getDicepressedicon());
		diceButton.setRolloverIcon(Icons.getDicehovericon());
		diceButton.setBorder(UITools.createBorder(0, 5, 0, 0));
		diceButton.setFocusPainted(true);
		// Hidden until setEditable(true), so a read-only field cannot generate a value.
		diceButton.setVisible(false);
		diceButton.setContentAreaFilled(false);
		diceButton.setFocusable(false);
		diceButton.setCursor(Global.handCursor);
		diceButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent arg0)
				{
				// Asks for confirmation only when the field already holds characters; a result of
				// 0 lets generation go ahead.
				if (textField.getPassword() == null || textField.getPassword().length == 0 || SimpleDialog.showYesNoConfirmDialog(Translation.get("titleWarning"), Translation.get("ChangeExistingValue")) == 0)
					{
					// The event is posted on the current thread before any value is generated.
					GlobalEventBus.sendEventOnCurrentThread(new ShowPasswordGeneratorEvent());
				    
			           if(PasswordField.this.passwordGeneratorPanel != null){
			             PasswordField.this.passwordGeneratorPanel.GeneratePassword();
			           }
			           else{
			             textField.setText(PasswordGenerator.getRandomPassword());
			           }
					// Clicks the eye so the newly generated value is visible when it would
					// otherwise be masked.
					if (hidePasswords && !pushed)
						eyeButton.doClick();
					}
				}
			});
		return diceButton;
		}

	public String getText()
		{
		return textField.getText();
		}
	public char[] getPassword()
		{
		return textField.getPassword();
		}
	
	public void setText(String text)
		{
		textField.setText(text);
		textField.setCaretPosition(0);
		}
	
	/**
	 * Get the value that should be copied. Usually all the text. If
	 * the textfield has selected text that should be copied, then return
	 * that. 
	 */
	public String getCopyValue()
		{
		String value = textField.getSelectedText();
		if(value == null) value = textField.getText();
		return value;
		}


	public void setEditable(boolean editable)
		{
		// diceButton exists only when showDice was set, and this guard keeps the call off a null
		// button.
		if(showDice)
			{
			diceButton.setVisible(editable); //no editing if no visible.
			}
		textField.setShowCapsWarning(editable);
		// Hand cursor in read-only mode, text cursor while editing.
		textField.setCursor(editable? Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR) : Global.handCursor);
		super.setEditable(editable);		
		}

		/** reset this panel back to it's initial state. */
	public void reset()
		{
		// Returns to the masked state when masking is on.
		pushed = false;
		setEchoCharacter();
		}
		
	/** get the font used when the password is displayed */
		
	public Font getWhenShown()
		{
		return whenShown;
		}
	/**
	 * set the font to use when the password is visible. Use this when setting a default font for another font like Chinese that does not come 
	 * close to matching the hidden font.
	 */
	
	public void setWhenShown(Font whenShown)
		{
		this.whenShown = whenShown;
		}

	public Font getWhenHidden()
		{
		return whenHidden;
		}
	
	public void setWhenHidden(Font whenHidden)
		{
		this.whenHidden = whenHidden;
		}
	public void addFocusListener(FocusListener focusListener)
		{
		textField.addFocusListener(focusListener);
		}
	public void removeFocusListener(FocusListener focusListener)
		{
		textField.removeFocusListener(focusListener);
		}

	public void setFocusable(boolean focusable)
		{
		if(textField!= null)
			{
			textField.setFocusable(focusable);
			}
		}		
	
	@Override
	public void setEnabled(boolean enabled)
		{
		// Only the inner field is enabled or disabled; the wrapper and its buttons keep their
		// state.
		if(textField!= null)
			{
			textField.setEnabled(enabled);
			}
		}	

	
	public void updatePasswordValue(final GeneratePasswordEvent generatePasswordEvent)
			{

			// Builds a password from the event's length and its symbol, digit and letter flags,
			// and writes it without moving the caret.
			final String value = PasswordGenerator.getRandomPassword(generatePasswordEvent.passwordLength, generatePasswordEvent.useSymbol, generatePasswordEvent.useDigit, generatePasswordEvent.useAlpha);
			textField.setText(value);
			
			}

	}
