/*
 * A button that flips a checked flag on each action and shows the state as a bordered glyph icon,
 * which is empty when unchecked.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.StandardButton;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.Logger;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Checkbox UI component
 */

public class CheckBox extends StandardButton {

    private boolean checked;

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        // Toggling before super notifies listeners means an ActionListener that calls isChecked
        // sees the value after the click.
        setChecked(!checked);
        Logger.log(null, "setChecked: ", checked);
        super.fireActionPerformed(event);
    }

    /**
     * Relies on the icon being the Icons.TextIcon set in the constructor; with any other icon type
     * this cast fails.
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
     * Starts unchecked with an empty icon label; the gap between icon and text is 10 scaled by
     * Global.scale.
     */
    public CheckBox() {
        super((Border) null);

        Icons.TextIcon icon = new Icons.TextIcon("", Icons.GREEN, Fonts.getICONFONT13(), 18);
        icon.getLabel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.getBorderColor()), UITools.createBorder(0, 2, 0, 1)));
        setIcon(icon);
        setIconTextGap(Global.scale(10));
    }

    public CheckBox(String text) {
        this();
        setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Icons.TextIcon icon = (Icons.TextIcon) getIcon();
        // The border color follows enabled, and the border is rebuilt with the same 0,2,0,1 inner
        // padding as the constructor.
        Color checkboxColor = enabled ? normalBorderColor : disabledBorderColor;
        icon.getLabel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(checkboxColor), UITools.createBorder(0, 2, 0, 1)));
    }
}
