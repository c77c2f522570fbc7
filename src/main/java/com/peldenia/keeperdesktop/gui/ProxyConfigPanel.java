/*
 * Lets the user edit, save and test proxy settings in a modal dialog. The constructor builds and
 * lays out the widgets, then calls loadData to fill them from global settings and, when one
 * exists, the session database. saveSettings writes the fields back to those same stores.
 * testConnection checks the input and then tests on a background thread: over a Tyrus websocket
 * when a session is logged in, or with an HTTP ping through a ProxySettings built from the unsaved
 * fields otherwise. Both test paths report through resultLabel and re-enable testButton when they
 * finish.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.ProxySettings;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.server.clientencryption.GetPushInfoCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class ProxyConfigPanel extends JDialog {
    private JPanel subPanel;

    /**
     * When checked, this hides subPanel and clears the five fields inside it; when unchecked,
     * subPanel is shown again, still holding the cleared values.
     */
    private CheckBox autodectectCheckBox;
    private JTextField hostTextBox;
    private JTextField portTextBox;
    private JTextField userTextBox;
    private JPasswordField passwordBox;
    private StandardButton saveButton;
    private StandardButton testButton;
    private StandardButton backButton;
    private CheckBox enableProxyCheckBox;
    private JLabel headerLabel;
    /**
     * Shared by saveSettings and both test paths for validation errors and test outcomes; its text
     * colour marks red for failure and green for success.
     */
    private JLabel resultLabel;

    /**
     * Fills the widgets from stored settings, so it must run after the constructor has created
     * every field. Host, port, autodetect and enabled flags come only from global settings; the
     * credentials source depends on whether a database exists, matching where saveSettings writes
     * them.
     */
    public void loadData() {
        Logger.log(ProxyConfigPanel.class, "loading proxy config data");
        autodectectCheckBox.setChecked(Global.globalSettings.getBooleanSetting("autodetect_proxy"));
        hostTextBox.setText(Global.globalSettings.getStringSetting("proxy_host"));
        // The stored port is an int and is shown as text, for example 8080 becomes "8080";
        // saveSettings parses it back.
        portTextBox.setText(Integer.toString(Global.globalSettings.getIntSetting("proxy_port")));

	    if (LoginLogic.getSession().getDatabase() != null && LoginLogic.getSession().getDatabase().exists()) {
	        // Global credentials win when a non-blank user is stored there. Otherwise, with a
	        // database present, both user and password are read from the database's "proxy_user"
	        // and "proxy_pass" settings.
	        if (Global.globalSettings.getProxyUser() != null && !StringUtil.isBlank(Global.globalSettings.getProxyUser())) {
		        userTextBox.setText(Global.globalSettings.getProxyUser());
		        passwordBox.setText(Global.globalSettings.getProxyPass());
	        } else {
		        userTextBox.setText(LoginLogic.getSession().getDatabase().getStringSetting("proxy_user"));
		        passwordBox.setText(LoginLogic.getSession().getDatabase().getStringSetting("proxy_pass"));
	        }
	    } else {
            // With no database, or one that does not exist, only the global credentials are
            // available.
            userTextBox.setText(Global.globalSettings.getProxyUser());
            passwordBox.setText(Global.globalSettings.getProxyPass());
	    }

        enableProxyCheckBox.setChecked(Global.globalSettings.getBooleanSetting("proxy_enabled"));

        // subPanel is made visible here without checking the autodetect box; pack then resizes the
        // dialog to fit the rows.
        subPanel.setVisible(true);
        pack();
    }
    
    /**
     * Builds a modal dialog owned by MainFrame. All widgets are created before layout, and
     * loadData runs last because it writes into those widgets.
     */
    public ProxyConfigPanel() {
        super(MainFrame.getInstance(), "", true);
        this.subPanel = UITools.getVerticalPanel();

        headerLabel = new JLabel("", SwingConstants.CENTER);
        headerLabel.setText(UITools.html("ProxyConfigTitle"));
        headerLabel.setFont(Fonts.getHEADER_BOLD());

        JLabel autodetectLabel = UITools.newJLabel(Translation.get("autodetect_proxy_server"));
        autodetectLabel.setFont(Fonts.getDEFAULT_BOLD());
        JLabel hostLabel = UITools.newJLabel(Translation.get("ProxyHostLabel"));
        hostLabel.setFont(Fonts.getDEFAULT_BOLD());
        JLabel portLabel = UITools.newJLabel(Translation.get("ProxyPortLabel"));
        portLabel.setFont(Fonts.getDEFAULT_BOLD());
        JLabel userLabel = UITools.newJLabel(Translation.get("ProxyServerUsername"));
        userLabel.setFont(Fonts.getDEFAULT_BOLD());
        JLabel passLabel = UITools.newJLabel(Translation.get("ProxyServerPassword"));
        passLabel.setFont(Fonts.getDEFAULT_BOLD());
        JLabel enableLabel = UITools.newJLabel(Translation.get("ProxyEnable"));
        enableLabel.setFont(Fonts.getDEFAULT_BOLD());

        autodectectCheckBox = new CheckBox();
        autodectectCheckBox.setBackground(Color.WHITE);
        // Checking autodetect first clears the sub-panel values and then hides them. pack is
        // needed after each toggle because the dialog is not resizable and its height changes with
        // subPanel.
        autodectectCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (autodectectCheckBox.isChecked()) {
                    clearSubPanelComponents();
                }
                subPanel.setVisible(!autodectectCheckBox.isChecked());
                pack();
            }
        });

        hostTextBox = new JTextField("", 18);
        hostTextBox.setHorizontalAlignment(JTextField.LEFT);
        hostTextBox.setFont(Fonts.getDEFAULT());

        portTextBox = new JTextField("", 18);
        portTextBox.setHorizontalAlignment(JTextField.LEFT);
        portTextBox.setFont(Fonts.getDEFAULT());

        userTextBox = new JTextField("", 18);
        userTextBox.setHorizontalAlignment(JTextField.LEFT);
        userTextBox.setFont(Fonts.getDEFAULT());

        passwordBox = new JPasswordField("", 18);
        passwordBox.setHorizontalAlignment(JTextField.LEFT);
        passwordBox.setFont(Fonts.getDEFAULT());
        
        testButton = UITools.getStandardLongButton("ProxyTest", null, new ActionListener() {
        	@Override
            public void actionPerformed(ActionEvent e) {
                testConnection();
            }
        });

        saveButton = UITools.getStandardLongButton("Save", null, new ActionListener() {
        	@Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });

        backButton = UITools.getStandardLongButton("Back", null, new ActionListener() {
        	@Override
            public void actionPerformed(ActionEvent e) {
                GlobalEventBus.showPanel(null);
            }
        });

        enableProxyCheckBox = new CheckBox();
        enableProxyCheckBox.setBackground(Color.WHITE);

        // Fixes every input at 200 by 30 pixels so the four rows line up in the same column.
        UITools.setSize(hostTextBox, 200, 30);
        UITools.setSize(portTextBox, 200, 30);
        UITools.setSize(userTextBox, 200, 30);
        UITools.setSize(passwordBox, 200, 30);

        setBackground(Color.WHITE);

        Box buttonBox = Box.createHorizontalBox();
	    buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(saveButton);
        buttonBox.add(UITools.createHorizontalStrut(20));
        buttonBox.add(backButton);
	    buttonBox.add(Box.createHorizontalGlue());

        resultLabel = UITools.newJLabel(" ");
        resultLabel.setFont(Fonts.getDEFAULT());

        JPanel mainPanel = UITools.getVerticalPanel();
        mainPanel.add(UITools.hcenter(headerLabel));
        mainPanel.add(UITools.createVerticalStrut(20));
        // Replaces the layout that getVerticalPanel set up with a vertical BoxLayout; the header
        // and strut added just before stay in place as the first children.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.setBorder(UITools.createBorder(25, 50, 15, 40));

        // All five rows go into subPanel so that the autodetect toggle can hide or show them
        // together with one setVisible call.
        UITools.addHLine(subPanel, hostLabel, hostTextBox, 10, 314);
        UITools.addHLine(subPanel, portLabel, portTextBox, 10, 314);
        UITools.addHLine(subPanel, userLabel, userTextBox, 10, 314);
        UITools.addHLine(subPanel, passLabel, passwordBox, 10, 314);
        UITools.addHLine(subPanel, enableLabel, enableProxyCheckBox, 10, 312);

        UITools.addHLine(mainPanel, autodetectLabel, autodectectCheckBox, 10, 312);
        mainPanel.add(subPanel);
        subPanel.setVisible(true);
        // A blank label takes the label column so testButton lines up with the inputs above it.
        UITools.addHLine(mainPanel, UITools.newJLabel(" "), testButton, 10, 318);
        mainPanel.add(UITools.createVerticalStrut(20));
        mainPanel.add(UITools.hcenter(resultLabel));
        mainPanel.add(UITools.createVerticalStrut(20));
        mainPanel.add(buttonBox);

        // This border replaces the one set earlier, so the dialog ends up with 40-pixel padding on
        // every side.
        mainPanel.setBorder(UITools.createBorder(40, 40, 40, 40));
        mainPanel.setBackground(Theme.getEditBackground());
        mainPanel.setOpaque(true);
        add(mainPanel);
        pack();
        setLocationRelativeTo(MainFrame.getInstance());
        setResizable(false);
        loadData();
    }

    /**
     * Resets the fields that autodetect makes irrelevant. The port is set to "0" rather than blank
     * so that a later save still parses, storing port 0.
     */
    private void clearSubPanelComponents() {
        enableProxyCheckBox.setChecked(false);
        hostTextBox.setText("");
        portTextBox.setText("0");
        userTextBox.setText("");
        passwordBox.setText("");
    }

    /**
     * Parses the port before it writes anything. For example, "80a" or an empty field throws,
     * shows the red invalid-port message and returns, leaving every stored setting unchanged. On
     * success it stores autodetect, port, host, credentials and the enabled flag, in that order.
     */
    private void saveSettings() {
        int port = 0;
        try {
            port = Integer.parseInt(portTextBox.getText());
        } catch (Exception e) {
            resultLabel.setText(Translation.get("ProxyInvalidPort"));
            resultLabel.setForeground(Color.RED);
            return;
        }
        
        Global.globalSettings.setBooleanSetting("autodetect_proxy", autodectectCheckBox.isChecked());
        Global.globalSettings.setIntSetting("proxy_port", port);
        Global.globalSettings.setStringSettingPlaintext("proxy_host", hostTextBox.getText());

        // Credentials go to the database while one exists; otherwise they go to global settings.
        // loadData reads them back from the same places. Global settings already holding
        // credentials take precedence (see ProxySettings), so they follow the save.
        if (LoginLogic.getSession().getDatabase() != null && LoginLogic.getSession().getDatabase().exists()) {
	        LoginLogic.getSession().getDatabase().setStringSetting("proxy_user", userTextBox.getText());
	        // getPassword returns a char array, so it is turned into a String before it is stored.
	        LoginLogic.getSession().getDatabase().setStringSetting("proxy_pass", new String(passwordBox.getPassword()));
	        if (!StringUtil.isBlank(Global.globalSettings.getProxyUser())) {
	            Global.globalSettings.proxySettings(userTextBox.getText(), new String(passwordBox.getPassword()));
	        }
        } else {
            Global.globalSettings.proxySettings(userTextBox.getText(), new String(passwordBox.getPassword()));
        }

        Global.globalSettings.setBooleanSetting("proxy_enabled", enableProxyCheckBox.isChecked());
        SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("Settings_saved"));
        Logger.log(ProxyConfigPanel.class, "Saved proxy settings");
        // Clears any earlier error or test result once the save has gone through.
        resultLabel.setText("");
    }

    /**
     * Set by testConnection and read later by both test threads and testTyrusClient. When the
     * proxy is disabled it is not parsed again, so it keeps its last parsed value, 0 at first.
     */
    int port = 0;

    /**
     * Validates port and host only when the proxy is enabled, then shows a progress icon and
     * disables testButton so a second test cannot start. The chosen background thread clears the
     * icon and re-enables the button on both success and failure.
     */
    private void testConnection() {
        if (enableProxyCheckBox.isChecked()) {
            try {
                port = Integer.parseInt(portTextBox.getText());
            } catch (Exception e) {
                resultLabel.setText(Translation.get("ProxyInvalidPort"));
                resultLabel.setForeground(Color.RED);
                return;
            }

            if (StringUtil.isBlank(hostTextBox.getText())) {
                resultLabel.setText(Translation.get("ProxyMissingHost"));
                resultLabel.setForeground(Color.RED);
                return;
            }
        }
        
        resultLabel.setText("");
        resultLabel.setIcon(Icons.getProgressicon());
        testButton.setEnabled(false);

        // Check if the session is open or not.
        // If it is open, try to open a websocket
        // If it is not open, ping with http client
        if (LoginLogic.getSession().getLoggedIn()) {
            // Logged-in path: success means testTyrusClient returned without throwing.
            new Thread() {
                @Override
                public void run() {
                    try {
                        testTyrusClient();
                        resultLabel.setText(Translation.get("ProxyTestSuccess"));
                        resultLabel.setForeground(Color.GREEN);
                    } catch (Exception e) {
                        // the failure is in the test client; display failure message
                        Logger.log(ProxyConfigPanel.class, "web socket response from Proxy config test");
                        // Any exception from the websocket test, including a failure to get the
                        // push URI, ends up as this one failure message.
                        resultLabel.setText(Translation.get("ProxyTestFailed"));
                        resultLabel.setForeground(Color.RED);
                    }
                    resultLabel.setIcon(null);
                    testButton.setEnabled(true);
                }
            }.start();
        } else {
            // Not-logged-in path: sends a ping command over HTTP instead of opening a websocket.
            new Thread() {
                JSONObject json = new JSONObject();

                @Override
                public void run() {
                    try {
                        json.put("command", "ping");
                    } catch (Exception e) {
                        // NOOP
                    }
                    // We must directly construct a ProxySettings because the Global settings is not updated yet
                    ProxySettings proxySettings;
                    // Built from the current field values, including the autodetect and enabled
                    // flags, so the test uses what is on screen rather than what was last saved.
                    proxySettings = new ProxySettings(hostTextBox.getText(), port, userTextBox.getText(),
                            new String(passwordBox.getPassword()), autodectectCheckBox.isChecked(), enableProxyCheckBox.isChecked());

                    // send returns an object whose getResponse gives the raw response body as a
                    // string.
                    String response = (new HttpClientUtil().send(json, proxySettings, LoginLogic.getSession())).getResponse();

                    Logger.log(ProxyConfigPanel.class, "Proxy Config test connection response: " + response);
                    // A blank response counts as a failed test.
                    if (StringUtil.isBlank(response)) {
                        resultLabel.setText(Translation.get("ProxyTestFailed"));
                        resultLabel.setForeground(Color.RED);
                    } else {
                        try {
                            JSONObject jsonResult = new JSONObject(response);
                            // Only an explicit result of "fail" counts as failure. optString
                            // returns "" when the key is missing, so {"result":"ok"} and {} both
                            // show success.
                            if ("fail".equals(jsonResult.optString("result"))) {
                                resultLabel.setText(Translation.get("ProxyTestFailed"));
                                resultLabel.setForeground(Color.RED);
                            } else {
                                resultLabel.setText(Translation.get("ProxyTestSuccess"));
                                resultLabel.setForeground(Color.GREEN);
                            }
                        } catch (JSONException e) {
                            Logger.log(ProxyConfigPanel.class, "Non-JSON response from Proxy config test");
                            resultLabel.setText(Translation.get("ProxyTestFailed"));
                            resultLabel.setForeground(Color.RED);
                        }
                    }
                    resultLabel.setIcon(null);
                    testButton.setEnabled(true);
                }
            }.start();
        }

        // Logged as soon as the thread is started, before the test has finished.
        Logger.log(ProxyConfigPanel.class, "spawned thread");
    }

    /**
     * Gets the push URI from GetPushInfoCommand and opens a websocket to it through a Tyrus
     * ClientManager. It then shuts down the client and closes the session if it is still open. The
     * connection counts as working once connectToServer returns; the message handler only logs
     * what arrives.
     */
    private void testTyrusClient() throws Exception {
        ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
        ClientManager client = ClientManager.createClient();
        // With the shared container off, this client gets its own container, so client.shutdown
        // below releases only what this test created.
        client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);
        // The proxy values are read straight from the text fields, so unsaved edits are what get
        // tested; with the proxy disabled the connection is direct, as NotificationManager makes it.
        if (enableProxyCheckBox.isChecked()) {
            client.getProperties().put("weblogic.websocket.client.PROXY_USERNAME", userTextBox.getText());
            client.getProperties().put("weblogic.websocket.client.PROXY_PASSWORD", new String(passwordBox.getPassword()));
            client.getProperties().put("weblogic.websocket.client.PROXY_HOST", hostTextBox.getText());
            // Uses the int that testConnection parsed into the port field, not a fresh read of the
            // text box.
            client.getProperties().put("weblogic.websocket.client.PROXY_PORT", port);
        }

        Session websocketSession = null;

        // Establish a connection
        try {
            final GetPushInfoCommand info = new GetPushInfoCommand(LoginLogic.getSession());
            // Needs the logged-in session to get the URI; an exception here goes up to the test
            // thread, which shows failure.
            URI uri = info.send();

            // connectToServer blocks until the handshake completes or throws; the endpoint only
            // attaches a handler that logs incoming messages.
            websocketSession = client.connectToServer(new Endpoint() {
                @Override
                public void onOpen(Session session, EndpointConfig config) {
                    session.addMessageHandler(new MessageHandler.Whole<String>() {
                        @Override
                        public void onMessage(String message) {
                            // A message has been received
                            try {
                                JSONObject jsonObj = new JSONObject(message);
                                // optString gives "" when a message has no "pt" key, so the log
                                // line is still written.
                                String passThrough = jsonObj.optString("pt");
                                Logger.log(ProxyConfigPanel.class, "successfully created websocket " , passThrough);
                            } catch (Exception e) {
                                // log and ignore the exception
                                Logger.log(ProxyConfigPanel.class, "exception during receiving message ");
                            }
                        }
                    });
                }
            }, cec, uri);
        } catch (Exception e1) {
            throw e1;
        }

        // Release the client and the session
        if (client != null) {
            try {
                Logger.log(ProxyConfigPanel.class, "Shutting down ClientManager");
                client.shutdown();
                client = null;
            } catch (Exception e) {
                Logger.log(ProxyConfigPanel.class, e);
            }
        }
        if(websocketSession != null && websocketSession.isOpen()) {
            try {
                Logger.log(ProxyConfigPanel.class, "Shutting down (WebSocket) Session");
                // Closes with a normal-closure code and the reason text "Logout".
                websocketSession.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Logout"));
            } catch (IOException e) {
                Logger.log(ProxyConfigPanel.class, e);
            }
        }
    }
}
