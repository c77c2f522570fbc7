/*
 * Displays one custom field as an optional editable name box above a multi-line value box, and
 * reads their text back. The constructor picks one of two layouts once: when editable it builds
 * the delete and dice buttons first, then both boxes; otherwise it builds only the value box.
 * nameField and deleteButton exist only in the editable layout. Methods that touch them depend on
 * that layout, while value reads and writes always go through valueField.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.PasswordGenerator;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * The definition (label) and value for a custom field.
 */
public class CustomfieldField extends BaseUIField<TextAreaField> {
	private TextField nameField;
	private TextAreaField valueField;
	private JButton deleteButton;
	private JButton diceButton;
	
	public CustomfieldField(String label, String value, boolean editable) {
		super(null, 0, 0, true);
		
		// createButtons must run before the boxes are built so deleteButton is not null when it is
		// passed to them.
		if (editable) {
			createButtons();
			nameField = new TextField(null, true, Translation.get("FieldNameLong"), deleteButton, true);
			nameField.setFont(Fonts.getFIELD_TEXT());
			nameField.setText(label);
			valueField = new TextAreaField(null, true, Translation.get("FieldNameLong"), deleteButton, true);
			add(nameField);
			nameField.setEditable(true);

			valueField.setEditable(true);
		} 
		else	{
			// deleteButton has not been created on this path, so null is passed here.
			valueField = new TextAreaField(null, true, Translation.get("FieldNameLong"), deleteButton, true);
			valueField.setCursor(Global.handCursor);
		}
		
		valueField.setText(value);
		valueField.setFont(Fonts.getFIELD_TEXT());
		
		add(valueField);

		setOpaque(false);
		
		// The matte border draws the top, left and right edges but not the bottom one, with 10
		// pixels of horizontal padding inside.
		if (nameField != null) {
			nameField.getValueBox().setBorder(
					BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(1, 1, 0, 1, Theme.getBorderColor()),
					UITools.createBorder(0, 10, 0, 10)));
		}
	}
	
	/** {@inheritDoc} */
	public void refreshWindowColorsAndLanguage() {
		super.refreshWindowColorsAndLanguage();
		// nameField is null for read-only fields, so only the value part refreshes through super
		// in that case.
		if (nameField != null) {
			nameField.refreshWindowColorsAndLanguage();
		}
	}

	private void createButtons() {
		Icon minusIcon = Icons.getDeleteicon();
		deleteButton = new JButton(minusIcon);
		deleteButton.setBorder(UITools.createBorder(0, 5, 0, 0));
		deleteButton.setFocusPainted(true);
		deleteButton.setContentAreaFilled(false);
		deleteButton.setFocusable(false);
		deleteButton.setCursor(Global.handCursor);
		UITools.setSize(deleteButton, 32, 23);
		
		Icon diceIcon = Icons.getDicenormalicon();
		diceButton = new JButton(diceIcon);
		diceButton.setSelectedIcon(Icons.getDicepressedicon());
		diceButton.setRolloverIcon(Icons.getDicehovericon());
		diceButton.setBorder(UITools.createBorder(0, 5, 0, 0));
		diceButton.setFocusPainted(true);
		diceButton.setContentAreaFilled(false);
		diceButton.setFocusable(false);
		diceButton.setCursor(Global.handCursor);
		diceButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The check short-circuits, so an empty value is filled with no dialog. A
				// non-empty value is replaced only after the user answers YES; any other answer
				// keeps it.
				if (valueField.getText().length() == 0 || SimpleDialog.showYesNoConfirmDialog(Translation.get("titleWarning"), Translation.get("ChangeExistingValue")) == JOptionPane.YES_OPTION){
					valueField.setText(PasswordGenerator.getRandomPassword());
				}
			}
		});
	}
	
	/**
	 * @return The custom field definition (label).
	 */
	public String getNameText() {
		// Read-only fields have no name box, so they report an empty label rather than null.
		return nameField == null ? "" : nameField.getText();
	}
	
	/**
	 * @return The custom field value.
	 */
	public String getText() {
		return valueField.getText();
	}
	
	/** {@inheritDoc} */
	public void setEditable(boolean editable) {
		// Every call throws, because the edit mode is fixed by the constructor's choice of layout.
		throw new IllegalAccessError("Invalid use, for a custom field, editable is set at construction.");
	}

	public void setText(String text) {
		valueField.setText(text);
	}
	
	/** {@inheritDoc} */
	@Override
	public String getCopyValue()	{
		// A selection takes priority; when nothing is selected (null), the whole value is copied
		// instead.
		String selectedText = valueField.getTextField().getSelectedText();
		return (selectedText == null ? valueField.getText() : selectedText);
	}
	
	/**
	 * Suggestions for the name and value fields.
	 * @param nameSuggestions Name field suggestions.
	 * @param valueSuggestions Value field suggestions.
	 */
	public void setSuggestions(Collection<String> nameSuggestions, Collection<String> valueSuggestions) {
		// Requires an editable field, since nameField is created only in that case.
		nameField.setSuggestions(nameSuggestions);
		valueField.setSuggestions(valueSuggestions);
	}
	
	/**
	 * Add a listener to the delete button.
	 * @param listener Listener to call when the delete button is clicked.
	 */
	public void addDeleteButtonListener(final ActionListener listener) {
		// Each call adds one more wrapper to the button. The event's source is changed to this
		// CustomfieldField, so the listener gets the field rather than the button.
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				e.setSource(CustomfieldField.this);
				listener.actionPerformed(e);
			}
		});
	}
	
	/** {@inheritDoc} */
	public void grabFocus() {
		// Requires an editable field; focus goes to the name box, not the value.
		nameField.grabFocus();
	}

	@Override
	public void addCopyListenerToTextField() {
		valueField.addCopyListenerToTextField();
	}
}
