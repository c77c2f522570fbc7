/*
 * Shows a window owned by and centred over the main frame while a verification is pending. The
 * window holds a logo, a status message and a looping DNA animation. The animation is a GIF drawn
 * at a fixed scaled size by AnimatedResisableIcon and wrapped in AlphaImageIcon, which paints it
 * with an adjustable alpha. verificationDenied swaps in a failure message and starts a Swing timer
 * that fades the animation out over FADE_OUT_DURATION, then posts DnaFadeoutEventComplete on the
 * global event bus so listeners act only after the fade. dispose releases the logo image and
 * unregisters the window from the bus.
 */
package com.peldenia.keeperdesktop.platform;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.gui.event.DnaFadeoutEventComplete;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

public class DnaVerificationWindow extends JWindow {

    /**
     * Fade length in milliseconds; with the 50 ms timer ticks used by fadeOutImage, this gives
     * roughly 50 alpha steps.
     */
    private static final long FADE_OUT_DURATION = 2500L;

    /**
     * Logo image shown above the message; dispose flushes its image.
     */
    private ImageIcon       dnaWaitingIcon;
    private JPanel          outerPanel;
    /**
     * Text placed in the status label when the panel is built; later changes such as the failure
     * text go straight to dnaStatusLabel.
     */
    private String          message;

    private JLabel          dnaStatusLabel;
    private JPanel          dnaAnimationPanel;
    /**
     * Wrapper around the scaled animation; the fade timer lowers its alpha.
     */
    private AlphaImageIcon  dnaImageIcon;

    /**
     * Uses the general waiting text from the translation table.
     */
    public DnaVerificationWindow() {
        this(Translation.get("dna_waiting_general"));
    }

    public DnaVerificationWindow(String message) {
        super(MainFrame.getInstance());
        this.message = message;
        setBackground(Color.WHITE);
        JPanel content = (JPanel) getContentPane();
        content.setBackground(Color.white);
        // Base size 400x285 multiplied by the global scaling factor and truncated, e.g. 600x427 at
        // scaling 1.5.
        int width = (int) (400 * Global.getScaling());
        int height = (int) (285 * Global.getScaling()); 
        Point p = MainFrame.getInstance().getLocationOnScreen();
        int x = p.x;
        Rectangle r = MainFrame.getInstance().getBounds();
        // Centres horizontally only when the main frame is wider; otherwise the window keeps the
        // frame's left edge. Example at scaling 1 with a 1000 px frame at x=100: x = 100 + (1000 -
        // 400) / 2 = 400.
        if (r.width > width)
            x = x + (r.width - width) / 2;
        int y = p.y;
        // The extra 50 px lifts the window above true centre, e.g. a 700 px frame at y=50 gives y
        // = 50 + (700 - 285 - 50) / 2 = 232.
        if (r.height > height)
            y = y + (r.height - height - 50) / 2;
        setBounds(x, y, width, height);
        // getPanel also fills the icon and label fields that dispose and verificationDenied later
        // rely on.
        outerPanel = getPanel();
        content.add(outerPanel);
    }

    @Override
    public void dispose() {
        // flush frees the decoded pixel data cached for the logo image.
        if (dnaWaitingIcon != null && dnaWaitingIcon.getImage() != null) {
            dnaWaitingIcon.getImage().flush();
        }
        setVisible(false);
        // Unregistering stops the event bus from keeping a reference to the closed window.
        GlobalEventBus.unregister(this);
        this.removeAll();
        super.dispose();
    }

    /**
     * requestFocusInWindow only succeeds for a showing window, so the window is made visible
     * first.
     */
    public void showSplashScreen() {
        setVisible(true);
        outerPanel.requestFocusInWindow();
    }

    private JPanel getPanel() {
        dnaWaitingIcon = com.peldenia.keeperdesktop.gui.Icons.getDnaKeeperLogo();

        dnaStatusLabel = UITools.newJLabel(message);
        dnaStatusLabel.setFont(Fonts.getNormal16());
        dnaStatusLabel.setForeground(Color.BLACK);

        JLabel imageLabel = new JLabel(dnaWaitingIcon);

        // The GIF is loaded from the classpath relative to Global and sized to 330x105 times the
        // scaling factor.
        AnimatedResisableIcon icon = new AnimatedResisableIcon(com.peldenia.keeperdesktop.classes.Global.class
                .getResource("/images/other/dna-loop.gif"));
        int iconHeight = (int) (105 * Global.getScaling());
        int iconWidth = (int) (330 * Global.getScaling());
        icon.setSize(iconWidth, iconHeight);
        // Starting alpha 1 keeps the animation fully opaque until a fade begins.
        dnaImageIcon = new AlphaImageIcon(icon, 1f);

        dnaAnimationPanel = new JPanel();
        dnaAnimationPanel.setBackground(Color.WHITE);
        dnaAnimationPanel.add(new JLabel(dnaImageIcon));

        JPanel waitingPanel = new JPanel();
        waitingPanel.setBorder(UITools.createBorder(35, 15, 2, 15));
        waitingPanel.setLayout(new BoxLayout(waitingPanel, BoxLayout.Y_AXIS));
        waitingPanel.setBackground(Color.WHITE);

        waitingPanel.add(UITools.hcenter(imageLabel));
        waitingPanel.add(UITools.createVerticalStrut(10));
        waitingPanel.add(UITools.center(dnaStatusLabel));
        waitingPanel.add(UITools.hcenter(dnaAnimationPanel));
        waitingPanel.add(Box.createVerticalGlue());
        waitingPanel.setVisible(true);

        setFocusable(true);

        return waitingPanel;
    }

    public void setDnaAnimation() {

    }

    /**
     * Changes the message and starts the fade; the completion event is posted only after the whole
     * fade, not by this call.
     */
    public void verificationDenied() {
        dnaStatusLabel.setText(Translation.get("dna_verification_failed"));
        fadeOutImage();
    }

    /**
     * ImageIcon that draws its image at a set size instead of its natural one; a value of -1 in
     * either dimension means the natural size is used.
     */
    private class AnimatedResisableIcon extends ImageIcon {

        private int mWidth = -1;
        private int mHeight = -1;

        AnimatedResisableIcon(URL url) {
            super(url);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (getImage() != null) {
                // Passing the component as ImageObserver makes AWT repaint it as new GIF frames
                // load, which keeps the loop animating at the scaled size.
                g.drawImage(getImage(), x, y, (int)getIconWidth(), (int)getIconHeight(), c);
            }
        }

        public void setSize(int w, int h) {
            mWidth = w;
            mHeight = h;
        }

        public int getIconWidth() {
            return mWidth > -1 ? mWidth : super.getIconWidth();
        }

        public int getIconHeight() {
            return mHeight > -1 ? mHeight : super.getIconHeight();
        }
    }

    /**
     * A Swing Timer fires on the event dispatch thread, the same thread that paints the icon.
     */
    private void fadeOutImage() {
        Timer timer = new Timer(50, new ActionListener() {
            private float alpha = 1.0f;
            private long startTime = -1;

            public void actionPerformed(ActionEvent e) {
                // The first tick only records the start time and leaves alpha at 1; elapsed time
                // is measured from that tick.
                if (startTime < 0) {
                    startTime = System.currentTimeMillis();
                }
                else {
                    long time = System.currentTimeMillis();
                    long duration = time - startTime;

                    // Once the duration is reached, the timer stops itself through the event
                    // source, the completion event is posted and alpha is pinned to 0.
                    if(duration >= FADE_OUT_DURATION) {
                        startTime = -1;
                        ((Timer)e.getSource()).stop();
                        fadeoutComplete();
                        alpha = 0;
                    } else {
                        // Linear fade: after 1000 ms elapsed, alpha = 1 - 1000 / 2500 = 0.6.
                        alpha = 1F - ( (float)duration / (float)FADE_OUT_DURATION );
                    }

                    // Only stores the value; the new alpha shows the next time the icon is
                    // painted.
                    dnaImageIcon.setAlpha(alpha);
                }
            }
        });

        timer.start();
    }

    private void fadeoutComplete() {
        GlobalEventBus.sendEvent(new DnaFadeoutEventComplete());
    }

    /**
     * Icon decorator that paints any wrapped Icon at a given alpha. Size and, when the wrapped
     * icon is an ImageIcon, image, load status and observer calls are forwarded to it.
     */
    private class AlphaImageIcon extends ImageIcon {
        private static final long serialVersionUID = -6812447622306222553L;
        private Icon icon;
        private Image image;
        private float alpha;

        public AlphaImageIcon(Icon icon,float alpha) {
            this.icon = icon;
            this.alpha = alpha;
        }

        /**
         * Returns the image captured at the last paint; it is null before the first paint or when
         * the wrapped icon is not an ImageIcon.
         */
        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public void setImage(Image image) {
            if (icon instanceof ImageIcon) {
                ((ImageIcon)icon).setImage(image);
            }
        }

        @Override
        public int getImageLoadStatus() {
            if (icon instanceof ImageIcon) {
                return ((ImageIcon)icon).getImageLoadStatus();
            }
            else return 0;
        }

        @Override
        public ImageObserver getImageObserver() {
            if (icon instanceof ImageIcon) {
                return ((ImageIcon)icon).getImageObserver();
            }
            else return null;
        }

        @Override
        public void setImageObserver(ImageObserver observer) {
            if (icon instanceof ImageIcon) {
                ((ImageIcon)icon).setImageObserver(observer);
            }
        }

        public float getAlpha() {
            return alpha;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        public Icon getIcon() {
            return icon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {

            if (icon instanceof ImageIcon) {
                image = ((ImageIcon)icon).getImage();
            } else {
                image = null;
            }

            // The composite is set on a copy of the graphics context, so the caller's Graphics
            // keeps its own composite; the copy is disposed after drawing.
            Graphics2D g2 = (Graphics2D) g.create();
            // SrcAtop scaled by alpha, e.g. alpha 0.6 draws the wrapped icon at 60% opacity.
            g2.setComposite(AlphaComposite.SrcAtop.derive(getAlpha()));
            icon.paintIcon(c, g2, x, y);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            // Forwarding the size lets the label lay out using the wrapped icon's scaled
            // dimensions.
            return icon.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return icon.getIconHeight();
        }
    }
}
