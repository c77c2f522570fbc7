/*
 * Stores the three reply strings exactly as passed, without parsing or checks, so any of them may
 * be null.
 */
package com.peldenia.keeperdesktop.server.result;

/**
 * The result, message and result_code fields of a server reply, as given.
 */
public abstract class ServerCommandResult {

    private final String result;
    private final String message;
    private final String resultCode;

    /**
     * Protected, so instances come only from subclasses, one for each kind of reply.
     */
    protected ServerCommandResult(String result, String message, String resultCode) {
        this.result = result;
        this.message = message;
        this.resultCode = resultCode;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getResultCode() {
        return resultCode;
    }
}
