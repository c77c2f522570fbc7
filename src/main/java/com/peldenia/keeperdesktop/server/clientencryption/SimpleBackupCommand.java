/*
 * Builds the request for a "simple_backup" call that uploads every record in encrypted form. The
 * setters fill in the device uid, email, title and security question and answer. createRequest
 * reads the answer and email to derive the encryption key, so those setters must run first. The
 * records are exported to a JSON array, encrypted as one string and sent as Base64. The request
 * also carries the answer's hash, salt and iterations, a record count, and a plain "udata" list of
 * file and thumbnail ids taken from each record's "extra" object. Any response counts as success.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

public class SimpleBackupCommand extends AuthenticatedServerCommand<Boolean> {

    private String email;
    private String title;
    private String uid;
    private String securityQuestion;
    /**
     * Held as given, not copied; the same array feeds both the SecurityQuestionAnswer object and
     * the key derivation in createRequest.
     */
    private char[] securityAnswer;

    public SimpleBackupCommand(KeeperSession session) {
        super(session, "simple_backup");
    }

    public void setDevice(String uid){
        this.uid = uid;
    }

    public void setCredentials(String email) {
        this.email = email;
    }

    public void setSecurityQuestionAndAnswer(String securityQuestion, char[] securityAnswer) {
        this.securityQuestion = securityQuestion;
        this.securityAnswer = securityAnswer;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        // putOpt leaves out a key whose value is null, so an unset uid, email or question is
        // simply omitted; the email goes out under both "username" and "email".
        request.putOpt("uid", uid);
        request.putOpt("username", email);
        request.putOpt("email", email);
        request.putOpt("source", "Desktop " + Global.versionNumber);
        request.put("title", title);
        request.putOpt("security_question", securityQuestion);

        //security
        SecurityQuestionAnswer sqa = new SecurityQuestionAnswer(securityQuestion, securityAnswer);
        // The key comes from the answer and email with the verifier's rounds, which restore reads
        // back, so changing the email, the answer or the count gives a different key, and data
        // already backed up can no longer be decrypted with it.
        final byte[] securityAnswerKey = SecurityQuestionAnswer.generateKey(securityAnswer, email, sqa.getIterations());
        BCStrongEncrypter encrypter = new BCStrongEncrypter(securityAnswerKey);
        JSONArray records = RecordUtil.convertToJsonForBackup(session.getRecordDAO());
        // The whole array is encrypted as one string, so num_records below is the array's entry
        // count, not a count of encrypted pieces.
        byte[] encryptedPasswordRecords = encrypter.encryptString(records.toString());
        // Hash, salt and iterations all come from the same SecurityQuestionAnswer whose iteration
        // count fed the key, so they stay consistent with the encrypted data.
        request.put("security_answer_hash", sqa.getHash());
        request.put("salt",  sqa.getSalt());
        request.put("iterations", sqa.getIterations());
        request.put("num_records", records.length());
        // URL-safe Base64 turns the binary ciphertext into text that fits in a JSON string.
        request.put("record_data", URLSafeBase64.encode(encryptedPasswordRecords));
        // File ids travel outside the encrypted blob; they are read from the same records array
        // that was encrypted above.
        JSONObject uData = getExtra(records);
        request.put("udata", uData);
        return request;
    }

    /**
     * Returns an empty object when no ids are found, because "file_ids" is added only if at least
     * one id was gathered. Example: one record whose extra.files is [{id:"a", thumbs:[{id:"b"}]}]
     * gives {"file_ids":["a","b"]}.
     */
    private JSONObject getExtra(JSONArray records) {
        JSONObject result = new JSONObject();
        JSONArray uData = new JSONArray();

        if (records != null && records.length() > 0) {
            // An exception on any record ends the scan, but ids from earlier records are kept
            // because getUdata fills the same array in place.
            try {
                for(int i = 0; i < records.length(); i++) {
                    JSONObject jsonObject = records.optJSONObject(i);
                    JSONObject extra = jsonObject.optJSONObject("extra");
                    if(extra != null) {
                        uData = getUdata(extra, uData);
                    }
                }
            } catch (Exception e) {
                Logger.log(SimpleBackupCommand.class, "error processing extra ", e);
            }
        }

        try {
            if(uData != null && uData.length() > 0) {
                result.put("file_ids", uData);
            }
        } catch (JSONException e) {
            Logger.log(SimpleBackupCommand.class, "error procesing file_ids ", e);
        }

        return result;
    }

    /**
     * Appends, in order, each file's id and then its thumbnail ids to uData, and returns that same
     * array; duplicates are not removed. A missing "files" array throws inside the try, which is
     * logged and leaves uData as it was.
     */
    private JSONArray getUdata(JSONObject extra, JSONArray uData) {
        try {
            JSONArray files = extra.optJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                String id = file.optString("id");
                // optString yields an empty string for a missing id, so blank or absent ids are
                // skipped.
                if (!StringUtil.isBlank(id)) {
                    uData.put(id);
                }

                JSONArray thumbs = file.optJSONArray("thumbs");
                if (thumbs != null) {
                    for (int t = 0; t < thumbs.length(); t++) {
                        JSONObject thumb = thumbs.optJSONObject(t);
                        if (thumb != null) {
                            String thumbId = thumb.optString("id");
                            if (!StringUtil.isBlank(thumbId)) {
                                uData.put(thumbId);
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            Logger.log(SimpleBackupCommand.class, "error getting udata ", e);
        }
        return uData;
    }

    @Override
    protected Boolean convertResponse(JSONObject response) {
        // Returns true whatever the response holds.
        return true;
    }

}
