/*
 * Builds a small Swing panel with a wrapped prompt, a label and a password field, then shows it in
 * a modal OK/Cancel dialog over the main frame. The constructor builds the panel once, and show()
 * then returns the typed characters or null.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/****************************************************************************************
 * A generic password dialog.  Limited functionality.
 ****************************************************************************************/
public class GenericPasswordDialog {

    private String title;
    private JPasswordField passwordField;
    private JPanel dialogPanel;

    /**
     * When tryAgain is true, only the title changes to the mismatch text; the prompt inside the
     * panel stays the same.
     */
    public GenericPasswordDialog(boolean tryAgain) {
        createDialogPanel(tryAgain);
    }

    /*******************************************************************************************
     * Show the dialog box.
     *
     * @return The entered password if the confirmation command was chosen.  Returns null
     * otherwise.
     ******************************************************************************************/
    public char[] show() {

        // Blocks until the dialog closes; closing the window counts as cancel because it returns a
        // value other than OK_OPTION.
        int result = JOptionPane.showConfirmDialog(MainFrame.getInstance(), dialogPanel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, Icons.getQuestionicon());
        if (result != JOptionPane.OK_OPTION) return null;
        // Returns a char array rather than a String, so the caller can clear it after use.
        return passwordField.getPassword();
    }

    /************************************
     * Create the UI.
     ************************************/
    private void createDialogPanel(boolean tryAgain) {

        if (tryAgain) {
            title = Translation.get("PasswordDoesNotMatch");
        } else {
            title = Translation.get("Please_enter_your_password");
        }

        String message = Translation.get("Please_enter_your_password");

        dialogPanel = new JPanel(new GridBagLayout());

        JLabel header = UITools.newJLabel(StringUtil.wrapWithFixedWidthHtml(message, 350));
        JPanel headerPanel = new JPanel(new GridLayout(1, 1));
        headerPanel.add(header);

        JLabel passwordLabel = UITools.newJLabel(Translation.get("secret2_header"));
        passwordField = new JPasswordField(20);

        GridBagConstraints cons = new GridBagConstraints();
        cons.gridx = 0;
        cons.gridy = 0;
        // The header spans both columns so it sits above the label and the field.
        cons.gridwidth = 2;
        cons.insets.bottom = 5;
        cons.anchor = GridBagConstraints.WEST;
        dialogPanel.add(headerPanel,cons);

        // gridy keeps its RELATIVE default, so each of the next two components lands in the row
        // below the header in its column.
        cons = new GridBagConstraints();
        cons.gridx = 0;
        cons.anchor = GridBagConstraints.WEST;
        dialogPanel.add(passwordLabel, cons);

        cons = new GridBagConstraints();
        cons.gridx = 1;
        cons.anchor = GridBagConstraints.WEST;
        // Leaves a 10 pixel gap between the label and the field.
        cons.insets.left = 10;
        dialogPanel.add(passwordField, cons);
    }
}
