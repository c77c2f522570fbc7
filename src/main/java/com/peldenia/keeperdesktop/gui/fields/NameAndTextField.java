/*
 * A custom-field row that holds either an editable name/value pair or a single read-only value. In
 * editable mode the constructor builds a delete button for the name field and a dice button for
 * the value field. Focus on either field then scrolls the enclosing JScrollPane until the whole
 * row is visible. In read-only mode only a labeled value field with a hand cursor exists, and
 * nameField, deleteButton and diceButton stay null. Text, copy and refresh calls go to the value
 * field, while suggestion, delete-listener and focus-grab calls use the name field, so they need a
 * row built editable.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.PasswordGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.gui.CustomFieldPanel;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class NameAndTextField extends BaseUIField<JTextField> 
	{
	
	private JButton diceButton;
	private JButton deleteButton;
	private TextField nameField;
	private TextField valueField;
	
	public NameAndTextField(String name, String value, boolean editable)
		{
		super(null, 0, 0, true);
		if(editable)
			{
			createButtons();
	
			// The delete button is handed to the name field and the dice button to the value
			// field, so each button sits beside its own field.
			nameField = new TextField(null, true, Translation.get("FieldNameLong"), deleteButton, true);
			nameField.setFont(Fonts.getFIELD_TEXT());
			nameField.setText(name);
			valueField = new TextField(null, true, Translation.get("FieldValueLong"), diceButton, true);
			
			add(nameField);
			nameField.setEditable(true);
			valueField.setEditable(true);
			}
		else
			{
			// In read-only mode the row's name becomes the field's label instead of editable text.
			valueField = new TextField(name, true, null);
			valueField.getTextField().setCursor(Global.handCursor);
			}
		valueField.setText(value);
		valueField.setFont(Fonts.getFIELD_TEXT());
		add(valueField);
		setOpaque(false);
		// The name box gets top, left and right lines but no bottom edge, since it sits directly
		// above the value field.
		if (nameField != null)
  		nameField.getValueBox().setBorder(BorderFactory.createCompoundBorder(
  				BorderFactory.createMatteBorder(1, 1, 0, 1, Theme.getBorderColor()), 
  				UITools.createBorder(0, 10, 0, 10)));
		if (editable)
			{
			if (nameField != null) addScrollFocusListener(nameField);
			if (valueField != null) addScrollFocusListener(valueField);
			}
		}

	private void addScrollFocusListener(Component comp)
		{
		comp.addFocusListener(new FocusListener()
			{

			public void focusGained(FocusEvent e)
				{
				// Expects the row to sit inside a JScrollPane; the lookup starts from this row,
				// not from the focused inner field.
				final JScrollPane scrollPane = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, NameAndTextField.this);
				scrollIfOutOfView(scrollPane, e.getComponent());
				}

			public void focusLost(FocusEvent e)
				{
				}

			});
		}

	/**
	 * Finds the row's top by adding the Y of the NameAndTextField's parent to the Y of the
	 * CustomFieldPanel's parent, then compares that with the viewport's view position. For
	 * example, with offsets 400 and 50, row height 60, view Y 300 and viewport height 150, the top
	 * 450 is not above 300. But 450+60-300=210 exceeds 150, so the view scrolls down by 60 to Y
	 * 360, which lines the row's bottom at 510 up with the viewport's bottom.
	 */
	private void scrollIfOutOfView(JScrollPane scrollPane, Component component)
		{
		int viewportYPos = (int)scrollPane.getViewport().getViewPosition().getY();
		int viewportHeight = scrollPane.getViewport().getHeight();

		Container nameAndTextFieldAncestor = SwingUtilities
				.getAncestorOfClass(NameAndTextField.class, component);
		// Returns without scrolling when the field is not yet inside a row that has a parent, for
		// example before the row is added to the layout.
		if(nameAndTextFieldAncestor == null || nameAndTextFieldAncestor.getParent() == null)
			return;
		int nameAndTextFieldYPos = nameAndTextFieldAncestor.getParent()
				.getY();

		Container customFieldPanelAncestor = SwingUtilities
				.getAncestorOfClass(CustomFieldPanel.class,
						nameAndTextFieldAncestor);
		if(customFieldPanelAncestor == null
				|| customFieldPanelAncestor.getParent() == null)
			return;
		int customFieldPanelYPos = customFieldPanelAncestor.getParent().getY();
		boolean hiddenAtTop = customFieldPanelYPos + nameAndTextFieldYPos < viewportYPos;
		boolean hiddenAtBottom = customFieldPanelYPos + nameAndTextFieldYPos + nameAndTextFieldAncestor.getHeight()
				- viewportYPos > viewportHeight;
		Logger.log(NameAndTextField.class,
							String.format(
								"customFieldPanelYPos %d, nameAndTextFieldYPos %d, viewportYPos %d, viewportHeight %d, hiddenAtTop %b, hiddenAtBottom %b",
								customFieldPanelYPos, nameAndTextFieldYPos, viewportYPos,
								viewportHeight, hiddenAtTop, hiddenAtBottom));

		Point scrollToPoint = null;
		// When the row is hidden above the view, its top becomes the view's top edge.
		if(hiddenAtTop)
			scrollToPoint = new Point(0, customFieldPanelYPos
					+ nameAndTextFieldYPos);
		else if(hiddenAtBottom)
			{
			int amountBelowViewport = customFieldPanelYPos
					+ nameAndTextFieldYPos + nameAndTextFieldAncestor.getHeight()
					- viewportYPos - viewportHeight;
			scrollToPoint = new Point(0, amountBelowViewport
					+ (int)scrollPane.getViewport().getViewPosition().getY());
			}
		if(scrollToPoint != null)
			{
			scrollPane.getViewport().setViewPosition(scrollToPoint);
			}
		}

	public void refreshWindowColorsAndLanguage()
		{
		super.refreshWindowColorsAndLanguage();
		if (nameField != null) nameField.refreshWindowColorsAndLanguage();
		valueField.refreshWindowColorsAndLanguage();
		}

	private void createButtons()
		{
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
		diceButton.addActionListener(new ActionListener()
			{

			public void actionPerformed(ActionEvent e)
				{
				// An empty value is overwritten at once; otherwise a confirmation result of 0 is
				// needed before a random password replaces it.
				if (valueField.getText().length() == 0 ||
						SimpleDialog.showYesNoConfirmDialog(Translation.get("titleWarning"), Translation.get("ChangeExistingValue")) == 0)
					valueField.setText(PasswordGenerator.getRandomPassword());
				}
			});
		}

		public String getNameText()
			{
			// Read-only rows have no name field and report an empty name.
			return nameField == null ? "" : nameField.getText();
			}
		public String getText()
			{
			return valueField.getText();
			}
		public void setEditable(boolean editable)
			{
			// Editability is fixed by the constructor's flag, so any later call fails.
			throw new IllegalAccessError("Invalid use, for a custom field, editable is set at construction.");
			}
		public void setText(String text)
			{
			valueField.setText(text);
			}
	
		public String getCopyValue()
			{
			String value = valueField.getCopyValue();
			// Falls back to the full value when the value field gives no copy value.
			if(value == null) value = valueField.getText();
			return value;
			}

		public void setSuggestions(Collection<String> nameSuggestions, Collection<String> valueSuggetions)
			{
			// Needs an editable row, because nameField is null otherwise.
			nameField.setSuggestions(nameSuggestions);
			valueField.setSuggestions(valueSuggetions);
			}

		public void addSuggestion(JSONArray array)
			{
			// Non-object entries are skipped, and optString yields an empty string when the name
			// or value key is missing.
			for (int i = 0; i < array.length(); ++i)
				{
				JSONObject o = array.optJSONObject(i);
				if (o == null) continue;
				nameField.addSuggestion(o.optString("name"));
				valueField.addSuggestion(o.optString("value"));
				}
			}

		public void addDeleteButtonListener(final ActionListener listener)
			{
			deleteButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					// The source is replaced with this row, so the listener receives the row
					// rather than the inner button; deleteButton exists only in editable rows.
					e.setSource(NameAndTextField.this);
					listener.actionPerformed(e);
					}
				});
			}		
		public void grabFocus()
			{
			// Needs an editable row, since focus goes to the name field.
			nameField.grabFocus();
			}

	public void addCopyListenerToTextField()
		{
		valueField.addCopyListenerToTextField();
		}
	}
