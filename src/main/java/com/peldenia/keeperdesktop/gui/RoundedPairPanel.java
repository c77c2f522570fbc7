/*
 * Transparent Swing panel that stacks two components north and south in a BorderLayout and paints
 * a white rounded box with a grey outline behind them. It also draws a grey divider in the gap
 * between them. Painting reads the stored pair and the children's current bounds.
 */
package com.peldenia.keeperdesktop.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class RoundedPairPanel extends JPanel {

    private static final Color DEFAULT_COLOR = new Color(214, 214, 214);

    private JComponent top;
    private JComponent bottom;

    public RoundedPairPanel(JComponent top, JComponent bottom) {
        this();

        setPair(top, bottom);
    }
    
    /**
     * Clears earlier children first, so repeated calls replace the pair rather than adding more.
     */
    public void setPair(JComponent top, JComponent bottom) {
        if (getComponentCount() > 0) {
            removeAll();
        }
        
        this.top = top;
        this.bottom = bottom;
        
        add(top, BorderLayout.NORTH);
        add(bottom, BorderLayout.SOUTH);
    }

    public RoundedPairPanel() {
        // Non-opaque so the parent's background shows outside the rounded corners.
        setOpaque(false);
        setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));

        setLayout(new BorderLayout(3, 3));
    }
    
    protected void paintComponent(Graphics g) {
        Rectangle bounds = getBounds();
        
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        g.setColor(Color.WHITE);
        // Width and height minus one keep the outline's right and bottom edges inside the
        // component.
        g.fillRoundRect(0, 0, bounds.width - 1, bounds.height - 1, 8, 8);
        
        g.setColor(DEFAULT_COLOR);
        g.drawRoundRect(0, 0, bounds.width - 1, bounds.height - 1, 8, 8);

        if (top != null && bottom != null) {
            // Midpoint between the top's lower edge and the bottom's upper edge, e.g. top at y 3
            // with height 20 and bottom at y 26 gives (20 + 3 + 26) / 2 = 24.
            int lineY = (top.getBounds().height + top.getBounds().y + bottom.getBounds().y) / 2;

            g.drawLine(0, lineY, bounds.width - 1, lineY);
        }
        
        // Called last; because the panel is non-opaque it fills no background over the box drawn
        // above.
        super.paintComponent(g);
    }
}
