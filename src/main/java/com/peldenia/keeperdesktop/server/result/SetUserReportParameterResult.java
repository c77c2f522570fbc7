/*
 * Passes the three reply fields to ServerCommandResult unchanged and adds only a type of its own.
 */
package com.peldenia.keeperdesktop.server.result;

/**
 * Reply to set_user_report_parameters.
 */
public class SetUserReportParameterResult extends ServerCommandResult {

    public SetUserReportParameterResult(String result, String message, String resultCode) {
        super(result, message, resultCode);
    }
}
