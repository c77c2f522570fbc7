/*
 * Builds a vertical labelled field with an optional translated header row on top. Once setValueBox
 * is called, a bordered value row appears below it, holding the subclass's value component, a copy
 * button shown on hover and any extra buttons. Subclasses supply the value component and define
 * getText, setText and getCopyValue, which the copy button, the popup's Copy item and the
 * click-to-copy listener all use. The copy button is created in the constructor but stays hidden
 * until the hover listener from addMouseListener shows it, and the static lastCopyButtonDisplayed
 * keeps one such button visible across all fields. Hover listeners reach only the descendants
 * present when addMouseListener runs, so it belongs after setValueBox, and setTextFieldPopup must
 * set textField before copyAction or addCopyListenerToTextField can run.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.PasswordGenerator;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.gui.CopyNotificationPanel;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.ClipboardUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * UIflied with a label on top and field value underneath
 * 
 */
public abstract class BaseUIField<T extends JComponent> extends Box {

	/**
	 * Text component used by the popup menu, copyAction and addCopyListenerToTextField; it stays
	 * null until setTextFieldPopup sets it.
	 */
	protected JTextComponent textField;
	protected JLabel jlabel;
	/**
	 * Shared Copy action for the popup: it copies getCopyValue rather than the selection, and only
	 * after a successful clipboard write shows the notification 25 px below the text field's
	 * top-left screen point.
	 */
	private ActionListener copyAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (ClipboardUtil.setClipboardContents(getCopyValue())) {
                Point p = textField.getLocationOnScreen();
                p.y += 25;
                new CopyNotificationPanel(textField, 1.0f, p)
                        .show(Translation.get("DetailView.itemCopied"));
			}
		}
	};
	/**
	 * Remembered so setValueBox can apply it to a value component set later; it also picks the
	 * value row background.
	 */
	protected boolean editable = false;
	/**
	 * Translation key kept so the label can be translated again when the language changes.
	 */
	protected String untranslatedName;
	/**
	 * Set only when the value component is a JTextComponent; otherwise null, and setEditable then
	 * skips the caret and cursor changes.
	 */
	protected JTextComponent valueTextField;
	protected JPanel valueBox;
	protected T valueField;
	protected Box labelBox;
	/**
	 * Fixed height for the value row; zero or less leaves the row at its layout height.
	 */
	protected int valueHeight;
	protected JButton copyButton;
	/**
	 * Copy button currently shown on hover; shared by all fields so only one is visible at a time.
	 */
	public static JButton lastCopyButtonDisplayed;
	/**
	 * Reads the label text again from the stored key and applies the theme label color, so a
	 * language or theme switch takes effect without rebuilding the field.
	 */
	public void refreshWindowColorsAndLanguage(){
		if (jlabel != null) {
			jlabel.setText(Translation.get(untranslatedName));
			jlabel.setForeground(Theme.getLabelColor());
		}
		if (valueTextField != null) {
			if (valueField instanceof BaseUIField) {
				((BaseUIField)valueField).refreshWindowColorsAndLanguage();
			}
		}
	}
	/**
	 * Uses the font's text height for the label, a 36 px value row and a 5 px gap under the label.
	 */
	public BaseUIField(String label) {
		this(label, Fonts.getTextHeight(), 36, true);
	}

	/**
	 * A null label skips the whole header row and leaves jlabel null, which the label getters and
	 * setters tolerate. The copy button is made last so it exists whether or not a label was
	 * built.
	 */
	protected BaseUIField(String untranslatedLabel, int labelHeight, int valueHeight, boolean addLabelSeperator) {
		super(BoxLayout.Y_AXIS);
		this.untranslatedName = untranslatedLabel;
		this.valueHeight = valueHeight;
		setOpaque(false);
		if (untranslatedLabel != null) {
			labelBox = Box.createHorizontalBox();
			jlabel = UITools.newJLabel(untranslatedLabel);
			jlabel.setFont(Fonts.getFIELD_HEADER());
			jlabel.setOpaque(false);
			labelBox.add(jlabel);
			labelBox.add(Box.createHorizontalGlue());
			add(labelBox);
			// A zero or negative labelHeight keeps the label's natural height.
			if (labelHeight > 0) {
				UITools.setHeight(jlabel, labelHeight, 0);
			}
			if( addLabelSeperator ) {
				add(UITools.createRigid(1, 5));
			}
			
			GlobalEventBus.closePopupOnClick(jlabel);
		}
		createCopyButton();
	}

	public T getValueField() {
		return valueField;
	}

	/**
	 * Adds the value row as the next child below the header, so it belongs after construction and
	 * before addMouseListener.
	 */
	public void setValueBox(T valueField, boolean monospaced, JComponent additionalButtons, boolean showCopyButton) {
		this.valueField = valueField;
		valueField.setBorder(BorderFactory.createEmptyBorder());
		valueField.setOpaque(false);
		valueField.setBackground(Theme.getNonEditBackground());
		if (monospaced)
			valueField.setFont(Fonts.getMONOFONT());
		else
			valueField.setFont(Fonts.getFIELD_TEXT());

		if (valueField instanceof JTextComponent) {
			this.valueTextField = (JTextComponent) valueField;
			// Applies the stored editable flag now that a text component exists, which resets the
			// caret, editability and cursor.
			setEditable(editable);
		}

		valueBox = UITools.getHorizontalPanel();
		valueBox.setBackground(editable ? Theme.getEditBackground() : Theme.getNonEditBackground());
		valueBox.setOpaque(true);
		if (valueHeight > 0) {
			UITools.setHeight(valueBox, valueHeight, 0);
		}
		// A 1 px theme-colored line outside, with 10 px of padding on the left and right inside
		// it.
		valueBox.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.getBorderColor()),
				UITools.createBorder(0, 10, 0, 10)));
		valueBox.add(valueField);
		// The button is added hidden; only the hover listener from addMouseListener makes it
		// visible.
		if (showCopyButton)
			valueBox.add(copyButton);
		if (additionalButtons != null)
			valueBox.add(additionalButtons);
		valueBox.setOpaque(true);
		valueBox.setVisible(true);
		add(valueBox);
	}

	public JComponent getValueBox() {
		return valueBox;
	}

	public abstract String getText();

	public abstract void setText(String text);

	public abstract String getCopyValue();

	public String getLabelText() {
		return jlabel == null ? "" : jlabel.getText();
	}

	public void setLabelText(String labelText) {
		if (jlabel != null)
			jlabel.setText(labelText);
	}

	public JLabel getLabel() {
		return jlabel;
	}

	public void setLabelColor(Color labelColor) {
		if (jlabel != null)
			jlabel.setForeground(labelColor);
	}

	/**
	 * Adds the listener to every direct child, recursing only into JPanel children, and for a
	 * JScrollPane also to the viewport's view. Other containers, such as the Box header row, get
	 * the listener, but their children do not.
	 */
	private static void addMouseListenerToDescendants(JComponent container, MouseListener l) {
		for (Component comp : container.getComponents()) {
			comp.addMouseListener(l);
			if (comp instanceof JPanel) {
				addMouseListenerToDescendants((JPanel) comp, l);
			}
			if (comp instanceof JScrollPane) {
				((JScrollPane)comp).getViewport().getView().addMouseListener(l);
			}
		}
	}
	/**
	 * The button starts hidden and unfocusable, so it never takes keyboard focus from the field;
	 * the hand cursor and empty border make it look like a bare icon.
	 */
	private void createCopyButton() {
		copyButton = new JButton(Icons.getCopyicon());
		copyButton.setName("copy");
		copyButton.setPressedIcon(Icons.getCopypressedicon());
		copyButton.setRolloverIcon(Icons.getCopyhovericon());
		copyButton.setContentAreaFilled(false);
		copyButton.setVisible(false);
		copyButton.setFocusable(false);
		copyButton.setCursor(Global.handCursor);
		copyButton.setOpaque(false);
		copyButton.setBorder(BorderFactory.createEmptyBorder());
		copyButton.addActionListener(new ActionListener() {
			// when copy button is clicked on labeled field
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ignores clicks on a hidden or disabled button. Blank copy values are not written
				// to the clipboard, so no notification appears for them.
				if (copyButton.isEnabled() && copyButton.isVisible()) {
					String copy_str = getCopyValue();
					if (!StringUtil.isBlank(copy_str) && ClipboardUtil.setClipboardContents(copy_str)) {
                        Point p = copyButton.getLocationOnScreen();
                        p.y += 25;
                        new CopyNotificationPanel(copyButton, 1.0f, p)
                                .show(Translation.get("DetailView.itemCopied"));
					}
				}
			}
		});
	}
	
	
	protected void addMouseListener(){
        MouseListener listener = new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
               // Hides the copy button of whichever other field showed one last, so moving from
               // field A to field B leaves only B's button visible.
               if (copyButton != lastCopyButtonDisplayed && lastCopyButtonDisplayed != null && lastCopyButtonDisplayed.isVisible()) {
            	   lastCopyButtonDisplayed.setVisible(false);
               }
               copyButton.setVisible(true);
               lastCopyButtonDisplayed = copyButton;
			}
            @Override
            public void mouseExited(MouseEvent e) {
                // getBounds is in the parent's coordinates, so the exit point is converted there
                // first. Example: with this field at (0, 100, 300, 60) in its parent, an exit
                // point at field-relative y 30 becomes parent y 130, which is inside the bounds,
                // so the button stays while the pointer moves between the field's own children.
                Point point = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), getParent());
                Rectangle bounds = getBounds();
                if (!bounds.contains(point)) {
                	copyButton.setVisible(false);                	
                }
            }

        };

        addMouseListenerToDescendants(this, listener);
        addMouseListener(listener);		
	}

	/**
	 * Each right-click builds a fresh popup and reads textField's editability at that moment:
	 * read-only fields get Copy only, and editable ones get Cut, Copy, Paste and
	 * Generate_password. The listener is on both this field and the text component, so a
	 * right-click on either opens the popup.
	 */
	protected void setTextFieldPopup(JTextComponent textField) {
		this.textField = textField;
		MouseListener textfocus = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e))
					return;
				JPopupMenu popup = new JPopupMenu();
				boolean editable = textField.isEditable();
				if (editable) {
					JMenuItem jmenu = new JMenuItem(Translation.get("Cut"));
					jmenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Global.getActionKey()));
					jmenu.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// With a selection, Cut copies and removes just that text and shows
							// the notification; without one it copies the whole text and clears
							// it, with no notification.
							if (textField.getSelectedText() != null) {
								if (ClipboardUtil.setClipboardContents(textField.getSelectedText())) {
									textField.replaceSelection("");
                                    Point p = textField.getLocationOnScreen();
                                    p.y += 25;
                                    new CopyNotificationPanel(textField, 1.0f, p)
                                            .show(Translation.get("DetailView.itemCopied"));
								}
							} else {
								if (ClipboardUtil.setClipboardContents(textField.getText())) {
									textField.setText("");
								}
							}
						}
					});
					popup.add(jmenu);
				}
				JMenuItem jmenu = new JMenuItem(Translation.get("Copy"));
				jmenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Global.getActionKey()));
				jmenu.addActionListener(copyAction);
				popup.add(jmenu);
				if (editable) {
					jmenu = new JMenuItem(Translation.get("Paste"));
					jmenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Global.getActionKey()));
					jmenu.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// A selection is replaced by the clipboard text; otherwise the text is
							// inserted at the caret, and a BadLocationException is rethrown
							// unchecked.
							if (textField.getSelectedText() != null) {
								textField.replaceSelection(ClipboardUtil.getClipboardContents());
							} else {
								try {
									textField.getDocument().insertString(textField.getCaretPosition(),
											ClipboardUtil.getClipboardContents(), null);
								} catch (BadLocationException e1) {
									throw new RuntimeException(e1);
								}
							}
						}
					});
					popup.add(jmenu);

					jmenu = new JMenuItem(Translation.get("Generate_password"));
					jmenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Global.getActionKey()));
					jmenu.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Replaces the whole text, not just a selection.
							textField.setText(PasswordGenerator.getRandomPassword());
						}
					});
					popup.add(jmenu);
				}
				// Shown at a fixed 20,20 offset from the field's top-left corner, not at the click
				// point.
				popup.show(BaseUIField.this, 20, 20);
			}
		};
		addMouseListener(textfocus);
		textField.addMouseListener(textfocus);
	}

	/**
	 * Can be called before setValueBox: it then only stores the flag, and setValueBox applies it.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		if (valueTextField != null) {
			// The caret returns to the start on each call, so toggling editability brings a long
			// value back to its beginning.
			valueTextField.setCaretPosition(0);
			valueTextField.setEditable(editable);
			valueTextField.setCursor(editable ? Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR) : Global.handCursor);
		}
		// The value row background is tinted when the row exists; otherwise the bare value
		// component is tinted.
		if (valueBox != null) {
			valueBox.setBackground(editable ? Theme.getEditBackground() : Theme.getNonEditBackground());
		} else if (valueField != null) {
			valueField.setBackground(editable ? Theme.getEditBackground() : Theme.getNonEditBackground());
		}
	}
	/**
	 * Requires setTextFieldPopup first, since it attaches to textField. A left click anywhere in
	 * the text copies getCopyValue, not the selection.
	 */
	public void addCopyListenerToTextField() {
		textField.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {}

			@Override
			public void mousePressed(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {}

			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) return;
				if (ClipboardUtil.setClipboardContents(getCopyValue())) {
                    try {
                        // The notification is placed at the click's screen point; an Error from
                        // this step is logged and swallowed, so the copy stands with no message.
                        new CopyNotificationPanel(textField, 1.0f, e.getLocationOnScreen())
                                .show(Translation.get("DetailView.itemCopied"));
                    } catch (Error ex) {
                        Logger.log(BaseUIField.class, "Older JVM does not support getLocation, no message displayed.");
                    }
				}
			}
		});

	}
}
