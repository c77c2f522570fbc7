/*
 * Builds a modal Duo second-factor dialog over the main frame. It holds an icon, caller-supplied
 * instructions, three stacked method buttons (push, text message, voice call) and a passcode row
 * with a submit button. Callers must call setInstructionString before setup, because
 * createComponents reads the stored text when it builds the text area. They must call setup before
 * any add...ActionListener or getTextFieldTokenValue call, since the buttons and the field are
 * null until then. What each button does is left to the listeners the caller attaches; the dialog
 * only reports the typed passcode when asked.
 */
package com.peldenia.keeperdesktop.gui.view;

import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.StandardButton;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class AuthDuoDialog extends JDialog {

    /**
     * Names the three Duo methods that the stacked buttons offer.
     */
    public enum DuoButton {
        BUTTON_PUSH, BUTTON_TEXT_MESSAGE, BUTTON_VOICE_CALL
    }

    /**
     * Light grey shared by the main panel, instruction text, token panel and content pane, so the
     * text area and the nested panel match their surroundings.
     */
    private Color colorBackground = new Color(240, 240, 240);
    private String stringInstructions;

    private JPanel jPanelMain;
    private JLabel jLabelDuoIcon;
    private JTextArea jTextAreaDuoInstructions;
    private StandardButton buttonDuoPush;
    private StandardButton buttonTextMessage;
    private StandardButton buttonVoiceCall;
    private JPanel twoFactorTokenPanel;
    private PasswordField textFieldToken;
    private StandardButton buttonSubmit;

    /**
     * Modal, with an empty title and owned by the main frame; no components exist until setup
     * runs.
     */
    public AuthDuoDialog() {
        super(MainFrame.getInstance(), "", true);
    }

    public void setInstructionString(String stringInstructions) {
        this.stringInstructions = stringInstructions;
    }

    /**
     * Returns the passcode typed so far; it throws NullPointerException if called before setup,
     * while the field is still null.
     */
    public String getTextFieldTokenValue() {
        return textFieldToken.getText();
    }

    /**
     * Creation must come before layout, because layoutComponents sizes, colors and adds the
     * components that createComponents builds, and then packs the dialog.
     */
    public void setup () {
        createComponents();
        layoutComponents();
    }

    /**
     * Only creates the components. The instruction area takes the value of stringInstructions at
     * this point, so a later setInstructionString call updates only the field, not the displayed
     * text.
     */
    private void createComponents() {
        // Main Panel
        jPanelMain = UITools.getVerticalPanel();

        // Duo Auth Icon
        jLabelDuoIcon = UITools.newJLabel(Icons.getDuoIcon());

        // Instruction Text
        jTextAreaDuoInstructions = UITools.newJText(stringInstructions, 20);

        // Duo Auth Buttons
        buttonDuoPush = new StandardButton(true, "duo_push", null);
        buttonTextMessage = new StandardButton(true, "duo_text_message", null);
        buttonVoiceCall = new StandardButton(true, "duo_voice_call", null);

        // Two factor token panel
        twoFactorTokenPanel = UITools.getHorizontalPanel();
        textFieldToken = new PasswordField(null, "passcode", false, false, false, false);
        // Submit button labelled ">", sized to a 35 by 35 square in layoutTokenComponents.
        buttonSubmit = new StandardButton(true, ">", null);
    }

    /**
     * Sets the pressed-state colors and the pressed label key "sending_pause", shared by all three
     * Duo method buttons.
     */
    private void setPressedAttributes(StandardButton standardButton) {
        standardButton.setPressedColors(new Color(224, 197, 46), new Color(254, 197, 20), new Color(224, 197, 46));
        standardButton.setUntranslatedPressedLabel("sending_pause");
    }

    private void layoutComponents() {
        // All three method buttons get the same 300 by 35 preferred size so they line up in the
        // single column.
        int uniformButtonWidth = 300;
        int uniformButtonHeight = 35;
        buttonDuoPush.setPreferredSize(new Dimension(uniformButtonWidth, uniformButtonHeight));
        buttonTextMessage.setPreferredSize(new Dimension(uniformButtonWidth, uniformButtonHeight));
        buttonVoiceCall.setPreferredSize(new Dimension(uniformButtonWidth, uniformButtonHeight));
        setPressedAttributes(buttonDuoPush);
        setPressedAttributes(buttonTextMessage);
        setPressedAttributes(buttonVoiceCall);
        // Each refresh runs only after that button's pressed colors and label have been set.
        buttonDuoPush.refreshWindowColorsAndLanguage();
        buttonTextMessage.refreshWindowColorsAndLanguage();
        buttonVoiceCall.refreshWindowColorsAndLanguage();

        // Main Panel
        jPanelMain.setLayout(new GridBagLayout());
        jPanelMain.setBackground(colorBackground);

        // Duo Icon
        GridBagConstraints gridBagConstraintsIcon = new GridBagConstraints();
        // Rows 0 through 5 stack the icon, instructions, push, text message, voice call and token
        // row in one column. No gridx is set, so every cell lands in column 0.
        gridBagConstraintsIcon.gridy = 0;
        gridBagConstraintsIcon.insets.top = 35;
        gridBagConstraintsIcon.insets.bottom = 25;
        jPanelMain.add(jLabelDuoIcon, gridBagConstraintsIcon);

        // Duo Instructions
        GridBagConstraints gridBagConstraintsInstructions = new GridBagConstraints();
        gridBagConstraintsInstructions.gridy = 1;
        gridBagConstraintsInstructions.insets.bottom = 25;
        jTextAreaDuoInstructions.setBackground(colorBackground);
        jPanelMain.add(jTextAreaDuoInstructions, gridBagConstraintsInstructions);

        // Duo Push Button
        GridBagConstraints gridBagConstraintsPush = new GridBagConstraints();
        gridBagConstraintsPush.gridy = 2;
        gridBagConstraintsPush.insets.bottom = 10;
        // HORIZONTAL fill stretches the button to the column width whenever another row is wider
        // than 300 pixels.
        gridBagConstraintsPush.fill = GridBagConstraints.HORIZONTAL;
        jPanelMain.add(buttonDuoPush, gridBagConstraintsPush);

        // Text Message Button
        GridBagConstraints gridBagConstraintsSms = new GridBagConstraints();
        gridBagConstraintsSms.gridy = 3;
        gridBagConstraintsSms.insets.bottom = 10;
        gridBagConstraintsSms.fill = GridBagConstraints.HORIZONTAL;
        jPanelMain.add(buttonTextMessage, gridBagConstraintsSms);

        // Voice Call Button
        GridBagConstraints gridBagConstraintsVoice = new GridBagConstraints();
        gridBagConstraintsVoice.gridy = 4;
        gridBagConstraintsVoice.insets.bottom = 10;
        gridBagConstraintsVoice.fill = GridBagConstraints.HORIZONTAL;
        jPanelMain.add(buttonVoiceCall, gridBagConstraintsVoice);

        // 2-Factor Token Fields
        GridBagConstraints gridBagConstraintsToken = new GridBagConstraints();
        gridBagConstraintsToken.gridy = 5;
        // The 35-pixel bottom inset matches the 35-pixel top inset above the icon, framing the
        // content evenly.
        gridBagConstraintsToken.insets.bottom = 35;
        gridBagConstraintsToken.fill = GridBagConstraints.HORIZONTAL;
        // ipady adds 15 pixels to the token row's preferred height; for example, a 35-pixel row
        // becomes 50.
        gridBagConstraintsToken.ipady = 15;
        // Fills the token panel before it is added, so pack below can measure its children.
        layoutTokenComponents();

        jPanelMain.add(twoFactorTokenPanel, gridBagConstraintsToken);

        getContentPane().setBackground(colorBackground);
        add(jPanelMain);
        // pack sizes the dialog from the preferred sizes set above. It must come before
        // setLocationRelativeTo so that centering over the main frame uses the final size.
        pack();
        setLocationRelativeTo(MainFrame.getInstance());
        setResizable(false);
    }

    private void layoutTokenComponents() {
        // Layout horizontal panel
        twoFactorTokenPanel.setLayout(new GridBagLayout());
        twoFactorTokenPanel.setBackground(colorBackground);

        // TextField for Two Factor Token
        textFieldToken.setEditable(true);
        GridBagConstraints gridBagConstraintsToken = new GridBagConstraints();
        gridBagConstraintsToken.gridx = 0;
        gridBagConstraintsToken.fill = GridBagConstraints.HORIZONTAL;
        // The field has weight 1 and the submit button's constraints keep the default weight 0, so
        // all spare width goes to the field.
        gridBagConstraintsToken.weightx = 1;
        twoFactorTokenPanel.add(textFieldToken, gridBagConstraintsToken);

        buttonSubmit.setPreferredSize(new Dimension(35, 35));
        // The color setters cover the normal, roll-over and pressed states;
        // refreshWindowColorsAndLanguage runs after all of them and after setForeground.
        buttonSubmit.setNormalColors(null, new Color(255, 198, 0), new Color(255, 198, 0));
        buttonSubmit.setRollOverColors(null, new Color(225, 172, 26), new Color(225, 172, 26));
        buttonSubmit.setPressedColors(new Color(62, 172, 26), new Color(51, 204, 0), new Color(62, 172, 26));
        buttonSubmit.setForeground(Color.WHITE);
        GridBagConstraints gridBagConstraintsSubmit = new GridBagConstraints();
        gridBagConstraintsSubmit.gridx = 1;
        gridBagConstraintsToken.weightx = 0.1;
        gridBagConstraintsToken.weighty = 1;
        buttonSubmit.refreshWindowColorsAndLanguage();
        twoFactorTokenPanel.add(buttonSubmit, gridBagConstraintsSubmit);
    }

    /**
     * Each add...ActionListener method attaches directly to its button, so several listeners can
     * be registered and all of them fire on a click; call these only after setup.
     */
    public void addDuoPushActionListener(ActionListener actionListener) {
        buttonDuoPush.addActionListener(actionListener);
    }

    public void addTextMessageActionListener(ActionListener actionListener) {
        buttonTextMessage.addActionListener(actionListener);
    }

    public void addVoiceCallActionListener(ActionListener actionListener) {
        buttonVoiceCall.addActionListener(actionListener);
    }

    public void addSubmitActionListener(ActionListener actionListener) {
        buttonSubmit.addActionListener(actionListener);
    }
}
