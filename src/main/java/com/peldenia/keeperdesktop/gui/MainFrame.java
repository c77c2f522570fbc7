/*
 * Builds and runs the application's single main window: its menu bar, a swappable centre panel and
 * the window's lifecycle. The frame is kept as a static singleton, and static methods act on it to
 * switch the centre between a login panel, an SSO login panel, a terms panel and the logged-in
 * tree panel through redrawForm and showForm, enabling or disabling the record and view menu items
 * to match. Menu clicks arrive in actionPerformed, which either opens panels and pages directly or
 * posts events on GlobalEventBus; the frame also subscribes to that bus for refresh and
 * server-login events. setupUI must run on the instance before anything touches the menu items,
 * because they are only created there. Closing the window, the Exit item and the reset action all
 * end in System.exit.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.factory.CommandFactory;
import com.peldenia.keeperdesktop.files.DownloadRequestProcessor;
import com.peldenia.keeperdesktop.files.UploadRequestProcessor;
import com.peldenia.keeperdesktop.files.threads.AfterSuccessfulLocalLoginTask;
import com.peldenia.keeperdesktop.files.threads.CleanUnencryptedCacheTask;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.CancelEditingEvent;
import com.peldenia.keeperdesktop.gui.event.DeleteSelectedRecordsEvent;
import com.peldenia.keeperdesktop.gui.event.DoneEditingEvent;
import com.peldenia.keeperdesktop.gui.event.EditEvent;
import com.peldenia.keeperdesktop.gui.event.FolderViewEvent;
import com.peldenia.keeperdesktop.gui.event.ListViewEvent;
import com.peldenia.keeperdesktop.gui.event.NewRecordEvent;
import com.peldenia.keeperdesktop.gui.event.RecentViewEvent;
import com.peldenia.keeperdesktop.gui.event.RequestRefreshWindowEvent;
import com.peldenia.keeperdesktop.gui.event.ServerLoginCompleteEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderViewEvent;
import com.peldenia.keeperdesktop.gui.event.ToolBarEvent;
import com.peldenia.keeperdesktop.gui.password.PasswordStrengthMeter;
import com.peldenia.keeperdesktop.platform.OSXAdapter;
import com.peldenia.keeperdesktop.platform.SplashScreen;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;

/**
 * Main frame contains the MainFrame as well as the menu bar and the Panel which
 * is in focus.
 */
public class MainFrame extends JFrame implements ActionListener, ComponentListener {

    /**
     * Factory passed in at construction; setupUI hands it to each new TreePanel, and
     * getCommandFactory exposes it to other code.
     */
    private final CommandFactory commandFactory;
    /**
     * Minimum frame size in pixels, applied together with MINWIDTH through setMinimumSize in
     * setupUI, so a restored or resized window cannot shrink below 790 by 490.
     */
    public static final int MINHEIGHT = 490;
    public static final int MINWIDTH = 790;

    // the singleton class
    private static MainFrame instance = new MainFrame(new CommandFactory());
    /**
     * Account and version label for the logged-in panel. It is static and created only once by
     * showForm; later logins only rewrite its text, so it stays attached to the panel it was first
     * added to.
     */
    private static JLabel jlabelInfo;
    // the menu
    private JMenu fileMenu;
    /**
     * Each menu item is created in setupUI, labelled in refreshWindowColorsAndLanguage and enabled
     * or disabled by login, logoutAndShowLoginPanel and showTermsPanel; all of them are null until
     * setupUI has run.
     */
    private JMenuItem newRecordItem;
    private JMenuItem editRecordItem;
    private JMenuItem cancelEditItem;
    private JMenuItem saveRecordItem;
    private JMenuItem deleteRecordItem;
    private JMenuItem searchRecordItem;
    private JMenuItem logoutItem;
    private JMenuItem exitItem;
    private JMenu viewMenu;
    private JMenuItem hideToolbarItem;
    private JMenuItem mobileSyncItem;
    private JMenuItem toolsSettingsItem;
    private JMenuItem importExportItem;
    private JMenuItem statusMenuItem;
    private JMenuItem folderMenuItem;
    private JMenuItem sharedFolderMenuItem;
    private JMenuItem listMenuItem;
    private JMenuItem recentMenuItem;
    private JMenu editMenu;
    private JMenuItem cutItem;
    private JMenuItem copyItem;
    private JMenuItem pasteItem;
    private JMenu helpMenu;
    private JMenuItem quickstartItem;
    private JMenuItem faqItem;
    private JMenuItem privacyItem;
    private JMenuItem termsItem;
    private JMenuItem aboutItem;
    private JMenuItem payItem;
    private JMenuItem getExtensionItem;
    private JMenuItem customerSupportItem;
    private JMenuItem resetKeeperItem;
    // the login panels
    public LoginPanel loginPanel;
    /**
     * Stays null when the Java version check fails or SSOLoginPanel construction throws, so every
     * use of it in this class checks for null first.
     */
    public SSOLoginPanel ssoLoginPanel;
    /**
     * Set only while the terms panel is shown. logoutAndShowLoginPanel clears it, and
     * refreshWindowColorsAndLanguage rebuilds and reshows the panel whenever it is set.
     */
    private TermsPanel termsPanel;
    // names of possible panels visible in the middle
    public static final String HELP_PANEL = "Help Screen";
    public static final String SETTINGS_PANEL = "Settings Screen";
    public static final String IMPORT_EXPORT_PANEL = "Import Export Screen";
    public static final String SYNC_PANEL = "Sync Screen";
    public static final String MASTER_SYNC_PANEL = "Master Sync Screen";
    public static final String LOGIN_PANEL = "Login Screen";
    public static final String CHANGE_MASTER_PASSWORD_PANEL = "Change Master Password Screen";
    public static final String TREE_PANEL = "Tree Panel";
    public static final String ADVANCED_IMPORT_PANEL = "Advanced Import Panel";
    public static final String PROXY_CONFIG_PANEL = "Proxy Configuration Panel";
    public static final String BACKUP_PANEL = "Backup Panel";
    public static final String RESTORE_PANEL = "Restore Panel";
    public static final String INTERNET_SYNC_PANEL = "Internet Sync Panel";
    public static final String RESTORE_STEP_2 = "Restore Step 2";
    public static final String REGISTRATION_PANEL = "Registration Panel";
    public static final String CONFIRM_SECURITY_QUESTION = "Confirm Security Question";

    /**
     * The MainFrame is a singleton class.
     */
    private MainFrame(CommandFactory commandFactory) {
        this.commandFactory = commandFactory;

        // The VAULT theme is applied here and again on logout; login switches to the theme named
        // in the user's database.
        Theme.setTheme(Theme.VAULT, false);

        // On macOS the frame's quit and about methods are found by name through reflection and
        // handed to OSXAdapter, so renaming either method silently drops the hook. Any lookup or
        // registration failure is swallowed and the frame starts without the hooks.
        if (Global.MAC_OS_X) {
            try {
                OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("quit", (Class[]) null));
                OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("about", (Class[]) null));
            } catch (Exception e) {
            }
        }

        // hides open context menus when the window loses focus and gives focus back to the login panel when it regains it.
        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                // The tree, list and shared folder tabs keep their context menus in static fields,
                // so each is checked for null and hidden on its own when the frame loses focus.
                if (TabTree.contextMenu != null) {
                    TabTree.contextMenu.setVisible(false);
                }
                if (TabList.contextMenu != null) {
                    TabList.contextMenu.setVisible(false);
                }
                if (TabSharedFolder.contextMenu != null) {
                    TabSharedFolder.contextMenu.setVisible(false);
                }
            }

            @Override
            public void windowGainedFocus(WindowEvent e) {
                // Reads instance.whichPanel because the listener only fires after construction,
                // once the singleton field is set; focus goes to whichever login panel is current,
                // provided it exists.
                if (PanelChoice.LOGIN.equals(instance.whichPanel) && loginPanel != null) {
                    loginPanel.grabFocus();
                } else if (PanelChoice.SSOLOGIN.equals(instance.whichPanel) && ssoLoginPanel != null) {
                    ssoLoginPanel.grabFocus();
                }
            }
        });

        // Installs ExceptionHandler for uncaught exceptions on any thread that has no handler of
        // its own.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        // Registering the classes in the application which have functionality that needs to be run when an event occurs.
        GlobalEventBus.register(new DownloadRequestProcessor());
        GlobalEventBus.register(new UploadRequestProcessor());
        GlobalEventBus.register(new PasswordStrengthMeter());
        // Registering the frame lets its @Subscribe methods, the RequestRefreshWindowEvent handler
        // and onServerLoginCompleteEvent, receive bus events.
        GlobalEventBus.register(this);
        GlobalEventBus.closePopupOnClick(this);

    }

    /**
     * Returns the factory shared with the tree panel, for components that need to create commands.
     */
    public CommandFactory getCommandFactory() {
        return commandFactory;
    }

    /**
     * Builds and sets up a frame only when the static instance is null. The method is synchronized
     * so that two callers cannot both pass the null check and create two frames.
     */
    public static synchronized void initialize() {
        if (instance == null) {
            instance = new MainFrame(new CommandFactory());
            instance.setupUI();
        }
    }

    /**
     * Returns the static singleton without any setup, so its menu items are null until setupUI has
     * run on it.
     */
    public static MainFrame getInstance() {
        return instance;
    }

    /**
     * This contains the information to be displayed in the About screen
     */
    public void about() {
        // calls the Splash screen constructor with no argument
        SplashScreen splash = new SplashScreen();
        // the Splash screen is made visible
        splash.showSplashScreen();
    }

    /**
     * This occurs when the quit method is called, i.e. the main frame gets disposed.
     */
    public boolean quit() {
        // Used as the macOS quit handler and reached from the Exit menu item. It hands off to
        // dispose, which can keep the program running if the user declines to interrupt uploads,
        // and then returns false.
        Logger.log(MainFrame.class, "Quit called.");
        dispose();
        return false;
    }

    /**
     * Initiates the MainFrame window; requires no arguments
     */
    public void setupUI() {
        // Builds the menus, restores the saved geometry and shows the initial panel. A tree panel
        // left by an earlier call is disposed first because a new TreePanel replaces it further
        // down.
        Logger.log(MainFrame.class, "Initizlizing MainFrame");
        if (treePanel != null) {
            treePanel.dispose();
        }

        // The look and feel is set before any menu component is created, so the new components use
        // the system look; on failure this is logged and the default look remains.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            Logger.log(MainFrame.class, "Error setting the system look and feel ");
        }

        // Checking to see if the X, Y settings retrieved from the settings file are
        // within the bounds of the local graphics environment and deleting the
        // settings if they are not, so that the interface is not out of view.
        int x = Global.globalSettings.getIntSetting("X");
        // If the saved top-left corner lies inside no configuration of any screen, all saved
        // geometry is dropped. For example, X=3000, Y=100 with a single 1920 by 1080 screen fails
        // every contains test, so X, Y, width and height are deleted before they are applied
        // below.
        int y = Global.globalSettings.getIntSetting("Y");
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        boolean found = false;
        for (GraphicsDevice device : devices) {
            for (GraphicsConfiguration config : device.getConfigurations()) {
                if (config.getBounds().contains(new Point(x, y))) {
                    found = true;
                    break;
                }
            }
            // The inner break only leaves the configuration loop, so this second check is needed
            // to stop scanning devices once a match is found.
            if (found) {
                break;
            }
        }
        if (!found) {
            Global.globalSettings.deleteSetting("X");
            Global.globalSettings.deleteSetting("Y");
            Global.globalSettings.deleteSetting("width");
            Global.globalSettings.deleteSetting("height");
        }

        // initialize the logger status panel.
        StatusPanel.initialize();

        // Creating the menu
        fileMenu = new JMenu();
        // setting the mnemonic letter for the main menu item
        fileMenu.setMnemonic(KeyEvent.VK_F);
        // the text is set in refreshWindowColorsAndLanguage
        newRecordItem = new JMenuItem();
        // shortcut hotkey
        newRecordItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Global.getActionKey()));
        // Labels are left empty here and filled in by refreshWindowColorsAndLanguage, which
        // therefore depends on setupUI having created the items. Global.getActionKey supplies the
        // modifier for every accelerator.
        newRecordItem.addActionListener(this);
        fileMenu.add(newRecordItem);

        editRecordItem = new JMenuItem();
        editRecordItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Global.getActionKey()));
        editRecordItem.addActionListener(this);
        fileMenu.add(editRecordItem);

        cancelEditItem = new JMenuItem();
        cancelEditItem.addActionListener(this);
        fileMenu.add(cancelEditItem);


        searchRecordItem = new JMenuItem();
        searchRecordItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Global.getActionKey()));
        searchRecordItem.addActionListener(this);
        fileMenu.add(searchRecordItem);

        deleteRecordItem = new JMenuItem();
        deleteRecordItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Global.getActionKey()));
        deleteRecordItem.addActionListener(this);
        fileMenu.add(deleteRecordItem);

        saveRecordItem = new JMenuItem();
        saveRecordItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Global.getActionKey()));
        saveRecordItem.addActionListener(this);
        fileMenu.add(saveRecordItem);

        fileMenu.addSeparator();

        logoutItem = new JMenuItem();
        logoutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Global.getActionKey()));
        logoutItem.addActionListener(this);
        fileMenu.add(logoutItem);

        fileMenu.addSeparator();

        exitItem = new JMenuItem();
        exitItem.addActionListener(this);
        fileMenu.add(exitItem);

        editMenu = new JMenu();
        editMenu.setMnemonic(KeyEvent.VK_E);

        // Cut, copy and paste use the editor kit's text actions, which work on the focused text
        // component, so these items need no listener on the frame.
        cutItem = new JMenuItem(new DefaultEditorKit.CutAction());
        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Global.getActionKey()));
        editMenu.add(cutItem);
        copyItem = new JMenuItem(new DefaultEditorKit.CopyAction());
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Global.getActionKey()));
        editMenu.add(copyItem);
        pasteItem = new JMenuItem(new DefaultEditorKit.PasteAction());
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Global.getActionKey()));
        editMenu.add(pasteItem);

        mobileSyncItem = new JMenuItem();
        mobileSyncItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Global.getActionKey()));
        mobileSyncItem.addActionListener(this);

        toolsSettingsItem = new JMenuItem();
        toolsSettingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Global.getActionKey()));
        toolsSettingsItem.addActionListener(this);

        importExportItem = new JMenuItem();
        importExportItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, Global.getActionKey()));
        importExportItem.addActionListener(this);

        statusMenuItem = new JMenuItem();
        statusMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_6, Global.getActionKey()));
        // The status item has a listener and an accelerator but stays invisible; when it fires,
        // actionPerformed toggles the StatusPanel window.
        statusMenuItem.addActionListener(this);
        // the status menu item is hidden.
        statusMenuItem.setVisible(false);
        
        hideToolbarItem = new JMenuItem();
        hideToolbarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Global.getActionKey()));
        hideToolbarItem.addActionListener(this);

        folderMenuItem = new JMenuItem();
        folderMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_7, Global.getActionKey()));
        folderMenuItem.addActionListener(this);

        listMenuItem = new JMenuItem();
        listMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_8, Global.getActionKey()));
        listMenuItem.addActionListener(this);

        recentMenuItem = new JMenuItem();
        recentMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9, Global.getActionKey()));
        recentMenuItem.addActionListener(this);

        sharedFolderMenuItem = new JMenuItem();
        sharedFolderMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Global.getActionKey()));
        sharedFolderMenuItem.addActionListener(this);

        //add View menu
        viewMenu = new JMenu();
        viewMenu.setMnemonic(KeyEvent.VK_V);
        viewMenu.add(mobileSyncItem);
        viewMenu.add(toolsSettingsItem);
        viewMenu.add(importExportItem);
        viewMenu.add(statusMenuItem);
        viewMenu.addSeparator();
        viewMenu.add(folderMenuItem);
        viewMenu.add(listMenuItem);
        viewMenu.add(recentMenuItem);
        viewMenu.add(sharedFolderMenuItem);
        viewMenu.addSeparator();
        viewMenu.add(hideToolbarItem);

        aboutItem = new JMenuItem();
        aboutItem.addActionListener(this);

        payItem = new JMenuItem();
        payItem.addActionListener(this);

        getExtensionItem = new JMenuItem();
        getExtensionItem.addActionListener(this);

        quickstartItem = new JMenuItem();
        quickstartItem.addActionListener(this);
        
        // The FAQ item comes from UITools.getMenuItem with the frame as its listener;
        // actionPerformed still recognises it by identity like the other items.
        faqItem = UITools.getMenuItem(this);

        termsItem = new JMenuItem();
        termsItem.addActionListener(this);

        privacyItem = new JMenuItem();
        privacyItem.addActionListener(this);

        customerSupportItem = new JMenuItem();
        customerSupportItem.addActionListener(this);

        resetKeeperItem = new JMenuItem();
        resetKeeperItem.addActionListener(this);

        helpMenu = new JMenu();
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(aboutItem);
        helpMenu.add(quickstartItem);
        helpMenu.add(payItem);
        helpMenu.add(getExtensionItem);
        helpMenu.add(faqItem);
        helpMenu.add(termsItem);
        helpMenu.add(privacyItem);
        helpMenu.add(customerSupportItem);
        helpMenu.addSeparator();
        helpMenu.add(resetKeeperItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        // Combine the menu bar with the frame, then restore the saved size and location.
        instance.pack();
        // pack first lays out the menu bar. The saved width, height, X and Y are then applied;
        // these may have been deleted above when the position was off-screen.
        instance.setSize(Global.globalSettings.getIntSetting("width"), Global.globalSettings.getIntSetting("height"));
        instance.setLocation(Global.globalSettings.getIntSetting("X"), Global.globalSettings.getIntSetting("Y"));


        // monitor when the window is being closed or activated. Closing the window
        // goes through dispose(); activating it restores the window from the minimized state.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Together with DO_NOTHING_ON_CLOSE set below, closing the window does nothing but
                // call dispose, which can leave the window open if the user chooses not to
                // interrupt running uploads.
                dispose();
            }

            @Override
            public void windowOpened(WindowEvent e) {
            }

            @Override
            public void windowActivated(WindowEvent e) {
                // Each activation sets the state to NORMAL, which brings the frame back from the
                // minimized state.
                MainFrame.instance.setState(JFrame.NORMAL);
            }
        });
        this.addComponentListener(this);
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.setIconImage(Icons.getWindowIcon());

        if (Global.MAC_OS_X) {
            try {
                // Loads the com.apple.eawt.Application and call methods on it.
                Class<?> appClass = Class.forName("com.apple.eawt.Application");
                // Loading the macOS application class by name keeps it out of compile-time
                // dependencies, so the same code builds and runs on other platforms. A failure
                // only logs its message.
                Method method = appClass.getMethod("getApplication");
                Object application = method.invoke(null);

                method = application.getClass().getMethod("setDockIconImage", Image.class);
                method.invoke(application, Icons.getWindowIcon());
            } catch (Exception e) {
                // If something goes wrong, log it and move on.
                Logger.log(MainFrame.class, e.getMessage());
            }
        }
        setMinimumSize(new Dimension(MINWIDTH, MINHEIGHT));
        this.setResizable(true);
        // The tree panel is created before the start panel is chosen because the LOGGEDIN branch
        // and the login check below both use it.
        treePanel = new TreePanel(commandFactory);

        // The start panel follows whichPanel, which is LOGIN on a new frame. The LOGIN branch logs
        // out and rebuilds the login panels, and TERMS reshows the stored terms panel.
        if (whichPanel == PanelChoice.LOGIN) {
            logoutAndShowLoginPanel(true);
            refreshWindowColorsAndLanguage();
        } else if (whichPanel == PanelChoice.LOGGEDIN) {
            redrawForm(treePanel, PanelChoice.LOGGEDIN);
        } else if (whichPanel == PanelChoice.TERMS) {
            showTermsPanel(termsPanel);
        }

        // When a session is already logged in, the new tree panel is loaded from it.
        if (LoginLogic.isLoggedIn()) {
            treePanel.login(LoginLogic.getSession());
        }

        // The Enter binding is patched after the look and feel has been set, since it edits that
        // look and feel's default input map.
        setupEnterActionForAllButtons();
        refreshWindowColorsAndLanguage();
        this.setVisible(true);
        // The extension download panel is offered only when the user has not opted out, the
        // network configuration check passes and Global.extensionDownload is false.
        if (!Global.globalSettings.getBooleanSetting("dont_ask_download_extension") && ExtensionDownloadPanel.validNetConfig()) {
            if (!Global.extensionDownload) {
                GlobalEventBus.showPanel(new ExtensionDownloadPanel(true));
            }
        }
    }

    /**
     * Bus handler for refresh requests. Like redrawForm, it hands the refresh to
     * ThreadUtilities.requiresSwingThread rather than running it directly.
     */
    @Subscribe
    public void refreshWindowColorsAndLanguage(RequestRefreshWindowEvent e) {
        ThreadUtilities.requiresSwingThread(false, new Runnable() {
            @Override
            public void run() {
                refreshWindowColorsAndLanguage();
            }
        });
    }

    /**
     * Relabels every menu and menu item from Translation, refreshes the login, SSO and tree
     * panels, and recomputes the toolbar item label. It reads the menu fields without null checks,
     * so it must only run after setupUI. Trailing spaces pad several item labels.
     */
    public void refreshWindowColorsAndLanguage() {
        this.setTitle(Translation.get("keeper_desktop"));
        fileMenu.setText(Translation.get("File"));
        newRecordItem.setText(Translation.get("New_Record") + "    ");
        editRecordItem.setText(Translation.get("Edit_Record") + "        ");
        cancelEditItem.setText(Translation.get("Cancel") + "        ");
        saveRecordItem.setText(Translation.get("Save_record") + "        ");
        deleteRecordItem.setText(Translation.get("Delete_record") + "        ");
        searchRecordItem.setText(Translation.get("Search") + "    ");
        logoutItem.setText(Translation.get("Logout") + "        ");

        exitItem.setText(Translation.get("Exit") + "        ");
        viewMenu.setText(Translation.get("View"));
        mobileSyncItem.setText(Translation.get("Mobile_Sync") + "        ");
        toolsSettingsItem.setText(Translation.get("Settings") + "        ");
        importExportItem.setText(Translation.get("Import_and_Export") + "        ");
        statusMenuItem.setText(Translation.get("kfg_usrs_status") + "        ");
        folderMenuItem.setText(Translation.get("Folders_label"));
        sharedFolderMenuItem.setText(Translation.get("sf_shared_folders"));
        listMenuItem.setText(Translation.get("List"));
        recentMenuItem.setText(Translation.get("recent_activity"));

        editMenu.setText(Translation.get("Edit"));
        cutItem.setText(Translation.get("Cut"));
        copyItem.setText(Translation.get("Copy"));
        pasteItem.setText(Translation.get("Paste"));

        helpMenu.setText(Translation.get("Help"));
        quickstartItem.setText(Translation.get("QuickStartGuide"));
        faqItem.setText(Translation.get("Frequently_asked_questions"));
        termsItem.setText(Translation.get("user_license_agreement"));
        privacyItem.setText(Translation.get("privacy"));
        aboutItem.setText(Translation.get("About_keeper_title"));
        payItem.setText(Translation.get("Purchase_now"));
        getExtensionItem.setText(Translation.get("download_browser_extension"));
        customerSupportItem.setText(Translation.get("Customer_support"));
        resetKeeperItem.setText(Translation.get("ResetKeeper"));

        if (loginPanel != null) {
            loginPanel.refreshWindowColorsAndLanguage();
        }
        if (ssoLoginPanel != null) {
            ssoLoginPanel.refreshWindowColorsAndLanguage();
        }

        // The toolbar setting is read only when the session database exists and
        // existsAndNoConnectionHasBeenEstablished is false; otherwise the label falls back to
        // Hide_Toolbar. With show_toolbar true the item reads Hide_Toolbar, and with false it
        // reads Show_Toolbar.
        if ((LoginLogic.getSession().getDatabase() != null) && LoginLogic.getSession().getDatabase().exists() && !LoginLogic.getSession().getDatabase().existsAndNoConnectionHasBeenEstablished()) {
            hideToolbarItem.setText(Translation.get(LoginLogic.getSession().getDatabase().getBooleanSetting("show_toolbar") ? "Hide_Toolbar" : "Show_Toolbar"));
        } else {
            hideToolbarItem.setText(Translation.get("Hide_Toolbar"));
        }
        if (treePanel != null) {
            treePanel.refreshWindowColorsAndLanguage();
        }
        if (termsPanel != null) {
            // A new TermsPanel built from the current one takes its place. It is shown through
            // showForm and not redrawForm, because redrawForm calls this method again and would
            // loop.
            termsPanel = new TermsPanel(termsPanel);
            showForm(termsPanel, PanelChoice.TERMS);
        }
    }

    /**
     * Which centre panel is showing. isOkayToUpdate, the focus listener, setupUI and
     * onServerLoginCompleteEvent read it to decide what to do.
     */
    public static enum PanelChoice {

        LOGIN,
        LOGGEDIN,
        TERMS,
        SSOLOGIN
    };
    /**
     * Starts as LOGIN, so a freshly built frame opens on the login panel. It is updated by
     * showForm, and by redrawForm when the choice passed in is not null.
     */
    private PanelChoice whichPanel = PanelChoice.LOGIN;
    /**
     * Static and so shared with any later frame; setupUI disposes it and replaces it with a new
     * instance.
     */
    private static TreePanel treePanel;
    /**
     * Account id of the previous login. login compares it with the current account to choose
     * between resuming and resetting the tree panel; setLastLoggedIn lets other code seed it.
     */
    private static String lastLoggedIn;
    /**
     * The panel currently in the content pane, kept so that showForm can remove it before adding
     * the next one.
     */
    private JPanel currentPanel;

    public static void setLastLoggedIn(String last) {
        lastLoggedIn = last;
    }

    public TreePanel getTreePanel() {
        return treePanel;
    }

    public static boolean isOkayToUpdate() {
        try {
            // True only when the login panel is showing, the tree panel is either not editing or
            // has an unchanged record, and no uploads are running. Any exception thrown while
            // checking makes the method return true.
            return (instance.whichPanel.equals(PanelChoice.LOGIN) && (!treePanel.isEditing() || !treePanel.getRecordEditPanel().hasRecordChanged()))
                    && !UploadRequestProcessor.areFilesBeingUploaded();
        } catch (Exception e) {
            return true;
        }
    }

    private static void hide(JMenuItem menuItem) {
        // Disables rather than hides: the item stays in its menu, greyed out and unable to fire
        // its action.
        menuItem.setEnabled(false);
    }

    /**
     * Re-enables an item disabled by hide; used when login restores the full menu.
     */
    private static void show(JMenuItem menuItem) {
        menuItem.setEnabled(true);
    }

    public static void showTermsPanel(TermsPanel panel) {
        // Stores the panel, then disables the same record and view items that
        // logoutAndShowLoginPanel disables, leaving only Settings enabled, before redrawing with
        // TERMS.
        instance.termsPanel = panel;
        hide(instance.newRecordItem);
        hide(instance.editRecordItem);
        hide(instance.cancelEditItem);
        hide(instance.saveRecordItem);
        hide(instance.deleteRecordItem);
        hide(instance.searchRecordItem);
        hide(instance.logoutItem);
        hide(instance.importExportItem);
        hide(instance.hideToolbarItem);
        hide(instance.mobileSyncItem);
        show(instance.toolsSettingsItem);
        hide(instance.folderMenuItem);
        hide(instance.sharedFolderMenuItem);
        hide(instance.listMenuItem);
        hide(instance.recentMenuItem);
        redrawForm(instance.termsPanel, PanelChoice.TERMS);
    }

    public static void logoutAndShowLoginPanel(boolean grabfocus) {
        // Shorthand that logs out without the invalid-credentials popup.
        logoutAndShowLoginPanel(grabfocus, false);
    }

    public static void logoutAndShowLoginPanel(boolean grabfocus, boolean showPassswordError) {
        // Steps run in order: clear the terms panel, clear SSO cookies if SSO is enabled and a
        // session is logged in, post logout on the bus, optionally show the error popup and log
        // out under the frame's lock, then rebuild the login panels, reset the theme, disable the
        // menus and show a login panel.
        instance.termsPanel = null;
        Logger.log(MainFrame.class, "Show Login Panel");
        if (Global.globalSettings.getBooleanSetting("sso_enabled")) {
            if (LoginLogic.getSession() != null && LoginLogic.getSession().getLoggedIn()) {
                clearCookies();
            }
        }
        GlobalEventBus.logout();
        // Locking on the frame makes the logged-in check, the popup and LoginLogic.logout one step
        // with respect to any other block synchronized on the frame.
        synchronized (instance) {
            if (LoginLogic.isLoggedIn()) {
                // The error popup appears only when requested and the session was still logged in
                // at this point.
                if (showPassswordError) {
                    final JWindow popup = new JWindow();
                    JPanel errorMessage = UITools.getVerticalPanel();
                    popup.setAlwaysOnTop(true);
                    errorMessage.setBorder(UITools.createBorder(10, 10, 10, 10));
                    errorMessage.setOpaque(true);
                    JLabel title = UITools.newJLabel(Translation.get("titleError"));
                    title.setFont(Fonts.getBold(16));
                    errorMessage.add(title);
                    errorMessage.add(UITools.createVerticalStrut(10));
                    errorMessage.add(UITools.newJLabel(Translation.get("InvalidEmailOrPassword")));
                    JPanel messageBox = UITools.getHorizontalPanel();
                    messageBox.add(UITools.newJLabel(Icons.getAlerticon()));
                    messageBox.add(errorMessage);
                    final StandardButton okButton = new StandardButton(false, true, "OK", null, KeyEvent.VK_F, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            popup.setVisible(false);
                        }
                    }, 30);
                    // The popup also closes when it loses focus, so clicking elsewhere dismisses
                    // it without using OK.
                    popup.addFocusListener(new FocusAdapter() {
                        @Override
                        public void focusLost(FocusEvent e) {
                            popup.setVisible(false);
                        }
                    });
                    JPanel errorMessagePanel = UITools.getVerticalPanel();
                    errorMessagePanel.add(messageBox);
                    errorMessagePanel.add(UITools.createVerticalStrut(10));
                    errorMessagePanel.add(UITools.right(okButton));
                    errorMessagePanel.setBorder(UITools.createBorder(30, 30, 30, 30));

                    popup.add(errorMessagePanel);
                    popup.pack();
                    Point locationOnScreen = instance.getLocationOnScreen();
                    // Centres the popup over the frame. For a frame at (100, 50) sized 800 by 600
                    // and a popup of 300 by 200, y becomes 50 + 300 - 100 = 250 and x becomes 100
                    // + 400 - 150 = 350.
                    locationOnScreen.y += (instance.getSize().height / 2) - (popup.getSize().height / 2);
                    locationOnScreen.x += (instance.getSize().width / 2) - (popup.getSize().width / 2);
                    popup.setLocation(locationOnScreen.x, locationOnScreen.y);
                    GlobalEventBus.closePopupOnClick(popup);
                    popup.toFront();
                    GlobalEventBus.showPopup(popup);
                    okButton.grabFocus();
                }
            }

            LoginLogic.logout();
        }

        // The old login panels are disposed and replaced with new ones on every logout, so each
        // login starts from a freshly built panel.
        if (instance.loginPanel != null) {
            instance.loginPanel.dispose();
        }
        instance.loginPanel = new LoginPanel();
        if (instance.ssoLoginPanel != null) {
            instance.ssoLoginPanel.dispose();
        }

        String javaVersion = System.getProperty("java.version");
        // The SSO panel is only attempted when versionCompare finds "1.7" lower than the truncated
        // running Java version; a blank or lower version sets it to null and logs this.
        if (!StringUtil.isBlank(javaVersion) && StringUtil.versionCompare("1.7", StringUtil.versionTruncateRight(javaVersion, 2)) < 0) {
            try {
                instance.ssoLoginPanel = new SSOLoginPanel();
            } catch (Throwable t) {
                Logger.log(MainFrame.class, "JFX Library not included with this java installation. Java version: ", javaVersion);
            }
        } else {
            instance.ssoLoginPanel = null;
            Logger.log(MainFrame.class, "JFX Library not included with this java installation. Java version: ", javaVersion);
        }
        Theme.setTheme(Theme.VAULT, false);

        hide(instance.newRecordItem);
        hide(instance.editRecordItem);
        hide(instance.cancelEditItem);
        hide(instance.saveRecordItem);
        hide(instance.deleteRecordItem);
        hide(instance.searchRecordItem);
        hide(instance.logoutItem);

        hide(instance.importExportItem);
        hide(instance.hideToolbarItem); 
        hide(instance.mobileSyncItem);

        show(instance.toolsSettingsItem);
        hide(instance.folderMenuItem);
        hide(instance.sharedFolderMenuItem);
        hide(instance.listMenuItem);
        hide(instance.recentMenuItem);
        // With SSO enabled the SSO panel is shown if it could be built, otherwise the plain login
        // panel; with SSO off it is always the plain login panel.
        if (Global.globalSettings.getBooleanSetting("sso_enabled")) {
            if (instance.ssoLoginPanel != null) {
                redrawForm(instance.ssoLoginPanel, PanelChoice.SSOLOGIN);
            } else {
                redrawForm(instance.loginPanel, PanelChoice.LOGIN);
            }
        } else {
            redrawForm(instance.loginPanel, PanelChoice.LOGIN);
        }
        // grabfocus always targets the plain login panel, even when the SSO panel is the one
        // shown.
        if (grabfocus) {
            instance.loginPanel.grabFocus();
        }
    }

    public static void clearCookies() {
        // Deletes CookieFile.json from the data directory if it exists, logging whether the delete
        // succeeded, and then asks the SSO panel, when there is one, to clear its own cookies.
        File cookieFile = new File(Global.getDataPath() + File.separator + new File("CookieFile.json"));
        if (cookieFile.exists()) {
            Logger.log(MainFrame.class, "cookies cleared : ", cookieFile.delete());
        }
        if (instance.ssoLoginPanel != null) {
            instance.ssoLoginPanel.clearCookies();
        }
    }

    public static void redrawForm(final JPanel panel, final PanelChoice whichPanel) {
        // Swaps the centre panel through ThreadUtilities.requiresSwingThread, then relabels the
        // frame and invalidates and repaints it so the new panel is laid out and drawn.
        ThreadUtilities.requiresSwingThread(false, new Runnable() {
            @Override
            public void run() {
                // A null choice leaves whichPanel unchanged at this step, though the value is
                // still passed on to showForm.
                if (whichPanel != null) {
                    instance.whichPanel = whichPanel;
                }
                showForm(panel, whichPanel);
                MainFrame.getInstance().refreshWindowColorsAndLanguage();
                MainFrame.getInstance().invalidate();
                MainFrame.getInstance().repaint();
            }
        });
    }

    /**
     * Shows one of the panels
     *
     */
    private static void showForm(JPanel panel, PanelChoice whichPanel) {
        // Records the choice, removes the previous centre panel, adds the new one and validates
        // the frame so that the change takes effect on screen.
        Logger.log(MainFrame.class, "panel is: ", whichPanel.toString());
        instance.whichPanel = whichPanel;

        if (instance.currentPanel != null) {
            instance.getContentPane().remove(instance.currentPanel);
        }
        instance.currentPanel = panel;
        // Only the logged-in panel gets the account label, added to its south edge the first time
        // and re-texted afterwards. For example, it reads Account: followed by the account id and
        // Global.versionNumber in parentheses.
        if (whichPanel == PanelChoice.LOGGEDIN) {
            if (jlabelInfo == null) {
                jlabelInfo = UITools.newJLabel();
                jlabelInfo.setForeground(Theme.getLabelColor());
                jlabelInfo.setBackground(Theme.getBackgroundColor());
                jlabelInfo.setFont(Fonts.getNormal(6));
                jlabelInfo.setText(Translation.get("Account") + ": " + LoginLogic.getSession().getAccountId() + " (" + Global.versionNumber + ")");

                panel.add(BorderLayout.SOUTH, UITools.left(jlabelInfo));
            } else {
                jlabelInfo.setText(Translation.get("Account") + ": " + LoginLogic.getSession().getAccountId() + " (" + Global.versionNumber + ")");
            }
        }
        instance.getContentPane().add(panel);
        instance.validate();
    }

    public static void login() {
        // Runs after a successful local login: it starts background tasks, applies the user's
        // theme, either resumes or resets the tree panel, enables the full menu and shows the tree
        // panel with focus on its search bar.
        Logger.log(MainFrame.class, "Show Tree Panel: ", LoginLogic.getSession().getAccountId(), ", ", LoginLogic.getSession().getDatabase());
        ThreadUtilities.execute(new AfterSuccessfulLocalLoginTask(LoginLogic.getSession()));
        // The post-login task has already been passed to ThreadUtilities.execute when this check
        // runs, so it is handed off even if the exception is thrown here.
        if (!(LoginLogic.getSession().getDatabase() != null)) {
            throw new IllegalStateException("User should be logged in, so database should be set.");
        }

        ThreadUtilities.execute(new CleanUnencryptedCacheTask(LoginLogic.getSession()));


        // The theme is looked up by the name stored in the user's database setting "theme".
        Theme.setTheme(Theme.lookupByName(LoginLogic.getSession().getDatabase().getStringSetting("theme")), false);
        // If the same account logs in again, for example account A after A, the tree panel resumes
        // and the bus gets login(false). A different account, for example B after A, is stored as
        // last_login, the tree panel is reset and the bus gets login(true).
        if (lastLoggedIn != null && lastLoggedIn.equals(LoginLogic.getSession().getAccountId())) {
            Logger.log(MainFrame.class, "Last login was the same, should return to last screen.");
            treePanel.login(LoginLogic.getSession());
            GlobalEventBus.login(false);
        } else {
            Logger.log(MainFrame.class, "Last login was different, resetting tree panel.");
            lastLoggedIn = LoginLogic.getSession().getAccountId();
            Global.globalSettings.setStringSettingPlaintext("last_login", lastLoggedIn);
            treePanel.resetTreePanel(LoginLogic.getSession());
            GlobalEventBus.login(true);
        }

        // Enables every item that logoutAndShowLoginPanel and showTermsPanel disable.
        show(instance.newRecordItem);
        show(instance.editRecordItem);
        show(instance.cancelEditItem);
        show(instance.saveRecordItem);
        show(instance.deleteRecordItem);
        show(instance.searchRecordItem);
        show(instance.logoutItem);

        show(instance.importExportItem);
        show(instance.hideToolbarItem); 
        show(instance.mobileSyncItem);

        show(instance.toolsSettingsItem);
        show(instance.folderMenuItem);
        show(instance.sharedFolderMenuItem);
        show(instance.listMenuItem);
        show(instance.recentMenuItem);

        redrawForm(treePanel, PanelChoice.LOGGEDIN);
        treePanel.focusOnSearchBar();
    }

    /**
     * Logs out and closes the database and the settings before exiting the
     * program. Does nothing if uploads are in progress and the user chooses
     * not to exit.
     */
    @Override
    public void dispose() {
        // Ends the program. If uploads are running and the user answers No, it returns and nothing
        // is closed; otherwise it hides the window, logs out, flushes the theme's background
        // image, closes the session database and global settings, disposes the frame and calls
        // System.exit.
        Logger.log(MainFrame.class, "Dispose called.");
        if (UploadRequestProcessor.areFilesBeingUploaded()) {
            int choice = SimpleDialog.showYesNoConfirmDialog(Translation.get("titleWarning"), Translation.get("uploads_in_progress"));
            if (choice == JOptionPane.NO_OPTION) {
                return;
            }
        }
        this.setVisible(false);
        LoginLogic.logout();
        if (Theme.getCurrentTheme().backgroundImage != null) {
            Theme.getCurrentTheme().backgroundImage.flush();
        }
        // The database is read from the session after logout and closed only when one is present.
        Database database = LoginLogic.getSession().getDatabase();
        if (database != null) {
            database.close();
        }
        Global.globalSettings.close();
        super.dispose();
        Logger.log(Global.class, "exiting program.");
        System.exit(0); // terminate the program.
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches by comparing the event source with each menu item field. Items up to the
        // shared folder item act at any time; new, edit, search, logout, exit, mobile sync and
        // import/export act only when treePanel.isSaved() is true.
        Object source = e.getSource();
        Logger.log(MainFrame.class, "Clicked on ", e.getSource());
        if (source == payItem) {
            if (LoginLogic.isLoggedIn()) {
                Global.openBuyPage(LoginLogic.getSession().getDatabase());
            }
            else {
                Global.openBuyPage(null);
            }
        }
        else if (source == hideToolbarItem) {
            // Uses the reverse mapping from refreshWindowColorsAndLanguage: with show_toolbar true
            // the item is set to Show_Toolbar before the ToolBarEvent is posted.
            hideToolbarItem.setText(Translation.get(LoginLogic.getSession().getDatabase().getBooleanSetting("show_toolbar") ? "Show_Toolbar" : "Hide_Toolbar"));
            GlobalEventBus.sendEvent(new ToolBarEvent());
        } 
        else if (source == resetKeeperItem) {
            resetKeeper();
        } else if (source == toolsSettingsItem) {
            GlobalEventBus.showPanel(new SettingsPanel(MainFrame.getInstance()));
        } else if (source == getExtensionItem) {
            GlobalEventBus.showPanel(new ExtensionDownloadPanel(false));
        } else if (source == customerSupportItem) {
            Global.openCustomerSupportPage();
        } else if (source == quickstartItem) {
            Global.openQuickStartGuide();
        } else if (source == faqItem) {
            Global.openFaqPage();
        } else if (source == termsItem) {
            Global.openTermsPage();
        } else if (source == privacyItem) {
            Global.openPrivacyPage();
        } else if (source == aboutItem) {
            this.about();
        } else if (source == statusMenuItem) {
            boolean isVisible = StatusPanel.getInstance().isVisible();
            if (isVisible) {
                StatusPanel.getInstance().setVisible(false);
            } else {
                StatusPanel.getInstance().pack();
                StatusPanel.getInstance().setLocationRelativeTo(MainFrame.getInstance());
                StatusPanel.getInstance().setVisible(true);
            }
        } else if (source == deleteRecordItem) {
            GlobalEventBus.sendEvent(new DeleteSelectedRecordsEvent(LoginLogic.getSession().getAccountId()));
        } else if (source == cancelEditItem) {
            GlobalEventBus.sendEvent(new CancelEditingEvent(LoginLogic.getSession().getAccountId()));
        } else if (source == saveRecordItem) {
            GlobalEventBus.sendEvent(new DoneEditingEvent(LoginLogic.getSession().getAccountId(), DoneEditingEvent.TypeOfEdit.SAVE));
        } else if (source == folderMenuItem) {
            // Kept like the tree panel's view buttons keep it.
            LoginLogic.getSession().getDatabase().setStringSetting("folderView", "folders");
            // The chosen view is stored in the database setting "folderView" before the event is
            // posted; the shared folder view stores nothing.
            GlobalEventBus.sendEvent(new FolderViewEvent());
        } else if (source == listMenuItem) {
            LoginLogic.getSession().getDatabase().setStringSetting("folderView", "list");
            GlobalEventBus.sendEvent(new ListViewEvent());
        } else if (source == recentMenuItem) {
            LoginLogic.getSession().getDatabase().setStringSetting("folderView", "recent");
            GlobalEventBus.sendEvent(new RecentViewEvent());
        } else if (source == sharedFolderMenuItem) {
            GlobalEventBus.sendEvent(new SharedFolderViewEvent());
        } else if (treePanel.isSaved()) {
            if (source == newRecordItem) {
                GlobalEventBus.sendEvent(new NewRecordEvent(LoginLogic.getSession().getAccountId()));
            } else if (source == editRecordItem) {
                GlobalEventBus.sendEvent(new EditEvent(LoginLogic.getSession().getAccountId()));
            } else if (source == searchRecordItem) {
                treePanel.focusOnSearchBar();
            } else if (source == logoutItem) {
                logoutAndShowLoginPanel(true);
            } else if (source == exitItem) {
                this.quit();
            } else if (source == mobileSyncItem) {
                GlobalEventBus.showPanel(new InternetSyncPanel());
            } else if (source == importExportItem) {
                GlobalEventBus.showPanel(new ImportExportPanel());
            }
        }
    }

    public static void resetKeeper() {
        // After a Yes answer, deletes the logged-in user's database, or else the database of the
        // account typed into the login panel if it exists, then deletes the global settings and
        // cookies and exits. A No answer changes nothing.
        Logger.log(MainFrame.class, "Resetting Keeper");
        int result = SimpleDialog.showYesNoConfirmDialog(Translation.get("ResetKeeper"), Translation.get("ResetKeeperConfirm"));
        if (result == JOptionPane.YES_OPTION) {
            if (LoginLogic.isLoggedIn()) {
                LoginLogic.getSession().getDatabase().deleteDatabase();
            } else if ((instance != null) && (instance.loginPanel != null) && (!StringUtil.isBlank(instance.loginPanel.getCurrentAccount()))) {
                Database database = new Database(Global.getDataPath(), instance.loginPanel.getCurrentAccount());
                if (database.exists()) {
                    database.deleteDatabase();
                }
            }
            Global.globalSettings.deleteDatabase();
            clearCookies();
            System.exit(0); // terminate the program.
        }
    }

    /**
     * Only resizing has an effect: the tree panel is asked to set its bar again so it matches the
     * new size.
     */
    @Override
    public void componentResized(ComponentEvent e) {
        if (treePanel != null) {
            treePanel.setBar();
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    private void setupEnterActionForAllButtons() {
        // Copies the Space press and release actions onto Enter in the look and feel's shared
        // button input map, so every button using that default map can be activated with Enter as
        // well as Space.
        InputMap im = (InputMap) UIManager.getDefaults().get("Button.focusInputMap");
        Object pressedAction = im.get(KeyStroke.getKeyStroke("pressed SPACE"));
        Object releasedAction = im.get(KeyStroke.getKeyStroke("released SPACE"));
        im.put(KeyStroke.getKeyStroke("pressed ENTER"), pressedAction);
        im.put(KeyStroke.getKeyStroke("released ENTER"), releasedAction);
    }

    @Subscribe
    public void onServerLoginCompleteEvent(ServerLoginCompleteEvent event) {
        // Logs whether the server login succeeded. Only a success that arrives while the login
        // panel is showing switches the frame to the tree panel; any other case leaves the current
        // panel in place.
        Logger.log(MainFrame.class, "ServerLoginCompleteEvent received, was server login successful? " + (event.getCommandResult() != null && event.getCommandResult().isSuccess()));
        if (whichPanel == PanelChoice.LOGIN && event.getCommandResult() != null && event.getCommandResult().isSuccess()) {
            redrawForm(treePanel, PanelChoice.LOGGEDIN);
        }
    }
}
