/*
 * Builds a proxy configuration from stored settings, taking credentials from the signed-in user's
 * database when there is one and from global settings otherwise. fromDatabase reads the enabled
 * and auto-detect flags into static fields and returns null when the proxy is disabled. When it is
 * enabled, it either resolves credentials against the session database, sometimes writing them
 * back, or falls back to fromMemory. The static flags are shared by every instance, so
 * isProxyEnabled and isAutoDetectProxy report the latest stored values rather than values held by
 * one object.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.keeperdesktop.util.Logger;

public class ProxySettings {
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    /**
     * Shared by all instances and assigned only in fromDatabase, so it stays false until that
     * method has run.
     */
    private static boolean autoDetectProxy;
    /**
     * Overwritten by fromDatabase and by every constructor call.
     */
    private static boolean proxyEnabled = false;

    public static ProxySettings fromDatabase() {
        autoDetectProxy = Global.globalSettings.getBooleanSetting("autodetect_proxy");
        proxyEnabled = Global.globalSettings.getBooleanSetting("proxy_enabled");

        String host = Global.globalSettings.getStringSetting("proxy_host");
        int port = Global.globalSettings.getIntSetting("proxy_port");
        // Host and port are read even when the proxy is disabled, but null is then returned, so
        // callers must treat null as no proxy.
        if(proxyEnabled){
            String username;
            String password;

            // Credentials are read from or written to the user database only when there is a
            // session whose database exists.
            if (LoginLogic.getSession() != null && LoginLogic.getSession().getDatabase() != null && LoginLogic.getSession().getDatabase().exists()) {
                Logger.log(ProxySettings.class, "proxy settings returned from database ");
                if (!StringUtil.isBlank(LoginLogic.getSession().getDatabase().getStringSetting("proxy_pass"))) {
                    // If the user database holds a password and both global in-memory values are
                    // blank, the database pair is used; if either global value is set, the global
                    // pair wins and is copied into the database.
                    if (StringUtil.isBlank(Global.globalSettings.getProxyUser()) && StringUtil.isBlank(Global.globalSettings.getProxyPass())) {
                        username = LoginLogic.getSession().getDatabase().getStringSetting("proxy_user");
                        password = LoginLogic.getSession().getDatabase().getStringSetting("proxy_pass");
                    } else {//GlobalSettings values take precedence and are copied into the user database
                        username = Global.globalSettings.getProxyUser();
                        password = Global.globalSettings.getProxyPass();
                        LoginLogic.getSession().getDatabase().setStringSetting("proxy_user", username);
                        LoginLogic.getSession().getDatabase().setStringSetting("proxy_pass", password);
                    }
                } else {//no proxy password in the user database
                    // With no password in the user database, the stored global pair is tried
                    // first; when both are blank the global getters are used, otherwise the stored
                    // pair is copied into the user database.
                    username = Global.globalSettings.getStringSetting("proxy_user");
                    password = Global.globalSettings.getStringSetting("proxy_pass");
                    if (StringUtil.isBlank(username) && StringUtil.isBlank(password)) {//if not saved to database, look to see if they were set in GlobalSettings
                        username = Global.globalSettings.getProxyUser();
                        password = Global.globalSettings.getProxyPass();
                    } else {
                        LoginLogic.getSession().getDatabase().setStringSetting("proxy_user", username);
                        LoginLogic.getSession().getDatabase().setStringSetting("proxy_pass", password);
                    }
                }
                return new ProxySettings(host, port, username, password, autoDetectProxy, proxyEnabled);
            } else {//get proxy settings from cache if user not yet logged in
                Logger.log(ProxySettings.class, "proxy settings returned from memory ");
                return fromMemory(host, port, proxyEnabled);
            }
        }else{
            return null;
        }
    }

    /**
     * Applies the same fallback as the no-password branch of fromDatabase without touching any
     * user database, and passes along the static auto-detect flag.
     */
    public static ProxySettings fromMemory(String host, int port, boolean proxyEnabled) {
        String username = Global.globalSettings.getStringSetting("proxy_user");
        String password = Global.globalSettings.getStringSetting("proxy_pass");
        if (StringUtil.isBlank(username) && StringUtil.isBlank(password)) {//if not saved to database, look to see if they were set in GlobalSettings
            username = Global.globalSettings.getProxyUser();
            password = Global.globalSettings.getProxyPass();
        }
        return new ProxySettings(host, port, username, password, autoDetectProxy, proxyEnabled);
    }

    /**
     * Of the two flags only proxyEnabled is kept, and it goes into the static field, so creating
     * an instance changes what every existing instance reports.
     */
    public ProxySettings(String host, int port, String username, String password, boolean autoDetectProxy, boolean proxyEnabled) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        ProxySettings.proxyEnabled = proxyEnabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public boolean isAutoDetectProxy() {
        return autoDetectProxy;
    }
}
