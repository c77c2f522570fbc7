/*
 * Static helpers that build and show modal Swing dialogs over the main frame and return the user's
 * answer as a button index, a string, or a DialogDTO. Most message text first passes through
 * messageFormat, which wraps longer plain strings in fixed-width HTML so JOptionPane breaks them
 * into lines. showPopUp and showInAppPopupMessage read the session License to decide which prompt
 * to show. They then act on the chosen button: opening a URL or the buy page, logging out, or
 * transferring a device through GetDevicesCommand and TransferDeviceCommand, followed by a license
 * reload and a sync. Several methods hand the dialog to ThreadUtilities.requiresSwingThread, and
 * showYesNoConfirmDialog passes its answer back through the static yesNoResult field.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.fields.ComboBox;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.server.License;
import com.peldenia.keeperdesktop.server.clientencryption.GetDevicesCommand;
import com.peldenia.keeperdesktop.server.clientencryption.TransferDeviceCommand;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Holds only static methods and the nested Type enum; the private constructor blocks instances.
 */
public final class SimpleDialog {
    private SimpleDialog() {
        // Prevent instantiation
    }

    /**
     * Logs first. On the event dispatch thread the alert is shown directly; from any other thread
     * the same call is handed to requiresSwingThread with false. No result is returned either way.
     */
    public static void showErrorDialog(final JFrame frame, final String title, final String msg) {
        Logger.log(SimpleDialog.class, title, msg);

        if(SwingUtilities.isEventDispatchThread()) {
            JOptionPane.showMessageDialog(frame, messageFormat(msg), title, JOptionPane.PLAIN_MESSAGE, Icons.getAlerticon());
        } else {
            ThreadUtilities.requiresSwingThread(false, new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(frame, messageFormat(msg), title, JOptionPane.PLAIN_MESSAGE, Icons.getAlerticon());
                }
            });
        }
    }

    /**
     * Parents the dialog on MainFrame.getInstance(). The message formatted here passes through
     * messageFormat again in the delegate, which returns strings starting with "<html>" unchanged,
     * so the result does not change.
     */
    public static void showErrorDialog(final String title, final String msg) {
        Logger.log(SimpleDialog.class, title, msg);
        SimpleDialog.showErrorDialog(MainFrame.getInstance(), title, messageFormat(msg));
    }


    /**
     * Both title and msg are translation keys resolved through Translation.get. Logging happens
     * only in the delegate.
     */
    public static void showTranslateErrorDialog(final String title, final String msg) {
        SimpleDialog.showErrorDialog(MainFrame.getInstance(), Translation.get(title), messageFormat(Translation.get(msg)));
    }

    /**
     * Always routes through requiresSwingThread with false and does no event dispatch thread check
     * of its own.
     */
    public static void showSuccessDialog(final String title, final String msg) {
        Logger.log(SimpleDialog.class, title, msg);

        ThreadUtilities.requiresSwingThread(false, new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(MainFrame.getInstance(), messageFormat(msg), title, JOptionPane.PLAIN_MESSAGE, Icons.getSuccessicon());
            }
        });
    }

    /**
     * Answer of the most recent showYesNoConfirmDialog call. Being static, it is shared by every
     * caller.
     */
    private static int yesNoResult = 0;

    public static int showYesNoConfirmDialog(final String title, final String msg) {
        Logger.log(SimpleDialog.class, title, ", ", msg);

        Object[] options = {Translation.get("Yes"), Translation.get("No")};
        // -1 equals JOptionPane.CLOSED_OPTION. The value is read right after requiresSwingThread
        // returns, so it holds the user's answer only if the runnable has run by then; otherwise
        // -1 is returned.
        yesNoResult = -1;

        ThreadUtilities.requiresSwingThread(true, new Runnable() {
            @Override
            public void run() {
                // The result is the index into options, so Yes gives 0 and No gives 1; No
                // (options[1]) is the initially selected button.
                yesNoResult = JOptionPane.showOptionDialog(MainFrame.getInstance(), messageFormat(msg), title,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, Icons.getQuestionicon(), options, options[1]);
            }
        });

        return yesNoResult;
    }

    /**
     * Shows the dialog on the calling thread and returns the clicked index, or -1 when the dialog
     * is closed. options must hold at least two entries because options[1] is the initial
     * selection.
     */
    public static int showErrorDialogOptions(final String title, final String msg, String[] options) {
        Logger.log(SimpleDialog.class, title, ", ", msg);

        return JOptionPane.showOptionDialog(MainFrame.getInstance(), messageFormat(msg), title,
                JOptionPane.YES_NO_OPTION, JOptionPane.YES_NO_OPTION, Icons.getAlerticon(), options, options[1]);
    }

    /**
     * Same as the four-argument overload, using the alert icon.
     */
    public static int showMultipleChoiceInfoDialog(final String title, final String msg, final String[] options) {
        return showMultipleChoiceInfoDialog(title, msg, options, Icons.getAlerticon());
    }

    /**
     * A blank msg throws IllegalArgumentException before anything is shown. Otherwise returns the
     * clicked index, or JOptionPane.CLOSED_OPTION (-1) when dismissed; options[0] is the initial
     * selection, so options must not be empty.
     */
    public static int showMultipleChoiceInfoDialog(final String title, final String msg, final String[] options, final Icon icon) {
        Logger.log(SimpleDialog.class, title, msg);

        if (StringUtil.isBlank(msg)) {
            throw new IllegalArgumentException("Error, no message to be displayed.");
        }

        // One-element array so the anonymous Runnable can write the answer, since captured locals
        // must be effectively final.
        final int[] result = new int[]{JOptionPane.CLOSED_OPTION};

        ThreadUtilities.requiresSwingThread(true, new Runnable() {
            @Override
            public void run() {
                // This flag is set each time a dialog is shown through this method, whatever its
                // content.
                Global.userOpenedBuyPage = true;
                result[0] = JOptionPane.showOptionDialog(MainFrame.getInstance(), messageFormat(msg), title,
                        JOptionPane.YES_NO_OPTION, JOptionPane.CLOSED_OPTION, icon, options, options[0]);
            }
        });

        return result[0];
    }

    /**
     * Shows a free-text input, because no selection values are passed. Returns the typed text, or
     * null on Cancel or close; runs on the calling thread.
     */
    public static String showInputDialog(final String title, final String msg) {
        Logger.log(SimpleDialog.class, title, msg);

        return (String) JOptionPane.showInputDialog(MainFrame.getInstance(),
                messageFormat(msg),
                title,
                JOptionPane.PLAIN_MESSAGE,
                Icons.getQuestionicon(),
                null,
                null);
    }

    /**
     * The icon is passed to the option pane, which draws it beside the box holding the message
     * label and the text field.
     */
    public static Object showInputDialogMultipleButtons(String title, String msg, Icon icon, String[] options, int okButton, String error) {
        Box box = Box.createVerticalBox();

        box.add(UITools.newJLabel(msg));
        box.add(UITools.createVerticalStrut(5));
        box.setBorder(UITools.createBorder(0, 5, 10, 0));

        return displayTwoFactorAuthDialog(title, msg, icon, options, okButton, error, box, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * The icon is placed inside the box next to the message. displayTwoFactorAuthDialog gets a
     * null icon and PLAIN_MESSAGE, so the pane adds no icon of its own.
     */
    public static Object showInputDialogMultipleButtonsForRsa(String title, String msg, Icon icon, String[] options, int okButton, String error) {
        Box labelAndIcon = Box.createHorizontalBox();
        labelAndIcon.add(UITools.newJLabel(icon));
        labelAndIcon.add(UITools.createHorizontalStrut(15));
        labelAndIcon.add(UITools.newJLabel(msg));

        Box box = Box.createVerticalBox();
        box.add(labelAndIcon);
        box.add(UITools.createVerticalStrut(5));
        box.setBorder(UITools.createBorder(0, 5, 10, 0));

        return displayTwoFactorAuthDialog(title, msg, null, options, okButton, error, box, JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Appends a text field, and a red error label when error is non-empty, to panel, then shows a
     * modal option dialog. Returns the field's text as a String when the clicked index equals
     * okButton, and otherwise the Integer index (-1 when closed), so callers must check the
     * runtime type of the result.
     */
    private static Object displayTwoFactorAuthDialog(String title, String msg, Icon icon, String[] options, final int okButton, String error, JComponent panel, int messageType) {
        Logger.log(SimpleDialog.class, title, msg);
        final JTextField deviceCode = new JTextField();
        UITools.setHeight(deviceCode, 36, 100);
        deviceCode.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.getBorderColor()), UITools.createBorder(5, 10, 5, 10)));
        deviceCode.requestFocusInWindow();

        panel.add(deviceCode);
        // Makes Enter in the field act like clicking OK. It walks up the parent chain to the
        // enclosing JOptionPane, takes the pane's last child as the button panel, and finds the
        // button whose label equals the translated "OK" ignoring case. It then calls that button's
        // first listener with a null event. When no option carries that label, Enter does nothing.
        deviceCode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final String okText = Translation.get("OK");

                Logger.log(null, "hit return");

                Component paneComponent = (Component) e.getSource();

                while (paneComponent != null &&
                        !(paneComponent instanceof JOptionPane))
                    paneComponent = paneComponent.getParent();

                if (paneComponent != null && paneComponent instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) paneComponent;
                    // Relies on the option pane's last component being a JPanel that holds the
                    // buttons.
                    JPanel pnlBottom = (JPanel)pane.getComponent(pane.getComponentCount() - 1);
                    for (final Component component : pnlBottom.getComponents()) {
                        if (component instanceof JButton) {
                            final JButton button = (JButton) component;
                            if (okText.equalsIgnoreCase(button.getText())) {
                                final ActionListener[] actionListeners = button.getActionListeners();
                                if (actionListeners.length > 0) {
                                    //call the first one
                                    actionListeners[0].actionPerformed(null);
                                }
                                // Stops at the first matching button, whether or not it had
                                // listeners.
                                return;
                            }
                        }
                    }
                }
            }
        });

        // Added after the text field, so the error appears below it.
        if (error != null && error.length() > 0) {
            JLabel errorLabel = UITools.newJLabel(error);
            errorLabel.setForeground(Color.RED);
            panel.add(errorLabel);
        }

        // The boxed Integer is unboxed in the comparison with okButton below.
        Integer result = JOptionPane.showOptionDialog(
                MainFrame.getInstance(),
                panel,
                title,
                JOptionPane.YES_NO_OPTION,
                messageType,
                icon,
                options,
                null);

        // Example: options {"Cancel", "OK"} with okButton 1. Clicking OK returns the typed text,
        // Cancel returns Integer 0, and closing the window returns Integer -1.
        if (result == okButton) {
            return new String(deviceCode.getText());
        } else {
            return result;
        }
    }

    /**
     * Returns the entered password as a String, or null on Cancel or close. Runs on the calling
     * thread.
     */
    public static String showPasswordDialog(final String title, final String msg) {
        Logger.log(SimpleDialog.class, title, msg);

        JPasswordField pwd = new JPasswordField();
        Box box = Box.createVerticalBox();
        box.add(UITools.newJLabel(messageFormat(msg)));
        box.add(pwd);

        int result = JOptionPane.showConfirmDialog(MainFrame.getInstance(),
                box,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                Icons.getQuestionicon());

        if (result == JOptionPane.OK_OPTION) {
            return new String(pwd.getPassword());

        } else {
            return null;
        }
    }

    /**
     * Returns the chosen entry of devices, or null when the list is null or empty, or when the
     * user does not press OK.
     */
    public static String showDeviceTransferDialog(final ArrayList<String> devices) {
        Logger.log(SimpleDialog.class, devices);

        if (devices == null || devices.size() == 0) {
            return null;
        }

        // The longest name by character count sets the combo width; among names of equal length
        // the first one wins because the comparison is strict.
        String longestDeviceName = "";

        for (String dev : devices) {
            if (dev.length() > longestDeviceName.length()) {
                longestDeviceName = dev;
            }
        }

        // The small image exists only to obtain a Graphics for measuring text in the default font
        // without a displayed component.
        BufferedImage img = new BufferedImage(5, 5, BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.createGraphics();
        FontMetrics metrics = g.getFontMetrics(Fonts.getDEFAULT());
        int width = metrics.stringWidth(longestDeviceName);

        // Example: a longest name measuring 180 px gives a combo 265 px wide outside Windows and
        // 180 px wide on Windows.
        if (!Global.WINDOWS) {
            width += 85;
        }

        ComboBox deviceDropDown = new ComboBox(devices.toArray());
        deviceDropDown.setPreferredSize(UITools.dimension(width, 25));
        deviceDropDown.setSelectedIndex(0);
        deviceDropDown.setAlignmentX(Component.LEFT_ALIGNMENT);

        Box box = Box.createVerticalBox();

        box.add(UITools.newJLabel(" " + Translation.get("transfer_select_device")));
        box.add(deviceDropDown);

        // Cancel sits at index 0 and OK at index 1; the result == 1 check below depends on this
        // order.
        final String[] options = new String[2];
        options[0] = Translation.get("Cancel");
        options[1] = Translation.get("OK");

        int result = JOptionPane.showOptionDialog(
                MainFrame.getInstance(),
                box,
                Translation.get("transfer_title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                Icons.getKeeper64Icon(),
                options,
                0);

        // Combo indices match list indices because the combo was built from devices.toArray() in
        // the same order.
        if (result == 1) {
            return devices.get(deviceDropDown.getSelectedIndex()); //device name
        }

        return null;
    }

    /**
     * Picks at most one prompt, in this priority. First comes the alert/URL prompt when either
     * complete four-field set exists. Next is a bare after-login URL prompt. Last is a simple
     * alert when both its message and title are non-blank; otherwise nothing is shown.
     */
    public static void showPopUp() {
        final License sessionLicense = LoginLogic.getSession().getLicense();


        // optInt yields 0 when the key is missing. The value is used only in the simple-alert
        // branch.
        int licenseType = sessionLicense.getJsonResponse().optInt("license_type");

        if (afterLoginAlertCriteriaPresent(sessionLicense) || afterLoginUrlCriteriaPresent(sessionLicense)) {
            Logger.log(null, "Showing after login alert");

            // When both field sets are complete the alert fields win; the URL fields are used only
            // when the alert set is incomplete.
            String message = afterLoginAlertCriteriaPresent(sessionLicense) ? sessionLicense.getAfterLoginAlertMessage() : sessionLicense.getAfterLoginURLMessage();
            String title = afterLoginAlertCriteriaPresent(sessionLicense) ? sessionLicense.getAfterLoginAlertTitle() : sessionLicense.getAfterLoginURLText();
            final String buy = afterLoginAlertCriteriaPresent(sessionLicense) ? sessionLicense.getAfterLoginBuyButtonText() : sessionLicense.getAfterLoginURLButtonText();
            String cancel = afterLoginAlertCriteriaPresent(sessionLicense) ? sessionLicense.getAfterLoginCancelButtonText() : sessionLicense.getAfterLoginURLCancelButtonText();
            String commercePackId = sessionLicense.getCommercePackId();

            String[] options = new String[2];
            options[0] = buy;
            options[1] = cancel;

            int choice = SimpleDialog.showMultipleChoiceInfoDialog(title, message, options);

            // Choice 0 is the affirmative button. An expired_ commerce pack opens the buy page. An
            // unpaid device opens the after-login URL and then logs out. Any other case just opens
            // the URL. Choice 1 or a closed dialog logs out only when lockout is enabled.
            if (choice == 0 && !StringUtil.isBlank(commercePackId) && (commercePackId.startsWith("expired_"))) {
                Logger.log(null, "User clicked buy");

                Global.openBuyPage(LoginLogic.getSession().getDatabase());
            } else if (choice == 0 && sessionLicense.isUnpaidDevice()) {
                Logger.log(null, "User clicked add: " + message);

                Global.openURL(sessionLicense.getAfterLoginURL());

                MainFrame.logoutAndShowLoginPanel(true);
            } else if (choice == 0) {
                Logger.log(null, "User clicked affirmative: " + message);

                Global.openURL(sessionLicense.getAfterLoginURL());
            } else if (choice == 1 && sessionLicense.isAfterLoginLockoutEnabled()) {
                Logger.log(null, "User clicked logout");

                MainFrame.logoutAndShowLoginPanel(true);
            } else if (choice == JOptionPane.CLOSED_OPTION && sessionLicense.isAfterLoginLockoutEnabled()) {
                Logger.log(null, "User ESCaped or closed the dialog");

                MainFrame.logoutAndShowLoginPanel(true);
            }
        } else if (!StringUtil.isBlank(sessionLicense.getAfterLoginURL())) {

            // Here the order is reversed: cancel sits at index 0 and the URL button at index 1, so
            // only result 1 opens the URL.
            String url = sessionLicense.getAfterLoginURL();

            String[] options = new String[2];
            options[0] = sessionLicense.getAfterLoginURLCancelButtonText();
            options[1] = sessionLicense.getAfterLoginURLButtonText();

            // Newlines become <br> inside an <html> wrapper, so messageFormat returns it unchanged
            // and no 400px width is applied.
            final String message = "<html>" + sessionLicense.getAfterLoginURLMessage().replaceAll("\\n", "<br>") + "</html>";

            int result = showMultipleChoiceInfoDialog(sessionLicense.getAfterLoginURLText(), message, options);

            Logger.log(SimpleDialog.class, "result = " + result);

            if (result == 1) {
                Global.openURL(url);
            }
        } else if (!StringUtil.isBlank(sessionLicense.getSimpleAlertMessage()) && !StringUtil.isBlank(sessionLicense.getSimpleAlertTitle())) {
            // License type 3 with lockout shows a single default OK button, because options is
            // null; pressing it or closing the dialog logs out.
            if (licenseType == 3 && sessionLicense.isAfterLoginLockoutEnabled()) {
                int result = JOptionPane.showOptionDialog(
                        MainFrame.getInstance(),
                        messageFormat(sessionLicense.getSimpleAlertMessage()),
                        sessionLicense.getSimpleAlertTitle(),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.DEFAULT_OPTION,
                        Icons.getSuccessicon(),
                        null,
                        null);

                if (result == JOptionPane.OK_OPTION || result == JOptionPane.CLOSED_OPTION) {
                    MainFrame.logoutAndShowLoginPanel(true);
                }
            } else {
                showSuccessDialog(sessionLicense.getSimpleAlertTitle(), sessionLicense.getSimpleAlertMessage());
            }
        }
    }

    /**
     * True only when all four alert strings are non-blank.
     */
    private static boolean afterLoginAlertCriteriaPresent(License sessionLicense) {
        return
                !StringUtil.isBlank(sessionLicense.getAfterLoginAlertMessage()) &&
                        !StringUtil.isBlank(sessionLicense.getAfterLoginAlertTitle()) &&
                        !StringUtil.isBlank(sessionLicense.getAfterLoginBuyButtonText()) &&
                        !StringUtil.isBlank(sessionLicense.getAfterLoginCancelButtonText());
    }

    /**
     * True only when all four after-login URL strings are non-blank.
     */
    private static boolean afterLoginUrlCriteriaPresent(License sessionLicense) {
        return
                !StringUtil.isBlank(sessionLicense.getAfterLoginURLMessage()) &&
                        !StringUtil.isBlank(sessionLicense.getAfterLoginURLText()) &&
                        !StringUtil.isBlank(sessionLicense.getAfterLoginURLButtonText()) &&
                        !StringUtil.isBlank(sessionLicense.getAfterLoginURLCancelButtonText());
    }

    /**
     * Null and text already starting with "<html>" come back unchanged, as does text of 50
     * characters or fewer. Longer text has newlines replaced by <br> and is wrapped in a
     * 400px-wide paragraph. Example: a 60-character "a\nb..." becomes <html><p
     * style="width:400px;">a<br>b...</p></html>.
     */
    public static String messageFormat(String s) {
        if(s == null) {
            return s;
        }

        if(s.startsWith("<html>")) {
            return s;
        }

        if (s.length() > 50) {
            s = s.replaceAll("\\n", "<br>");
            s = s.replaceAll("\\n", "<br>");
            Logger.log(null, "SimpleDialog messageFormat S: " + s);
            return "<html><p style=\"width:400px;\">" + s + "</p></html>";
        }

        return s;
    }

    /**
     * Shows the in-app purchase prompt and, for an unauthorized device, offers to transfer the
     * license from another listed device. Any exception thrown anywhere in the flow is logged and
     * swallowed.
     */
    public static void showInAppPopupMessage() {
        try {
            ArrayList<String> devices = new ArrayList<String>();
            JSONArray deviceJSON = new JSONArray();

            License l = LoginLogic.getSession().getLicense();

            // Devices are fetched only for an unauthorized device; otherwise deviceJSON stays
            // empty and no transfer button appears.
            if (l.isUnauthorizedDevice()) {
                deviceJSON = new GetDevicesCommand(LoginLogic.getSession()).send();

                Logger.log(null, "Got Devices: ", deviceJSON);
            }

            // A null reply from the command leaves devices empty.
            if (deviceJSON != null) {
                for (int i = 0; i < deviceJSON.length(); i++) {
                    try {
                        // Each label has the form "name (platform)". Entries missing either key
                        // are skipped, and the same label is rebuilt below to find the chosen
                        // entry's activation id.
                        devices.add(deviceJSON.getJSONObject(i).getString("device_name") + " (" + deviceJSON.getJSONObject(i).getString("platform") + ")");
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
            }

            String[] options = null;

            // Without devices the dialog shows buy and cancel; with devices a transfer button
            // comes first.
            if (devices.size() == 0) {
                options = new String[2];
                options[0] = LoginLogic.getSession().getLicense().getInAppBuyButton();
                options[1] = LoginLogic.getSession().getLicense().getInAppCancelButton();
            } else {
                options = new String[3];
                options[0] = Translation.get("transfer_title");
                options[1] = LoginLogic.getSession().getLicense().getInAppBuyButton();
                options[2] = LoginLogic.getSession().getLicense().getInAppCancelButton();
            }

            int choice = SimpleDialog.showMultipleChoiceInfoDialog(
                    LoginLogic.getSession().getLicense().getSyncAlertTitle(), //title
                    LoginLogic.getSession().getLicense().getInAppMessage(), //message
                    options);

            // Shifts two-button indices onto the three-button layout: buy 0 becomes 1 and cancel 1
            // becomes 2. A closed dialog (-1) becomes 0 and reaches the transfer branch, where
            // showDeviceTransferDialog returns null for the empty list, so nothing further
            // happens.
            if (devices.size() == 0) {
                choice++;
            }

            if (choice == 0) {
                //Transfer
                String device = showDeviceTransferDialog(devices);

                Logger.log(null, "transfer device" + device);

                if (device != null) {
                    String activation = null;

                    // Takes the first entry whose rebuilt label equals the chosen string, so among
                    // duplicate labels the earliest wins.
                    for (int i = 0; i < deviceJSON.length(); i++) {
                        try {
                            if (device.equals(deviceJSON.getJSONObject(i).getString("device_name") + " (" + deviceJSON.getJSONObject(i).getString("platform") + ")")) {
                                activation = deviceJSON.getJSONObject(i).getString("activation_id");

                                break;
                            }
                        } catch (Exception ex) {
                            //do nothing
                        }
                    }

                    if (activation != null) {
                        TransferDeviceCommand deviceTransfer = new TransferDeviceCommand(LoginLogic.getSession(), activation);

                        deviceTransfer.send();

                        // On success the session gets a fresh License, which is retrieved before
                        // the sync runs. The server's message is then shown as a success; on
                        // failure it is shown as an error.
                        if (deviceTransfer.getCommandResult().isSuccess()) {
                            LoginLogic.getSession().setLicense(new License());
                            LoginLogic.getSession().getLicense().retrieveLicense(LoginLogic.getSession(), null);
                            InternetSyncTask.sync(true, false, LoginLogic.getSession());

                            SimpleDialog.showSuccessDialog(Translation.get("transfer_success"), deviceTransfer.getCommandResult().getMessage());
                        } else {
                            SimpleDialog.showErrorDialog(Translation.get("titleError"), deviceTransfer.getCommandResult().getMessage());
                        }
                    }
                }
            } else if (choice == 1) {
                Logger.log(null, "User clicked buy");

                Global.openBuyPage(LoginLogic.getSession().getDatabase());
            } else {
                // Covers cancel as well as a closed dialog when transfer was offered.
                Logger.log(null, "User clicked cancel");
            }
        } catch (Exception ex) {
            Logger.log(null, ex);
        }
    }

    /**
     * Maps a dialog severity to its icon; ERROR and WARNING share the alert icon.
     */
    public enum Type {
        SUCCESS, ERROR, WARNING, INFORMATION;

        public Icon getIcon() {
            switch (this) {

                case ERROR:
                    return Icons.getAlerticon();

                case INFORMATION:
                    return Icons.getQuestionicon();

                case SUCCESS:
                    return Icons.getSuccessicon();

                case WARNING:
                    return Icons.getAlerticon();
            }

            // Never reached for the four constants; Java does not treat a switch over an enum as
            // exhaustive, so a return is still needed.
            return null;
        }
    }

    /**
     * Builds its own modal JDialog with an icon, bold title, message and a row of buttons. Returns
     * the index of the clicked button, or -1 when the window is closed without one. title, message
     * and the button labels are translation keys.
     */
    public static int showBadDialog(Icon icon, int width, String title, String message, String... buttons) {
        final int[] showDialogValue = new int[]{-1};
        final JDialog dialog = new JDialog(MainFrame.getInstance(),true);
        dialog.setResizable(false);

        JLabel titleLabel = UITools.newJLabel(SimpleDialog.messageFormat(Translation.get(title)));
        titleLabel.setFont(Fonts.getBold18());
        JTextArea titleArea =  new JTextArea(Translation.get(message));
        titleArea.setFont(Fonts.getNormal14());
        titleArea.setLineWrap(true);
        titleArea.setWrapStyleWord(true);
        titleArea.setEditable(false);
        width = Math.max(width, (int) (titleLabel.getSize().width / Global.getScaling()));
        UITools.setWidth(titleArea, width);
        titleArea.setSize(UITools.dimension(width, 1000));

        Box messageBox = Box.createVerticalBox();
        messageBox.add(titleLabel);
        messageBox.add(UITools.createVerticalStrut(10));
        JLabel msg = UITools.newJLabel(SimpleDialog.messageFormat(Translation.get(message)));
        messageBox.add(msg);

        Box iconAndMessageBox = Box.createHorizontalBox();
        iconAndMessageBox.add(new JLabel(icon));
        iconAndMessageBox.add(UITools.createHorizontalStrut(10));
        iconAndMessageBox.add(messageBox);

        Box buttonBox = Box.createHorizontalBox();
        // Each button captures its own index; a click stores it and hides the dialog, which ends
        // the blocking setVisible(true) call below.
        for (int i = 0; i < buttons.length; ++i) {
            final int value = i;
            StandardButton button = new StandardButton(Translation.get(buttons[i]));
            button.setFocusable(true);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showDialogValue[0] = value;
                    dialog.setVisible(false);
                }
            });

            // A 10 px gap goes between buttons but not before the first one.
            if (i > 0) {
                buttonBox.add(UITools.createHorizontalStrut(10));
            }

            buttonBox.add(button);
        }

        JPanel panel = UITools.getVerticalPanel();
        panel.setBackground(Color.WHITE);
        panel.setOpaque(true);

        panel.setBorder(UITools.createBorder(20,20,20,20));
        panel.add(iconAndMessageBox);
        panel.add(UITools.createVerticalStrut(15));
        panel.add(buttonBox);

        dialog.add(panel);

        dialog.pack();

        dialog.setLocationRelativeTo(MainFrame.getInstance());
        // The dialog is modal, so this call blocks until a button hides it; only then is
        // showDialogValue read.
        dialog.setVisible(true);
        Logger.log(SimpleDialog.class, "choice choice: ", showDialogValue[0]);
        return showDialogValue[0];

    }

    /**
     * Modal icon, title, message and button-row dialog. Returns the clicked button's index, or -1
     * when closed without a click; labels are translation keys.
     */
    public static int showDialog(Icon icon, String title, String message, String... buttons) {
        final int[] showDialogValue = new int[]{-1};
        final JDialog dialog = new JDialog(MainFrame.getInstance(),true);
        dialog.setResizable(false);

        JLabel titleLabel = UITools.newJLabel(SimpleDialog.messageFormat(Translation.get(title)));
        titleLabel.setFont(Fonts.getBold18());

        Box messageBox = Box.createVerticalBox();
        messageBox.add(titleLabel);
        messageBox.add(UITools.createVerticalStrut(10));
        JLabel msg = UITools.newJLabel(SimpleDialog.messageFormat(Translation.get(message)));
        messageBox.add(msg);

        Box iconAndMessageBox = Box.createHorizontalBox();
        iconAndMessageBox.add(new JLabel(icon));
        iconAndMessageBox.add(UITools.createHorizontalStrut(10));
        iconAndMessageBox.add(messageBox);

        Box buttonBox = Box.createHorizontalBox();
        for (int i = 0; i < buttons.length; ++i) {
            final int value = i;
            StandardButton button = new StandardButton(Translation.get(buttons[i]));
            button.setFocusable(true);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showDialogValue[0] = value;
                    dialog.setVisible(false);
                }
            });

            if (i > 0) {
                buttonBox.add(UITools.createHorizontalStrut(10));
            }

            buttonBox.add(button);
        }

        JPanel panel = UITools.getVerticalPanel();
        panel.setBackground(Color.WHITE);
        panel.setOpaque(true);

        panel.setBorder(UITools.createBorder(20,20,20,20));
        panel.add(iconAndMessageBox);
        panel.add(UITools.createVerticalStrut(15));
        panel.add(buttonBox);

        dialog.add(panel);

        dialog.pack();

        dialog.setLocationRelativeTo(MainFrame.getInstance());
        dialog.setVisible(true);
        Logger.log(SimpleDialog.class, "choice choice: ", showDialogValue[0]);
        return showDialogValue[0];

    }

    /**
     * A null or blank message shows nothing. The title is always the translated master-password
     * key, and the message is shown through requiresSwingThread with false.
     */
    public static void showPasswordErrorDialog(final String errorMessage) {
            if (! StringUtil.isBlank(errorMessage)) {
                ThreadUtilities.requiresSwingThread(false, new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(
                                MainFrame.getInstance(),
                                messageFormat(errorMessage),
                                Translation.get("KeeperMasterPassword"),
                                JOptionPane.PLAIN_MESSAGE,
                                Icons.getAlerticon());
                    }
                });
            }

    }
    /**
     * Returns a DialogDTO holding the clicked index (-1 when closed) and the verification field's
     * text. The field is always created and read but is added only when isVerificationRequired is
     * true, so otherwise its text is whatever it holds initially.
     */
    public static DialogDTO showDialog(boolean isVerificationRequired, Icon icon, int width, String title, String message, String... buttons) {
        final int[] showDialogValue = new int[]{-1};
        final JDialog dialog = new JDialog(MainFrame.getInstance(),true);
        dialog.setResizable(false);

        JLabel titleLabel = new JLabel(Translation.get(title));
        titleLabel.setFont(Fonts.getBold18());

        JTextArea titleArea = new JTextArea(Translation.get(message));
        titleArea.setFont(Fonts.getNormal14());
        titleArea.setLineWrap(true);
        titleArea.setWrapStyleWord(true);
        titleArea.setEditable(false);
        width = Math.max(width, (int) (titleLabel.getSize().width / Global.getScaling()));
        UITools.setWidth(titleArea, width);
        titleArea.setSize(UITools.dimension(width, 1000));

        Box messageBox = Box.createVerticalBox();
        // With a blank title the label and its gap are left out, and the message area sits at the
        // top.
        if (!StringUtil.isBlank(title)) {
            messageBox.add(UITools.left(titleLabel));
            messageBox.add(UITools.createVerticalStrut(10));
        }
        messageBox.add(titleArea);


        Box iconAndMessageBox = Box.createHorizontalBox();
        iconAndMessageBox.add(new JLabel(icon));
        iconAndMessageBox.add(UITools.createHorizontalStrut(10));
        iconAndMessageBox.add(messageBox);

        Box buttonBox = Box.createHorizontalBox();
        for (int i = 0; i < buttons.length; ++i) {
            final int value = i;
            StandardButton button = new StandardButton(Translation.get(buttons[i]));
            button.setFocusable(true);
            // Adds 10 px vertical and 30 px horizontal padding, with yellow normal and rollover
            // colors, green pressed colors and white text.
            button.setBorder(UITools.createBorder(10, 30, 10, 30));
            button.setNormalColors(null, new Color(255, 198, 0), new Color(255, 198, 0));
            button.setRollOverColors(null, new Color(225, 172, 26), new Color(225, 172, 26));
            button.setPressedColors(new Color(62, 172, 26), new Color(51, 204, 0), new Color(62, 172, 26));
            button.setForeground(Color.WHITE);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showDialogValue[0] = value;
                    dialog.setVisible(false);
                }
            });

            if (i > 0) {
                buttonBox.add(UITools.createHorizontalStrut(10));
            }

            buttonBox.add(button);
        }


        JPanel panel = UITools.getVerticalPanel();
        panel.setBackground(Color.WHITE);
        panel.setOpaque(true);

        panel.setBorder(UITools.createBorder(20, 20, 20, 20));

        TextField verificationFieldCode = new TextField(Translation.get("enterprise_invited_verification_code"), false, Translation.get("invitation_code"), null, true);
        verificationFieldCode.setEditable(true);

        Box codeBox = Box.createVerticalBox();
        codeBox.add(verificationFieldCode);

        Box verificationFieldCodeBox = Box.createHorizontalBox();
        // Indents the code field 60 px from the left edge.
        verificationFieldCodeBox.add(UITools.createHorizontalStrut(60));
        verificationFieldCodeBox.add(codeBox);

        panel.add(iconAndMessageBox);
        panel.add(UITools.createVerticalStrut(15));
        if (isVerificationRequired) {
            panel.add(verificationFieldCodeBox);
            panel.add(UITools.createVerticalStrut(15));
        }
        // Right-aligns the button row under the message.
        panel.add(UITools.right(buttonBox));

        dialog.add(panel);

        dialog.pack();

        dialog.setLocationRelativeTo(MainFrame.getInstance());
        dialog.setVisible(true);
        // Read after the modal dialog closes, so it holds the final index and the text as last
        // typed.
        DialogDTO dialogDTO = new DialogDTO(showDialogValue[0], verificationFieldCode.getText());
        Logger.log(SimpleDialog.class, "choice choice: ", showDialogValue[0]);
        return dialogDTO;

    }
}
