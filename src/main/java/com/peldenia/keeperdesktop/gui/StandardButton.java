/*
 * Draws a button entirely by itself and keeps its label and tooltip as untranslated keys.
 * Depending on the rounded and standardBorder flags, paintComponent draws a gradient rounded
 * rectangle, a one-pixel outline over the background, or no backdrop, then paints the icon and
 * text centred inside the border insets. The constructors chain into the no-argument one and
 * mostly into the icon constructor, which sets vertical padding through setHeight.
 * refreshWindowColorsAndLanguage translates the stored keys into text and tooltip. Each state's
 * colours can be replaced through the four colour setters.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

public class StandardButton extends JButton {

    private boolean rounded;
    private boolean standardBorder;
    private String untranslatedLabel;
    private String untranslatedPressedLabel;
    private boolean showAsDisabled;
    private String toolTip;

    public StandardButton() {
        this(false);
        standardBorder = true;
    }

    /**
     * standardBorder is false here, so paintComponent paints no backdrop of its own and draws only
     * the icon and text over the supplied border.
     */
    public StandardButton(Border borderToDraw) {
        this(false);
        standardBorder = false;
        setBorder(borderToDraw);
    }

    public StandardButton(boolean rounded) {
        this.rounded = rounded;
        setRolloverEnabled(true);
        setFont(Fonts.getBUTTON_TEXT());
        setCursor(Global.handCursor);
        setContentAreaFilled(false);
        if (rounded) {
            setBorderPainted(false);
        }
    }

    /**
     * rounded is assigned after the chained constructors finish, so it only affects later
     * painting.
     */
    public StandardButton(boolean rounded, String untranslatedLabel, String untranslatedToolTip) {
        this(null, untranslatedLabel, untranslatedToolTip, true, null);
        this.rounded = rounded;
    }

    public StandardButton(Icon buttonIcon, String untranslatedLabel, String untranslatedToolTip) {
        this(buttonIcon, untranslatedLabel, untranslatedToolTip, true, null, 36);
    }

    public StandardButton(boolean rounded, String untranslatedLabel, String untranslatedToolTip, ActionListener actionListener) {
        this(null, untranslatedLabel, untranslatedToolTip, true, actionListener);
        this.rounded = rounded;
    }

    /**
     * minWidth is scaled with Global.scale before it is compared, and it can only widen the
     * preferred size: a preferred width of 80 and a scaled minimum of 120 give 120, while 150
     * stays 150.
     */
    public StandardButton(boolean rounded, boolean standardBorder, String untranslatedLabel, String untranslatedToolTip, int minWidth, ActionListener actionListener, int buttonHeight) {
        this(rounded, standardBorder, untranslatedLabel, untranslatedToolTip, actionListener, buttonHeight);
        Dimension d = getPreferredSize();
        minWidth = Global.scale(minWidth);
        if (d.width < minWidth) {
            d.width = minWidth;
            setPreferredSize(d);
        }
    }

    /**
     * Unlike the icon constructor, this one shows the translated label at once instead of waiting
     * for refreshWindowColorsAndLanguage.
     */
    public StandardButton(boolean rounded, boolean standardBorder, String untranslatedLabel, String untranslatedToolTip, ActionListener actionListener, int buttonHeight) {
        this(null, untranslatedLabel, untranslatedToolTip, standardBorder, actionListener, buttonHeight);
        setText(Translation.get(untranslatedLabel));
        this.rounded = rounded;
    }

    public StandardButton(boolean rounded, String untranslatedLabel, String untranslatedToolTip, ActionListener actionListener, int buttonHeight) {
        this(null, untranslatedLabel, untranslatedToolTip, true, actionListener, buttonHeight);
        this.rounded = rounded;
    }

    public StandardButton(Icon buttonIcon, String untranslatedLabel, String untranslatedToolTip, ActionListener actionListener) {
        this(buttonIcon, untranslatedLabel, untranslatedToolTip, true, actionListener, 36);
    }

    public StandardButton(Icon buttonIcon, String untranslatedLabel, String untranslatedToolTip, boolean standardBorder, ActionListener actionListener) {
        this(buttonIcon, untranslatedLabel, untranslatedToolTip, standardBorder, actionListener, 36);
    }

    /**
     * The label key and tooltip key are only stored here, and setText is not called, so no text
     * shows until refreshWindowColorsAndLanguage or setText runs.
     */
    public StandardButton(Icon buttonIcon, String untranslatedLabel, String untranslatedToolTip, boolean standardBorder, ActionListener actionListener, int buttonHeight) {
        this();
        this.standardBorder = standardBorder;
        this.untranslatedLabel = untranslatedLabel;
        toolTip = untranslatedToolTip;
        if (buttonIcon != null) {
            setIcon(buttonIcon);
        }
        if (actionListener != null) {
            addActionListener(actionListener);
        }

        setHeight(buttonHeight);
    }


    /**
     * Sets the border so the content sits vertically centred in buttonHeight, with 10 on each
     * side. The taller of the font height and the icon height is divided by Global.getScaling and
     * rounded half up. For buttonHeight 36 and a content height of 16, top is (36-16-1)/2 = 9 and
     * bot is 11. If the content is taller than buttonHeight, both paddings become 0.
     */
    public void setHeight(int buttonHeight) {
        int textHeight = Toolkit.getDefaultToolkit().getFontMetrics(getFont()).getHeight();
        int iconHeight = getIcon() == null ? 0 : getIcon().getIconHeight();
        int height = (int) ((Math.max(textHeight, iconHeight)/ Global.getScaling()) + 0.5f);
        int top = (buttonHeight - height - 1) / 2;
        int bot = buttonHeight - height - top;
        if (top < 0 || bot < 0) {
            top = 0;
            bot = 0;
        }
        setBorder(UITools.createBorder(top, 10, bot, 10));
    }

    /**
     * Returns this so it can be chained after construction. Blank keys are skipped, so text or a
     * tooltip set directly with a literal string is left unchanged.
     */
    public StandardButton refreshWindowColorsAndLanguage () {
        setBackground(Theme.getEditBackground());
        if (!StringUtil.isBlank(untranslatedLabel)) {
            setText(Translation.get(untranslatedLabel));
        }
        if (!StringUtil.isBlank(toolTip)) {
            setToolTipText(Translation.get(toolTip));
        }
        return this;
    }

    /**
     * The text is shown as given. untranslatedLabel stays null, so refreshWindowColorsAndLanguage
     * never overwrites it.
     */
    public StandardButton(String text) {
        this();
        setText(text);
    }

    /**
     * The text is also stored as the label key, so a later refreshWindowColorsAndLanguage replaces
     * it with Translation.get(text).
     */
    public StandardButton(String text, int width, int height) {
        this(true);
        setText(text);
        this.untranslatedLabel = text;
        UITools.setSize(this, width, height);
    }

    // colors for border and gradient painting
    protected Color normalBorderColor = new Color(0x99, 0x99, 0x99);
    protected Color normalGradientTop = Color.WHITE;
    protected Color normalGradientBottom = new Color(0xCC, 0xCC, 0xCC);
    private Color pressedBorderColor = Color.DARK_GRAY;
    private Color pressedGradientTop = new Color(0xCC, 0xCC, 0xCC);
    private Color pressedGradientBottm = Color.WHITE;
    private Color rollOverBorderColor = Color.DARK_GRAY;
    private Color rollOverGradientTop = Color.WHITE;
    private Color rollOverGradientBottom = new Color(0xF7, 0xF7, 0xF7);
    protected Color disabledBorderColor = new Color(0xE5, 0xE5, 0xE5);
    protected Color disabledGradientTop = Color.WHITE;
    protected Color disabledGradientBottom = new Color(0xCC, 0xCC, 0xCC);

    /**
     * Each setter replaces only the non-null arguments, so passing null keeps that colour as it
     * was.
     */
    public void setDisabledColors(Color border, Color top, Color bottom) {
        if (border != null) {
            disabledBorderColor = border;
        }
        if (top != null) {
            disabledGradientTop = top;
        }
        if (bottom != null) {
            disabledGradientBottom = bottom;
        }
    }

    public void setNormalColors(Color border, Color top, Color bottom) {
        if (border != null) {
            normalBorderColor = border;
        }
        if (top != null) {
            normalGradientTop = top;
        }
        if (bottom != null) {
            normalGradientBottom = bottom;
        }
    }

    public void setRollOverColors(Color border, Color top, Color bottom) {
        if (border != null) {
            rollOverBorderColor = border;
        }
        if (top != null) {
            rollOverGradientTop = top;
        }
        if (bottom != null) {
            rollOverGradientBottom = bottom;
        }
    }

    public void setPressedColors(Color border, Color top, Color bottom) {
        if (border != null) {
            pressedBorderColor = border;
        }
        if (top != null) {
            pressedGradientTop = top;
        }
        if (bottom != null) {
            pressedGradientBottm = bottom;
        }
    }

    /**
     * super.paintComponent is not called, so everything visible, including the backdrop, the icon
     * and the text, is painted here.
     */
    @Override
    protected void paintComponent(Graphics g) {
        Rectangle bounds = getBounds();

        if (rounded) {
            Color borderColor;
            Color gradientTop;
            Color gradientBottom;
            ButtonModel buttonModel = getModel();
            // The checks run in priority order: pressed, then really disabled, then rollover or
            // focus, then showAsDisabled. A showAsDisabled button therefore still shows the
            // rollover colours while hovered or focused.
            if (buttonModel.isPressed()) {
                borderColor = pressedBorderColor;
                gradientTop = pressedGradientTop;
                gradientBottom = pressedGradientBottm;
            } else if (!buttonModel.isEnabled()) {
                borderColor = disabledBorderColor;
                gradientTop = disabledGradientTop;
                gradientBottom = disabledGradientBottom;
            } else if (buttonModel.isRollover() || hasFocus()) {
                borderColor = rollOverBorderColor;
                gradientTop = rollOverGradientTop;
                gradientBottom = rollOverGradientBottom;
            } else if (showAsDisabled){
                borderColor = disabledBorderColor;
                gradientTop = disabledGradientTop;
                gradientBottom = disabledGradientBottom;
            } else {
                borderColor = normalBorderColor;
                gradientTop = normalGradientTop;
                gradientBottom = normalGradientBottom;
            }

            // The value 8 is passed to the drawing helper together with the full component width
            // and height.
            DrawingUtil.drawRoundedRectangleWithGradient((Graphics2D) g, bounds.width, bounds.height, 8,
                    gradientTop, gradientBottom, borderColor);
        } else if (standardBorder) {
            Color borderColor;
            ButtonModel buttonModel = getModel();
            // This branch ignores focus for the border colour, and showAsDisabled counts the same
            // as really disabled.
            if (buttonModel.isPressed()) {
                borderColor = pressedBorderColor;
            } else if (!buttonModel.isEnabled() || showAsDisabled) {
                borderColor = disabledBorderColor;
            } else if (buttonModel.isRollover()) {
                borderColor = rollOverBorderColor;
            } else {
                borderColor = normalBorderColor;
            }

            // When the border is painted, the outline takes the outer pixel ring and the
            // background fills the inside. Otherwise the background covers the whole area.
            if (isBorderPainted()) {
                g.setColor(borderColor);
                g.drawRect(0, 0, bounds.width-1, bounds.height-1);
                g.setColor(getBackground());
                g.fillRect(1, 1, bounds.width-2, bounds.height-2);
            } else {
                g.setColor(getBackground());
                g.fillRect(0, 0, bounds.width, bounds.height);
            }

            // The background was already used by the fill above, so this focus colour shows only
            // on a later paint.
            if (isFocusable()) {
                if (hasFocus()) {
                    setBackground(Theme.getButtonFocusedColor());
                } else {
                    setBackground(Theme.getEditBackground());
                }
            }
        }


        // The insets fall back to zero when there is no border, or when reading them throws, in
        // which case the error is logged.
        Insets inset = new Insets(0,0,0,0);
        if (getBorder() != null) {
            try {
                inset = getBorder().getBorderInsets(this);
            } catch (Exception e) {
                Logger.log(StandardButton.class, e);
            }
        }
        int dataHeight = bounds.height - inset.top - inset.bottom;

        int x = inset.left;

        // Icon example: with bounds height 36, insets 9 and 11, and an icon 16 high, dataHeight is
        // 16 and the icon's top is 9.
        if (getIcon() != null) { // center the icon vertically
            getIcon().paintIcon(this, g, x, inset.top + (dataHeight-getIcon().getIconHeight())/2);
        }

        g.setColor(isEnabled() && !showAsDisabled ? Color.BLACK : Color.GRAY);

        // vcenter is half the spare vertical room. It is subtracted from the bottom-based baseline
        // at the end of this method.
        int vcenter = (dataHeight - g.getFontMetrics().getHeight())/2;
        int iconWidth = getIcon() == null ? 0 : getIcon().getIconWidth();
        // The icon and text are centred together in the width left between the insets. When the
        // text is too wide the offset is clamped to 0, so the text starts just right of the icon
        // and is cut off on the right.
        int hcenter = (getWidth() - x - inset.right - iconWidth - g.getFontMetrics().stringWidth(getText()))/2;
        if (hcenter < 0) {
            hcenter = 0;
        }

        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        String text = getText();
        ButtonModel buttonModel = getModel();
        // The pressed label is drawn only while pressed and only if it is set. Its position still
        // comes from the width of getText().
        if (buttonModel.isPressed() && !StringUtil.isBlank(untranslatedPressedLabel)) {
            text = Translation.get(untranslatedPressedLabel);
        }
        // Baseline example: with height 36, bottom inset 11, descent 4 and vcenter 0, the text is
        // drawn at y = 21.
        g.drawString(text, hcenter+x+iconWidth, bounds.height-inset.bottom-g.getFontMetrics().getDescent()-vcenter);
    }


    public String getUntranslatedLabel() {
        return untranslatedLabel;
    }

    public void setUntranslatedLabel(String untranslatedLabel) {
        this.untranslatedLabel = untranslatedLabel;
    }

    /**
     * The pressed key is translated at each paint, not stored as text.
     */
    public void setUntranslatedPressedLabel(String untranslatedPressedLabel) { this.untranslatedPressedLabel = untranslatedPressedLabel; }

    public boolean getShowAsDisabled() { return showAsDisabled; }

    /**
     * Only the colours and the text grey change. The button stays enabled and still fires actions.
     */
    public void setShowAsDisabled(boolean show) { showAsDisabled = show; }
}
