/*
 * Shows a short message in a small borderless popup at a given screen point and hides it after a
 * set time. The constructor builds the frame and lays it out once. Each call to show sets the
 * text, resizes the popup and makes it visible. A SwingWorker then waits out displaySeconds in
 * one-second sleeps before hiding it, so the popup stays up until the first whole-second check
 * past the deadline.
 */
package com.peldenia.keeperdesktop.gui;

import java.awt.Graphics;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jdesktop.swingworker.SwingWorker;

public class CopyNotificationPanel extends JDialog {

    private float displaySeconds;
    private final JLabel messageLabel;
    private Box box;

    public CopyNotificationPanel(JComponent parent, final float displaySeconds, Point p) {
        // Owned by the main frame and non-modal, so show returns at once and the rest of the
        // window stays usable.
        super(MainFrame.getInstance(), false);
        // The popup never takes keyboard focus, so typing continues in whatever component had
        // focus before it appeared.
        setFocusableWindowState(false);
        messageLabel = UITools.newJLabel("");
        messageLabel.setFont(Fonts.getDEFAULT());

        this.displaySeconds = displaySeconds;
        setUndecorated(true);
        box = Box.createVerticalBox();

        Box message = Box.createHorizontalBox();
        message.add(Box.createHorizontalGlue());
        message.add(messageLabel);
        message.add(Box.createHorizontalGlue());
        box.add(message);

        add(box);

        box.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(
                                1,
                                1,
                                1,
                                1,
                                Theme.getBorderColor()
                        ),
                        UITools.createBorder(10, 10, 10, 10)
                )
        );
        pack();
        // The popup's top-left corner is placed at p, using the size from the pack call above.
        setLocation(p);
    }

    @Override
    public void paintComponents(Graphics g) {
    }

    public void show(final String message) {
        messageLabel.setText(message);
        // Packing again fits the window to the new text, which may be longer or shorter than the
        // last one.
        pack();
        setVisible(true);
        final long startTime = System.currentTimeMillis();
        new SwingWorker<Void, Void>() {

            protected Void doInBackground() throws Exception {
                // Example: with displaySeconds 2.5 the deadline is start + 2500 ms. The loop
                // checks before each sleep and finds the deadline not yet reached at 0, 1000 and
                // 2000 ms, so the popup hides at about 3000 ms.
                long endTime = startTime + (int) (displaySeconds * 1000);
                while (System.currentTimeMillis() < endTime) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                setVisible(false);
                return null;
            }
        }.execute();
    }
}
