/*
 * A clickable toolbar entry: an icon label, optionally followed by a bold title with spacing, laid
 * out in a row on a transparent panel with a hand cursor. Clicks on the icon label, on the box
 * around it and on the panel itself all call the same ActionMethod with the mouse button number.
 * The title is shown either as the title label or as the icon's tooltip, depending on showTitle.
 * refreshWindowColorsAndLanguage reapplies the theme's icon colour and retranslates the stored
 * untranslated title into whichever of those two holds it.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ToolBarIcon extends JPanel{
	JLabel titleLabel;
	String untranslatedTitle;
	boolean showTitle;
	JLabel baseLabel;

	ToolBarIcon(Icon icon,String title, boolean showTitle, final ActionMethod myMethod){
		this.untranslatedTitle = title;
		this.showTitle = showTitle;
		// A TextIcon paints through its own label; any other icon, such as an image, gets a plain
		// label.
		baseLabel = icon instanceof Icons.TextIcon ? ((Icons.TextIcon)icon).getLabel() : new JLabel(icon);
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));

		Box iconBox = Box.createHorizontalBox();
		iconBox.add(baseLabel);
		add(iconBox);
		if(showTitle){
			Box titleBox = Box.createHorizontalBox();
			// The title label exists only when showTitle is true, so titleLabel stays null
			// otherwise; setForeground and refreshWindowColorsAndLanguage both rely on that.
			titleLabel = UITools.newJLabel(title);
			titleLabel.setFont(Fonts.getTITLE_FONT());
			titleBox.add(UITools.createHorizontalStrut(5));
			titleBox.add(titleLabel);
			titleBox.add(UITools.createHorizontalStrut(15));
			add(titleBox);
		}else{
			// The raw title goes in first; refreshWindowColorsAndLanguage later replaces it with
			// its translation.
			baseLabel.setToolTipText(title);
		}

		// Swing delivers a mouse event to the deepest listening component under the pointer, so
		// the icon label, its box and the panel each need their own listener for a click anywhere
		// on the entry to reach myMethod.
		baseLabel.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				myMethod.execute(e.getButton());
			}
		});

		addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				myMethod.execute(e.getButton());
			}
		});
		iconBox.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				myMethod.execute(e.getButton());
			}
		});
		setOpaque(false);
		setCursor(Global.handCursor);
	}
	@Override
	public void setForeground(Color fg) {
		// The superclass constructor can call setForeground before the labels are assigned, so
		// both are null-checked.
		if(baseLabel != null){
			baseLabel.setForeground(fg);
		}
		if(titleLabel != null){
			titleLabel.setForeground(fg);
		}
		super.setForeground(fg);
	}


	public void refreshWindowColorsAndLanguage() {
		setForeground(Theme.getIconColor());
		if(showTitle){
			// Safe to use here because titleLabel is created whenever showTitle is true.
			titleLabel.setText(Translation.get(untranslatedTitle));
		}else{
			baseLabel.setToolTipText(Translation.get(untranslatedTitle));
		}
	}

	/**
	 * execute gets MouseEvent.getButton(), for example BUTTON1 for a left click, so an
	 * implementation can react differently per button.
	 */
	public static abstract class ActionMethod{
		public abstract void execute(int mouseButton);
	}
}
