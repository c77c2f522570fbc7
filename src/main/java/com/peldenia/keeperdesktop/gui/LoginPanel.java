/*
 * Builds the login screen, with email and master-password fields, a login button and links for
 * creating an account and for SSO login. The hidden registration and password-reset boxes are
 * stacked in the same vertical layout, and each of those panels is handed loginBox plus its own
 * box. A button click or Enter runs checkUserIdField, then checkPasswordField, then a forced
 * attemptLogin. Every password edit also fires a non-forced fast attempt. The panel registers on
 * GlobalEventBus at the end of initialize, its @Subscribe handlers drive the reset, registration
 * and DNA-verification windows, and dispose unregisters it.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.DnaVerificationDeniedEvent;
import com.peldenia.keeperdesktop.gui.event.HideDnaVerificationWindowEvent;
import com.peldenia.keeperdesktop.gui.event.MasterPasswordResetEvent;
import com.peldenia.keeperdesktop.gui.event.PasswordResetEvent;
import com.peldenia.keeperdesktop.gui.event.RegistrationUserEvent;
import com.peldenia.keeperdesktop.gui.event.ShowDnaVerificationWindowEvent;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;
import com.peldenia.keeperdesktop.platform.DnaVerificationWindow;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * @Class Description Displays the login screen for a user and the registration
 *                    page
 */
public class LoginPanel extends JPanel {

    private PasswordField passwordField;
    /**
     * Also a PasswordField, but getTextBox builds it with isPassword false, and its text is read
     * both as a char array and as a String.
     */
    private PasswordField userIdField;
    private StandardButton loginButton;
    private JLabel loginTitle;
    private JLabel createAccountLabel;
    private JLabel ssoLoginLabel;
    private JLabel encryptionOnLabel;
    private Box registrationBox;
    private Box loginBox;
    private Box resetPanelBox;

    private RegistrationPanel registrationPanel;
    private PasswordResetPanel resetPanel;
    private PasswordReset2Panel finalResetPanel;
    /**
     * Holds the most recent DNA verification window; showDnaWindow replaces it, and
     * dnaVerificationDenied creates one if none exists yet.
     */
    private DnaVerificationWindow dnaVerificationWindow = null;

    public LoginPanel() {
        initialize();
    }

    public String getCurrentAccount() {
        // The email is lowercased but not trimmed, whereas attemptLogin trims it, so a value with
        // surrounding spaces differs between the two.
        return new String(userIdField.getPassword()).toLowerCase();
    }

    /**
     * The order of steps matters: the login widgets and loginBox must exist before the
     * registration and reset panels are built with it, and resetForm and
     * refreshWindowColorsAndLanguage touch every field, so they run after all of them exist.
     */
    private void initialize() {
        Logger.log(LoginPanel.class, "initialize login");

        this.setBackground(Color.WHITE);

        /*************************
         * Setup main login form *
         *************************/

        // create login button
        loginButton = new StandardButton(true, "Login", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The check short-circuits: with an empty email only the error dialog appears, and
                // otherwise checkPasswordField goes on to a forced attemptLogin.
                if (checkUserIdField()) {
                    checkPasswordField();
                }
            }
        });
        loginButton.refreshWindowColorsAndLanguage();
        loginButton.setFont(Fonts.getHEADER_BOLD());
        loginButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        loginButton.setNormalColors(null, new Color(255, 198, 0), new Color(255, 198, 0));
        loginButton.setRollOverColors(null, new Color(225, 172, 26), new Color(225, 172, 26));
        // The pressed colors are green while the normal and rollover colors are yellow, so the
        // button visibly changes while it is held down.
        loginButton.setPressedColors(new Color(62, 172, 26), new Color(51, 204, 0), new Color(62, 172, 26));
        loginButton.setForeground(Color.WHITE);

        Box loginButtonBox = Box.createHorizontalBox();
        loginButtonBox.add(Box.createHorizontalGlue());
        loginButtonBox.add(loginButton);
        loginButtonBox.add(Box.createHorizontalGlue());

        loginTitle = UITools.newJLabel();
        loginTitle.setFont(Fonts.getBold24());
        loginTitle.setForeground(Color.WHITE);

        // The true flag gives this field the hidden font and password behaviour from getTextBox.
        passwordField = getTextBox("master_password", true);
        passwordField.getTextField().setShowCapsWarning(true);
        passwordField.getTextField().addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter in the password field takes the same path as clicking the login button.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (checkUserIdField()) {
                        checkPasswordField();
                    }
                }
            }

        });

        // Each insert, removal or attribute change fires fastLogin, so typing a ten-character
        // password issues up to ten non-forced login attempts.
        passwordField.getTextField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
                fastLogin();
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                fastLogin();
            }

            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                fastLogin();
            }

            public void fastLogin() {
                // Fast login is skipped when the session flags a server password mismatch or fast
                // login is switched off, and it also needs a non-blank email. attemptLogin further
                // skips an empty password, so deleting the last character sends nothing.
                if (!LoginLogic.getSession().isServerPasswordMismatch() && !LoginLogic.isFastLoginDisabled()) {
                    if (userIdField.getText().trim().length() > 0) {
                        attemptLogin(false);
                    }
                }
            }
        });

        userIdField = getTextBox("Email", false);
        userIdField.setWhenShown(Fonts.getPasswordFontVisibleLarge());

        userIdField.getTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter in the email field moves focus to the password field and logs in straight
                // away only if a password is already typed.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (checkUserIdField()) {
                        passwordField.getTextField().grabFocus();
                        if (passwordField.getPassword().length > 0) {
                            checkPasswordField();
                        }
                    }
                }
            }
        });

        // create login items and glue components together
        JPanel loginContent = UITools.getVerticalPanel();
        loginContent.add(UITools.hcenter(loginTitle));
        loginContent.add(UITools.createVerticalStrut(10));

        // draw login boxes
        loginContent.add(UITools.box(userIdField));
        loginContent.add(UITools.createVerticalStrut(14));
        loginContent.add(UITools.box(passwordField));

        loginContent.add(UITools.createVerticalStrut(14));
        loginContent.add(loginButtonBox);
        loginContent.add(UITools.createVerticalStrut(8));

        // create panel to center form
        JPanel loginPanel = new JPanel();
        loginPanel.setOpaque(false);
        loginPanel.setBorder(UITools.createBorder(10, 20, 10, 20));
        loginPanel.setLayout(new BoxLayout(loginPanel, BoxLayout.Y_AXIS));
        UITools.setSize(loginPanel, 344, 230);

        Box vb = UITools.vcenter(loginContent);
        Box result = Box.createHorizontalBox();
        result.add(UITools.createHorizontalStrut(2));
        result.add(vb);
        result.add(UITools.createHorizontalStrut(2));

        loginPanel.add(result);

        // create new accounts link
        Border border = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.WHITE);
        Border emptyborder = UITools.createBorder(0, 0, 1, 0);
        createAccountLabel = UITools.newJLabel();
        createAccountLabel.setForeground(Color.WHITE);
        createAccountLabel.setFont(Fonts.getBold14());
        createAccountLabel.setCursor(Global.handCursor);
        createAccountLabel.setBorder(emptyborder);
        createAccountLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Logger.log(LoginPanel.class, "Create account");
                // The current session is replaced with a fresh KeeperSession before the
                // registration panel is shown.
                LoginLogic.setSession(new KeeperSession(MainFrame.getInstance().getCommandFactory(), null));
                registrationPanel.setVisible(true);
            }

            public void mouseEntered(MouseEvent e) {
                ((JLabel) e.getComponent()).setBorder(border);
            }

            public void mouseExited(MouseEvent e) {
                ((JLabel) e.getComponent()).setBorder(emptyborder);
            }
        });

        // create sso login link
        ssoLoginLabel = UITools.newJLabel();
        ssoLoginLabel.setForeground(Color.WHITE);
        ssoLoginLabel.setFont(Fonts.getBold14());
        ssoLoginLabel.setCursor(Global.handCursor);
        ssoLoginLabel.setBorder(emptyborder);
        ssoLoginLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Logger.log(LoginPanel.class, "SSO Login ");
                SSOLoginPanel ssoLoginPanel = MainFrame.getInstance().ssoLoginPanel;
                // When the main frame has no SSO panel, an error dialog is shown instead of
                // switching forms.
                if (ssoLoginPanel != null) {
                    MainFrame.redrawForm(ssoLoginPanel, MainFrame.PanelChoice.SSOLOGIN);
                } else {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"),
                            Translation.get("FeatureNotSupported"));
                }
            }

            public void mouseEntered(MouseEvent e) {
                ((JLabel) e.getComponent()).setBorder(border);
            }

            public void mouseExited(MouseEvent e) {
                ((JLabel) e.getComponent()).setBorder(emptyborder);
            }
        });

        // glue components together
        loginBox = Box.createVerticalBox();
        loginBox.add(UITools.hcenter(loginPanel));
        loginBox.add(UITools.createVerticalStrut(10));
        loginBox.add(UITools.hcenter(createAccountLabel));
        loginBox.add(UITools.createVerticalStrut(10));
        loginBox.add(UITools.hcenter(ssoLoginLabel));
        loginBox.setName("Login Box");

        /************************
         * Setup the screen *
         ************************/
        registrationBox = Box.createVerticalBox();
        registrationBox.setName("Registration box");
        // The registration panel receives loginBox and its own registrationBox.
        registrationPanel = new RegistrationPanel(loginBox, registrationBox);

        registrationBox.add(UITools.hcenter(registrationPanel));
        // Only loginBox starts visible, and the registration and both reset boxes start hidden.
        registrationBox.setVisible(false);
        registrationBox.setName("Registration Box");

        Box resetPanelBox2 = Box.createVerticalBox();
        resetPanelBox2.setName("Second Reset Panel Box");
        // The final reset panel is built first because PasswordResetPanel takes it as a
        // constructor argument.
        finalResetPanel = new PasswordReset2Panel(loginBox, resetPanelBox2);
        resetPanelBox2.setVisible(false);
        resetPanelBox2.add(UITools.hcenter(finalResetPanel));

        resetPanelBox = Box.createVerticalBox();
        resetPanelBox.setName("Reset Panel Box");
        resetPanel = new PasswordResetPanel(loginBox, resetPanelBox, finalResetPanel);
        resetPanelBox.add(UITools.hcenter(resetPanel));
        resetPanelBox.setVisible(false);

        // create keeper logo
        JLabel keeperLogo = new JLabel(Icons.getKeeperLogoWhiteSmall());
        encryptionOnLabel = new JLabel(Icons.getEncryptionOnIcon());

        Box logoBox = Box.createHorizontalBox();
        logoBox.add(keeperLogo);
        logoBox.add(Box.createHorizontalGlue());
        logoBox.setBorder(UITools.createBorder(12, 20, 12, 0));

        // add all components to the screen
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(logoBox);
        add(Box.createVerticalGlue());
        add(loginBox);
        add(registrationBox);
        add(resetPanelBox);
        add(resetPanelBox2);
        add(Box.createVerticalGlue());
        add(UITools.createVerticalStrut(60));

        resetForm();
        refreshWindowColorsAndLanguage();

        // fill in the last login
        userIdField.setText(Global.globalSettings.getStringSetting("last_login"));
        // Registration comes last, so the @Subscribe handlers only run once every panel they touch
        // exists.
        GlobalEventBus.register(this);
    }

    @Subscribe
    public void showPasswordReset(PasswordResetEvent event) {
        resetPanel.show(event.accountId, event.user);
    }

    @Subscribe
    public void showMasterPasswordReset(MasterPasswordResetEvent event) {
        // The main frame is switched to the login panel first, so the final reset panel opens on
        // the visible screen with the current session.
        MainFrame.redrawForm(MainFrame.getInstance().loginPanel, MainFrame.PanelChoice.LOGIN);
        finalResetPanel.show(LoginLogic.getSession(), event.response, null);
    }

    @Subscribe
    public void registrationUserEvent(final RegistrationUserEvent event) {
        MainFrame.redrawForm(MainFrame.getInstance().loginPanel, MainFrame.PanelChoice.LOGIN);
        // setAccount runs before setVisible, so the registration panel is shown already filled
        // with the event's account, password, code and fromSP flag.
        ThreadUtilities.requiresSwingThread(false, new Runnable() {
            public void run() {
                registrationPanel.setAccount(event.accountId, event.newPassword, event.verificationCode, event.fromSP);
                registrationPanel.setVisible(true);
            }
        });
    }

    @Override
    public void grabFocus() {
        // The check is on the email field, so with an empty email focus goes there and otherwise
        // it goes to the password field.
        if (userIdField.getPassword().length == 0) {
            userIdField.getTextField().requestFocusInWindow();
        } else {
            passwordField.getTextField().requestFocusInWindow();
        }
    }

    /**
     * Checks that a user name is entered, otherwise shows an error and clears
     * the password field
     */
    private boolean checkUserIdField() {
        // Only the length is checked, so a whitespace-only email passes here; attemptLogin then
        // trims it to empty and silently does nothing.
        if (userIdField.getPassword().length > 0) {
            return true;
        }

        SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("Email.invalidError"));
        // On an empty email the password is also cleared.
        passwordField.setText("");
        return false;
    }

    /**
     * Verifies the password field before continuing
     */
    private boolean checkPasswordField() {
        // Returning true means only that an attempt was started; the login result arrives later
        // through the LoginLogic callback.
        if (passwordField.getPassword().length > 0) {
            attemptLogin(true);
            return true;
        } else {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("IE.Alert.password"));
            return false;
        }
    }

    public void refreshWindowColorsAndLanguage() {
        // For an environment value of "QA", the title becomes the translated "Login" followed by "
        // - QA"; a blank value leaves just the translated "Login".
        String versionAlias = StringUtil.isBlank(LoginLogic.getSession().getVersionEnvironment())
                ? ""
                : " - " + LoginLogic.getSession().getVersionEnvironment();
        loginTitle.setText(Translation.get("Login") + versionAlias);
        passwordField.refreshWindowColorsAndLanguage();
        userIdField.refreshWindowColorsAndLanguage();
        loginButton.refreshWindowColorsAndLanguage();
        createAccountLabel.setText(Translation.get("KeeperProfile.new"));
        ssoLoginLabel.setText(Translation.get("enterprise_sso_login"));
        encryptionOnLabel.setIcon(Icons.getEncryptionOnIcon());

        // Child panels are refreshed too, so a language change reaches the hidden registration and
        // reset screens.
        registrationPanel.refreshLanguageAndColors();
        finalResetPanel.refreshLanguageAndColors();
        resetPanel.refreshLanguageAndColors();
    }

    public void resetForm() {
        // Only the password is cleared here; the email is kept.
        passwordField.setText("");
        setFormEnabled(true);
    }

    /**
     * Returns a text box to use on the login page
     */
    private PasswordField getTextBox(String overlayText, boolean isPassword) {
        PasswordField field = new PasswordField(null, overlayText, false, isPassword, false, false);
        field.setEditable(true);
        field.setWhenHidden(Fonts.getPasswordFontLarge());
        field.setWhenShown(Fonts.getPasswordFontVisibleLarge());

        field.refreshWindowColorsAndLanguage();
        // The value box is fixed at a height of 46 pixels for both the email and password fields.
        UITools.setHeight(field.getValueBox(), 46, 0);

        // The overlay prompt text ("Email" or "master_password") is drawn in light gray.
        field.getPrompt().setForeground(Color.LIGHT_GRAY);

        return field;
    }

    public void setFormEnabled(boolean b) {
        // The password field is toggled with setEnabled, while the email field is toggled with
        // setEditable.
        passwordField.setEnabled(b);
        userIdField.setEditable(b);
        loginButton.setEnabled(b);
    }

    /**
     * Attempts to login the user based on credentials provided in the form
     *
     * @param forcedLogin Should the login be forced or a fast login attempted
     */
    private void attemptLogin(final boolean forcedLogin) {
        final char[] password = passwordField.getPassword();
        final String accountId = userIdField.getText().trim().toLowerCase();

        // Both values must be non-empty after trimming the email, and fast login relies on this
        // guard to send nothing for partial input.
        if ((password.length > 0) && (accountId.length() > 0)) {
            // disable the page while logging in
            if (forcedLogin) {
                // Only a forced login locks the form, so the user can keep typing while fast
                // attempts are in flight.
                setFormEnabled(false);
            }

            // attempt to login user
            LoginLogic.attemptLogin(accountId, password, forcedLogin, new LoginLogic.LoginCallBack() {
                @Override
                public void done(boolean loginSuccess, String translatedMessage) {
                    // The form is unlocked for both success and failure, and on success
                    // MainFrame.login takes over.
                    setFormEnabled(true);

                    // if notice of successful login is returned, continue
                    if (loginSuccess) {
                        MainFrame.login();
                    }

                }
            });
        }
    }

    /**
     * Paints the background of the window
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The theme background is painted after the default painting, across the panel's full
        // width and height.
        Theme.drawBackground(this, g, this.getWidth(), this.getHeight());
    }

    @Subscribe
    public void showDnaWindow(final ShowDnaVerificationWindowEvent event) {
        ThreadUtilities.requiresSwingThread(false, new Runnable() {
            @Override
            public void run() {
                // A blank event message gives the default window, and otherwise the message is
                // passed to the window.
                dnaVerificationWindow = StringUtil.isBlank(event.getMessage()) ? new DnaVerificationWindow()
                        : new DnaVerificationWindow(event.getMessage());
                dnaVerificationWindow.showSplashScreen();
            }
        });
    }

    @Subscribe
    public void dnaVerificationDenied(final DnaVerificationDeniedEvent event) {
        // A window is created if none was shown, so verificationDenied always has a target.
        if (dnaVerificationWindow == null) {
            dnaVerificationWindow = new DnaVerificationWindow();
        }
        ThreadUtilities.requiresSwingThread(false, new Runnable() {
            @Override
            public void run() {
                dnaVerificationWindow.verificationDenied();
            }
        });
    }

    @Subscribe
    public void hideDnaWindow(HideDnaVerificationWindowEvent event) {
        // Nothing happens if no window was ever created; the reference is kept after dispose.
        if (dnaVerificationWindow != null) {
            ThreadUtilities.requiresSwingThread(false, new Runnable() {
                @Override
                public void run() {
                    dnaVerificationWindow.dispose();
                }
            });
        }
    }

    public void dispose() {
        // Children are removed, any DNA window is closed and the bus registration is dropped, so
        // the panel stops receiving events.
        removeAll();
        if (this.dnaVerificationWindow != null) {
            dnaVerificationWindow.dispose();
        }
        GlobalEventBus.unregister(this);
    }
}
