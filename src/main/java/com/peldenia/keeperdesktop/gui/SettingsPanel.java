/*
 * Builds a modal settings dialog whose rows and buttons depend on whether a session existed when
 * it was built. The constructor lays out the controls and calls loadData, which copies stored
 * values from Global, LoginLogic and the session database into them; Reset calls loadData again.
 * Save runs saveSettings, which writes each control back in a fixed order, closes the dialog
 * through GlobalEventBus.showPanel(null) and only then applies a new scale.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;
import com.peldenia.keeperdesktop.gui.fields.ComboBox;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Modal dialog for the device settings (language, scale, data folder, self-destruct, fast login,
 * proxy) and, while someone is logged in, the account settings (theme, logout timer, hide
 * passwords, master password, security question).
 */
public class SettingsPanel extends JDialog {

    /**
     * Scales offered besides the current one; 2 is what Global picks for large screens.
     */
    private static final Float[] SCALES = {1f, 1.25f, 1.5f, 1.75f, 2f};

    /**
     * Read once here. When it is false, the theme, timeout and hide-password controls stay null.
     * loadData and saveSettings test this flag instead of asking LoginLogic again, so they never
     * touch those nulls, even if the login state changes while the dialog is open.
     */
    private final boolean loggedIn;
    /**
     * Comes from the same map as the language box's items, and that map's keySet and values
     * iterate in matching order, so index i in the box is the code at index i here. The codes are
     * compared with languageCode + "_" + countryCode.
     */
    private final String[] languageCodes;
    private ComboBox languageBox;
    private ComboBox scaleBox;
    private JTextField dataPathField;
    private CheckBox selfDestructCheckBox;
    private CheckBox fastLoginCheckBox;
    private ComboBox themeBox;
    private JSpinner timeoutSpinner;
    private CheckBox hidePasswordsCheckBox;

    public SettingsPanel(MainFrame mainFrame) {
        super(mainFrame, "", true);
        loggedIn = LoginLogic.isLoggedIn();
        languageCodes = Translation.supportedLanguages.keySet().toArray(new String[0]);

        JLabel headerLabel = new JLabel(UITools.html("Settings"), SwingConstants.CENTER);
        headerLabel.setFont(Fonts.getHEADER_BOLD());

        languageBox = new ComboBox(Translation.supportedLanguages.values().toArray());
        Float[] scales = SCALES;
        // Lets setSelectedItem in loadData find the current scale. A scaling of 1.1, for example,
        // is not offered, so the box becomes 1, 1.25, 1.5, 1.75, 2, 1.1.
        if (!Arrays.asList(SCALES).contains(Global.getScaling())) {
            scales = Arrays.copyOf(SCALES, SCALES.length + 1);
            scales[SCALES.length] = Global.getScaling();
        }
        scaleBox = new ComboBox(scales);

        dataPathField = new JTextField("", 18);
        dataPathField.setFont(Fonts.getDEFAULT());
        UITools.setSize(dataPathField, 200, 30);
        StandardButton browseButton = new StandardButton(true, "Browse", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens in the folder typed in the field and allows only a folder to be picked.
                // The chosen absolute path only fills the field; nothing is applied until Save.
                JFileChooser chooser = new JFileChooser(dataPathField.getText());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (chooser.showOpenDialog(SettingsPanel.this) == JFileChooser.APPROVE_OPTION) {
                    dataPathField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        browseButton.refreshWindowColorsAndLanguage();
        Box dataPathBox = Box.createHorizontalBox();
        dataPathBox.add(dataPathField);
        dataPathBox.add(UITools.createHorizontalStrut(10));
        dataPathBox.add(browseButton);

        selfDestructCheckBox = new CheckBox();
        selfDestructCheckBox.setBackground(Color.WHITE);
        selfDestructCheckBox.setToolTipText(Translation.get("Self_destruct_tooltip"));
        fastLoginCheckBox = new CheckBox();
        fastLoginCheckBox.setBackground(Color.WHITE);

        JPanel mainPanel = UITools.getVerticalPanel();
        mainPanel.add(UITools.hcenter(headerLabel));
        mainPanel.add(UITools.createVerticalStrut(20));
        UITools.addHLine(mainPanel, newLabel("Language"), languageBox, 10, 200);
        UITools.addHLine(mainPanel, newLabel("Scale"), scaleBox, 10, 200);
        UITools.addHLine(mainPanel, newLabel("Data_folder"), dataPathBox, 10, 200);
        UITools.addHLine(mainPanel, newLabel("Self_destruct"), selfDestructCheckBox, 10, 198);
        UITools.addHLine(mainPanel, newLabel("Fast_login"), fastLoginCheckBox, 10, 198);

        // The proxy panel opens over this dialog, which comes back when it closes; the other two
        // replace it (the security question panels' Cancel opens a new one).
        JPanel panelButtons = UITools.getVerticalPanel();
        panelButtons.add(UITools.hcenter(UITools.getStandardLongButton("ProxyConfigTitle", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GlobalEventBus.showPanel(new ProxyConfigPanel());
            }
        })));

        // The account rows and the master password and security question buttons exist only when a
        // session was present at construction.
        if (loggedIn) {
            themeBox = new ComboBox(Theme.values());
            // Whole minutes; the smallest is above the 30 seconds ConvertDAO allows.
            timeoutSpinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            UITools.setSize(timeoutSpinner, 80, 30);
            Box timeoutBox = Box.createHorizontalBox();
            timeoutBox.add(timeoutSpinner);
            timeoutBox.add(UITools.createHorizontalStrut(10));
            timeoutBox.add(newLabel("Minutes"));
            hidePasswordsCheckBox = new CheckBox();
            hidePasswordsCheckBox.setBackground(Color.WHITE);

            UITools.addHLine(mainPanel, newLabel("Theme"), themeBox, 10, 200);
            UITools.addHLine(mainPanel, newLabel("Logout_timer"), timeoutBox, 10, 200);
            UITools.addHLine(mainPanel, newLabel("Hide_passwords"), hidePasswordsCheckBox, 10, 198);

            panelButtons.add(UITools.createVerticalStrut(10));
            panelButtons.add(UITools.hcenter(UITools.getStandardLongButton("Reset_Master_Password", null, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    GlobalEventBus.showPanel(new ChangeMasterPasswordPanel());
                }
            })));
            panelButtons.add(UITools.createVerticalStrut(10));
            panelButtons.add(UITools.hcenter(UITools.getStandardLongButton("recovery_update_security_question", null, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    GlobalEventBus.showPanel(new AccountRecoveryVerificationPanel(MainFrame.getInstance(), LoginLogic.getSession()));
                }
            })));
        }

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(UITools.getStandardLongButton("Save", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        }));
        buttonBox.add(UITools.createHorizontalStrut(20));
        buttonBox.add(UITools.getStandardLongButton("Reset", "Reset_tooltip", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reset writes nothing; it only overwrites the controls with the stored values.
                loadData();
            }
        }));
        buttonBox.add(UITools.createHorizontalStrut(20));
        buttonBox.add(UITools.getStandardLongButton("Close", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closes the dialog without writing anything, using the same call that
                // saveSettings ends with.
                GlobalEventBus.showPanel(null);
            }
        }));
        buttonBox.add(Box.createHorizontalGlue());

        mainPanel.add(UITools.createVerticalStrut(10));
        mainPanel.add(panelButtons);
        mainPanel.add(UITools.createVerticalStrut(20));
        mainPanel.add(buttonBox);
        mainPanel.setBorder(UITools.createBorder(40, 40, 40, 40));
        mainPanel.setBackground(Theme.getEditBackground());
        mainPanel.setOpaque(true);
        add(mainPanel);

        setTitle(Translation.get("Settings"));
        setBackground(Color.WHITE);
        setResizable(false);
        loadData();
        pack();
        setLocationRelativeTo(mainFrame);
    }

    private JLabel newLabel(String untranslatedText) {
        JLabel label = UITools.newJLabel(Translation.get(untranslatedText));
        label.setFont(Fonts.getDEFAULT_BOLD());
        return label;
    }

    /**
     * Fills the form from the stored settings; Reset calls it again to drop unsaved changes.
     */
    private void loadData() {
        // indexOf gives -1 when the current locale is not among the supported codes, and Math.max
        // turns that into 0, the first language; de and DE, for example, are looked up as de_DE.
        languageBox.setSelectedIndex(Math.max(0, Arrays.asList(languageCodes).indexOf(Global.languageCode + "_" + Global.countryCode)));
        scaleBox.setSelectedItem(Global.getScaling());
        dataPathField.setText(Global.getDataPath());
        selfDestructCheckBox.setChecked(Global.globalSettings.getBooleanSetting("enable_self_destruct"));
        // The box shows fast login as enabled, which is the inverse of what LoginLogic and the
        // setting store.
        fastLoginCheckBox.setChecked(!LoginLogic.isFastLoginDisabled());
        if (loggedIn) {
            Database database = LoginLogic.getSession().getDatabase();
            // A missing or unknown stored name selects METAL.
            themeBox.setSelectedItem(Theme.lookupByName(database.getStringSetting("theme")));
            // Stored seconds are shown as whole minutes, rounded down and never below 1. For
            // example, 150 gives 2, and 30 gives 0, raised to 1; saving then writes 120 or 60
            // seconds.
            timeoutSpinner.setValue(Math.max(1, database.getIntSetting("timeout_secs") / 60));
            hidePasswordsCheckBox.setChecked(database.getBooleanSetting("hide_passwords"));
        }
    }

    /**
     * The data folder comes first, since moving it opens another global settings database, which
     * the other device settings then go to. The scale comes last, after the dialog is closed,
     * because it rebuilds the main window.
     */
    private void saveSettings() {
        // Only a changed, trimmed path is applied. If applying it fails, the method returns before
        // any other setting is written, and the dialog stays open.
        String dataPath = dataPathField.getText().trim();
        if (!dataPath.equals(Global.getDataPath())) {
            String errorMessage = Global.setDataPath(dataPath);
            // setDataPath can also fall back to the old folder without a message.
            if (!dataPath.equals(Global.getDataPath())) {
                // Success is judged by comparing the path again, not by the returned message,
                // which can be null even on failure; in that case a generic error text is shown
                // instead.
                SimpleDialog.showErrorDialog(Translation.get("titleError"), errorMessage != null ? errorMessage : Translation.get("IE.Alert.Error10"));
                return;
            }
        }

        // The selected index maps to a code through the matching order described at languageCodes.
        // A code such as en_US splits into Locale("en", "US"), and setLocale runs only when the
        // code differs from the current one.
        String languageCode = languageCodes[languageBox.getSelectedIndex()];
        if (!languageCode.equals(Global.languageCode + "_" + Global.countryCode)) {
            String[] parts = languageCode.split("_");
            Global.setLocale(new Locale(parts[0], parts[1]));
        }
        Global.globalSettings.setBooleanSetting("enable_self_destruct", selfDestructCheckBox.isChecked());
        // Stored inverted as fast_login_disabled and also passed to LoginLogic, so the choice
        // takes effect without reading the setting back.
        Global.globalSettings.setBooleanSetting("fast_login_disabled", !fastLoginCheckBox.isChecked());
        LoginLogic.setFastLoginDisabled(!fastLoginCheckBox.isChecked());

        if (loggedIn) {
            Database database = LoginLogic.getSession().getDatabase();
            // The spinner model was built with Integer values, so the cast holds. For example, 3
            // minutes become 180 seconds, which are stored in the database and given to LoginLogic
            // at once.
            int timeoutInSeconds = (Integer) timeoutSpinner.getValue() * 60;
            database.setIntSetting("timeout_secs", timeoutInSeconds);
            LoginLogic.setTimeInSeconds(timeoutInSeconds);
            database.setBooleanSetting("hide_passwords", hidePasswordsCheckBox.isChecked());
            // Global.hidePasswords is set along with the stored setting, so the change applies to
            // the running session.
            Global.hidePasswords = hidePasswordsCheckBox.isChecked();
            // setTheme with save set to true writes the account's theme setting and sends a
            // RequestRefreshWindowEvent, so it runs only when the choice changed; enum values
            // compare by identity.
            if (themeBox.getSelectedItem() != Theme.getCurrentTheme()) {
                Theme.setTheme((Theme) themeBox.getSelectedItem(), true);
            }
        }
        Logger.log(SettingsPanel.class, "Saved settings");

        GlobalEventBus.showPanel(null);
        // The item is one of the Float values given to the box, and its unboxed value is compared
        // exactly, so setScaling runs only for a different scale.
        float scale = (Float) scaleBox.getSelectedItem();
        if (scale != Global.getScaling()) {
            Global.setScaling(scale, true);
        }
        // The success message appears after every completed save, even when nothing changed.
        SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("Settings_saved"));
    }
}
