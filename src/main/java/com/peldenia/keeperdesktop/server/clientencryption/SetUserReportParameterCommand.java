/*
 * Copies password-health figures from a UserReportParameters object at construction and sends them
 * as the "set_user_report_parameters" request. The reply's result, message and result_code strings
 * then become a SetUserReportParameterResult. The values are copied as primitives, so changes made
 * to the parameters object after construction do not reach the request.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.password.UserReportParameters;
import com.peldenia.keeperdesktop.server.result.SetUserReportParameterResult;

/**
 * Command for setting user report parameters.
 * This does not submit a report.
 *
 */
public class SetUserReportParameterCommand extends AuthenticatedServerCommand<SetUserReportParameterResult> {
    /**
     * No range or consistency checks are made on these counts; they are sent exactly as read.
     */
    private int uniqueRecordPasswords;
    private int totalRecordPasswords;
    private int weakRecordPasswords;
    private int strongRecordPasswords;
    private double masterPasswordStrength;

    /**
     * Construct an instance for setting user report parameters.
     *
     * @param session The current session.
     * @param userReportParameters Parameters for report results.
     */
    public SetUserReportParameterCommand(KeeperSession session, UserReportParameters userReportParameters) {
        super(session, "set_user_report_parameters");

        // A null userReportParameters throws NullPointerException here, before any request is
        // built.
        this.uniqueRecordPasswords = userReportParameters.getUniqueRecordPasswords();
        this.totalRecordPasswords = userReportParameters.getTotalRecordPasswords();
        this.weakRecordPasswords = userReportParameters.getWeakRecordPasswords();
        this.strongRecordPasswords = userReportParameters.getStrongRecordPasswords();
        this.masterPasswordStrength = userReportParameters.getMasterPasswordStrength();
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject requestJSON = super.createRequest();

        requestJSON.put("unique_record_passwords", uniqueRecordPasswords);
        requestJSON.put("total_record_passwords", totalRecordPasswords);
        requestJSON.put("weak_record_passwords", weakRecordPasswords);
        requestJSON.put("strong_record_passwords", strongRecordPasswords);
        // The strength is sent as a JSON number that keeps its fraction, unlike the integer counts
        // above.
        requestJSON.put("master_password_strength", masterPasswordStrength);

        return requestJSON;
    }

    @Override
    protected SetUserReportParameterResult convertResponse(JSONObject responseJSON) {
        // optString returns "" for a missing key, so a reply lacking any of these fields still
        // yields a result object, with an empty string in that slot.
        String result = responseJSON.optString("result");
        String message = responseJSON.optString("message");
        String resultCode = responseJSON.optString("result_code");
        return new SetUserReportParameterResult(result, message, resultCode);
    }
}
