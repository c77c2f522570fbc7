package com.peldenia.keeperdesktop.server;

/**
 * Body and HTTP status of one request. A code of HttpConstants.REPONSE_CODE (0) means no status
 * was received.
 */
public class HttpResponseObject {

    private final String response;
    /**
     * The code is stored as given, so 0 passes through. Callers must tell it apart from a real
     * status.
     */
    private final int responseCode;

    public HttpResponseObject(String response, int responseCode) {
        this.response = response;
        this.responseCode = responseCode;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
