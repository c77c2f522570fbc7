/*
 * A borderless, unfocusable button whose icon and translated tooltip are chosen from its Type.
 * setType swaps both at once, so the same button can move from download to cancel to open as the
 * row's state changes. The listener given at construction stays attached across those changes; the
 * current action can be read from getType().
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The action button of an attached file row. Its type tells what a click does; the icon and tooltip
 * follow the type.
 */
public class FileActionButton extends JButton {

    /**
     * Each tooltipKey is a Translation key, looked up at every refresh rather than shown as is.
     */
    public enum Type {
        DOWNLOAD("Download"),
        CANCELDOWNLOAD("Cancel"),
        OPEN("Open"),
        DELETE("Delete");

        private final String tooltipKey;

        private Type(String tooltipKey) {
            this.tooltipKey = tooltipKey;
        }
    }

    private final Icon openIcon;
    private Type type;

    /**
     * The icon given is the one shown for OPEN.
     */
    public FileActionButton(Icon openIcon, ActionListener listener, Type type) {
        this.openIcon = openIcon;
        addActionListener(listener);
        setBorder(UITools.createBorder(0, 5, 0, 0));
        setContentAreaFilled(false);
        setFocusable(false);
        setCursor(Global.handCursor);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    /**
     * type must not be null: a switch on a null enum throws NullPointerException before any icon
     * is set.
     */
    public void setType(Type type) {
        this.type = type;
        switch (type) {
            case OPEN:
                setIcon(openIcon);
                break;
            case DOWNLOAD:
                setIcon(Icons.getDownloadIcon());
                break;
            case CANCELDOWNLOAD:
                setIcon(Icons.getRedxicon());
                break;
            case DELETE:
                setIcon(Icons.getDeleteicon());
                break;
        }
        // Keeps the tooltip in step with the new type.
        refreshWindowColorsAndLanguage();
    }

    public void refreshWindowColorsAndLanguage() {
        // Translated at each call, so calling it after a language change updates the tooltip.
        setToolTipText(Translation.get(type.tooltipKey));
    }
}
