package com.peldenia.keeperdesktop.server.cookie;

import com.peldenia.keeperdesktop.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Keeps the SSO sign-in cookies in a JSON file (HttpConstants.COOKIE_FILE in the data folder), one
 * object a cookie, so the identity provider's session lasts across runs.
 */
public class CookieUtils {

    /**
     * Adds the cookies saved in the file to the manager's store. A missing file adds nothing; an
     * unreadable one is logged and adds nothing.
     */
    public static void readAndStoreCookies(String path, CookieManager cookieManager) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try {
            // The whole file must be one JSON array. Anything else throws and is logged.
            JSONArray cookies = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < cookies.length(); i++) {
                JSONObject json = cookies.getJSONObject(i);
                // Name and value are required. A missing one ends the loop, and the cookies read
                // before it stay in the store.
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                // An absent domain or path stays null.
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                // When absent, maxAge is -1, the HttpCookie value for no expiry.
                cookie.setMaxAge(json.optLong("maxAge", -1));
                // Missing flags read as false, and a missing version reads as 0.
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setHttpOnly(json.optBoolean("httpOnly"));
                cookie.setVersion(json.optInt("version"));
                // The store finds a cookie by its domain, so no URI is needed.
                cookieManager.getCookieStore().add(null, cookie);
            }
        } catch (Exception e) {
            Logger.log(CookieUtils.class, "Cookies: error reading ", path, ": ", e);
        }
    }

    /**
     * Replaces the file with the given cookies; false when it could not be written.
     */
    public static boolean writeCookies(String path, List<HttpCookie> cookies) {
        // The keys match the ones readAndStoreCookies reads.
        JSONArray array = new JSONArray();
        for (HttpCookie cookie : cookies) {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            // putOpt skips null, so a cookie with no domain or path has no key and reads back as
            // null.
            json.putOpt("domain", cookie.getDomain());
            json.putOpt("path", cookie.getPath());
            json.put("maxAge", cookie.getMaxAge());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            json.put("version", cookie.getVersion());
            array.put(json);
        }
        try {
            // Files.write creates or truncates the file. An empty list writes an empty JSON array.
            Files.write(new File(path).toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Logger.log(CookieUtils.class, "Cookies: error writing ", path, ": ", e);
            return false;
        }
    }
}
