/*
 * Shows a small, borderless, non-modal dialog over the main frame with a success icon above a
 * centred message, then hides it after a set number of seconds. show sets the text, re-sizes and
 * displays the dialog, and starts a SwingWorker that waits out displaySeconds in the background
 * before hiding it. setBorder changes the padding of the inner box rather than the dialog itself.
 */
package com.peldenia.keeperdesktop.gui;

import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.border.Border;

import org.jdesktop.swingworker.SwingWorker;

public class NotificationPanelWithTimeout extends JDialog {

    private int displaySeconds;
    private final JLabel messageLabel;
    private Box box;

    public NotificationPanelWithTimeout(int displaySeconds) {
        super(MainFrame.getInstance(), false);
        // The dialog never takes keyboard focus, so typing in the main frame is not interrupted.
        this.setFocusableWindowState(false);
        this.messageLabel = UITools.newJLabel("");
        this.displaySeconds = displaySeconds;
        this.setUndecorated(true);
        box = Box.createVerticalBox();

        Box icon = Box.createHorizontalBox();
        icon.add(Box.createHorizontalGlue());
        icon.add(UITools.newJLabel(Icons.getSuccessicon()));
        icon.add(Box.createHorizontalGlue());
        box.add(icon);

        Box message = Box.createHorizontalBox();
        message.add(Box.createHorizontalGlue());
        message.add(messageLabel);
        message.add(Box.createHorizontalGlue());
        box.add(message);

        this.add(box);
        box.setBorder(UITools.createBorder(10, 10, 10, 10));

        this.pack();
        this.setLocationRelativeTo(MainFrame.getInstance());
    }

    @Override
    public void paintComponents(Graphics g) {
    }

    public void setBorder(Border b) {
        box.setBorder(b);
    }

    public void show(String message) {
        this.messageLabel.setText(message);
        // Packing again after the text is set lets the dialog grow or shrink to fit the new
        // message.
        this.pack();
        this.setVisible(true);
        final long startTime = System.currentTimeMillis();
        SwingWorker<Void, Void> timeoutWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The deadline is polled in one-second sleeps, so hiding happens up to about a
                // second late. For example, displaySeconds of 3 waits until startTime plus 3000
                // ms, while 0 skips the loop and hides at once. Interrupts are ignored and the
                // loop keeps waiting.
                while (System.currentTimeMillis() < startTime + (displaySeconds * 1000)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                    }
                }
                NotificationPanelWithTimeout.this.setVisible(false);
                return null;
            }
        };
        timeoutWorker.execute();
    }
}
