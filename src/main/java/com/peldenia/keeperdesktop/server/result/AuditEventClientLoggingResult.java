/*
 * Passes the three reply fields to ServerCommandResult unchanged and adds only a type of its own.
 */
package com.peldenia.keeperdesktop.server.result;

/**
 * Reply to audit_event_client_logging.
 */
public class AuditEventClientLoggingResult extends ServerCommandResult {

    public AuditEventClientLoggingResult(String result, String message, String resultCode) {
        super(result, message, resultCode);
    }
}
