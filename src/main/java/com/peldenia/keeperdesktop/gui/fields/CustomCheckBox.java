/*
 * A label that shows a checkbox-style glyph icon beside its text but never toggles itself: its
 * checked state changes only through setChecked, and refresh redraws the glyph from that state.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class CustomCheckBox extends JLabel {

    private boolean checked;
    /**
     * Colors used only by setEnabled; the constructor draws the first border in the theme border
     * color instead.
     */
    protected Color disabledBorderColor = new Color(229, 229, 229);
    protected Color normalBorderColor = new Color(153, 153, 153);

    /**
     * Casts the icon to Icons.TextIcon, so the icon set in the constructor must stay in place.
     */
    public void setChecked(boolean b) {
        this.checked = b;
        if (b) {
            ((Icons.TextIcon) this.getIcon()).getLabel().setText("\ue620");
        } else {
            ((Icons.TextIcon) this.getIcon()).getLabel().setText("");
        }
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Starts unchecked; the icon gap is a fixed 10 px with no scaling.
     */
    public CustomCheckBox() {
        super();
        setBorder(null);

        Icons.TextIcon icon = new Icons.TextIcon("", Icons.GREEN, Fonts.getICONFONT13(), 18);
        icon.getLabel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.getBorderColor()), UITools.createBorder(0, 2, 0, 1)));
        setIcon(icon);
        setIconTextGap(10);
    }

    public CustomCheckBox(String text) {
        this();
        setText(text);
    }
    /**
     * Rewrites the glyph from the stored checked flag and repaints, so the icon matches isChecked
     * again.
     */
    public void refresh() {
        ((Icons.TextIcon) this.getIcon()).getLabel().setText(checked ? "\ue620" : "");
        repaint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Rebuilds the icon border in the color chosen from enabled, keeping the constructor's
        // 0,2,0,1 inner padding.
        Icons.TextIcon icon = (Icons.TextIcon) getIcon();
        Color checkboxColor = enabled ? normalBorderColor : disabledBorderColor;
        icon.getLabel().setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(checkboxColor), 
                UITools.createBorder(0, 2, 0, 1))
        );
    }
}
