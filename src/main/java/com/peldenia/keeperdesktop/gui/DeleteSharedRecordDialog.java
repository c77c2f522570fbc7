/*
 * Asks the user, in a blocking modal dialog, how to delete a shared record. The dialog shows an
 * alert icon and two red buttons: one removes the record from this record only, the other removes
 * it from everywhere. showDialog builds the dialog from five GridBagLayout panels placed in the
 * BorderLayout regions, using empty labels with padding as spacers. It then waits until the dialog
 * is hidden. A button press stores its choice before hiding the dialog. Closing the window without
 * pressing a button yields CANCELED.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.util.Translation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DeleteSharedRecordDialog {

    public static Result showDialog() {
        final String title = Translation.get("Confirm");
        // The true flag makes the dialog modal, so setVisible(true) below blocks until a button
        // hides it or the user closes it.
        final JDialog dialog = new JDialog(MainFrame.getInstance(), title, true);

        final JLabel alertLabel = UITools.newJLabel(Icons.getAlerticon());
        final JLabel emptyLabel = UITools.newJLabel("");
        emptyLabel.setBorder(new EmptyBorder(0,20,0,0));
        final JLabel rightEmpty = UITools.newJLabel("");
        rightEmpty.setBorder(new EmptyBorder(20,0,0,0));
        final JLabel bottomLabel = UITools.newJLabel("");
        bottomLabel.setBorder(new EmptyBorder(0,0,20,0));
        alertLabel.setBorder(new EmptyBorder(0,0,5,5));

        final JPanel leftPanel = new JPanel(new GridBagLayout());
        final JPanel topPanel = new JPanel(new GridBagLayout());
        final JPanel rightPanel = new JPanel(new GridBagLayout());
        final JPanel bottomPanel = new JPanel(new GridBagLayout());
        final JPanel eastPanel = new JPanel(new GridBagLayout());

        final GridBagConstraints cons = new GridBagConstraints();
        cons.gridx = 0;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.anchor = GridBagConstraints.CENTER;
        cons.weightx = 1.0;
        cons.weighty = 1.0;
        cons.insets.right = 20;

        final GridBagConstraints imagelbl = new GridBagConstraints();
        cons.gridx = 1;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.anchor = GridBagConstraints.WEST;
        cons.weightx = 1.0;
        cons.weighty = 1.0;
        cons.insets.right = 20;


        final RedRoundedButton removeFromRecordButton = new RedRoundedButton(Translation.get("removed_from_record"));
        // A one-element array lets the anonymous listeners record the choice, since they can only
        // capture effectively final locals.
        final Result[] resultHolder = new Result[1];
        removeFromRecordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resultHolder[0] = Result.REMOVE_FROM_RECORD;
                // Hiding the modal dialog releases the blocked setVisible(true) call, which lets
                // showDialog read resultHolder.
                dialog.setVisible(false);
            }
        });
        rightPanel.add(removeFromRecordButton, cons);
        final RedRoundedButton removeFromAllButton = new RedRoundedButton(Translation.get("remove_from_all"));
        removeFromAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resultHolder[0] = Result.REMOVE_FROM_ALL;
                dialog.setVisible(false);
            }
        });
        rightPanel.add(emptyLabel, cons);
        rightPanel.add(removeFromAllButton, cons);

        eastPanel.add(emptyLabel, cons);
        bottomPanel.add(bottomLabel, cons);
        leftPanel.add(emptyLabel, imagelbl);
        topPanel.add(rightEmpty, cons);
        leftPanel.add(alertLabel, cons);

        dialog.add(topPanel, BorderLayout.NORTH);
        dialog.add(leftPanel, BorderLayout.WEST);
        dialog.add(rightPanel, BorderLayout.CENTER);
        dialog.add(bottomPanel, BorderLayout.SOUTH);
        dialog.add(eastPanel, BorderLayout.EAST);

        dialog.pack();

        // Centres the dialog over the main frame.
        dialog.setLocationRelativeTo(MainFrame.getInstance());

        dialog.setResizable(false);
        dialog.setVisible(true);

        // Nothing was stored when the window was closed without a button press, so that case maps
        // to CANCELED.
        if (resultHolder[0] == null) {
            return Result.CANCELED;
        }
        return resultHolder[0];
    }


    /**
     * Possible outcomes of showDialog. CANCELED is returned whenever neither button was pressed.
     */
    public enum Result {
        REMOVE_FROM_RECORD,
        REMOVE_FROM_ALL,
        CANCELED
    }



    /**
     * Draws itself as a rounded red gradient with white text instead of the look-and-feel's button
     * background.
     */
    static class RedRoundedButton extends JButton {
        public RedRoundedButton(String text) {
            super(text);
            // The look-and-feel border and fill are turned off so that only the custom painting
            // shows.
            this.setBorderPainted(false);
            this.setContentAreaFilled(false);

            this.setBorder(new EmptyBorder(3, 3, 3, 3));
            this.setFont(Fonts.getDEFAULT());

            this.setForeground(Color.WHITE);
            this.setBorder(new EmptyBorder(3, 6, 3, 6));
        }

        protected void paintComponent(Graphics g) {
            Rectangle bounds = this.getBounds();
            Graphics2D g2 = (Graphics2D) g;
            ButtonModel buttonModel = this.getModel();

            Color borderColor = new Color(156, 7, 153);
            Color gradientStart = new Color(212, 78, 73);
            Color gradientEnd = new Color(137, 8, 0);
            // While pressed, the two gradient colours swap, so the button looks inverted as visual
            // feedback.
            if (buttonModel.isPressed()) {
                Color temp = gradientStart;
                gradientStart = gradientEnd;
                gradientEnd = temp;
            }

            // Paints over the button's full width and height with a corner value of 8 before the
            // label is drawn.
            DrawingUtil.drawRoundedRectangleWithGradient(
                    g2, bounds.width, bounds.height, 8, gradientStart, gradientEnd, borderColor
            );

            // Called last so the white text is drawn on top of the gradient.
            super.paintComponent(g);
        }

    }

}
