/*
 * Holds application-wide state in static fields and sets up the desktop client. Loading the class
 * reads config.txt beside the code location to choose the data folder and logging.
 * initializeFromProperties reads build.properties for version details. initialize then detects the
 * OS, opens or creates the global settings database in the data folder, and restores locale and UI
 * scaling from it. setDataPath, setLocale and setScaling change this shared state later and write
 * it back to config.txt or the settings database, while the remaining methods build dated file
 * names and open web pages in the platform's browser.
 */
package com.peldenia.keeperdesktop.classes;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.RequestRefreshWindowEvent;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Cursor;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;

public class Global {

    public static final int LOCK_TIMEOUT = 30;
    public static final String DATA_DIR_NAME = "KeeperData";
    public static final String SOURCE = "Desktop";
    public static final boolean SHOW_RECORDS_WITH_ERROR = true;

    /**
     * Replaced in initialize with the locale stored in settings, or with US when that
     * language_country pair has no entry in Translation.supportedLanguages.
     */
    private static Locale locale = Locale.US;                /* Default Locale to US */
    private static String clientVersion;                              /* OS prefix plus version i.e. "dw<version>" */
    /**
     * Evaluated before the static block below, so a DATA_PATH in config.txt overrides this default
     * of <base>/KeeperData, where the base folder is chosen by getUserHome.
     */
    private static String dataPath = getUserHome() + File.separator + DATA_DIR_NAME;  /* Root data directory */

    /**
     * Zero until initialize or setScaling assigns it, so scale() returns 0 for any input before
     * then.
     */
    private static float scaling;

    /**
     * Reassigned on every initialize call; the previous instance is closed first.
     */
    public static Database globalSettings;                 /* Global settings */

    public static String languageCode;
    public static String countryCode;
    public static String variantCode;

    public static String versionNumber;         /* i.e. 9.0.0, 9.1.0, etc...*/
    public static String versionType;           /* i.e. alpha, beta, release*/
    public static String versionBuild;
    /**
     * Set from no_auto_update in build.properties; only the exact lowercase string true turns it
     * on.
     */
    public static boolean noAutoUpdate;         /* Don't auto update */
    public static boolean dontPromptForExtention;  /* Don't prompt for the extension */

    public static final String DEFAULT_VERSION_FOR_DEVELOPMENT = "10.3.1";
    public static final String VERSION_WINDOWS = "dw";
    public static final String VERSION_MAC_OS_X = "dm";
    public static final String VERSION_LINUX = "dl";

    public static boolean showUIDs = false;         /* Show UIDs */
    public static String HTTP_USER_AGENT;
    public static String BUILD_DATE;
    public static String COPYRIGHT_YEAR;

    // Constants
    public static final String OPEN_RECORD = "open_record";
    public static final String ENABLELOGGING = "ENABLE_LOGGING";

    // Booleans
    public static boolean MAC_OS_X = false;
    public static boolean WINDOWS = false;
    public static boolean LINUX = false;
    public static boolean hidePasswords = true;
    public static boolean extensionDownload = false;
    public static boolean userOpenedBuyPage = false;

    // Global Dimensions
    public static int TITLE_HEIGHT;
    public static int TITLE_WIDTH;
    public static int CONTENT_HEIGHT;
    public static int CONTENT_WIDTH;
    public static int DATA_ROW_HEIGHT;

    /**
     * Product to load when the free trial is launched.
     */
    public static int FREE_TRIAL_PRODUCT_ID = 514;

    // Handy Cursors...
    public static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    public static final Cursor normalCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /*  Setup the datapath and initialize the logger based on options in the config file
     */
    static {
        // first check for a local config file
        Properties props = getConfigProperties();

        // check if config file overrides the data path or enables logging
        if (props != null) {
            String s = props.getProperty("DATA_PATH");
            if (!StringUtil.isBlank(s)) {
                Logger.log(Global.class, " ", dataPath, ", setting to: ", s);
                dataPath = s;
            }
            // The else branch runs when ENABLE_LOGGING is Yes or true in any letter case; any
            // other value, or none, leaves the logger as it is and only logs a note.
            if (!"Yes".equalsIgnoreCase(props.getProperty(ENABLELOGGING)) && !"true".equalsIgnoreCase(props.getProperty(ENABLELOGGING))) {
                Logger.log(Global.class, "Logging not enabled");
            } else {
                // The flag is cleared right before toggleLogging is called, so that call always
                // starts from loggingEnabled being false.
                Logger.loggingEnabled = false;
                Logger.toggleLogging(null);
            }
        } else
            Logger.log(Global.class, "No config.txt file found.");
    }

    /*  Read the config.txt file, or null if it doesn't exist
     */
    public static Properties getConfigProperties() {
        // The file is config.txt in the directory holding the code source. A missing file returns
        // null rather than an empty set, and callers test for that null.
        File f = new File(getConfigFileName());
        Logger.log(Global.class, "Config File: ", f.getAbsolutePath());
        try {
            if (!f.exists()) {
                return null;
            } else {
                Logger.log(Global.class, "Reading config file: ", f.getAbsolutePath());
                FileInputStream fs = new FileInputStream(f);
                Properties props = new Properties();
                props.load(fs);
                fs.close();
                return props;
            }
        } catch (Exception e) {
            Logger.log(Global.class, e);
            return null;
        }
    }

    public static void setProperty(String property, String value) {
        // Existing keys are read first so that rewriting the whole file keeps them; without a
        // file, a new set holds just this key.
        Properties props = getConfigProperties();
        if (props == null)
            props = new Properties();

        props.setProperty(property, value);

        try {
            Logger.log(Global.class, "Writing config file.");
            File f = new File(getConfigFileName());
            OutputStream out = new FileOutputStream(f);
            // store rewrites the entire file; any exception while writing is caught and not
            // reported to the caller.
            props.store(out, null);
            out.close();
        } catch (Exception e) {
        }
    }


    public static String getConfigFileName() {

        String fileName = null;
        try {

            // The code source location is the jar, or the classes directory when run unpacked, and
            // its parent directory holds config.txt; any error leaves the returned name null.
            CodeSource codeSource = Global.class.getProtectionDomain().getCodeSource();

            File jarFile = new File(codeSource.getLocation().toURI());
            File jarDir = jarFile.getParentFile();

            fileName = jarDir.getAbsolutePath() + File.separator + "config.txt";
        } catch (Exception e) {
            Logger.log(Global.class, e);
        }
        return fileName;
    }


    /*  Set the root data path to the specified string. (See wizard, prefs, and global config)
    **
    */
    public static String getDataPath() {
        return dataPath;
    }

    /**
     * Switches the data folder and returns null on success or an error message otherwise. It
     * reinitializes against the new path, and only if that works is DATA_PATH written to
     * config.txt. On any failure the old path is put back and initialize runs again, so
     * globalSettings points at the old folder.
     */
    public static String setDataPath(String path) {
        String errorMessage = null;
        try {
            String origPath = dataPath;
            dataPath = path;
            Logger.log(Global.class, "Data Path is: ", dataPath);
            boolean opened;
            try {
                // initialize throws IllegalStateException when the global database can't be
                // created in the new folder; that is treated like a failed open.
                opened = initialize();
            } catch (IllegalStateException e) {
                Logger.log(Global.class, e);
                opened = false;
            }
            if (opened) {
                // try to update config file. if it fails, return an error
                File f;
                try {
                    f = new File(getConfigFileName());
                    // A missing file is created first, so that it names the new folder.
                    f.createNewFile();
                    if (f.canWrite()) {
                        // read existing settings before the file is truncated
                        Properties props = Global.getConfigProperties();
                        FileOutputStream fs = new FileOutputStream(getConfigFileName());
                        // Only DATA_PATH changes; every other key read above is written back
                        // unchanged.
                        props.setProperty("DATA_PATH", path);
                        props.store(fs, "");
                        fs.close();
                        return null;
                    } else {
                        errorMessage = "Unable to write " + f.getAbsolutePath();
                    }
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                }
            } else {
                errorMessage = Translation.get("IE.Alert.Error10");
            }

            // Reached on any failure.
            dataPath = origPath;
            // Reopens the settings database for the restored folder; if this throws, the outer
            // catch replaces errorMessage with that exception's message.
            initialize();
        } catch (Exception e) {
            Logger.log(Global.class, "Error reading config file. " + e.getMessage());
            errorMessage = e.getLocalizedMessage();
        }
        // reset paths
        LoginLogic.getSession().resetPaths();
        return errorMessage;
    }

    public static Locale getLocale() {
        return locale;
    }

    /**
     * Updates the cached codes every time, but stores them and asks windows to refresh only once
     * the settings database is open; icons are refreshed in both cases.
     */
    public static void setLocale(java.util.Locale locale) {
        Global.locale = locale;
        languageCode = locale.getLanguage();
        countryCode = locale.getCountry();
        variantCode = locale.getVariant();
        if (globalSettings != null) {
            globalSettings.setStringSettingPlaintext("language", languageCode);
            globalSettings.setStringSettingPlaintext("country", countryCode);
            globalSettings.setStringSettingPlaintext("variant", variantCode);

            Logger.log(Global.class, "Language set to: " + languageCode + "_" + countryCode);
            GlobalEventBus.sendEvent(new RequestRefreshWindowEvent());
        }
        Icons.refreshColorAndLanguage();
    }

    /*  Setup relevant defaults for application to run...
    **  Returns true; throws if the global database can't be created...
    */
    public static boolean initialize() {

        Logger.log(Global.class, "Global initialize called, Data Path is: ", dataPath);

        // Find the OS that we are using...
        String lcOSName = System.getProperty("os.name").toLowerCase();
        // Matching is on the lowercased os.name: any name containing windows, then any containing
        // mac; everything else is handled as Linux.
        if (lcOSName.indexOf("windows") != -1) { //$NON-NLS-1$
            Logger.log(Global.class, "Windows");
            MAC_OS_X = false;
            WINDOWS = true;
            LINUX = false;
            // Built from the bare version number, so running initialize() again (setDataPath) keeps one prefix.
            clientVersion = VERSION_WINDOWS + versionNumber;
        } else if (lcOSName.indexOf("mac") != -1) { //$NON-NLS-1$
            Logger.log(Global.class, "Mac");
            MAC_OS_X = true;
            WINDOWS = false;
            LINUX = false;
            clientVersion = VERSION_MAC_OS_X + versionNumber;

            // Do the following for Apple OS X...
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        } else {
            Logger.log(Global.class, "Linux");
            MAC_OS_X = false;
            WINDOWS = false;
            LINUX = true;
            clientVersion = VERSION_LINUX + versionNumber;
            System.setProperty("sqlite.purejava", "true");
        }

        // create or open the global database... One opened before (setDataPath) is closed first, or
        // its connection, cached under the same name, would be taken for this folder's.
        if (globalSettings != null) {
            globalSettings.close();
        }
        // Opens the keeper database inside dataPath and creates it when it doesn't exist; a failed
        // create throws, so callers such as setDataPath can roll back.
        globalSettings = new Database(dataPath, "keeper");
        if (globalSettings.exists() == false) {
            if (globalSettings.createGlobalDatabase() == false)
                throw new IllegalStateException("could not create the global database.");
        }
        // if globalSettings is upgraded from a previous version, to ensure default values in all fields of globalSettings table.
        globalSettings.createDefaultSettingsValues();

        // Read locale from settings, falling back to US if it isn't supported.
        locale = new Locale(globalSettings.getStringSetting("language"), globalSettings.getStringSetting("country"), globalSettings.getStringSetting("variant"));
        // The lookup key is language_country, e.g. stored de and DE give de_DE; the variant is
        // ignored, and a pair with no entry resets the locale to US.
        if (Translation.supportedLanguages.get(locale.getLanguage() + "_" + locale.getCountry()) == null) {
            locale = Locale.US;
        }
        Logger.log(Global.class, "Locale set to: " + locale.toString() + " [" + locale.getLanguage() + "," + locale.getCountry() + "," + locale.getVariant() + "]");

        languageCode = locale.getLanguage();
        countryCode = locale.getCountry();
        variantCode = locale.getVariant();

        // scale from settings; if missing or invalid, pick one based on screen size
        try {
            // Passing false applies the stored value without writing it back. The call also
            // rebuilds fonts and icons and calls MainFrame.getInstance().setupUI().
            Global.setScaling(Float.parseFloat(globalSettings.getStringSetting("scale")), false);
        } catch (Exception e) {
            DisplayMode dp = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();

            // A missing or non-numeric scale setting lands here, and the smaller screen dimension
            // decides: 3840x2160 gives 2160 > 2000 and scale 2, while 1920x1080 gives 1080 and
            // scale 1.
            Global.setScaling(Math.min(dp.getHeight(), dp.getWidth()) > 2000 ? 2 : 1, false);
        }

        LoginLogic.setFastLoginDisabled(globalSettings.getBooleanSetting("fast_login_disabled"));

        return true;
    }

    /**
     * Call this before initialize, because initialize prefixes versionNumber to build
     * clientVersion; otherwise the prefix is joined to null.
     */
    public static void initializeFromProperties() {
        initializeVersionProperties();
        Logger.log(Global.class, "Version: ", versionNumber, " build: ", versionBuild, ", type: ", versionType);
        Logger.log(Global.class, "User Agent: ", HTTP_USER_AGENT);
    }

    /**
     * Returns the default only when the key is absent; an empty value is returned as it is.
     */
    private static String getPropertyValue(Properties properties, String propertyName, String defaultValue) {
        String str = properties.getProperty(propertyName);
        return str != null ? str : defaultValue;
    }

    /**
     * Fallback used when build.properties isn't on the classpath. It looks for the file beside the
     * jar or classes directory and returns null when the file isn't there, which leaves the
     * version fields unset.
     */
    private static InputStream getPropertiesStreamForDevelopmentEnv() throws FileNotFoundException, URISyntaxException {
        CodeSource codeSource = Global.class.getProtectionDomain().getCodeSource();

        File jarFile = new File(codeSource.getLocation().toURI());
        File jarDir = jarFile.getParentFile();

        String jarPath = jarDir.getAbsolutePath() + File.separator;

        File f = new File(jarPath + "build.properties");
        if (!f.exists()) {
            return null;
        }
        Logger.log(Global.class, "Properties file: ", f.getAbsolutePath());

        return new FileInputStream(f);
    }

    /**
     * Loads version details from build.properties into static fields. clientVersion is set to the
     * bare version here and gets its OS prefix when initialize runs.
     */
    private static void initializeVersionProperties() {
        try {
            // A classpath copy takes precedence over one found beside the jar.
            InputStream propertiesStream = Global.class.getClassLoader().getResourceAsStream("build.properties");
            if (propertiesStream == null) {
                propertiesStream = getPropertiesStreamForDevelopmentEnv();
            } else {
                Logger.log(Global.class, "loading: ", Global.class.getClassLoader().getResource("build.properties"));
            }

            if (propertiesStream != null) {
                Properties props = new Properties();
                props.load(propertiesStream);
                propertiesStream.close();
                Logger.log(Global.class, props);

                versionType = props.getProperty("version.type");
                // program version
                versionNumber = props.getProperty("keeper.version");
                // A value still containing $ is replaced by dev; the literal @version@ gets the
                // built-in development version and type beta2.
                if (versionNumber.contains("$")) {
                    versionNumber = "dev";
                } else if ("@version@".equals(versionNumber)) {
                    versionNumber = DEFAULT_VERSION_FOR_DEVELOPMENT;
                    versionType = "beta2";
                }
                versionBuild = props.getProperty("version.build");
                BUILD_DATE = props.getProperty("build.date");
                if (BUILD_DATE.contains("$")) {
                    BUILD_DATE = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
                }
                COPYRIGHT_YEAR = props.getProperty("copyright.year");
                if (COPYRIGHT_YEAR.contains("$")) {
                    COPYRIGHT_YEAR = new SimpleDateFormat("yyyy").format(new Date());
                }

                // set http user agent string
                HTTP_USER_AGENT = "Keeper Desktop v" + versionNumber ;

                // clientVersion
                clientVersion = versionNumber;
                // Both flags are on only for the exact lowercase value true.
                noAutoUpdate = "true".equals(props.getProperty("no_auto_update"));
                dontPromptForExtention = "true".equals(props.getProperty("dont_prompt_for_extension"));
            }
        } catch (Exception e) {
            // Any failure, including a missing required key, shows an error dialog on a fresh
            // frame and ends the process with status 1.
            JFrame frame = new JFrame();
            Logger.log(Global.class, "error initializing build.properties", e);
            SimpleDialog.showErrorDialog(frame, "Error", "Unable to load resources necessary to start application.");
            System.exit(1);
        }
    }

    /*
     * get data dir
	 */
    public static File getDataDir() {
        return new File(dataPath);
    }

    /*  Create a filename using the specified String as the prefix.
     *  File will be located in the dataPath directory...
     */
    public static String createDatedFilename(String optionalPrefix, String extension) {
        // Builds <dataPath>/<prefix>_<timestamp>.<extension>. A null prefix becomes empty and a
        // blank extension becomes xxx, e.g. (null, "") gives <dataPath>/_<timestamp>.xxx.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddhhmmss");
        Date currentDate = new Date();
        if (StringUtil.isBlank(extension)) {
            extension = "xxx";
        }
        return dataPath + File.separator + StringUtil.nullToEmpty(optionalPrefix) + "_" + sdf1.format(currentDate) + "." + extension;
    }

    /**
     * Uses the same naming as the method above, but places the file under the given directory
     * instead of dataPath.
     */
    public static String createDatedFilename(String optionalPrefix, String extension, String path) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddhhmmss");
        Date currentDate = new Date();
        if (StringUtil.isBlank(extension)) {
            extension = "xxx";
        }
        return path + File.separator + StringUtil.nullToEmpty(optionalPrefix) + "_" + sdf1.format(currentDate) + "." + extension;
    }

    /*
    * openURL shows GUI browser with the specified URL...
    **/
    public static void openURL(String url) {
        if (StringUtil.isBlank(url)) {
            return;
        }
        if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")
                || url.startsWith("ftps://") || url.startsWith("mailto://") || url.startsWith("itms://"))) {
            url = "http://" + url;
        }
        Logger.log(Global.class, "opening: " + url);

        if (MAC_OS_X) {
            try {
                // Looked up by reflection so this class loads without that Apple class; if it is
                // missing or the call fails, Safari is launched through open.
                final Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
                final Method openURL = fileMgr.getDeclaredMethod("openURL", String.class);
                openURL.invoke(null, url);
            } catch (Exception e) {
                try {
                    Runtime.getRuntime().exec(new String[]{"open", "-a", "Safari", url});
                } catch (Exception e1) {
                    Logger.log(Global.class, "error opening url \"" + url + "\"", e1);
                }
            }
        } else if (WINDOWS) {
            try {
                // The URL is appended to a single command string, which Runtime.exec splits on
                // whitespace.
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception e) {
                Logger.log(Global.class, "error opening url \"" + url + "\"", e);
            }
        } else {
            String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "seamonkey", "galeon",
                    "kazehakase", "mozilla", "netscape"};
            // Browsers are tried in list order, and the first one for which which exits 0 is
            // launched. Later entries are skipped because found stays true. If none is found,
            // nothing opens and nothing is logged.
            boolean found = false;

            try {
                for (String browser : browsers)
                    if (!found) {
                        found = Runtime.getRuntime().exec(new String[]{"which", browser}).waitFor() == 0;
                        if (found) {
                            Runtime.getRuntime().exec(new String[]{browser, url});
                        }
                    }
            } catch (Exception e) {
                Logger.log(Global.class, "Exception opening browser on linux for url \"" + url + "\"", e);
            }
        }
    }

    public static void openBuyPage(Database database) {
        userOpenedBuyPage = true;
        StringBuilder buy_url = new StringBuilder();
        try {
            KeeperSession session = LoginLogic.getSession();
            buy_url
                .append("https://").append(session.getkeeperSite())
                .append("/").append(languageCode).append('_').append(countryCode);
            buy_url.append("/buykeeper?product=backup");
            if(session != null && !StringUtil.isBlank(session.getAccountId())) {
                buy_url.append("&email=").append(URLEncoder.encode(session.getAccountId(),"UTF-8"));
            }
            if(isProductTypeBackup()){
                buy_url.append("&purchase_type=upgrade");
            }
        } catch (UnsupportedEncodingException e) {
            Logger.log(Global.class, e);
        }

        Global.openURL(buy_url.toString());
        MainFrame.logoutAndShowLoginPanel(true);
    }
    /**
     * True only when the account info holds license.product_type_id equal to 2; no session, no
     * account info or a missing key gives false.
     */
    private static boolean isProductTypeBackup(){
        KeeperSession session = LoginLogic.getSession();
        if(session != null) {
            JSONObject json = session.getAccountInfo();
            try {
                return  json != null && json.getJSONObject("license").getInt("product_type_id")==2;
            }
            catch(JSONException e) {
                Logger.log(Global.class,"Error reading json response while determining if product type is 'backup'. " + e);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the base folder for KeeperData: user.home when KeeperData already exists there,
     * otherwise user.home/AppData/Roaming when that exists, otherwise user.home. Because dataPath
     * is initialized from this during class loading, it runs before config.txt is read.
     */
    public static String getUserHome() {
        String javaUserHome = System.getProperty("user.home");

        String s = javaUserHome + File.separator + DATA_DIR_NAME;
        File tmp = new File(s);
        if (tmp.exists()) {
            return javaUserHome;
        }
        s = javaUserHome + File.separator + "AppData" + File.separator + "Roaming";
        tmp = new File(s);
        if (tmp.exists()) {
            return s;
        }
        s = javaUserHome;
        tmp = new File(s);
        if (tmp.exists()) {
            return s;
        }
        return javaUserHome;
    }

    public static void openFaqPage() {
        // Each of these pages is built from the session's site plus the language prefix, so a
        // session has to exist; only the download link uses https.
        Global.openURL("http://" + LoginLogic.getSession().getkeeperSite() + getWebsitePathPrefixForCurrentLanguage() + "/faq");
    }

    public static void openPrivacyPage() {
        Global.openURL("http://" + LoginLogic.getSession().getkeeperSite() + getWebsitePathPrefixForCurrentLanguage() + "/privacy");
    }

    public static void openTermsPage() {
        Global.openURL("http://" + LoginLogic.getSession().getkeeperSite() + getWebsitePathPrefixForCurrentLanguage() + "/terms");
    }

    public static void openQuickStartGuide() {
        Global.openURL("http://" + LoginLogic.getSession().getkeeperSite() + getWebsitePathPrefixForCurrentLanguage() + "/user-guides/guide-desktop-app.html");
    }

    public static void openCustomerSupportPage() {
        Global.openURL("http://" + LoginLogic.getSession().getkeeperSite() + getWebsitePathPrefixForCurrentLanguage() + "/support/contact");
    }

    public static void openDownloadURL() {
        Global.openURL("https://" + LoginLogic.getSession().getkeeperSite() + getWebsitePathPrefixForCurrentLanguage() + "/download?device=mobile");
    }

    /**
     * en_US maps to no prefix; any other pair becomes /language_country, e.g. de and DE give
     * /de_DE.
     */
    public static String getWebsitePathPrefixForCurrentLanguage() {
        String lang = languageCode + '_' + countryCode;
        if (!"en_US".equals(lang)) {
            return "/" + lang;
        } else {
            return "";
        }
    }

    /**
     * The OS portable way to choose CTRL or Meta key when using accelerators...
     */
    public static int getActionKey() {
        // Before initialize sets the OS flags all three are false, and the final branch still
        // returns Ctrl.
        if (WINDOWS || LINUX) return KeyEvent.CTRL_MASK;
        else if (MAC_OS_X) return KeyEvent.META_MASK;
        else return KeyEvent.CTRL_MASK;
    }

    public static float getScaling() {
        return scaling;
    }

    /**
     * Rounds half up for non-negative results, e.g. 15 at scaling 1.5 is 22.5 + 0.5 = 23.0, which
     * gives 23.
     */
    public static int scale(int value) {
        return (int) (value * scaling + 0.5f);
    }

    /**
     * Stores the new factor and persists it to settings when saveScale is true, which needs
     * globalSettings open. It then rebuilds fonts, icons and the main frame UI, and resets the
     * tree panel when a user is logged in.
     */
    public static void setScaling(float newScale, boolean saveScale) {
        scaling = newScale;
        if (saveScale) {
            globalSettings.setStringSettingPlaintext("scale", String.valueOf(scaling));
        }
        Fonts.initialize();
        Icons.initialize();
        MainFrame.getInstance().setupUI();

        if (LoginLogic.isLoggedIn()) {
            // refresh tree nodes
            MainFrame.getInstance().getTreePanel().resetTreePanel(LoginLogic.getSession());
        }
    }



    /**
     * get client version.
     */
    public static String getClientVersion() {
        // After initialize this holds the OS prefix plus the version, e.g. dw followed by the
        // version on Windows; before that it is the bare version or whatever setClientVersion
        // stored.
        return clientVersion;
    }

    /**
     * set client version.
     */
    public static void setClientVersion(String clientVersion) {
        Global.clientVersion = clientVersion;
    }
}
