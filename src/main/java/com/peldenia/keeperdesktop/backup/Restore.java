/*
 * Client for server-held record backups, driven by the caller in steps. Set the email and call
 * executeSendVerificationCode, then set the verification code and call executeBackupListRequest.
 * Then pick a backup and set its id, question, answer and iterations before executeRestoreRequest
 * or executeDeleteBackup. Each step builds a JSON command, sends it through HttpClientUtil and
 * parses the reply with one of the executeVariation methods. These all store the reply in the
 * shared jsonResponse field and, on failure, put user-facing text in lastMessage. The list and
 * restore steps then read their data from that field, so the parse must run first and any later
 * call replaces it.
 */
package com.peldenia.keeperdesktop.backup;

import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.dto.RecordDTO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.util.URLSafeBase64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Restore {

    private String variant;
    private String locale;
    private HttpClientUtil httpClientUtil;
    private String email;
    private char[] securityQuestionResponse;
    /**
     * URL-safe Base64 text set by setSecurityQuestionResponseHash; when non-blank it goes into the
     * restore request instead of the plain answer.
     */
    private String securityQuestionResponseHash;
    private String verificationCode;
    private String securityQuestion;
    private String responseMessage;
    /**
     * Last parsed server reply, shared by every request; executeRestoreRequest and
     * executeBackupListRequest read their payload from it right after their own send.
     */
    private JSONObject jsonResponse;
    /**
     * Text for the UI after a failed step: either the server's message or a translated fallback.
     */
    private String lastMessage;
    /**
     * Rebuilt on each successful list reply; entries that fail to parse are left out.
     */
    private ArrayList<BackupRecord> listOfBackups;
    private int backupId;
    private BackupRecord restoredRecord;
    /**
     * Key-derivation iteration count used with the answer and email to decrypt record_data; no
     * request sends it.
     */
    private int iterations;

    private KeeperSession keeperSession;


    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public Restore(String language, String country, String variant, HttpClientUtil httpClientUtil, KeeperSession keeperSession) {
        // Sent as the locale of every request, joined as language_country.
        this.locale = language + "_" + country;
        this.variant = variant;
        this.httpClientUtil = httpClientUtil;
        this.keeperSession = keeperSession;
    }

    /**
     * Fetches a backup and saves its records as new ones. With deleteFirst, the user's own records
     * are deleted only after the backup parses to a non-empty record list. An empty
     * record list returns false.
     */
    public boolean executeRestoreRequest(RecordDAO recordDAO, boolean deleteFirst) {
        JSONObject jsonRequest = generateRestoreRequest();
        if (!executeVariationRestore(jsonRequest)) {
            return false;
        }

        // Loaded before any deletion; only its size is used, to decide whether there is anything
        // to delete.
        Map<RecordUID, Record> allRecords = recordDAO.loadAllRecords();

        restoredRecord = new BackupRecord();

        try {
            restoredRecord.setBackupId(jsonResponse.getInt("id"));
            restoredRecord.setTitle(jsonResponse.optString("title"));
            restoredRecord.setDateString(jsonResponse.optString("date_created"));
            restoredRecord.setNumRecords(jsonResponse.optInt("num_records"));
            JSONArray jsonList = null;
            // Client-encrypted backups carry record_data. The key is derived from the answer, the
            // email and the iteration count, and the text is URL-safe Base64 decoded and decrypted
            // into a JSON array. Other backups deliver a plain passwords array.
            if (jsonResponse.has("record_data")) {
                byte[] encryptionKey = SecurityQuestionAnswer.generateKey(securityQuestionResponse, email, iterations);
                BCStrongEncrypter encrypter = new BCStrongEncrypter(encryptionKey);
                jsonList = new JSONArray(encrypter.decryptString(URLSafeBase64.decode(jsonResponse.optString("record_data"))));
            } else {
                jsonList = jsonResponse.getJSONArray("passwords");
            }
            if (jsonList.length() == 0) {
                return false;
            }

            //delete all the records that currently exist
            if (allRecords.size() > 0) {
                if (deleteFirst) {
                    Logger.log(Restore.class, "About to delete all records and replace with restore having " + allRecords.size() + " records");
                    recordDAO.deleteOwnRecords();
                }
            }

            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject recordData = jsonList.getJSONObject(i);

                // Each entry becomes a new Record; secret1 maps to the login and secret2 to the
                // password.
                Record records = new Record();
                records.setTitle(recordData.optString("title"));
                records.setPassword(recordData.optString("secret2"));
                records.setLogin(recordData.optString("secret1"));
                records.setNotes(recordData.optString("notes"));
                records.setFolder(recordData.optString("folder"));
                records.setLink(recordData.optString("link"));
                records.setCustomFields(recordData.optJSONArray("custom"));

                // Passes 0L and the current time in milliseconds, and an empty JSONObject when the
                // entry has no extra object.
                RecordDTO recordDTO = new RecordDTO(records.getRecordUID(),
                        records.getRecordKey(),
                        0L,
                        records.getVersion(),
                        records.isShared(),
                        System.currentTimeMillis(),
                        recordData.optJSONObject("extra") != null ? recordData.optJSONObject("extra") : new JSONObject(),
                        records.getData());
                // Records are saved one at a time, so an exception partway through leaves the
                // earlier ones saved and, with deleteFirst, the old ones already deleted.
                recordDAO.saveNewRecord(recordDTO);

            }
        } catch (Exception e) {
            Logger.log(Restore.class, "Exception performing restore: ", e);
            lastMessage = Translation.get("IE.Alert.Error1");
            return false;
        }
        Logger.log(Restore.class, "Done saving all passwords");
        return true;
    }

    /**
     * Asks the server to email a verification code; setEmail must be called first.
     */
    public boolean executeSendVerificationCode() {
        JSONObject jsonRequest = generateSendVerificationCodeRequest();
        return executeVariationSendVerificationCode(jsonRequest);
    }

    /**
     * Deletes the backup chosen by setBackupId, using the email, code, question and answer already
     * set.
     */
    public boolean executeDeleteBackup() {
        JSONObject jsonRequest = generateDeleteBackupRequest();
        return executeVariationDeleteBackup(jsonRequest);
    }

    /**
     * An empty backups array returns false, as does a reply without one; a single malformed entry
     * is logged and skipped while the rest are kept.
     */
    public boolean executeBackupListRequest() {
        JSONObject jsonRequest = generateBackupListRequest();
        if (!executeVariationBackupList(jsonRequest)) {
            return false;
        }

        listOfBackups = new ArrayList<BackupRecord>();
        try {
            JSONArray jsonList = jsonResponse.getJSONArray("backups");
            if (jsonList.length() == 0) {
                return false;
            }
            for (int i = 0; i < jsonList.length(); i++) {
                try {
                    JSONObject jo = jsonList.getJSONObject(i);
                    BackupRecord backup = new BackupRecord();
                    backup.setBackupId(jo.getInt("id"));
                    backup.setTitle(jo.optString("title"));
                    backup.setNumRecords(jo.optInt("num_records"));
                    Date creationDate = new Date(jo.optLong("date_in_secs") * 1000); // * 1000 is to convert seconds to milliseconds
                    // SimpleDateFormat built this way uses the JVM's default locale and time zone.
                    String format = "MMM dd, yyyy hh:mm:ss a";
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    backup.setDateString(sdf.format(creationDate));
                    backup.setSecurityQuestion(jo.getString("security_question"));
                    // Only entries with iterations also carry a salt; the others keep the
                    // BackupRecord defaults.
                    if (jo.has("iterations")) {
                        backup.setIterations(jo.getInt("iterations"));
                        backup.setSalt(URLSafeBase64.decode(jo.optString("salt")));
                    }
                    listOfBackups.add(backup);
                } catch (Exception e) {
                    Logger.log(Restore.class, "Error adding to list of backups", e);
                }
            }
            Logger.log(Restore.class, "Found " + listOfBackups.size() + " backups");

        } catch (Exception e) {
            Logger.log(Restore.class, "Exception getting list of backups: ", e);
            return false;
        }
        return true;
    }

    /**
     * The four executeVariation methods share one pattern: parse the reply, require a message
     * field, and succeed only when result is exactly success. An unparsable reply or a missing
     * field lands in the catch and reports a network error text.
     */
    public boolean executeVariationSendVerificationCode(JSONObject request) {
        // The logged request holds the email and locale but no verification code or answer.
        Logger.log(Restore.class, "Restore send_verification_code request: " + request);
        String jsonResponseString = httpClientUtil.send(request, keeperSession).getResponse();
        try {
            jsonResponse = new JSONObject(jsonResponseString);
            // getString throws when message is absent, so even a success reply without it counts
            // as a failure.
            responseMessage = jsonResponse.getString("message");
            if (jsonResponse.getString("result").equals("success")) {
                Logger.log(Restore.class, "Restore request success");
                return true;
            }
            lastMessage = responseMessage;
            Logger.log(Restore.class, "server restore failed with the following response: "
                    + responseMessage);
            return false;
        } catch (Exception e) {
            Logger.log(Restore.class, "Exception getting response from server: ", e);
            lastMessage = Translation.get("Network_error_activation");
            return false;
        }
    }

    public boolean executeVariationBackupList(JSONObject jsonRequest) {
        String jsonResponseString = httpClientUtil.send(jsonRequest, keeperSession).getResponse();
        try {
            jsonResponse = new JSONObject(jsonResponseString);
            responseMessage = jsonResponse.getString("message");
            if (jsonResponse.getString("result").equals("success")) {
                Logger.log(Restore.class, "Restore request success");
                return true;
            }
            lastMessage = responseMessage;
            Logger.log(Restore.class, "server restore failed with the following response: "
                    + responseMessage);
            return false;
        } catch (Exception e) {
            Logger.log(Restore.class, "Exception getting response from server: ", e);
            lastMessage = Translation.get("Network_error_activation");
            return false;
        }
    }

    public boolean executeVariationDeleteBackup(JSONObject jsonRequest) {
        String jsonResponseString = httpClientUtil.send(jsonRequest, keeperSession).getResponse();
        try {
            jsonResponse = new JSONObject(jsonResponseString);
            responseMessage = jsonResponse.getString("message");
            if (jsonResponse.getString("result").equals("success")) {
                Logger.log(Restore.class, "Restore request success");
                return true;
            }
            lastMessage = responseMessage;
            Logger.log(Restore.class, "server restore failed with the following response: "
                    + responseMessage);
            return false;
        } catch (Exception e) {
            Logger.log(Restore.class, "Exception getting response from server: ", e);
            lastMessage = Translation.get("Network_error_activation");
            return false;
        }
    }

    public boolean executeVariationRestore(JSONObject request) {
        String jsonResponseString = httpClientUtil.send(request, keeperSession).getResponse();
        // The response may carry record data, so only its size is logged
        Logger.log(Restore.class, "JSON Response length: " + (jsonResponseString == null ? 0 : jsonResponseString.length()));
        try {
            jsonResponse = new JSONObject(jsonResponseString);
            responseMessage = jsonResponse.getString("message");
            if (jsonResponse.getString("result").equals("success")) {
                Logger.log(Restore.class, "Restore request success");
                return true;
            }
            lastMessage = responseMessage;
            Logger.log(Restore.class, "server restore failed with the following response: "
                    + responseMessage);
            return false;
        } catch (Exception e) {
            Logger.log(Restore.class, "Exception getting response from server: ", e);
            lastMessage = Translation.get("Network_error_activation");
            return false;
        }
    }

    private JSONObject generateSendVerificationCodeRequest() {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "send_verification_code");
            json.put("locale", locale);
            json.put("variant", variant);
            json.put("email", email);
            json.put("source", "Desktop");
            json.put("client_encrypted", true);

            return json;
        } catch (JSONException e) {
            // JSONException from put is rethrown unchecked, so callers need no handling.
            throw new RuntimeException(e);
        }
    }

    private JSONObject generateBackupListRequest() {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "restore_list");
            json.put("locale", locale);
            json.put("email", email);
            json.put("verification_code", verificationCode);
            json.put("client_encrypted", true);

            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject generateRestoreRequest() {
        JSONObject json = new JSONObject();

        try {
            json.put("command", "restore");
            json.put("locale", locale);
            json.put("email", email);
            json.put("verification_code", verificationCode);
            json.put("security_question", securityQuestion);
            // Prefers the encoded hash; only when none was set does the plain answer go out as a
            // String, so securityQuestionResponse must then be non-null.
            if (!StringUtil.isBlank(securityQuestionResponseHash)) {
                json.put("security_question_response", securityQuestionResponseHash);
            } else {
                json.put("security_question_response", new String(securityQuestionResponse));
            }
            json.put("backup_id", backupId);
            json.put("source", "Desktop");

            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    private JSONObject generateDeleteBackupRequest() {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "delete_backup");
            json.put("locale", locale);
            json.put("variant", variant);
            json.put("email", email);
            json.put("verification_code", verificationCode);
            json.put("security_question", securityQuestion);
            // Unlike the restore request, this always puts the answer's char array and never the
            // hash.
            json.put("security_question_response", securityQuestionResponse);
            json.put("backup_id", backupId);
            json.put("source", "Desktop");

            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSecurityQuestionResponse(char[] securityQuestionResponse) {
        this.securityQuestionResponse = securityQuestionResponse;
    }

    public void setBackupId(int backupId) {
        this.backupId = backupId;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setSecurityQuestion(String securityQuestion) {
        this.securityQuestion = securityQuestion;
    }

    public ArrayList<BackupRecord> getListOfBackups() {
        return listOfBackups;
    }

    public BackupRecord getRestoredRecord() {
        return restoredRecord;
    }

    public void setSecurityQuestionResponseHash(byte[] securityQuestionResponseHash) {
        // Stored only in encoded form; the raw bytes are not kept.
        this.securityQuestionResponseHash = URLSafeBase64.encode(securityQuestionResponseHash);
    }
}
