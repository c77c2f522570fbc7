/*
 * Lets a user type an enterprise SSO domain, checks it against a provider list fetched from the
 * server on a background thread, and opens a JavaFX window on that provider's login page. Each
 * load-state change records the page location and saves the cookie store to a JSON file. When a
 * load succeeds on a page whose trimmed location matches the trimmed provider URL, the page's
 * global token object is read and passed to LoginLogic.attemptSSOLogin. Event-bus handlers for
 * commit and invalid-password events then load follow-up pages in the same engines, so the
 * provider URL, engines and stage are shared between the Swing, JavaFX and event-bus threads.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.factory.CommandFactory;
import com.peldenia.keeperdesktop.files.SSLSocketFactoryFacade;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.event.CommitPasswordEvent;
import com.peldenia.keeperdesktop.gui.event.InvalidPasswordEvent;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.server.command.SSOServiceCommand;
import com.peldenia.keeperdesktop.server.cookie.CookieManager;
import com.peldenia.keeperdesktop.server.cookie.CookieUtils;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class SSOLoginPanel extends JPanel {
   
    /**
     * Domain entry field; initialize fills it with the saved sso_login setting so a returning user
     * sees the last domain.
     */
    private TextField ssoDomain;
    private StandardButton connectButton;
    private StandardButton cancelButton;
    private JLabel ssoLoginTitle;
    private JLabel encryptionOnLabel;
    private Box loginBox;

    private JLabel enterpriseDomainProvided;

    /**
     * Holds the result member of the last token read; processInvalidPassword passes it on
     * unchanged.
     */
    private String resultMessage;
    
    /**
     * Name of the provider matched by setupEnterpriseSSOData; it is never reset, so verifySSOUser
     * is what rejects a later domain with no match.
     */
    private String spName = "";
    
    /**
     * The sp_url of the matched provider. processWebEngine shortens it in place, so after the
     * first successful load it can hold the base URL that the commit and new-password handlers
     * extend.
     */
    private String urlFromSpProvider = "";
    
    /**
     * Stays null until the background fetch in retrieveSSOProviderList stores the provider array.
     */
    private JSONArray serviceProviders;
    
    /**
     * Query fragments: only this one starts with a question mark, so the ampersand fragments below
     * must always follow it, e.g. base + "?embedded" + "&relogin".
     */
    private final String embeddedString = "?embedded";
    
    private final String reloginParam = "&relogin";
    
    private final String actionParam1 = "&action=new_password";
    
    private final String actionParam2 = "&commit_password";
    
    private final String emailParam = "&email=";
    
    /**
     * File.separator followed by login; appended to the provider base URL in the commit and
     * new-password handlers.
     */
    private final String loginString = File.separator+"login";
    
    /**
     * JSON file under the data path that holds the cookie store between runs; read once when the
     * cookie manager is created and rewritten after each load-state change.
     */
    private final String cookieFilePath = Global.getDataPath() + File.separator + "CookieFile.json";

    /**
     * Stage, views and engines are created on the JavaFX thread at each Connect; only webView is
     * put in a scene, while webEngine2 loads pages without being shown.
     */
    private Stage primaryStage;

    private WebView webView;

    private WebEngine webEngine;
    
    private WebView webView2;

    private WebEngine webEngine2;

    /**
     * Created once, lazily, on the first Connect and then kept for the life of the panel as the
     * default cookie handler.
     */
    private CookieManager cookieManager;
    
    /**
     * The token's verification_code member, kept so processInvalidPassword can reuse it for a
     * retry.
     */
    private String verificationCode;

    /**
     * Location of whichever engine last changed state; clearCookies resets it to an empty string.
     */
    private String ssoUrlLogged;
    
    public SSOLoginPanel()
    {
        initialize();
    }
    
    /** 
     * Releases the stage, web views and web engines and resets the logged URL
     */
    public void clearCookies()
    {
        Logger.log(SSOLoginPanel.class,"clearing the cookies and objects" );
        // Stage and views belong to JavaFX, so they are released on its thread; the next Connect
        // builds fresh ones. The cookie manager and the cookie file are left untouched.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if(primaryStage != null){
                    primaryStage.setScene(null);
                    primaryStage = null;
                }
                if(webView != null)
                    webView = null;
                if(webEngine != null)
                    webEngine = null;
                if(webView2 != null)
                    webView2 = null;
                if(webEngine2 != null)
                    webEngine2 = null;
                ssoUrlLogged = "";
            }
        });
    }
    
    /**
     * Builds the layout, starts the provider-list fetch and registers on the event bus; the labels
     * and buttons must exist before resetForm and refreshWindowColorsAndLanguage run at the end.
     */
    private void initialize()
    {
        Logger.log(SSOLoginPanel.class, "Initialize Enterprise SSO Login");
        setBackground(Color.WHITE);
        // The web view loads through HttpsURLConnection, so it uses the cookie manager and socket
        // factory installed below (JavaFX 12+ would otherwise keep the first handler for good).
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
        // creating a JFXPanel starts the JavaFX runtime
        @SuppressWarnings("unused")
        JFXPanel fxPanel = new JFXPanel();
        enterpriseDomainProvided = UITools.newJLabel(Translation.get("enterprise_domain_provided"));
          
        ssoDomain = getTextBox("enterprise_domain");
        ssoDomain.setText(Global.globalSettings.getStringSetting("sso_login"));
        ssoUrlLogged = "";
        
        // Both the Connect button and the Enter key in the domain field go through
        // checkSSODomainField.
        connectButton = new StandardButton(true, "enterprise_sso_connect_button", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkSSODomainField();
            }
        });
        
        ssoDomain.getTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    checkSSODomainField();
                }
            }
        });
        
        connectButton.refreshWindowColorsAndLanguage();
        connectButton.setFont(Fonts.getHEADER_BOLD());
        connectButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        connectButton.setNormalColors(null, new Color(255, 198, 0), new Color(255, 198, 0));
        connectButton.setRollOverColors(null, new Color(225, 172, 26), new Color(225, 172, 26));
        connectButton.setPressedColors(new Color(62, 172, 26), new Color(51, 204, 0), new Color(62, 172, 26));
        connectButton.setForeground(Color.WHITE);
        
        // Cancel returns to the normal login panel and clears the sso_enabled flag that
        // checkSSODomainField sets.
        cancelButton = new StandardButton(true, "Cancel", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Logger.log(SSOLoginPanel.class,"Back button clicked");
                MainFrame.redrawForm(MainFrame.getInstance().loginPanel,MainFrame.PanelChoice.LOGIN);
                Global.globalSettings.setBooleanSetting("sso_enabled", false);
            }
        });
        cancelButton.refreshWindowColorsAndLanguage();
        cancelButton.setFont(Fonts.getHEADER_BOLD());
        cancelButton.setBorder(UITools.createBorder(10, 30, 10, 30));
        cancelButton.setNormalColors(new Color(180, 180, 180), new Color(198, 198, 198),  new Color(198, 198, 198));
        cancelButton.setRollOverColors(null, new Color(225, 172, 26), new Color(225, 172, 26));
        cancelButton.setPressedColors(new Color(62, 172, 26), new Color(51, 204, 0), new Color(62, 172, 26));
        cancelButton.setForeground(new Color(89, 89, 89));     
        
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(cancelButton);
        buttonBox.add(UITools.createHorizontalStrut(15));
        buttonBox.add(connectButton);
        buttonBox.add(Box.createHorizontalGlue());

        ssoLoginTitle = UITools.newJLabel();
        ssoLoginTitle.setFont(Fonts.getBold24());
        ssoLoginTitle.setForeground(Color.WHITE);

        JPanel loginContent = UITools.getVerticalPanel();
        loginContent.add(UITools.hcenter(ssoLoginTitle));

        loginContent.add(UITools.createVerticalStrut(14));
       
        loginContent.add(UITools.box(ssoDomain));
        
        loginContent.add(UITools.createVerticalStrut(6));
        
        enterpriseDomainProvided.setFont(Fonts.getSmall());
        enterpriseDomainProvided.setForeground(Color.WHITE);
        loginContent.add(UITools.left(enterpriseDomainProvided));   
        loginContent.add(UITools.createVerticalStrut(10));
       
        loginContent.add(buttonBox);
        loginContent.add(UITools.createVerticalStrut(8));

        JPanel formPanel = new JPanel();
        formPanel.setOpaque(false);
        formPanel.setBorder(UITools.createBorder(10, 20, 10, 20));
        formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));

        UITools.setSize(formPanel, 500, 260);

        Box vb = UITools.vcenter(loginContent);

        Box result = Box.createHorizontalBox();
        result.add(UITools.createHorizontalStrut(2));
        result.add(vb);
        result.add(UITools.createHorizontalStrut(2));
        formPanel.add(result);

        loginBox = Box.createVerticalBox();
        loginBox.add(UITools.hcenter(formPanel));
        loginBox.add(UITools.createVerticalStrut(10));
        loginBox.setName(Translation.get("enterprise_sso_login"));

        JLabel keeperLogo = new JLabel(Icons.getKeeperLogoWhiteSmall());
        encryptionOnLabel = new JLabel(Icons.getEncryptionOnIcon());

        Box logoBox = Box.createHorizontalBox();
        logoBox.add(keeperLogo);
        logoBox.add(Box.createHorizontalGlue());

        logoBox.setBorder(UITools.createBorder(12, 20, 12, 0));

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(logoBox);

        add(Box.createVerticalGlue());
        add(loginBox);
        add(Box.createVerticalGlue());

        add(UITools.createVerticalStrut(60));

        // resetForm only makes the domain field editable; the button colours and texts are applied
        // by the refresh call that follows.
        resetForm();
        refreshWindowColorsAndLanguage();
        
        // The fetch runs in parallel; a Connect before it finishes finds spName blank and shows
        // the domain-not-found dialog.
        retrieveSSOProviderList();
        
        // Registration is what lets the two @Subscribe handlers receive events; dispose undoes it.
        GlobalEventBus.register(SSOLoginPanel.this);
        setFormEnabled(true);
    }

    /**
     * Utilizes a thread and a command to retrieve Service Provider list from the server using SSOServiceCommand
     */
    private void retrieveSSOProviderList()
    {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // A throwaway session is built only for this single request and dropped
                // afterwards.
                KeeperSession session = new KeeperSession(new CommandFactory(),null);
                JSONObject response = null;
                try {
                    response = new SSOServiceCommand(session, "sso_service_provider_list").sendRequest();
                    if(response != null)
                    {
                        // A response without service_providers throws JSONException, which is only
                        // logged, so the list stays null.
                        final JSONArray serviceProviders = response.getJSONArray("service_providers");
                        
                        setServiceProviders(serviceProviders);
                        
                        session = null;
                    }
                    else 
                    {
                        Logger.log(SSOLoginPanel.class, "could not receive valid response from server " );
                    }
                }
                catch (JSONException e) {
                    Logger.log(SSOLoginPanel.class, "exception during retrieving sso provider list ", e);
                }
            }
        });
        thread.start(); 
    }
    
    /**
     * Validates the EnterpriseDomainName typed by the user against the list received by the server
     * and then launches a JavaFX web Engine to load the URL provided by the service provider
     */
    private void checkSSODomainField()
    {
        Logger.log(SSOLoginPanel.class, "Enterprise SSL Connect button clicked");
        
        // The flag is set before validation, so it stays true even when the domain is rejected
        // below.
        Global.globalSettings.setBooleanSetting("sso_enabled", true);
        // Fills spName and urlFromSpProvider from the list; both keep their old values when
        // nothing matches.
        setupEnterpriseSSOData(ssoDomain.getText());
        
        if(StringUtil.isBlank(ssoDomain.getText()) || StringUtil.isBlank(spName))
        {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("sso_enterprise_domain_not_found"));
        }
        else if(!verifySSOUser(ssoDomain.getText()))
        {
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("sso_enterprise_domain_not_found"));
        }
        else {
        
            final boolean sameDomain = ssoDomain.getText().equalsIgnoreCase(Global.globalSettings.getStringSetting("sso_login"));
            if(!sameDomain)
            {
                MainFrame.clearCookies();
            }
            Global.globalSettings.setStringSettingPlaintext("sso_login", ssoDomain.getText());
            
            // Keeps the JavaFX runtime alive after the stage closes, so later Platform.runLater
            // work in the event handlers still runs.
            Platform.setImplicitExit(false);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    primaryStage = new Stage( );
                    
                    webView = new WebView();
                    webEngine = webView.getEngine();
                    
                    webView2 = new WebView();
                    webEngine2 = webView2.getEngine();
                    
                    // Saved cookies are read into the manager before it becomes the default
                    // handler, so they are present for the first page load.
                    if (cookieManager == null) {
                        cookieManager = new CookieManager();
                        CookieUtils.readAndStoreCookies(cookieFilePath, cookieManager);
                        CookieHandler.setDefault(cookieManager);
                    }
                    
                    webEngine.setJavaScriptEnabled(true);
                    webEngine2.setJavaScriptEnabled(true);
                    
                    // The listener fires on every state change (for example RUNNING, then
                    // SUCCEEDED); processWebEngine acts only on SUCCEEDED, while cookies are saved
                    // each time.
                    webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                        public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                            // current location of the web engine
                            ssoUrlLogged = webEngine.getLocation();
                            Logger.log(SSOLoginPanel.class,"in web engine 1 ");
                            
                            processWebEngine(newState,ssoUrlLogged);
                            if (!CookieUtils.writeCookies(cookieFilePath, cookieManager.getCookieStore().getAllCookies())) {
                                Logger.log(SSOLoginPanel.class,"Cookies: unexpected error writing cookies.");
                            }
                        }
                    });
                    
                    // Same handling for the hidden engine, which processInvalidPassword uses to
                    // load the new-password page.
                    webEngine2.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                        public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                            // current location of the web engine
                            ssoUrlLogged = webEngine2.getLocation();
                            Logger.log(SSOLoginPanel.class,"in web engine 2 ");
                            
                            processWebEngine(newState,ssoUrlLogged);
                            if (!CookieUtils.writeCookies(cookieFilePath, cookieManager.getCookieStore().getAllCookies())) {
                                Logger.log(SSOLoginPanel.class,"Cookies: unexpected error writing cookies.");
                            }
                        }
                    });
                    Scene scene  = new Scene(webView,800,800);
                    primaryStage.setScene(scene);
                    
                    // Declare a URL 
                    if(!StringUtil.isBlank(urlFromSpProvider))
                    {
                        String targetURL;
                        // With provider URL U, the same domain gives U + "?embedded" and a new
                        // domain gives U + "?embedded&relogin".
                        if(sameDomain)
                            targetURL = urlFromSpProvider+embeddedString;
                        else 
                            targetURL = urlFromSpProvider+embeddedString+reloginParam;
                        // Round-trips through java.net.URL; a malformed string yields null.
                        targetURL = toURL(targetURL);
                        
                        // Wrap the default socket factory of a TLS context with the facade
                        try {
                            SSLContext sc = null;
                            sc = SSLContext.getInstance("TLS");
                            sc.init(null, null, new SecureRandom());

                            // Installs the facade around a fresh TLS context's socket factory as
                            // the HttpsURLConnection default, so the web view's HTTPS requests go
                            // through it.
                            HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactoryFacade(sc.getSocketFactory()));
                        }
                        catch (GeneralSecurityException e) {

                        }

                        webView.getEngine().load(targetURL);
                        primaryStage.show();

                    }
                    else 
                    {
                        SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("sso_different_user_from_sp"));
                    }
                }
            });
          
        }
    }
    
    /**
     * On SUCCEEDED, compares the page location with the provider URL after trimming both, and only
     * on a match reads the page's token object to choose a login path. Any unexpected exception
     * ends in the no-token dialog.
     */
    private void processWebEngine(Worker.State newState,String ssoUrlLogged)
    {
        try {
            if (newState == Worker.State.SUCCEEDED) {
                // Logs "1" whenever webEngine is still set, whichever engine fired.
                Logger.log(SSOLoginPanel.class," processing web engine", ((webEngine!=null) ? "1" :"2"));
                if(!StringUtil.isBlank(urlFromSpProvider))
                {
                    
                    // A provider URL containing login is cut at its last slash, e.g. base/login
                    // becomes base; the field keeps the shortened value for all later calls.
                    urlFromSpProvider = urlFromSpProvider.contains("login") ? urlFromSpProvider.substring(0, urlFromSpProvider.lastIndexOf("/")) : urlFromSpProvider;
                    // A location containing sso is cut at its last slash in the same way; the page
                    // counts as the provider's only when both trimmed strings are equal ignoring
                    // case.
                    ssoUrlLogged = (!StringUtil.isBlank(ssoUrlLogged) && ssoUrlLogged.contains("sso")) ? ssoUrlLogged.substring(0, ssoUrlLogged.lastIndexOf("/")) : ssoUrlLogged;
                    
                    if(ssoUrlLogged.equalsIgnoreCase(urlFromSpProvider))
                    {
                        String fromSP = "true";
                        // retrieve the token from the webengine upon
                        // receiving success
                        try {
                            JSObject resposeTokenFromSSO;
                            if (webEngine != null)
                                resposeTokenFromSSO = (JSObject) webEngine.executeScript("token");
                            else 
                                resposeTokenFromSSO = (JSObject) webEngine2.executeScript("token");
                            
                            // JavaFX's JSObject.getMember returns the string undefined for a
                            // missing member, which is why the checks below compare with that
                            // string.
                            resultMessage = (String) resposeTokenFromSSO.getMember("result");
                            String currentPassword = (String) resposeTokenFromSSO.getMember("password");
                            verificationCode = (String) resposeTokenFromSSO.getMember("verification_code");
                            String newPassword = (String) resposeTokenFromSSO.getMember("new_password");
                            String email = (String) resposeTokenFromSSO.getMember("email");
                            Logger.log(SSOLoginPanel.class,"web engine result : ",resultMessage);
                            // Only a current password goes to the current-password path, only a
                            // new one to the new-password path, and both to the dual path; with
                            // neither, nothing is attempted. A verification code of undefined
                            // becomes an empty string.
                            if (!"undefined".equalsIgnoreCase(currentPassword) && "undefined".equalsIgnoreCase(newPassword)) {
                                attempLoginWithCurrentPassword(currentPassword, "",email, resultMessage, (!verificationCode.equalsIgnoreCase("undefined") ? verificationCode : ""),fromSP,urlFromSpProvider);
                            } else if ("undefined".equalsIgnoreCase(currentPassword) && !"undefined".equalsIgnoreCase(newPassword)) {
                                attempLoginWithNewPassword("",newPassword,email, resultMessage, (!verificationCode.equalsIgnoreCase("undefined") ? verificationCode : ""),fromSP);
                            } else if (!"undefined".equalsIgnoreCase(currentPassword) && !"undefined".equalsIgnoreCase(newPassword)) {
                                processDualPasswords(currentPassword,newPassword,email, resultMessage, (!verificationCode.equalsIgnoreCase("undefined") ? verificationCode : ""),fromSP,urlFromSpProvider);
                            }
                            
                        } catch (JSException ex) {
                            Logger.log(SSOLoginPanel.class, "web engine : " , ex.getMessage());
                            return;
                        }
                        if (!CookieUtils.writeCookies(cookieFilePath, cookieManager.getCookieStore().getAllCookies())) {
                            Logger.log(SSOLoginPanel.class,"Cookies: unexpected error writing cookies.");
                        }
                    }
                    
                }

            }
        }catch (Exception ex) {
            Logger.log(SSOLoginPanel.class,"error during change listener " , ex);
            SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("sso_no_token_received_from_sp"));
        }
    }

    /**
     * Acts only when the result is success, ignoring case; it closes the browser stage and logs in
     * with an empty new password, since the caller passes an empty string.
     */
    private void attempLoginWithCurrentPassword(String currentPassword, String newPassword, String email,String resultMessage, String verificationCode, String fromSP,String urlFromSpProvider)
    {
        Logger.log(SSOLoginPanel.class,"attempting login with current password");
        if(!StringUtil.isBlank(resultMessage) && resultMessage.equalsIgnoreCase("success"))
        {
            if(primaryStage!=null && primaryStage.isShowing())
            {
                primaryStage.hide();
                primaryStage.close();
            }
            attemptSSOLogin(email, currentPassword.toCharArray(), newPassword.toCharArray(),(!verificationCode.equalsIgnoreCase("undefined") ? verificationCode : ""),fromSP);
        }
    }
    
    /**
     * Called for a retry after INVALID_AUTH: the arguments are passed in swapped order, so the new
     * password goes where the current one is expected and the current one where the new one is
     * expected.
     */
    private void processInvalidCurrentPassword(char[] currentPassword, char[] newPassword, String email,String resultMessage, String verificationCode, String fromSP)
    {
        Logger.log(SSOLoginPanel.class,"processing invalid current password");
        if(!StringUtil.isBlank(resultMessage) && resultMessage.equalsIgnoreCase("success"))
        {
            attemptSSOLogin(email, newPassword, currentPassword,(!verificationCode.equalsIgnoreCase("undefined") ? verificationCode : ""),fromSP);
        }
    }
    
    /**
     * The caller passes an empty current password, so login runs with an empty current array and
     * the provider's new password.
     */
    private void attempLoginWithNewPassword(String currentPassword, String newPassword, String email,String resultMessage, String verificationCode, String fromSP)
    {
        Logger.log(SSOLoginPanel.class,"attempting login with new password");
        if(!StringUtil.isBlank(resultMessage) && resultMessage.equalsIgnoreCase("success"))
        {
            if(primaryStage!=null && primaryStage.isShowing())
            {
                primaryStage.hide();
                primaryStage.close();
            }
            attemptSSOLogin(email, currentPassword.toCharArray(), newPassword.toCharArray(),(!verificationCode.equalsIgnoreCase("undefined") ? verificationCode : ""),fromSP);
        }
    }
    
    /**
     * Both passwords from the token are passed through in their own order, after the same success
     * check and stage close.
     */
    private void processDualPasswords(String currentPassword, String newPassword, String email,String resultMessage, String verificationCode, String fromSP,String urlFromSpProvider)
    {
        Logger.log(SSOLoginPanel.class,"processing dual passwords");
        if(!StringUtil.isBlank(resultMessage) && resultMessage.equalsIgnoreCase("success"))
        {
            if(primaryStage!=null && primaryStage.isShowing())
            {
                primaryStage.hide();
                primaryStage.close();
            }
            attemptSSOLogin(email, currentPassword.toCharArray(), newPassword.toCharArray(),(!verificationCode.equalsIgnoreCase("undefined") ? verificationCode : ""),fromSP);
        }
    }
    
    /**
     * Runs on the thread that posts the event; the page load is handed to the JavaFX thread.
     */
    @Subscribe
    public void processCommitPassword(final CommitPasswordEvent event)
    {
        Logger.log(SSOLoginPanel.class,"committing new password");
        // The password is committed only after the login command reported success. The matching
        // page is loaded, and both engines are dropped afterwards.
        if(LoginLogic.getSession() != null && (LoginLogic.getSession().getLoginCommand() !=null) && LoginLogic.getSession().getLoginCommand().getCommandResult().isSuccess())
        {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Builds base + separator + login + "?embedded&commit_password&email=" +
                        // the URL-encoded account id, e.g. an @ in the id becomes %40.
                        String urlToLoad = urlFromSpProvider+loginString+embeddedString+actionParam2+emailParam+URLEncoder.encode(event.accountId, "UTF-8");
                        // The first engine is preferred; the hidden one is used only when the
                        // first was already dropped.
                        if(webEngine != null)
                        {
                            webEngine.load(urlToLoad);
                        }
                        else if (webEngine2 != null)
                        {
                            webEngine2.load(urlToLoad);
                        }
                        webEngine2 = null;
                        webEngine = null;
                    }catch (Exception e) {
                        Logger.log(SSOLoginPanel.class,"error during committing password " , e);
                    }
                }
            });
        }
    }
    
    /**
     * Two cases: both passwords set with INVALID_AUTH retries the login with the passwords
     * swapped; a current password without a new one, with INVALID_AUTH or AUTH_EXPIRED, sends the
     * hidden engine to the provider's new-password page.
     */
    @Subscribe
    public void processInvalidPassword(final InvalidPasswordEvent event)
    {
        Logger.log(SSOLoginPanel.class,"Processing Invalid password");
        char[] currentPassword = event.currentPassword;
        char[] newPassword = event.newPassword;
        if(event.currentPassword.length > 0 && event.newPassword.length > 0 && (LoginLogic.getSession() != null) && (LoginLogic.getSession().getLoginCommand() !=null) && LoginLogic.getSession().getLoginCommand().getCommandResult().getErrorCode().equals(CommandResultCode.INVALID_AUTH))
        {
            // Reuses the result and verification code kept from the last token read.
            processInvalidCurrentPassword(currentPassword, newPassword, event.accountId, resultMessage, (!verificationCode.equalsIgnoreCase("undefined") ? verificationCode : ""), "true");
        }
        else if(currentPassword.length > 0 && newPassword.length == 0  && (LoginLogic.getSession() != null) && (LoginLogic.getSession().getLoginCommand() !=null) && (LoginLogic.getSession().getLoginCommand().getCommandResult().getErrorCode().equals(CommandResultCode.INVALID_AUTH)
                || LoginLogic.getSession().getLoginCommand().getCommandResult().getErrorCode().equals(CommandResultCode.AUTH_EXPIRED)))
        {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(webEngine != null)
                        {
                            // Empties the first engine and drops it, so processWebEngine then
                            // reads the token from webEngine2 when its load succeeds.
                            webEngine.load(null);
                        }
                        webEngine = null;
                        // Builds base + separator + login + "?embedded&action=new_password&email="
                        // + the encoded account id.
                        String urlToLoad = urlFromSpProvider+loginString+embeddedString+actionParam1+emailParam+URLEncoder.encode(event.accountId, "UTF-8");
                        if (webEngine2 != null)
                        { 
                            webEngine2.load(urlToLoad);
                        }
                    }catch (Exception e) {
                        SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("sso_no_token_received_from_sp"));
                    }
                }
            });
        }
    }
    
    /**
     * Returns true when any provider name equals the input ignoring case. It needs the list to be
     * non-null, which holds because the caller runs it only after spName was filled from that
     * list. An exception stops the scan and returns what was found so far.
     */
    private boolean verifySSOUser(String ssoUser)
    {
        boolean verified = false;
        for (int i = 0; i < getServiceProviders().length(); i++) {
            try {
                JSONObject jObject = getServiceProviders().getJSONObject(i);
                if(jObject != null)
                {
                    if(ssoUser.equalsIgnoreCase(jObject.optString("name"))){
                        verified = true;
                    }
                }
            }catch (Exception e) {
                Logger.log(SSOLoginPanel.class,"error during verifying user ",e);
                return verified;
            }
        }
        return verified;
    }
    
    /**
     * The last entry whose name matches ignoring case wins; a JSONException stops the scan and
     * keeps whatever was set before.
     */
    private void setupEnterpriseSSOData(String name)
    {
        if(getServiceProviders() != null)
        {
            for (int i = 0; i < getServiceProviders().length(); i++) {
                try {
                    JSONObject jObject = getServiceProviders().getJSONObject(i);
                    if(jObject != null)
                    {
                        if(name.equalsIgnoreCase(jObject.optString("name"))){
                            spName = jObject.optString("name");
                            urlFromSpProvider = jObject.optString("sp_url");
                        }
                    }
                }catch (JSONException e) {
                    Logger.log(SSOLoginPanel.class,"error during retrieving sso data ",e);
                    return;
                }
            }
        }
    }
    
    /**
     * Static helper that normalizes a URL string through java.net.URL and returns null when it
     * cannot be parsed.
     */
    private static String toURL(String str){
        try {
            return new URL(str).toExternalForm();
        }
        catch (MalformedURLException exception) {
            return null;
        }
    }
    
  
    @Override
    public void grabFocus() {
        ssoDomain.getTextField().requestFocusInWindow();
    }
    /**
     * Collects every provider name into a set, so duplicates collapse, and leaves spName holding
     * the last name read.
     */
    private void buildSuggestFields() 
    {
        Set<String> suggestions = new HashSet<String>();
        for (int i = 0; i < getServiceProviders().length(); i++) {
            try {
                JSONObject jObject = getServiceProviders().getJSONObject(i);
				spName = jObject.optString("name");
                suggestions.add(spName);
            }catch (JSONException e) {
                Logger.log(SSOLoginPanel.class,"error during retrieving sso data ",e);
                return;
            }
        }
        ssoDomain.setSuggestions(suggestions);
    }

    /**
     * Re-reads the translated texts and the encryption icon; initialize calls it once the labels
     * and buttons exist.
     */
    public void refreshWindowColorsAndLanguage(){
        ssoLoginTitle.setText(Translation.get("enterprise_sso_login"));
        ssoDomain.refreshWindowColorsAndLanguage();
        
        connectButton.refreshWindowColorsAndLanguage();
        cancelButton.refreshWindowColorsAndLanguage();

        encryptionOnLabel.setIcon(Icons.getEncryptionOnIcon());
        enterpriseDomainProvided.setText(Translation.get("enterprise_domain_provided"));
    }
   
    public void resetForm(){
        setFormEnabled(true);
    }

    /**
     * Builds an editable text field with the given overlay text key and a 46-pixel value box.
     */
    private TextField getTextBox(String overlayText) {
        TextField field = new TextField(null, false, overlayText, null, false);
        field.setEditable(true);
        field.refreshWindowColorsAndLanguage();

        UITools.setHeight(field.getValueBox(), 46, 0);

        field.setForeground(Color.LIGHT_GRAY);
        field.getValueField().setFont(Fonts.getPasswordFontVisibleLarge());

        return field;
    }

    public void setSuggestions(Set<String> companySet) {
        ssoDomain.setSuggestions(companySet);
    }

    /**
     * Only the domain field's editability changes; the buttons stay active.
     */
    public void setFormEnabled(boolean enabled){
        ssoDomain.setEditable(enabled);
    }

    /**
     * An empty account id does nothing. Otherwise the domain field is locked until LoginLogic's
     * callback re-enables it, and MainFrame.login runs only when that callback reports success.
     */
    private void attemptSSOLogin(String accountId, char[] currentPassword,char[] newPassword,String verificationCode,String fromSP) {
        if (accountId.length() > 0) {
            setFormEnabled(false);
            LoginLogic.attemptSSOLogin(accountId, 
            		currentPassword,
            		newPassword,
            		verificationCode,
            		fromSP,
                    true,  
                    new LoginLogic.LoginCallBack() {
                        public void done(boolean loginSuccess, String translatedMessage) {
                            setFormEnabled(true);
                            if(loginSuccess){
                                MainFrame.login();
                            }
                        }
                    }
            );
        }
    }


    protected void paintComponent(Graphics g) {
        // The theme background is drawn after the default painting, on top of it.
        super.paintComponent(g);
        Theme.drawBackground(this, g, getWidth(), getHeight());
    }

    /**
     * Unregisters from the event bus so the handlers stop receiving events once the panel is gone.
     */
    public void dispose() {
        removeAll();
        GlobalEventBus.unregister(this);
    }

	/**
	 * Can return null until the background fetch has stored the list.
	 */
	public JSONArray getServiceProviders() {
		return serviceProviders;
	}

	public void setServiceProviders(JSONArray serviceProviders) {
		this.serviceProviders = serviceProviders;
	}

    
}
