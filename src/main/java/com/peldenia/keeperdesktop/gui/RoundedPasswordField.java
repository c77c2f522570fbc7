/*
 * A password field with a gray matte border that allows cut and copy and can show a warning popup
 * beneath itself while caps lock is on. The popup's setVisible is overridden, so every show or
 * hide request is checked against the current caps lock state and focus. The key and focus
 * listeners only request the popup, and they do so only after setShowCapsWarning(true). Error
 * display is a no-op.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

public class RoundedPasswordField extends JPasswordField implements ErrorShowingComponent {

	public final static Border DEFAULT_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY),
			UITools.createBorder(4, 4, 4, 4));

	public final static Color ERROR_COLOR = Color.RED;
	public final static Color DEFAULT_COLOR = new Color(214, 214, 214);

	private JPopupMenu capsWarning;
	private JLabel capsWarningLabel;
	/**
	 * False by default, so no caps lock popup appears until setShowCapsWarning(true) is called.
	 */
	private boolean showCapsWarning = false;

	public RoundedPasswordField() {
		setOpaque(false);
		setBorder(DEFAULT_BORDER);
		putClientProperty("JPasswordField.cutCopyAllowed", Boolean.TRUE);

		// The warning only shows while caps lock is on and the field or the popup has focus.
		this.capsWarning = new JPopupMenu() {
			// JPopupMenu.show ends in setVisible(true), so a request to show succeeds only while
			// caps lock is on and the field or the popup owns focus; every other request hides it.
			public void setVisible(boolean visibility) {
				if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
					if (isFocusOwner() || RoundedPasswordField.this.isFocusOwner()) {
						super.setVisible(true);
					} else {
						super.setVisible(false);
					}
				} else {
					super.setVisible(false);
				}
			}
		};
		capsWarningLabel = UITools.newJLabel(Translation.get("Caps_lock_on"));
		this.capsWarning.add(this.capsWarningLabel);
		// A non-focusable popup leaves keyboard focus in the field, which the visibility check
		// relies on.
		this.capsWarning.setFocusable(false);
		this.capsWarning.setBackground(new Color(255, 179, 180));
		this.capsWarning.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 1, 1, 1, Color.RED),
				UITools.createBorder(5, 20, 5, 20)));
		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				// Releasing caps lock refreshes the translated text and requests the popup just
				// below the field; the override hides it again if caps lock is now off.
				if (showCapsWarning && e.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
					capsWarningLabel.setText(Translation.get("Caps_lock_on"));
					capsWarning.show(RoundedPasswordField.this, 0, getHeight());
				}
			}
			public void keyPressed(KeyEvent e) {}
		});
		addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent event) {
				capsWarning.setVisible(false);
			}
			public void focusGained(FocusEvent event) {
				if (showCapsWarning) {
					try {
						// show computes a screen position from the field and throws when the field
						// is not on screen; such failures are ignored.
						capsWarning.show(RoundedPasswordField.this, 0, getHeight());
					} catch (Exception e) {}
				}
			}
		});

		setFont(Fonts.getPASSWORDFONT());
		setDragEnabled(false);
	}

	/**
	 * Errors are never displayed, and isShowingError always reports false.
	 */
	public void setShowingError(boolean error) {}

	public boolean isShowingError() {
		return false;
	}

	public void setShowCapsWarning(boolean showIt) {
		showCapsWarning = showIt;
	}
}
