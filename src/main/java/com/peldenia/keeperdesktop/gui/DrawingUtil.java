/*
 * Paints rounded-rectangle backgrounds onto a caller's Graphics2D: a solid fill with a fixed
 * light-grey outline, or a vertical gradient with an optional outline. Both turn on antialiasing
 * and leave the changed hint, paint and stroke on the graphics passed in.
 */
package com.peldenia.keeperdesktop.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class DrawingUtil {

    public static void drawRoundedBorder(Graphics2D g2d, int width, int height, Color backgroundColor, int arcSize) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(backgroundColor);
        // Sizes are cut by one so the one-pixel outline drawn on the same shape stays inside the
        // bounds.
        g2d.fillRoundRect(0, 0, width - 1, height - 1, arcSize, arcSize);
        g2d.setColor(new Color(0xcc, 0xcc, 0xcc));
        g2d.setStroke(new BasicStroke(1));
        g2d.drawRoundRect(0, 0, width - 1, height - 1, arcSize, arcSize);
    }

    public static void drawRoundedRectangleWithGradient(Graphics2D g2, int width, int height, int arcSize, Color gradientTopColor, Color gradientBottomColor, Color borderColor) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Colors stay solid above y=3 and below height-3.
        g2.setPaint(new GradientPaint(0, 3, gradientTopColor, 0, height - 3, gradientBottomColor));
        g2.fillRoundRect(0, 0, width - 1, height - 1, arcSize, arcSize);
        g2.setColor(borderColor);
        g2.setStroke(new BasicStroke(1));
        if (borderColor != null) {
            g2.drawRoundRect(0, 0, width - 1, height - 1, arcSize, arcSize);
        }
    }
}
