/*
 * Runs a two-way password sync with a remote server. executeSync checks the locally stored sync
 * name and account id, then runs a download, an upload and a second download, stopping at the
 * first step that fails. Each step builds a JSON request carrying the device identity and the
 * master password, sends it directly or through a proxy depending on the proxy_enabled setting,
 * and parses the reply. The steps share instance state: the identity fields, the latest raw and
 * parsed response, and lastResult/lastError, which any step can set to failure. The upload reads
 * modifiedPasswords, which the preceding download fills, to skip records just received.
 */
package com.peldenia.keeperdesktop.sync;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.MasterPasswordLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.KeeperRecord;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OldInternetDownloadSync {

    private static final String TAG = "InternetSync";

    private String syncName;
    private String email;
    private String uid;
    /**
     * Overwritten by every request; syncUpload reads jsonResponse after the parse in its own inner
     * try block.
     */
    private String response;
    /**
     * Assigned only in handleSyncFailure, from the server's result_code; executeSync does not
     * reset it at the start of a run.
     */
    private String resultCode;
    private JSONObject jsonResponse;
    /**
     * Starts each run as true; a step reports failure by setting it to false, and executeSync
     * checks it after each step.
     */
    private boolean lastResult;
    private String lastError;

    /**
     * Result of saveAll in the latest download; syncUpload uses the server ids of its values to
     * build the set of records left out of the upload.
     */
    private HashMap<Integer, KeeperRecord> modifiedPasswords;


    /**
     * Returns true only when all three network steps succeed; lastError then holds the localized
     * reason for a false result. Being synchronized keeps two runs on one instance from
     * interleaving the shared fields.
     */
    public synchronized boolean executeSync() {
        lastError = "";
        lastResult = true;

        syncName = MasterPasswordLogic.getSession().getDatabase().getStringSetting("sync_name");
        email = MasterPasswordLogic.getSession().getDatabase().getAccountId(null);
        uid = MasterPasswordLogic.getSession().getDatabase().getUID();

        if (StringUtil.isBlank(syncName)) {
            lastError = Translation.get("InternetSyncDeviceNameAlert2");
            lastResult = false;
            return false;

        } else if (syncName.equals(Translation.get("InternetSyncDeviceNameOverride2"))) {
            lastError = Translation.get("InternetSyncDeviceNameAlert2");
            lastResult = false;
            return false;

        } else if (StringUtil.isBlank(email)) {
            lastError = Translation.get("InternetSync_bad_inputs_subscription_code");
            lastResult = false;
            return false;
        }

        Logger.log(null, TAG + ": Running syncDownload");
        // Passes 0 as last_sync rather than a stored time.
        syncDownload(0);
        // The timestamp is written before lastResult is checked, so a failed download still
        // records a download time.
        MasterPasswordLogic.getSession().getDatabase().setLastDownload(System.currentTimeMillis());
        if (!lastResult) {
            return false;
        }

        syncUpload();
        // As with the download, the upload time is stored even when the upload failed.
        MasterPasswordLogic.getSession().getDatabase().setLastUpload(System.currentTimeMillis());
        if (!lastResult) {
            return false;
        }

        // A second download after the upload refreshes local records from the server once the
        // upload has been applied; its time is not recorded.
        syncDownload(0);
        if (!lastResult) {
            return false;
        }

        lastError = "";
        lastResult = true;
        return true;
    }

    /**
     * Method to generate the JSON request for a sync upload.
     * @return JSONObject ready to send via HTTP to the server
     */
    private JSONObject getSyncUploadJson(Set<Integer> serverIdSet, double lastSync) throws JSONException {
        JSONObject json = new JSONObject();
        // password update fields
        json.put("command", "internet_sync_upload");
        json.put("language", Global.languageCode);
        json.put("country", Global.countryCode);
        json.put("variant", Global.variantCode);
        json.put("uid", uid);
        json.put("username", email);
        json.put("sync_name", syncName);
        json.put("password", new String(MasterPasswordLogic.getSession().getMasterPassword()));
        Set<KeeperRecord> unfilteredPasswords = MasterPasswordLogic.getSession().getKeeperRecordDAO().getModifiedSinceSync(lastSync);
        List<KeeperRecord> passwords = removeMatchingPasswords(unfilteredPasswords, serverIdSet);
        JSONArray passwordsAsJson = convertToJson(passwords);
        json.put("passwords", passwordsAsJson);
        json.put("device_time", System.currentTimeMillis() / 1000.0);
        return json;
    }

    /**
     * Need to create a json object out of the KeeperRecords
     */
    private JSONArray convertToJson(List<KeeperRecord> passwords) throws JSONException {
        JSONArray jsonPasswordArray = new JSONArray();
        for (KeeperRecord p : passwords) {
            JSONObject passwordObject = new JSONObject();
            passwordObject.put("title", p.getTitle());
            passwordObject.put("secret1", p.getSecret1());
            passwordObject.put("secret2", p.getSecret2());
            passwordObject.put("notes", p.getNotes());
            passwordObject.put("folder", p.getFolder());
            passwordObject.put("link", p.getLink());
            passwordObject.put("custom", p.getCustomFields());
            passwordObject.put("deleted", p.isMarkedForDelete() ? "1" : "0");
            passwordObject.put("user_form", "-1");
            passwordObject.put("user_id", "-1");
            passwordObject.put("pass_form", "-1");
            passwordObject.put("pass_id", "-1");
            passwordObject.put("last_used", String.valueOf(p.getLastUsed()));
            passwordObject.put("id", String.valueOf(p.getServerId()));
            passwordObject.put("app_id", String.valueOf(p.getId()));
            jsonPasswordArray.put(passwordObject);
        }
        return jsonPasswordArray;
    }

    /**
     * Drops the records whose server id is in the given set.
     */
    private List<KeeperRecord> removeMatchingPasswords(Set<KeeperRecord> passwords, Set<Integer> serverIdSet) {
        List<KeeperRecord> filteredList = new ArrayList<KeeperRecord>();
        for (KeeperRecord p : passwords) {
            if (! serverIdSet.contains(p.getServerId())) {
                filteredList.add(p);
            }
        }
        return filteredList;
    }

    /**
     * Assumes a download has already run, since modifiedPasswords must be set; executeSync
     * guarantees this by returning early when the download fails.
     */
    private void syncUpload() {

        // We want to exclude any passwords that came from the download above
        Set<Integer> excludeIds = new HashSet<Integer>();
        for (KeeperRecord password : modifiedPasswords.values()) {
            excludeIds.add(password.getServerId());
        }

        JSONObject json;
        // The outer catch covers only building the request; the inner one covers a missing or
        // unparsable reply, such as a null response, and reports a network error.
        try {
            json = getSyncUploadJson(excludeIds, 0);
            if (MasterPasswordLogic.getSession().getDatabase().getBooleanSetting("proxy_enabled")) {
                response = HttpClientUtil.sendThroughProxy(json);
            } else {
                response = HttpClientUtil.send(json);
            }

            Logger.log(null, TAG + ": sync upload JSON Response received, length: " + (response == null ? 0 : response.length()));
            try {
                jsonResponse = new JSONObject(response);
                String result = jsonResponse.getString("result");
                // A reply without result, result_code or message throws and is handled by the
                // inner catch as a network error.
                if (!result.equals("success")) {
                    String resultCode = jsonResponse.getString("result_code");
                    String message = jsonResponse.getString("message");
                    handleSyncFailure(resultCode, message);
                    return;
                }
            } catch (Exception e) {
                Logger.log(null, TAG + ": Exception getting upload response from server: ", e);
                lastResult = false;
                lastError = Translation.get("Network_error_activation");
                return;
            }
        } catch (JSONException e) {
            Logger.log(null, TAG + ": Error encoding request json: ", e);
            lastResult = false;
            lastError = Translation.get("InternetSync_sync_error");
            return;
        }


        JSONArray jsonList = jsonResponse.optJSONArray("password_mappings");
        // An absent or empty mapping list counts as success with no server ids to store.
        if (jsonList == null || jsonList.length() == 0) {
            return;
        }

        // Maps local app_id to the server_id the server assigned. A repeated app_id keeps the last
        // entry. A malformed entry aborts the loop before updateServerIds, so none of the batch is
        // stored.
        HashMap<Integer, Integer> results = new HashMap<Integer, Integer>();
        try {
            JSONArray mappings = jsonResponse.getJSONArray("password_mappings");
            for (int i = 0; i < mappings.length(); i++) {
                JSONObject map = mappings.getJSONObject(i);
                results.put(map.getInt("app_id"), map.getInt("server_id"));
            }
            MasterPasswordLogic.getSession().getKeeperRecordDAO().updateServerIds(results);
        } catch (Exception e) {
            Logger.log(null, TAG + ": Exception processing upload response from server.", e);
            lastResult = false;
            lastError = Translation.get("InternetSync_sync_error");
        }

    }

    /**
     * Method to generate the JSON request for a sync download.
     * @return JSONObject ready to send via HTTP to the server
     */
    private JSONObject getSyncDownloadJson(double lastSync) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "internet_sync_download");
            json.put("language", Global.languageCode);
            json.put("country", Global.countryCode);
            json.put("variant", Global.variantCode);
            json.put("uid", uid);
            json.put("username", email);
            json.put("sync_name", syncName);
            json.put("password", new String(MasterPasswordLogic.getSession().getMasterPassword()));
            json.put("last_sync", lastSync);
            json.put("protocol_version", 2);
            json.put("device_time", System.currentTimeMillis() / 1000.0);
        } catch (JSONException e) {
            Logger.log(null, TAG + ": JSONException somewhere trying internet sync download request over a proxy: ", e);
        }
        return json;
    }

    /**
     * Deletes local records missing from all_ids before parsing the passwords, so an exception
     * later in this method leaves those deletions in place while still marking the sync as failed.
     */
    private void syncDownload(double lastSync) {
        JSONObject json = getSyncDownloadJson(lastSync);

        if (MasterPasswordLogic.getSession().getDatabase().getBooleanSetting("proxy_enabled")) {
            response = HttpClientUtil.sendThroughProxy(json);
        } else {
            response = HttpClientUtil.send(json);
        }
        Logger.log(null, TAG + ": sync download JSON Response received, length: " + (response == null ? 0 : response.length()));
        String resultCode, message;

        try {
            jsonResponse = new JSONObject(response);
            String result = jsonResponse.getString("result");
            if (!result.equals("success")) {
                resultCode = jsonResponse.getString("result_code");
                message = jsonResponse.getString("message");
                handleSyncFailure(resultCode, message);
                return;
            }

            // remove all passwords that are not in this "all_ids" list

            JSONArray allIdsJsonArray = jsonResponse.getJSONArray("all_ids");
            Set<Integer> idSet = new HashSet<Integer>();
            for (int i = 0; i < allIdsJsonArray.length(); i++) {
                idSet.add(allIdsJsonArray.getInt(i));
            }
            // The server's full id list decides what survives locally, independent of which
            // records are in the passwords array.
            MasterPasswordLogic.getSession().getKeeperRecordDAO().deleteRecordsNotInSet(idSet);
            Logger.log(null, TAG + ": received " + idSet.size() + " records ids (all records)");

            JSONArray jsonList = jsonResponse.getJSONArray("passwords");
            ArrayList<KeeperRecord> passwords = new ArrayList<KeeperRecord>();

            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject jo = jsonList.getJSONObject(i);
                // Built with id 0 and then given app_id from the reply, which defaults to 0 when
                // absent.
                KeeperRecord p = new KeeperRecord(0, MasterPasswordLogic.getSession().getKeeperRecordDAO());
                p.setTitle(jo.optString("title", ""));
                p.setSecret1(jo.optString("secret1", ""));
                p.setSecret2(jo.optString("secret2", ""));
                p.setNotes(jo.optString("notes", ""));
                p.setFolder(jo.optString("folder", ""));
                p.setCustomFields(jo.optJSONArray("custom"));
                p.setLink(jo.optString("link", ""));
                p.setLastUsed(jo.optDouble("last_used", 0));
                p.setId(jo.optInt("app_id"));
                p.setServerId(jo.optInt("id", 0));

                String username = jo.optString("username", "");
                // A blank username marks a record owned by this account and always editable;
                // otherwise editable comes from the reply and defaults to false.
                if (StringUtil.isBlank(username)) {
                    p.setOwner(true);
                    p.setEditable(true);
                } else {
                    p.setOwner(false);
                    p.setEditable(jo.optBoolean("editable"));
                }
                p.setShared(jo.optBoolean("shared"));

                p.setLoaded(true);

                passwords.add(p);
            }
            
            // keep only records that are new locally or were used more recently than the local copy
            List<KeeperRecord> recordsToSave = new ArrayList<>();
            for (KeeperRecord recordToCheck : passwords) {
                KeeperRecord testRecord = MasterPasswordLogic.getSession().getKeeperRecordDAO().getRecordViaServerId(recordToCheck.getServerId());
                // Saves a record when no local copy has its server id, the local copy has id 0, or
                // the local last_used is older. Example: local 100 and remote 150 is saved; equal
                // values of 100 are skipped.
                if (testRecord == null || testRecord.getId() == 0 || testRecord.getLastUsed() < recordToCheck.getLastUsed()) {
                    recordsToSave.add(recordToCheck);
                }
            }
            
            // Only the filtered records are saved, but the log line counts every record received.
            modifiedPasswords = MasterPasswordLogic.getSession().getKeeperRecordDAO().saveAll(recordsToSave, false, false);
            Logger.log(null, TAG + ": received " + passwords.size() + " remote records");

        } catch (Exception e) {
            Logger.log(null, TAG + ": Exception getting download response from server.", e);
            lastResult = false;
            lastError = Translation.get("Network_error_activation");
        }

    }

    /**
     * Maps a server result code to a localized message. expired and throttled show the server's
     * own message, and unknown codes fall back to the generic sync error. Both steps call it, and
     * it always marks the run as failed.
     */
    public void handleSyncFailure(String resultCode, String resultMessage) {
        if (resultCode.equals("bad_device")) {
            lastError = Translation.get("InternetSync_bad_device");

        } else if (resultCode.equals("bad_inputs_username")) {
            lastError = Translation.get("InternetSync_bad_inputs_subscription_code");

        } else if (resultCode.equals("bad_inputs_sync_name")) {
            lastError = Translation.get("InternetSync_bad_inputs_sync_name");

        } else if (resultCode.equals("bad_inputs_uid")) {
            lastError = Translation.get("InternetSync_bad_inputs_uid");

        } else if (resultCode.equals("bad_password")) {
            lastError = Translation.get("Incorrect_password");

        } else if (resultCode.equals("error_bad_password_array")) {
            lastError = Translation.get("InternetSync_error_bad_password_array");

        } else if (resultCode.equals("merge_error")) {
            lastError = Translation.get("InternetSync_merge_error");

        } else if (resultCode.equals("sync_error")) {
            lastError = Translation.get("InternetSync_sync_error");

        } else if (resultCode.equals("sync_not_allowed")) {
            lastError = Translation.get("InternetSync_sync_not_allowed");

        } else if (resultCode.equals("expired")) {
            lastError = resultMessage;

        } else if (resultCode.equals("throttled")) {
            lastError = resultMessage;

        } else {
            lastError = Translation.get("InternetSync_sync_error");
        }
        this.resultCode = resultCode;
        lastResult = false;
    }

    /**
     * Holds the code from the last server-reported failure, or null if there has been none on this
     * instance.
     */
    public String getResultCode() {
        return resultCode;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * False after any failed step of the latest executeSync.
     */
    public boolean getLastResult() {
        return lastResult;
    }

}
