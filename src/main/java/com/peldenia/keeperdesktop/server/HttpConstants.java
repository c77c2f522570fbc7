/*
 * Shared defaults; an empty body with code 0 marks a request that got no response.
 */
package com.peldenia.keeperdesktop.server;

public interface HttpConstants {
    // constants
    int CONNECT_TIMEOUT = 1000 * 120;
    int READ_TIMEOUT = 1000 * 120;
    int REPONSE_CODE = 0;
    String EMPTY_RESPONSE = "";
    String COOKIE_FILE = "CookieFile.json";
}
