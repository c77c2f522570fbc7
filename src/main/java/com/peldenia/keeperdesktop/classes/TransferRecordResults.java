/*
 * Immutable outcome of one ownership transfer: a success flag, the server's status as a
 * TransferResult.ResultCode, and its message, all fixed in the constructor.
 */
package com.peldenia.keeperdesktop.classes;

/**
 * Outcome of one record ownership transfer: the server's status and message.
 */
public class TransferRecordResults {

    private final boolean success;
    private final TransferResult.ResultCode resultCode;
    private final String message;

    public TransferRecordResults(boolean success, TransferResult.ResultCode resultCode, String message) {
        this.success = success;
        this.resultCode = resultCode;
        this.message = message;
    }

    public TransferResult.ResultCode getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }
}
