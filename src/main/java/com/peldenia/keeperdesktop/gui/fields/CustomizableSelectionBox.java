/*
 * Builds a text input followed by an "x" label; clicking the label opens a window below the
 * component that lists the translated choices. Choosing an entry copies its translated text into
 * the input and disposes the window. setIndex instead picks a choice by position and decides
 * whether the text can be edited, which is possible only for the last choice and only when
 * isLastEditable is set. openPopup holds the window most recently opened.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CustomizableSelectionBox extends JComponent {
	private JTextField text = new JTextField();
	/**
	 * Translation keys; only the translated strings are ever shown or stored in the text.
	 */
	private String[] untranslatedChoices;
  private boolean isLastEditable;
	private JLabel popupButton = new JLabel();
  private JDialog frame;
  /**
   * Window from the latest click, kept so the next click can dispose it.
   */
  private JWindow openPopup;

	public CustomizableSelectionBox(String[] untranslatedChoices, boolean isLastEditable, JDialog frame) {
    this.frame = frame;
		this.untranslatedChoices = untranslatedChoices;
    this.isLastEditable = isLastEditable;

		setFont(Fonts.getDEFAULT());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.getBorderColor()), UITools.createBorder(0, 10, 0 , 0)));
		
		setOpaque(true);
		setBackground(Color.WHITE);
		setForeground(Color.BLACK);
		text.setBorder(BorderFactory.createEmptyBorder());
		popupButton.setText("x");
		
		popupButton.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent event) {
       showPopup();
			}

			@Override
			public void mouseEntered(MouseEvent event) {
			}

			@Override
			public void mouseExited(MouseEvent event) {
			}

			@Override
			public void mousePressed(MouseEvent event) {
			}

			@Override
			public void mouseReleased(MouseEvent event) {
			}
		});
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		add(text);
		add(popupButton);
	}

	private void showPopup() {
		if (openPopup != null) {
			openPopup.dispose();
		}
		final JWindow popup = constructPopup();
		openPopup = popup;
		popup.pack();
		// getLocationOnScreen needs the component to be showing on screen. Adding its height puts
		// the window's top-left corner at the component's bottom-left.
		Point locationOnScreen = getLocationOnScreen();
		locationOnScreen.y += getHeight();
    popup.setLocation(locationOnScreen);
		popup.setVisible(true);
		popup.toFront();
		// A new popup window is created on every click; any earlier one is disposed first, and
		// the focus listener only logs.
		popup.setAlwaysOnTop(true);
    popup.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				Logger.log(null, "lost focus? ", e);
			}
		});
	}

	/**
	 * With three choices, index 2 sets editability to isLastEditable, while index 0 or 1 always
	 * makes the text read-only. An index outside 0 to 2 throws.
	 */
	public void setIndex(int index) {
    text.setText(Translation.get(untranslatedChoices[index]));
    if (index != untranslatedChoices.length - 1) {
      text.setEditable(false);
    } else {
      text.setEditable(isLastEditable);
    }
	}

  public void setText(String string) {
    text.setText(string);
  }

  public String getText() {
    return text.getText();
  }

  private JWindow constructPopup() {
		// The window is owned by the dialog given to the constructor, and its focusable state lets
		// the list take keyboard focus.
		final JWindow popup = new JWindow(frame);
		popup.setFocusable(true);
		popup.setFocusableWindowState(true);
		DefaultListModel listModel = new DefaultListModel();
		for (String s : untranslatedChoices) {
			listModel.addElement(Translation.get(s));
		}
		final JList list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The text receives the translated label, so getText returns that label and not
				// the key.
				text.setText((String) list.getSelectedValue());
				popup.dispose();
      }
		});

		list.setFont(Fonts.getAutoSuggest());
		JScrollPane scroll = new JScrollPane(list) {
			public Dimension getPreferredSize() {
				final Dimension preferredSize = super.getPreferredSize();
				return preferredSize;
			}
		};
		scroll.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(214, 214, 214)));
		// Non-focusable scroll bars keep focus on the list.
		scroll.getVerticalScrollBar().setFocusable(false);
		scroll.getHorizontalScrollBar().setFocusable(false);
		popup.add(scroll);
		return popup;
	}
}
