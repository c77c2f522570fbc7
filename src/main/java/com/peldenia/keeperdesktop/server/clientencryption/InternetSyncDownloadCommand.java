/*
 * Downloads the user's records from the sync server and reconciles them with the local database.
 * createRequest asks for changes since the last download, or for everything when a full sync is
 * requested. On a failed result, convertResponse turns the result code into a translated message,
 * and a remote wipe also clears local records. On success it removes local records the server no
 * longer lists and adopts new encryption params or a new data key if they changed. It then
 * decrypts each record with the data key or its own record key and applies sharing changes to
 * records already stored. The outcome is kept in commandResult, and the pending shares are kept
 * for getPendingShares.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.Encrypter;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.RSAEncryptionUtil;
import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.KeeperRecord;
import com.peldenia.keeperdesktop.db.KeeperRecordDAO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.util.URLSafeBase64;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class InternetSyncDownloadCommand extends AuthenticatedServerCommand<Set<KeeperRecord>> {

    public static final String MAPPINGS = "password_mappings";

    private String syncName;
    /**
     * Only handleSyncFailure writes this; it holds the translated message of the latest failure.
     */
    private String lastError = "";
    private KeeperRecordDAO dao;
    private boolean full;
    /**
     * Stays null until a successful response has been converted as far as the pending shares step.
     */
    private JSONArray pendingShares;

    private String uid;

    public InternetSyncDownloadCommand(KeeperSession session, String syncName, boolean full) {
        super(session, "internet_sync_download");

        this.full = full;
        dao = session.getKeeperRecordDAO();
        this.syncName = syncName;
        // The uid comes from the session's database, so the database must already have one when
        // the command is built.
        this.uid = dao.getDatabase().getUID();

        // A blank sync name or uid is logged and rejected here, so every request built later
        // carries both values.
        if(StringUtil.isBlank(syncName) || StringUtil.isBlank(uid)){
            Logger.log(null, syncName + " : " + uid);
            throw new IllegalArgumentException("Bad arguments for download");
        }
    }

    @Override
    protected Set<KeeperRecord> convertResponse(JSONObject response) {
        try {
            // A missing "result", "result_code" or "message" raises JSONException, which the outer
            // catch turns into a failed CommandResult with a null return.
            if (!response.getString("result").equals("success")) {
                commandResult = handleSyncFailure(response.getString("result_code"), response.getString("message"));
                return null;
            } else {
                //get the password id list
                JSONArray allIdsJsonArray = response.getJSONArray("all_ids");

                //collect all server ids still known to the server; local records not in this set get deleted
                Set<Integer> idSet = new HashSet<Integer>();
                for(int i = 0; i < allIdsJsonArray.length(); i++){
                    idSet.add(allIdsJsonArray.getInt(i));
                }

                // Deletion runs before any record is decoded, so it stands even if later parsing
                // of the response fails.
                dao.deleteRecordsNotInSet(idSet);

                JSONArray jsonList = response.getJSONArray("passwords");
                Set<KeeperRecord> results = new HashSet<KeeperRecord>();
                // The params arrive in standard Base64, while record data, keys and extras below
                // use URL-safe Base64.
                EncryptionParams newEncryptionParams = new EncryptionParams(new Base64().decode(response.getString("encryption_params")));
                //encryption params differ from the local ones
                if (!Arrays.equals(newEncryptionParams.getEncoded(),dao.getDatabase().getEncryptionParams().getEncoded())){
                    // The new data key is unwrapped with the master password, using the salt and
                    // iteration count carried in the new params.
                    byte[] newDataKey = new BCPasswordBasedEncrypter(session.getMasterPassword(),newEncryptionParams.getSalt(),newEncryptionParams.getIterations()).decryptDataKey(newEncryptionParams.getEncryptedDataKey());
                    // A missing local data key is reported as JSONException so that the outer
                    // catch fails the whole download.
                    if (dao.getDatabase().getDataKey() == null || dao.getDatabase().getDataKey().length == 0)
                        throw new JSONException("Invalid datakey");

                    if (!Arrays.equals(dao.getDatabase().getDataKey(),newDataKey)){
                        // When the key itself changed, the database converts its data to the new
                        // key, and the check below confirms that the stored key now matches the
                        // unwrapped one.
                        if (!dao.getDatabase().newDataKey(newEncryptionParams,session.getMasterPassword())){
                            throw new IllegalStateException("Unable to convert the data");
                        } else {
                            //make sure new is set properly
                            if (!Arrays.equals(dao.getDatabase().getDataKey(),newDataKey)){
                                throw new IllegalStateException("Error, New DataKey set incorrectly");
                            }
                        }
                    } else {
                        //key same, params are not --> just update them
                        dao.getDatabase().setEncryptionParams(newEncryptionParams);
                    }
                }


                Encrypter localEncrypter = null;
                // This is built after any key change above, so it always uses the data key now
                // held by the database.
                BCStrongEncrypter defaultEncrypter = new BCStrongEncrypter(dao.getDatabase().getDataKey());

                for (int i = 0; i < jsonList.length(); i++) {
                    // Entries without a data block are skipped and never reach the results.
                    String dataBlock = jsonList.getJSONObject(i).optString("data");
                    if (StringUtil.isBlank(dataBlock)) {
                        continue;
                    }
                    // Server records start with local id 0 and take their server id from the
                    // response.
                    KeeperRecord password = new KeeperRecord(0, dao);
                    // A failure inside this block is logged and drops only the current record,
                    // while the loop moves on to the next entry.
                    try {
                        password.setServerId(jsonList.getJSONObject(i).getInt("id"));
                        password.setUdata(jsonList.getJSONObject(i).optJSONObject("udata"));

                        String recordKeyString = jsonList.getJSONObject(i).optString("record_key", "");

                        // With no record key, the record was encrypted directly with the data key.
                        if (recordKeyString.length() == 0) {
                            localEncrypter = defaultEncrypter;
                        } else {
                            byte[] recordKey = null;

                            // The shared flag is read only for records that have their own key,
                            // and it defaults to true.
                            password.setShared(jsonList.getJSONObject(i).optBoolean("shared", true));

                            // A missing type defaults to 0, which hits the default case, so only
                            // that record is dropped.
                            int recordKeyType = jsonList.getJSONObject(i).optInt("record_key_type", 0);
                            switch (recordKeyType) {
                                case 1:
                                    //record key encrypted with the data key
                                    recordKey = defaultEncrypter.decrypt(URLSafeBase64.decode(recordKeyString));
                                    break;
                                case 2:
                                    //record key encrypted with the user's RSA public key
                                    byte[] privateKey = defaultEncrypter.decrypt(URLSafeBase64.decode(response.getString("encrypted_private_key")));
                                    recordKey = RSAEncryptionUtil.decryptWithPrivateKey(privateKey, URLSafeBase64.decode(recordKeyString));
                                    break;
                                default:
                                    throw new IllegalArgumentException("Invalid record key type");
                            }

                            password.setRecordKey(recordKey);
                            localEncrypter = new BCStrongEncrypter(recordKey);
                        }

                        // Decrypting with the wrong key, or a block that is not valid JSON, throws
                        // and drops the record.
                        dataBlock = localEncrypter.decryptString(URLSafeBase64.decode(dataBlock));
                        JSONObject recordData = new JSONObject(dataBlock);

                        password.setTitle(recordData.optString("title", ""));
                        password.setSecret1(recordData.optString("secret1", ""));
                        password.setSecret2(recordData.optString("secret2", ""));
                        password.setNotes(recordData.optString("notes", ""));
                        password.setFolder(recordData.optString("folder", ""));
                        password.setCustomFields(recordData.optJSONArray("custom"));
                        password.setLink(recordData.optString("link", ""));

                        // last_used is in seconds since the epoch, which is why the check below
                        // compares it with milliseconds divided by 1000.
                        password.setLastUsed((double) jsonList.getJSONObject(i).optDouble("last_used",0.0));
                        password.setServerVersion(jsonList.getJSONObject(i).optString("server_version"));

                        //last used lies in the future: clamp it to the current time
                        if (password.getLastUsed() > (System.currentTimeMillis() / 1000.0)) {
                            Logger.log(null, "ERROR: id=" + password.getServerId() + " last used - current time = " + (password.getLastUsed() - (System.currentTimeMillis() / 1000.0)));
                            password.setLastUsed((System.currentTimeMillis() / 1000.0));
                        }

                        // Owner and editable default to true, and they are read only for shared
                        // records.
                        if (password.isShared()) {
                            password.setOwner(jsonList.getJSONObject(i).optBoolean("owner", true));
                            password.setEditable(jsonList.getJSONObject(i).optBoolean("editable", true));
                        }

                        // The extra block uses the same encrypter as the data block, and a blank
                        // value leaves an empty object rather than null.
                        String extra = jsonList.getJSONObject(i).optString("extra");
                        if (!StringUtil.isBlank(extra)) {
                            extra = localEncrypter.decryptString(URLSafeBase64.decode(extra));
                            password.setExtra(new JSONObject(extra));
                        } else {
                            password.setExtra(new JSONObject());
                        }

                        password.setLoaded(true);

                        results.add(password);

                        // A record with a blank title is still kept; it is only logged.
                        if (StringUtil.isBlank(password.getTitle())) {
                            Logger.log(null, "Error title is blank, server id: ", password.getServerId());
                        }
                    } catch (Exception e) {
                        Logger.log(null, "Error interpreting record from download, server id: ", jsonList.getJSONObject(i).optInt("id", -1), ", ", e);
                        Logger.log(InternetSyncDownloadCommand.class, jsonList.getJSONObject(i));
                    }
                }

                //get all the pending shares from this person
                pendingShares = response.getJSONArray("pending_shares_from");

                //get the changes in the sharing info
                try {
                    // Any error in this block is only logged, so bad sharing data never fails the
                    // download.
                    JSONArray shareChanges = response.getJSONArray("sharing_changes");
                    if (shareChanges != null) {
                        for (int i = 0; i < shareChanges.length(); i++) {
                            //get the password id
                            int serverId = shareChanges.getJSONObject(i).getInt("password_id");

                            //get the password object
                            KeeperRecord record = dao.getRecordViaServerId(serverId);
                            if (record != null) {
                                //set the shared status.
                                record.setShared(shareChanges.getJSONObject(i).getBoolean("shared"));
                                // The flag is cleared before saving, because this change came from
                                // the server rather than from a local edit.
                                record.setServerUpdateNeeded(false);
                                //save the change to db
                                record.save(false);
                            }
                        }

                    }
                } catch (Exception e) {
                    Logger.log(null, "Error processing sharing changes", e);
                }

                commandResult = new CommandResult(true, "", null);
                //return the results
                return results;
            }
        } catch (JSONException e) {
            commandResult = new CommandResult(e);
            return null;
        }
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        // The base request is extended with locale, identity and sync-window fields.
        JSONObject request = super.createRequest();

        request.put("language", Global.languageCode);
        request.put("country", Global.countryCode);
        request.put("variant", Global.variantCode);

        request.put("uid", uid);
        request.put("sync_name", syncName);
        // The device clock is sent as fractional seconds in string form.
        request.put("device_time", String.valueOf(System.currentTimeMillis() / 1000.0));

        // A full sync sends 0.0, which asks for everything; otherwise the stored time of the last
        // download is sent.
        request.put("last_sync", full ? 0.0 : dao.getDatabase().getLastDownload());

        request.put("protocol_version", 2);

        return request;
    }

    /**
     * Maps a server result code to a translated message and returns a failed result with
     * ERROR_INTERNET_SYNC. For "expired" and "throttled", the server's own message is shown, and
     * unknown codes fall back to the generic sync error.
     */
    private CommandResult handleSyncFailure(String result, String message) {
        if (result.equals("bad_device")) {
            lastError = Translation.get("InternetSync_bad_device");
        } else if (result.equals("bad_inputs_username")) {
            lastError = Translation.get("InternetSync_bad_inputs_subscription_code");
        } else if (result.equals("bad_inputs_sync_name")) {
            lastError = Translation.get("InternetSync_bad_inputs_sync_name");
        } else if (result.equals("bad_inputs_uid")) {
            lastError = Translation.get("InternetSync_bad_inputs_uid");
        } else if (result.equals("bad_password")) {
            lastError = Translation.get("Incorrect_password");
        } else if (result.equals("error_bad_password_array")) {
            lastError = Translation.get("InternetSync_error_bad_password_array");
        } else if (result.equals("merge_error")) {
            lastError = Translation.get("InternetSync_merge_error");
        } else if (result.equals("remote_wipe")) {
            lastError = Translation.get("InternetSync_remote_wipe");
            // A remote wipe also deletes both owned and shared records from the local database.
            dao.deleteOwnAndShared(true);
        } else if (result.equals("sync_error")) {
            lastError = Translation.get("InternetSync_sync_error");
        } else if (result.equals("sync_not_allowed")) {
            lastError = Translation.get("InternetSync_sync_not_allowed");
        } else if (result.equals("expired")) {
            lastError = message;
        } else if (result.equals("throttled")) {
            lastError = message;
        } else {
            lastError = Translation.get("InternetSync_sync_error");
        }

        return new CommandResult(false, lastError, CommandResultCode.ERROR_INTERNET_SYNC);
    }

    /**
     * Returns null when no successful response has been converted yet.
     */
    public JSONArray getPendingShares(){
        return pendingShares;
    }
}
