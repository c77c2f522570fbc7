package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.gui.event.RequestRefreshWindowEvent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Window themes. The login screens use VAULT, a dark backdrop under white text; after login the
 * account's "theme" setting picks one. Field, border and label colours are the same in both.
 */
public enum Theme {

    VAULT("vault", new Color(0x2B3A4A), Color.WHITE),
    METAL("metal", new Color(0xE4E6E8), new Color(0x303030));

    /**
     * The value stored in the "theme" setting.
     */
    public final String name;
    /**
     * No background art ships with the program, so this stays null and the background is a plain
     * fill.
     */
    public Image backgroundImage;
    private final Color backgroundColor;
    private final Color iconColor;

    /**
     * The theme in use until setTheme is called.
     */
    private static Theme currentTheme = METAL;

    public static class ThemeConstants {
        public static final Color COLOR_GRAY = new Color(0x808080);
        public static final Color COLOR_PINK = new Color(0xF9D6D9);
    }

    private Theme(String name, Color backgroundColor, Color iconColor) {
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.iconColor = iconColor;
    }

    public static Theme getCurrentTheme() {
        return currentTheme;
    }

    /**
     * With save set, the theme is stored in the account's "theme" setting and the windows are asked
     * to refresh; this needs a logged-in session.
     */
    public static void setTheme(Theme theme, boolean save) {
        // Set first, so windows that refresh on the event read the new theme. Without save, only
        // this static changes.
        currentTheme = theme;
        if (save) {
            // Needs a session: logged out, LoginLogic.getSession() is expected to give null and
            // this line throws.
            LoginLogic.getSession().getDatabase().setStringSetting("theme", theme.name);
            GlobalEventBus.sendEvent(new RequestRefreshWindowEvent());
        }
    }

    /**
     * An unknown or missing name gives METAL, the default of the "theme" setting.
     */
    public static Theme lookupByName(String name) {
        for (Theme theme : values()) {
            // A null name matches nothing and falls through to METAL.
            if (theme.name.equals(name)) {
                return theme;
            }
        }
        return METAL;
    }

    public static void drawBackground(JComponent component, Graphics g, int width, int height) {
        // backgroundImage is not used; the area is always a plain fill.
        g.setColor(currentTheme.backgroundColor);
        g.fillRect(0, 0, width, height);
    }

    public static Color getBackgroundColor() {
        return currentTheme.backgroundColor;
    }

    public static Color getIconColor() {
        return currentTheme.iconColor;
    }

    public static Color getEditBackground() {
        return Color.WHITE;
    }

    public static Color getNonEditBackground() {
        // A new Color on every call, so compare these colours with equals, not ==.
        return new Color(0xF5F5F5);
    }

    public static Color getBorderColor() {
        return new Color(0xCCCCCC);
    }

    public static Color getLabelColor() {
        return new Color(0x666666);
    }

    public static Color getSelectionColor() {
        return new Color(0x3D7BC8);
    }

    public static Color getSelectionTextColor() {
        return Color.WHITE;
    }

    public static Color getCellLostFocusColor() {
        return new Color(0xD5D9DE);
    }

    public static Color getErrorColor() {
        return new Color(0xD0021B);
    }

    public static Color getNotesCopyColor() {
        return new Color(0x3D7BC8);
    }

    public static Color getButtonFocusedColor() {
        return new Color(0xE3ECF7);
    }
}
