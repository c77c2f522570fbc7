/*
 * Recomputes account-wide password statistics after a record password changes and sends them to
 * the server in the background. processRecordPasswordScore reads the session's account summary and
 * continues only when the license account_type is 1 or 2. evalRecordPassword then scores the
 * master password, updates the session's record password score map through PasswordStrengthMeter,
 * and sums weak, strong and total counts over that map. sendSetUserReportParameterCommand queues a
 * worker that sends the collected parameters and logs the outcome.
 */
package com.peldenia.keeperdesktop.util;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.password.PasswordStrengthMeter;
import com.peldenia.keeperdesktop.gui.password.RecordPasswordScoreDTO;
import com.peldenia.keeperdesktop.gui.password.UserReportParameters;
import com.peldenia.keeperdesktop.server.clientencryption.SetUserReportParameterCommand;
import com.peldenia.keeperdesktop.server.result.SetUserReportParameterResult;

import java.util.HashMap;

public class RecordPasswordScoreUtil {

    public void processRecordPasswordScore(String oldRecordpassword, String newRecordPassword) {
        Logger.log(RecordPasswordScoreUtil.class, "processes the record password score");
        try {
            KeeperSession session = LoginLogic.getSession();
            JSONObject accountSummary = session.getAccountInfo();

            if (accountSummary != null) {
                int accountType = 0;
                JSONObject license = new JSONObject();
                try {
                    license = accountSummary.getJSONObject("license");
                    // optInt yields 0 when account_type is absent, so such an account is turned
                    // away by the type check below.
                    accountType = license.optInt("account_type");
                } catch (JSONException e) {
                    // A summary without a "license" object ends processing silently, with no log
                    // entry.
                    return;
                }
                if (accountType != 2 && accountType != 1) {
                    return;
                }
                evalRecordPassword(oldRecordpassword, newRecordPassword, session);
            }
        } catch (Exception e) {
            // Any failure in session access or evaluation is logged and swallowed, so callers
            // never see an error.
            Logger.log(RecordPasswordScoreDTO.class, "Error during updating password score the for the record ", e);
        }
    }

    private void evalRecordPassword(String oldRecordPassword, String newRecordPassword, KeeperSession session) {
        Logger.log(RecordPasswordScoreUtil.class, "Evaluates the record password");
        int totalRecordPasswords = 0;
        int weakRecordPasswords = 0;
        int strongRecordPasswords = 0;
        double masterPasswordStrength = 0;
        UserReportParameters userReportParameters = new UserReportParameters();

        // An empty master password array is scored as the empty string.
        String masterPassword = (session.getMasterPassword().length == 0) ? "" : new String(session.getMasterPassword());
        masterPasswordStrength = PasswordStrengthMeter.scorePassword(masterPassword).getScore();
        // A score of 80 is stored as 0.8.
        masterPasswordStrength = masterPasswordStrength / 100;
        userReportParameters.setMasterPasswordStrength(masterPasswordStrength);

        // This must run before the map is read so the totals include the changed password.
        PasswordStrengthMeter.verifyAndUpdateRecordPassword(session, oldRecordPassword, newRecordPassword);
        HashMap<String, RecordPasswordScoreDTO> recordPasswordMap = session.getRecordPasswordScoreMap();
        for (RecordPasswordScoreDTO recordPasswordScoreDTO : recordPasswordMap.values()) {
            // The returned object replaces userReportParameters on each pass, and its per-entry
            // weak and strong values are added to the local sums, which later overwrite those
            // fields.
            userReportParameters = PasswordStrengthMeter.calulateUserReportParameters(recordPasswordScoreDTO, userReportParameters);
            weakRecordPasswords = weakRecordPasswords + userReportParameters.getWeakRecordPasswords();
            strongRecordPasswords = strongRecordPasswords + userReportParameters.getStrongRecordPasswords();
            // Counts records rather than distinct passwords, so one entry shared by 3 records adds
            // 3.
            totalRecordPasswords = totalRecordPasswords + recordPasswordScoreDTO.getRecordsWithThisPassword();
        }
        // The unique count is the number of map entries and is left unset when the map is empty.
        if (!recordPasswordMap.isEmpty()) {
            userReportParameters.setUniqueRecordPasswords(recordPasswordMap.size());
        }
        userReportParameters.setWeakRecordPasswords(weakRecordPasswords);
        userReportParameters.setStrongRecordPasswords(strongRecordPasswords);
        userReportParameters.setTotalRecordPasswords(totalRecordPasswords);
        sendSetUserReportParameterCommand(session, userReportParameters);
    }

    public void sendSetUserReportParameterCommand(KeeperSession session, final UserReportParameters userReportParameters) {
        Logger.log("Set User Report Parameter started...");
        try {
            // The worker is only queued here, so this method returns before the command is sent,
            // and the catch covers scheduling errors only.
            ThreadUtilities.execute(new Worker(session, true, "SetUserReport", null) {
                @Override
                public void dowork() {
                    // The command takes the session from LoginLogic at run time rather than using
                    // the session parameter.
                    SetUserReportParameterCommand setUserReportParameterCommand = new SetUserReportParameterCommand(LoginLogic.getSession(), userReportParameters);
                    SetUserReportParameterResult setUserReportParameterResult = setUserReportParameterCommand.send();
                    // A null result is dropped without any log entry.
                    if (setUserReportParameterResult != null) {
                        if (setUserReportParameterResult.getResult().equalsIgnoreCase("success")) {
                            Logger.log("Successfully sent user report parameter event for record ");
                        } else {
                            Logger.log("Unable to send user report parameter event due to error code: " + setUserReportParameterResult.getResultCode() + " and error message : " + setUserReportParameterResult.getMessage());

                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.log(RecordPasswordScoreDTO.class, "Error during User Report Parameter event : ", e);
        }
    }
}
