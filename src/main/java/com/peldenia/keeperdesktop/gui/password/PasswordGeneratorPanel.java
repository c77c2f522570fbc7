/*
 * A password-generator control made of a length slider, a label showing the chosen length, and
 * three toggle checkboxes. Any change to the slider or a checkbox publishes a
 * GeneratePasswordEvent on the calling thread through GlobalEventBus. The event carries the length
 * and the flags in the order symbol, digit, alpha. passwordLength holds the current slider value
 * and is read by every event sender. A nested BasicSliderUI subclass paints a bevelled groove and
 * a white rounded thumb.
 */
package com.peldenia.keeperdesktop.gui.password;

import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.gui.event.GeneratePasswordEvent;
import com.peldenia.keeperdesktop.gui.fields.CustomCheckBox;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class PasswordGeneratorPanel extends Box {

    private JSlider slider;

    /**
     * Mirrors the slider value. It is written only by the slider listener and read whenever an
     * event is built.
     */
    int passwordLength;
    /**
     * The literal 16 here must match passwordLength and the slider's initial value in the
     * constructor, or the label shows the wrong number until the first change. The length is
     * substituted for "XXX" in the translated text.
     */
    JLabel statusLabel = UITools.newJLabel(Translation.get("character_length").replace("XXX", String.valueOf(16)));
    private CustomCheckBox customCheckboxAlpha;
    private CustomCheckBox customCheckboxDigit;
    private CustomCheckBox customCheckboxSymbol;

    private JLabel jlabelAlpha;
    private JLabel jlabelDigit;
    private JLabel jlabelSymbol;

    public PasswordGeneratorPanel() {
        super(BoxLayout.Y_AXIS);

        setMaximumSize(new Dimension(500, 300));
        passwordLength = 16;


        Box boxLabel = Box.createHorizontalBox();

        JLabel emptyLabel = UITools.newJLabel();
        emptyLabel.setBorder(new EmptyBorder(0, 13, 0, 0));
        boxLabel.add(emptyLabel);
        boxLabel.add(statusLabel);
        add(UITools.left(boxLabel));

        slider = UITools.newJSlider();
        // Lengths run from 8 to 51 inclusive.
        slider.setMinimum(8);
        slider.setMaximum(51);
        slider.setValue(16);
        slider.setOpaque(false);
        slider.setUI(new PasswordSliderUI(slider));
        add(slider);
        add(UITools.createVerticalStrut(1));

        Box boxCheckboxes = Box.createHorizontalBox();
        customCheckboxAlpha = new CustomCheckBox();
        customCheckboxDigit = new CustomCheckBox();
        customCheckboxSymbol = new CustomCheckBox();

        customCheckboxAlpha.setFont(Fonts.getDEFAULT());
        customCheckboxDigit.setFont(Fonts.getDEFAULT());
        customCheckboxSymbol.setFont(Fonts.getDEFAULT());

        // All three character classes start enabled.
        customCheckboxAlpha.setChecked(true);
        customCheckboxDigit.setChecked(true);
        customCheckboxSymbol.setChecked(true);

        jlabelAlpha = UITools.newJLabel();
        jlabelDigit = UITools.newJLabel();
        jlabelSymbol = UITools.newJLabel();
        JLabel emptyLabel2 = UITools.newJLabel();

        emptyLabel2.setBorder(new EmptyBorder(0, 5, 0, 0));

        boxCheckboxes.add(emptyLabel2);
        boxCheckboxes.add(UITools.createHorizontalStrut(7));
        boxCheckboxes.add(customCheckboxAlpha);
        boxCheckboxes.add(UITools.createHorizontalStrut(2));

        boxCheckboxes.add(jlabelAlpha);
        boxCheckboxes.add(UITools.createHorizontalStrut(10));

        boxCheckboxes.add(customCheckboxDigit);
        boxCheckboxes.add(UITools.createHorizontalStrut(2));

        boxCheckboxes.add(jlabelDigit);
        boxCheckboxes.add(UITools.createHorizontalStrut(10));

        boxCheckboxes.add(customCheckboxSymbol);
        boxCheckboxes.add(UITools.createHorizontalStrut(2));

        boxCheckboxes.add(jlabelSymbol);

        add(UITools.left(boxCheckboxes));

        setupListeners();
    }

    /**
     * The three checkbox captions are given text only here, so this must run before they show
     * anything. Only the "A-Z" caption goes through Translation; "0-9" and "Sym" are fixed.
     */
    public void refreshWindowColorsAndLanguage() {
        statusLabel.setText(Translation.get("character_length").replace("XXX", String.valueOf(passwordLength)));
        jlabelAlpha.setText(Translation.get("A-Z"));
        jlabelDigit.setText("0-9");
        jlabelSymbol.setText("Sym");
        statusLabel.setForeground(Theme.getLabelColor());
        jlabelAlpha.setForeground(Theme.getLabelColor());
        jlabelDigit.setForeground(Theme.getLabelColor());
        jlabelSymbol.setForeground(Theme.getLabelColor());
}

    /**
     * Publishes an event built from the current state without changing that state, for example to
     * regenerate on demand.
     */
    public void GeneratePassword() {
        GlobalEventBus.sendEventOnCurrentThread(new GeneratePasswordEvent(passwordLength, customCheckboxSymbol.isChecked(),
                customCheckboxDigit.isChecked(), customCheckboxAlpha.isChecked()));

    }

    private void setupListeners() {
        slider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // JSlider fires change events for every value it passes through while dragging, so
                // dragging from 16 to 20 sends an event for 17, 18, 19 and 20.
                passwordLength = ((JSlider) e.getSource()).getValue();
                statusLabel.setText(Translation.get("character_length").replace("XXX", String.valueOf(((JSlider) e.getSource()).getValue())));
                GlobalEventBus.sendEventOnCurrentThread(new GeneratePasswordEvent(passwordLength, customCheckboxSymbol.isChecked(),
                        customCheckboxDigit.isChecked(), customCheckboxAlpha.isChecked()));

            }
        });

        // Each click toggles its checkbox and regenerates the password
        customCheckboxAlpha.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The checked state is flipped by hand and then refreshed so the box repaints
                // before the event reads isChecked. Nothing stops all three boxes from being
                // cleared; the event then carries three false flags.
                customCheckboxAlpha.setChecked(!customCheckboxAlpha.isChecked());
                customCheckboxAlpha.refresh();
                GlobalEventBus.sendEventOnCurrentThread(new GeneratePasswordEvent(passwordLength, customCheckboxSymbol.isChecked(),
                        customCheckboxDigit.isChecked(), customCheckboxAlpha.isChecked()));
            }
        });

        customCheckboxDigit.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                customCheckboxDigit.setChecked(!customCheckboxDigit.isChecked());
                customCheckboxDigit.refresh();
                GlobalEventBus.sendEventOnCurrentThread(new GeneratePasswordEvent(passwordLength, customCheckboxSymbol.isChecked(),
                        customCheckboxDigit.isChecked(), customCheckboxAlpha.isChecked()));
            }
        });

        customCheckboxSymbol.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                customCheckboxSymbol.setChecked(!customCheckboxSymbol.isChecked());
                customCheckboxSymbol.refresh();
                GlobalEventBus.sendEventOnCurrentThread(new GeneratePasswordEvent(passwordLength, customCheckboxSymbol.isChecked(),
                        customCheckboxDigit.isChecked(), customCheckboxAlpha.isChecked()));
            }
        });
    }

    /**
     * Custom look for the length slider. It replaces the track, thumb and focus painting of
     * BasicSliderUI.
     */
    private static class PasswordSliderUI extends BasicSliderUI {

        public PasswordSliderUI(JSlider slider) {
            super(slider);
        }

        @Override
        public void paintTrack(Graphics g) {
            Rectangle trackBounds = trackRect;

            // Centres a four-pixel-high groove in the track. For example, a track height of 20
            // gives cy 8, so rows 8 to 11 of the track are drawn.
            int cy = (trackBounds.height / 2) - 2;
            int cw = trackBounds.width;

            g.translate(trackBounds.x, trackBounds.y + cy);

            // Shadow on the top and left and highlight on the bottom and right give a sunken
            // bevel, with a black inner line on row 1.
            g.setColor(getShadowColor());
            g.drawLine(0, 0, cw - 1, 0);
            g.drawLine(0, 1, 0, 2);
            g.setColor(getHighlightColor());
            g.drawLine(0, 3, cw, 3);
            g.drawLine(cw, 0, cw, 3);
            g.setColor(Color.black);
            g.drawLine(1, 1, cw - 2, 1);

            // Undoes the earlier translate so that later painting on the same Graphics uses the
            // slider's own coordinates.
            g.translate(-trackBounds.x, -(trackBounds.y + cy));
        }

        @Override
        protected Dimension getThumbSize() {
            // A fixed 19 by 28 thumb, which also sets the thumb rectangle used in paintThumb.
            return new Dimension(19, 28);
        }

        /**
         * Left empty so that no focus rectangle is drawn around the slider.
         */
        @Override
        public void paintFocus(Graphics g) {
        }

        @Override
        public void paintThumb(Graphics g) {
            Rectangle thumbBounds = thumbRect;
            int tw = thumbBounds.width;
            int th = thumbBounds.height;

            g.translate(thumbBounds.x, thumbBounds.y);

            Graphics2D g2 = (Graphics2D) g;
            Paint gp = null;

            int bubbleSize = 20;
            // Both ends of this gradient are white, so the fill is solid. The body is inset 5
            // pixels top and bottom: with th 28, it spans y 5 to 23.
            gp = new GradientPaint(0, 0, Color.WHITE, 0, th, Color.WHITE);
            g2.setPaint(gp);
            g2.fillRoundRect(0, 5, tw - 1, th - 10, bubbleSize, bubbleSize);

            // The outline fades from black at the top of the thumb to white at its bottom.
            gp = new GradientPaint(0, 0, Color.BLACK, 0, th, Color.WHITE);
            g2.setPaint(gp);
            g2.drawRoundRect(0, 5, tw - 1, th - 10, bubbleSize, bubbleSize);
        }
    }

}
