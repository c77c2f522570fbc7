/*
 * A modal, non-resizable dialog owned by the main frame that stacks a title, a width-limited HTML
 * message, a browser-download picture and a download message vertically, then sizes itself to fit
 * that content.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FastFillPanel extends JDialog {

    public FastFillPanel() {
        super(MainFrame.getInstance(), "", true); // modal
        setResizable(false);
        setupUI();
    }

    private void setupUI() { 
        JPanel panel = UITools.getVerticalPanel();
        panel.setBorder(UITools.createBorder(20, 20, 20, 20) );

        JLabel title = UITools.newJLabel(UITools.html("newsite_fastfill_download"));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        
        // The div's pixel width is passed through Global.scale, so the HTML label wraps its text
        // at that scaled width instead of widening the dialog to one long line.
        JLabel message = UITools.newJLabel(UITools.html("newsite_fastfill_download", "<div style=\"width:" + Global.scale(400) + "px\">this is a test, this is only a test " , " of the emergency broadcasting system</div>"));
        message.setHorizontalAlignment(SwingConstants.CENTER);
        
        JLabel picture = new JLabel(Icons.getBrowserDownload());
        
        JLabel dowloadMessage = UITools.newJLabel(UITools.html("newsite_fastfill_download"));
        dowloadMessage.setHorizontalAlignment(SwingConstants.CENTER);
        
        panel.add(UITools.box(title));
        panel.add(UITools.createVerticalStrut(10));
        panel.add(UITools.box(message));
        panel.add(UITools.box(picture));
        panel.add(UITools.box(dowloadMessage));
        

        add(panel);

        refreshWindowsAndColors();
    }

    private void refreshWindowsAndColors() {
        // pack sizes the dialog to its children's preferred sizes; it must run after the panel is
        // added, and since setResizable(false) the user cannot change that size afterwards.
        pack();
    }    
}
