/*
 * Starts the desktop client. startApp creates an injector from PlatformModule, publishes it
 * through GlobalInjector and runs init on a StartApp obtained from it. init sets JVM and Swing
 * properties and uses a trust store next to the jar when one exists. It then loads global
 * settings, prints the version and exits for a "version" argument, fills in the pixel_url setting
 * and checks libraries. Finally it shows the main frame and runs the updater unless updates are
 * disabled.
 */
package com.peldenia.keeperdesktop.platform;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.GlobalInjector;
import com.peldenia.keeperdesktop.classes.Updater;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.util.Logger;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.swing.UIManager;

import org.jsoup.helper.StringUtil;

/**
 * Basic startup
 */
public class StartApp {

    public static void startApp(final String[] args) {
        Injector injector = Guice.createInjector(
                new PlatformModule()
        );
        GlobalInjector.setInjector(injector);
        // Obtaining the instance through the injector lets Guice apply injection to StartApp
        // itself.
        StartApp app = injector.getInstance(StartApp.class);
        app.init(args);
    }

    public void init(final String[] args) {

        // These system properties are set first because toolkit-related properties are read when
        // AWT and Swing start up.
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Keeper");
        // JavaFX (the SSO panel) loads GTK 3 only; Swing must not load GTK 2 first.
        System.setProperty("jdk.gtk.version", "3");

        // The outcome is only kept as text here and logged later in init, after global
        // initialisation and the library check.
        String cacertsResult = "";
        // The directory holding the running jar or class folder; a cacerts file there becomes the
        // JVM trust store, otherwise the default store stays.
        try {
            File f = new File(StartApp.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParentFile();

            File cacerts = new File(f.getAbsolutePath() + File.separator + "cacerts");
            if (cacerts.exists()) {
                cacertsResult = "Setting path to cacerts: " + cacerts.getAbsolutePath();
                System.setProperty("javax.net.ssl.trustStore", cacerts.getAbsolutePath());
            }
            else {
                cacertsResult = "No cacerts provided, using default cacerts. " + cacerts.getAbsolutePath();
            }

        } catch (Exception e) {
            // Any failure is only recorded, and startup continues with the default trust store.
            cacertsResult = "Exception setting cert path." + e.toString();
        }

        // Zero child indents remove tree indentation; these defaults are set before MainFrame
        // creates its components so they apply there.
        UIManager.getDefaults().put("Tree.leftChildIndent", new Integer(0));
        UIManager.getDefaults().put("Tree.rightChildIndent", new Integer(0));
        UIManager.put("OptionPane.background", Color.white);
        UIManager.put("Panel.background", Color.white);

        Global.initializeFromProperties();

        // Only the first argument is checked; the program exits before Global.initialize, printing
        // the version number loaded from properties.
        if (args.length > 0 && "version".equals(args[0])) {
            System.out.println(Global.versionNumber);
            System.exit(0);
        }

        Global.initialize();
        
        StartAppArgs startAppArgs = new StartAppArgs(args);
        StartAppEnv startAppEnv = new StartAppEnv();
        
        processPixelUrlSetting(startAppArgs, startAppEnv);


        Updater.getInstance().checkLibraries();

        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");

        Logger.log(StartApp.class, cacertsResult);

        Logger.log(StartApp.class, "Done wish initializing, display mainFrame");

        MainFrame.initialize();

        // Runs after the main frame is up; it is skipped when either the global noAutoUpdate flag
        // or the noupdate argument is set.
        if(!Global.noAutoUpdate && !startAppArgs.getNoUpdate()) {
            Logger.log(StartApp.class, "update");
            Updater.getInstance().update();
        }


    }
    
    /**
     * Precedence: an existing non-blank setting is kept. Otherwise Windows reads the pixelUrl file
     * next to the jar and other systems ask StartAppEnv. A blank result stores nothing.
     */
    private void processPixelUrlSetting(StartAppArgs startAppArgs, StartAppEnv startAppEnv) {
        String pixelUrl = Global.globalSettings.getStringSetting("pixel_url");
        if(!StringUtil.isBlank(pixelUrl)) {
            return;   //The pixel url setting already exists.  
                     //Don't override it with the value from the properties file or environment
        }
        
        if (Global.WINDOWS) {
            pixelUrl = getPixelUrlFromPropertiesFile();    
        } 
        else {
            pixelUrl = startAppEnv.getPixelUrlValue();
        }
        
        if(!StringUtil.isBlank(pixelUrl)) {
            Global.globalSettings.setStringSettingPlaintext("pixel_url", pixelUrl);
        }
    }
    
    /**
     * Reads the pixel_url key from a properties-format file named pixelUrl in the jar's directory;
     * returns null if the path cannot be resolved, the file is missing or loading fails before the
     * key is read.
     */
    private String getPixelUrlFromPropertiesFile() {
        String jarPath = "";
        try {
            File parent = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParentFile();
            jarPath = parent.getAbsolutePath() + File.separator;
        } catch (URISyntaxException e1) {
            Logger.log(StartApp.class, "error determining jar path and location of 'pixelUrl': ", e1);
            return null;
        }
        
        String pixelUrl = null;
        File pixelUrlFile = new File(jarPath + "/pixelUrl");
        Properties termPropertiesFromFile = new Properties();        
        if(pixelUrlFile.exists()) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(pixelUrlFile);
                termPropertiesFromFile.load(input);
                pixelUrl = termPropertiesFromFile.getProperty("pixel_url");
            } catch (Exception e1) {      
                return pixelUrl;
            }
            finally {
                // Errors while closing are logged, and a value that was already read is still
                // returned.
                if(input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Logger.log(StartApp.class, "error reading 'pixelUrl' file: ", e);
                        return pixelUrl;
                    }
                }
            }
        }
        return pixelUrl;        
    }    
}
