package com.peldenia.keeperdesktop.util;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.LoginCommand;
import com.peldenia.keeperdesktop.server.clientencryption.RegisterCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Logger - Logger class.  Prints out all calls and their origin to the console and optionally a file.
 */
public class Logger
{

    public static boolean loggingEnabled = false;
    public static boolean logToFile = false;

    /**
     * The file name is fixed when the class loads, so a process running past midnight keeps
     * writing to the earlier day's file.
     */
    public static File logFile = new File("Keeper" + new SimpleDateFormat("MM_dd_yy").format(new Date()) + ".log");
    
    private static SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm:ss ");

    /**
     * Prevent certain classes from being logged.
     * 
     * If you add a new sensitive class, please add it here so its output never reaches the logs.
     */
    private static final ArrayList<Class> excludeLog = new ArrayList<Class>();
    static {
        // Lookup is by exact class, so subclasses or inner classes of these are not excluded.
        excludeLog.add(LoginCommand.class);
        excludeLog.add(RegisterCommand.class);
    }
    
    /**
     * If any classes are added to toLog, all non error logs will be suppressed except they classes added
     * here.
     */
    private static final ArrayList<Class> toLog = new ArrayList<Class>();
    
    /**
     * Enable logging is there is a log property.
     * eg:  java -Dlog=true -jar foo.jar
     */
    static {
        // Runs during class initialization, before the static block that sets element, so log
        // calls made here build their preface while element is still 0.
        if ("true".equalsIgnoreCase(System.getProperty("log")))
            toggleLogging(null);
    }
    
    /**
     * Allow this class to travel down the stack trace if toggleLogging is called independently, otherwise
     *   log desired class
     */
    private static int element;
    static {
        // The stack depth assumed by getPreface depends on whether the first frame is named
        // dumpThreads; element is the offset from that frame to the Logger frame being reported.
        StackTraceElement st[] = Thread.currentThread().getStackTrace();

        if ("dumpThreads".equals(st[0].getMethodName()))
            element = 3;
        else
            element = 2;
    }
        
    /**
     * Toggles both flags together; logging counts as on only when both are set, so a state with
     * just loggingEnabled flips to on, not off.
     */
    public static void toggleLogging(final KeeperSession keeperSession) { 
        
        KeeperSession session = keeperSession;
        if (session == null) 
            session = LoginLogic.getSession();
        // The "off" message is logged before the flags are cleared so it still reaches the file.
        if (loggingEnabled && logToFile) {
            log(Logger.class, "Logging set off.");
            loggingEnabled = false;
            logToFile = false;
        } else {
            loggingEnabled = true;
            logToFile = true;
            log(Logger.class, "Logging set on.");
            log(Logger.class, "Java version: ", System.getProperty("java.version"));
            log(Logger.class, "OS: ", System.getProperty("os.name"));
            // session is used here without a null check, so with no current session turning
            // logging on throws after the flags are already set.
            log(Logger.class, "API: ", session.getkeeperAPIUrl());
            log(Logger.class, "App Version: ", Global.versionNumber, " type: ", Global.versionType, " build: ", Global.versionBuild, " environment: ", session.getVersionEnvironment());
            log(Logger.class, "Classpath: ", System.getProperty("java.class.path"));
        }
    }
    
    public static void log(final Object stringToLog) {
        log(null, stringToLog);
        
    }
    
    /**
     * Checks run in order: disabled, then excluded classes, then the allow list; a Throwable
     * argument bypasses only the allow list.
     */
    public static synchronized void log(final Class classToLog, final Object... stringsToLog) {
        
        if (!loggingEnabled)
            return;
        
        //don't show blacklisted classes
        if (excludeLog.contains(classToLog))
            return;
        
        //this is a white list.  if there are classes in it, only show them but always show errors
        if (!toLog.isEmpty() && !toLog.contains(classToLog)) {  
            boolean error = false;
            for (Object o: stringsToLog) {
                if (o instanceof Throwable) {
                    error = true;
                    break;
                }
            }
            if (!error) {
                return;
            }
        }
        final StringBuilder preface = getPreface();
        output(preface, stringsToLog);
    }

    private static void writeIt(final PrintWriter p, final Object o) {
        if (o == null) {
            System.out.print("null");
            if (p != null)
                p.append("null");
        } else {
            System.out.print(o.toString());
            if (p != null)
                p.append(o.toString());
        }
    }

    /**
     * The log file is reopened in append mode for every call and closed in finally, so each entry
     * is flushed even if the process exits abruptly.
     */
    private static synchronized void output(final StringBuilder preface, final Object... stringsToLog) {
        PrintWriter p = null;
        try {
            if (logToFile)
                p = new PrintWriter(new FileOutputStream(logFile, true));
            writeIt(p, preface);
            for (Object o: stringsToLog) {
                // Null arguments are skipped here, although writeIt itself would print "null".
                if (o != null) {
                    if (o instanceof Throwable) {
                        writeIt(p, "\n");
                        ((Throwable)o).printStackTrace(System.out);
                        if (p != null)
                            ((Throwable)o).printStackTrace(p);
                    }
                    else
                        writeIt(p, o);
                }
            }
            writeIt(p, "\n");
        } catch (final Exception ex) {
            ex.printStackTrace(System.out);
        } finally { 
            if (p != null){
                p.flush();
                p.close();
            }
        }
    }

    /**
     * Pull out details from the stack trace about where the logger method was called from.
     * @return the preface class.  eg WebServer.handleClient.153: 
     */
    public static StringBuilder getPreface() {
        // elem is the frame of the code that called log; calledFromElem is one frame further out,
        // giving its caller, e.g. "Caller.method.42->Logged.run.10: ".
        final int elem = element + 1;
        final int calledFromElem = elem + 1;
        final StringBuilder preface = new StringBuilder();
        StackTraceElement[] st = null;
        int lastDot = -1;
        String shortClassName = null;
        try {
            st = Thread.currentThread().getStackTrace();
            lastDot = st[elem].getClassName().lastIndexOf('.');
            shortClassName = st[elem].getClassName().substring(lastDot + 1);
            preface.append(formatter.format(new Date()));
            preface.append(Thread.currentThread().getId());
            preface.append(' ');
            //the method that called this.
            if (st.length > calledFromElem) {
                preface.append(st[calledFromElem].getClassName().substring(st[calledFromElem].getClassName().lastIndexOf('.') + 1));
                preface.append(".");
                if (st.length > elem + 2) {
                    preface.append(st[elem + 2].getMethodName());
                    preface.append(".");
                }
                preface.append(st[calledFromElem].getLineNumber());
                preface.append("->");
            }
            preface.append(shortClassName);
            preface.append(".");
            preface.append(st[elem].getMethodName());
            preface.append(".");
            preface.append(st[elem].getLineNumber());
            preface.append(": ");            
        }
        catch (final Throwable e) {
            preface.append("couldn't get class / method ");            
        }
        return preface;
    }

    public static ArrayList<Class> getExcludelog() {
        return excludeLog;
    }

    public static ArrayList<Class> getTolog() {
        return toLog;
    }
}
