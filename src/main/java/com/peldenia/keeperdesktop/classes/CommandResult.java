/*
 * Holds the outcome of a command: a success flag, a message, a result code and an optional cause.
 * Every public constructor delegates to the private one, and each constructor taking a Throwable
 * marks failure. All fields stay mutable through setters.
 */
package com.peldenia.keeperdesktop.classes;

@SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
public class CommandResult {

    private boolean success;
    private String message;
    private CommandResultCode errorCode;
    private Throwable error;

    public CommandResult(boolean success) {
        // A plain result carries an empty message and NONE, so getMessage then returns NONE's
        // translated text.
        this(success, "", CommandResultCode.NONE, null);
    }

    public CommandResult(boolean success, CommandResultCode errorCode) {
        this(success, errorCode.getMessage(), errorCode, null);
    }

    public CommandResult(boolean success, String message, CommandResultCode errorCode) {
        this(success, message, errorCode, null);
    }

    public CommandResult(CommandResultCode errorCode, Throwable error) {
        this(false, errorCode.getMessage(), errorCode, error);
    }

    public CommandResult(String message, CommandResultCode errorCode, Throwable error) {
        this(false, message, errorCode, error);
    }

    public CommandResult(Throwable error) {
        // Throwable.getMessage may return null; getMessage then falls back to ERROR_OTHER's
        // translated message.
        this(false, error.getMessage(), CommandResultCode.ERROR_OTHER, error);
    }

    public CommandResult(String message, Throwable error) {
        this(false, message, CommandResultCode.ERROR_OTHER, error);
    }

    private CommandResult(boolean success, String message, CommandResultCode errorCode, Throwable error) {
        this.success = success;
        this.message = message;
        this.error = error;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Joins the parts with ": ", so a failure with message "Timeout" and a cause whose message
        // is "read" gives "Error: Timeout: read"; a blank message is skipped, giving "Error:
        // read".
        StringBuilder s = new StringBuilder();
        s.append(success ? "Success" : "Error");
        if (!StringUtil.isBlank(message)) {
            s.append(": ");
            s.append(message);
        }

        if (error != null) {
            s.append(": ");
            s.append(error.getMessage());
        }
        return s.toString();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        // A blank stored message falls back to the code's translated text; with a null code the
        // blank message is returned as is.
        if (StringUtil.isBlank(message) && errorCode != null) {
            return errorCode.getMessage();
        }
        return message;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    public void setErrorCode(CommandResultCode errorCode) {
        this.errorCode = errorCode;
    }

    public CommandResultCode getErrorCode() {
        return errorCode;
    }
}
