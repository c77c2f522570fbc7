/*
 * Builds one "record_update" request from the records the local database marks as pending,
 * encrypts their contents, and applies the server's per-record statuses back to the database and
 * to the session's in-memory records. The constructor chooses which pending lists to fill from the
 * UpdateType. createRequest serialises up to 100 entries of each non-empty list, and
 * convertResponse then updates revisions, removes metadata or reports uid collisions. KEY commands
 * instead clear a key-update marker. When the server rejects file ids, checkForErrors strips them
 * from the records' extra data and saves those records.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.db.RecordUpdateNeededDAO;
import com.peldenia.keeperdesktop.dto.RecordDTO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordUpdateCommand extends AuthenticatedServerCommand<Void> {
    /**
     * Captured once at construction, so every request built from this command carries the same
     * client_time.
     */
    private final long clientTime;
    private final RecordDAO recordDAO;
    private final RecordUpdateNeededDAO recordUpdateNeededDAO;
    private final PermissionDAO permissionDAO;
    private final List<Record> addRecords;
    private final List<Record> updateRecords;
    private final List<RecordUID> deleteRecords;
    private final List<RecordUID> removeRecords;
    private final UpdateType updateType;
    /**
     * Encrypts each record key under the account data key, while record contents are encrypted
     * with the per-record key.
     */
    private final BCStrongEncrypter dataKeyEncrypter;
    /**
     * Starts true, and hasRecordsToUpdate requires it together with at least one non-empty list.
     */
    private boolean hasStuff = true;
    /**
     * Selects which pending records the constructor loads. For KEY it also decides how
     * update_records entries are built and how the response is handled.
     */
    public enum UpdateType {
        KEY, ADD, UPDATE
    }

    public RecordUpdateCommand(KeeperSession session, UpdateType updateType) {
        super(session, "record_update");
        clientTime = System.currentTimeMillis();
        recordDAO = session.getRecordDAO();
        recordUpdateNeededDAO = new RecordUpdateNeededDAO(session.getDatabase());
        permissionDAO = session.getPermissionDAO();
        dataKeyEncrypter = session.getDataKeyEncrypter();
        this.updateType=updateType;
        // Every branch assigns all four lists and leaves the unused ones empty rather than null,
        // so the size checks in createRequest and hasRecordsToUpdate never meet null.
        switch (updateType) {
            case ADD:
                addRecords = recordDAO.getRecordsToAdd();
                updateRecords = new ArrayList<Record>();
                deleteRecords = new ArrayList<RecordUID>();
                removeRecords = new ArrayList<RecordUID>();
                break;
            case KEY:
                addRecords = new ArrayList<Record>();
                updateRecords = recordUpdateNeededDAO.getRecordsWhoseKeyNeedsToBeChanged();
                deleteRecords = new ArrayList<RecordUID>();
                removeRecords = new ArrayList<RecordUID>();
                break;
            case UPDATE:
                addRecords = new ArrayList<Record>();
                updateRecords = recordDAO.getRecordsToUpdate();
                // The two calls differ only in their flag: true fills delete_records and false
                // fills remove_records.
                deleteRecords = recordDAO.getRecordsToRemove(true);
                removeRecords = recordDAO.getRecordsToRemove(false);
                break;
            default:
                throw new IllegalStateException("update type not implemented " + updateType);
        }
    }
    
    /**
     * Lets a caller skip sending when all four lists came back empty from the database.
     */
    public boolean hasRecordsToUpdate(){
    	return hasStuff && (addRecords.size() > 0 || updateRecords.size() > 0 || removeRecords.size() > 0 || deleteRecords.size() > 0);
    }

    protected JSONObject createRequest() throws JSONException {
        // Both "pt" and "device_id" carry the local database UID.
        JSONObject request = super.createRequest()
                .put("client_time", clientTime)
                .put("pt", session.getDatabase().getUID())
                .put("device_id", session.getDatabase().getUID());
        // Each section is added only when its list has entries, so an ADD command never sends
        // update or removal keys.
        if (addRecords.size() > 0) {
            request.put("add_records", addRecords());
        }
        if (updateRecords.size() > 0) {
        	// KEY commands use the same update_records key but send key-rotation entries built by
        	// updateKeys instead of full record contents.
        	if(updateType==UpdateType.KEY){
        		request.put("update_records", updateKeys());
        	}else{
        		request.put("update_records", updateRecords());
        	}
        }
        if (deleteRecords.size() > 0) {
            request.put("delete_records", deleteRecords());
        }
        if (removeRecords.size() > 0) {
            request.put("remove_records", removeRecords());
        }
        return request;
    }

    /**
     * Sends only the uid strings, and entries past index 99 are left out, so with 130 pending
     * removals only the first 100 go into this request.
     */
    private JSONArray removeRecords() {
        JSONArray results = new JSONArray();
        for (int i = 0; i < removeRecords.size() && i < 100; i++) {  // at most 100 per request
            results.put(removeRecords.get(i).get());
        }
        return results;
    }

    private JSONArray deleteRecords() {
        JSONArray results = new JSONArray();
        for (int i = 0; i < deleteRecords.size() && i < 100; i++) {// at most 100 per request
            results.put(deleteRecords.get(i).get());
        }
        return results;
    }

    /**
     * Each entry carries the record's data encrypted with its own record key and base64url
     * encoded, plus the edit permissions that the permission DAO merges in. The record key itself
     * is not included.
     */
    private JSONArray updateRecords() {
        JSONArray results = new JSONArray();
        for (int i = 0; i < updateRecords.size() && i < 100; i++) { // at most 100 per request
            RecordDTO record = updateRecords.get(i);
            try {
                final BCStrongEncrypter recordKeyEncrypter = new BCStrongEncrypter(record.getRecordKey());
                JSONObject recordJSON = new JSONObject()
                        .put("record_uid", record.getRecordUID().get())
                        .put("client_modified_time", record.getClientModifiedTime())
                        .put("revision", record.getRevision())
                        .put("data", URLSafeBase64.encode(recordKeyEncrypter.encryptString(record.getData().toString())))
                        .put("version", 2)
                        .put("revision", record.getRevision());
                // A non-empty extra is encrypted like data, and its file ids go into udata only
                // when getUdata returned a non-empty object. An empty extra is sent as an empty
                // string with an empty udata array.
                if (record.getExtra().length() > 0) {
                    recordJSON.put("extra", URLSafeBase64.encode(recordKeyEncrypter.encryptString(record.getExtra().toString())));
                    JSONObject udata = getUdata(record.getExtra());
                    if(udata.length()>0){
                    	recordJSON.put("udata", udata);
                    }
                }else{
                    recordJSON.put("extra", "");
                    recordJSON.put("udata", new JSONArray());
                }
                permissionDAO.addPermissions(permissionDAO.getCanEdit(record.getRecordUID()), recordJSON);
                results.put(recordJSON);
            } catch (JSONException e) {
                Logger.log(RecordUpdateCommand.class, "error generating json ", e);
            }
        }
        return results;
    }

    /**
     * Collects the ids of every attached file and of each file's thumbnails into a set, so an id
     * repeated across files appears once. It returns an empty object when extra has no "files"
     * array, and {"file_ids": []} when the array exists but no id is non-blank. Example: files
     * [{id:"a",thumbs:[{id:"t"}]},{id:"a"}] gives file_ids containing "a" and "t".
     */
    private JSONObject getUdata(JSONObject extra) {
    	JSONObject result = new JSONObject();
    	try {
	    	Set<String> fileIds = new HashSet<String>();
			JSONArray files = extra.optJSONArray("files");
			if(files!=null){
				for(int i = 0; i < files.length(); i++){
					JSONObject file = files.optJSONObject(i);
					String id = file.optString("id");
					if(!StringUtil.isBlank(id)){
						fileIds.add(id);
					}
					JSONArray thumbs = file.optJSONArray("thumbs");
					if(thumbs!=null){
						for(int t = 0; t < thumbs.length(); t++){
							JSONObject thumb = thumbs.optJSONObject(t);
							// Non-object thumb entries are skipped instead of failing the record.
							if(thumb!=null){
								String thumbId = thumb.optString("id");
								if(!StringUtil.isBlank(thumbId)){
									fileIds.add(thumbId);
								}
							}
						}
					}
				}
				result.put("file_ids", new JSONArray(fileIds));
			}
    	} catch (JSONException e){
            Logger.log(Record.class, "error generating udata", e);
    	}
    	return result;
	}

	/**
	 * New records also carry record_key, which is the per-record key encrypted under the data key,
	 * while data and extra are encrypted with the record key itself. When extra is non-empty,
	 * udata is added even if getUdata returned an empty object. When extra is empty, neither field
	 * is sent.
	 */
	private JSONArray addRecords() {
        JSONArray results = new JSONArray();
        for (int i = 0; i < addRecords.size() && i < 100; i++) {  // at most 100 per request
            RecordDTO record = addRecords.get(i);
            try {
                final BCStrongEncrypter recordKeyEncrypter = new BCStrongEncrypter(record.getRecordKey());
                JSONObject recordJSON = new JSONObject()
                        .put("record_uid", record.getRecordUID().get())
                        .put("record_key", URLSafeBase64.encode(dataKeyEncrypter.encrypt(record.getRecordKey())))
                        .put("data", URLSafeBase64.encode(recordKeyEncrypter.encryptString(record.getData().toString())))
                        .put("version", 2)
                        .put("client_modified_time", record.getClientModifiedTime())
                        .put("revision", record.getRevision());
                if (record.getExtra().length() > 0) {
                    recordJSON.put("extra", URLSafeBase64.encode(recordKeyEncrypter.encryptString(record.getExtra().toString())));
                    recordJSON.put("udata", getUdata(record.getExtra()));
                }
                results.put(recordJSON);
            } catch (JSONException e) {
                Logger.log(RecordUpdateCommand.class, "error generating json ", e);
            }
        }
        return results;
    }
    
    /**
     * Builds entries that re-wrap a record key under the data key. Only records whose key type
     * from recordUpdateNeededDAO is 0 also get their data re-encrypted and version 2. For any
     * other key type the entry holds just the uid, record_key and client_modified_time.
     */
    private JSONArray updateKeys() {
        JSONArray results = new JSONArray();
        for (int i = 0; i < updateRecords.size() && i < 100; i++) {  // at most 100 per request
            RecordDTO record = updateRecords.get(i);
            try {
            	JSONObject recordJSON = new JSONObject()
                    .put("record_uid", record.getRecordUID().get());
                byte[] recordKey = record.getRecordKey();
                // For key type 0 the key is either freshly generated or the existing one, chosen
                // by the existing key's length.
                if(recordUpdateNeededDAO.getKeyType(record.getRecordUID()) == 0){
                	if(record.getRecordKey().equals(null) || (record.getRecordKey() != null && record.getRecordKey().length != 86)){
                		// need to make new record key
                		recordKey=BCEncryptionUtil.generateKey();
                	}else{
                		// keep the existing key
                		recordKey=record.getRecordKey();
                	}
                	BCStrongEncrypter recordKeyEncrypter = new BCStrongEncrypter(recordKey);
					recordJSON.put("data", URLSafeBase64.encode(recordKeyEncrypter.encryptString(record.getData().toString())))
						.put("version", 2);
                }
                // The record key sent here is the key the data was encrypted with.
                recordJSON.put("record_key", URLSafeBase64.encode(dataKeyEncrypter.encrypt(recordKey)))
                        .put("client_modified_time", record.getClientModifiedTime());
                results.put(recordJSON);
            } catch (JSONException e) {
                Logger.log(RecordUpdateCommand.class, "error generating json ", e);
            }
        }
        return results;
    }

    /**
     * Two outcomes skip status processing: the server reporting that the record key is already
     * encrypted with the data key, or a KEY command succeeding. Both remove the key-update marker
     * of the first entry in updateRecords only. Any other reply has its add, update, remove and
     * delete statuses applied in turn.
     */
    protected Void convertResponse(JSONObject response) {
        if ("bad_inputs_record_key_already_encrypted_with_datakey".equals(response.optString("result_code"))||
        		(updateType==UpdateType.KEY&&"success".equals(response.optString("result")))) {
        	recordUpdateNeededDAO.removeRecord((updateRecords.get(0)).getRecordUID());
        }else{
        	processAddStatus(response);
        	processUpdateStatus(response);
        	processRemoveStatus(response, "remove_records");
        	processRemoveStatus(response, "delete_records");
        }
        return null;
    }

    private void processAddStatus(JSONObject response) {
        // A missing or zero revision skips every add status.
        long revision = response.optLong("revision");
        if (revision != 0) {
            JSONArray statuses = response.optJSONArray("add_records");
            if (statuses != null && statuses.length() > 0) {
                for (int i = 0; i < statuses.length(); i++) {
                    JSONObject status = statuses.optJSONObject(i);
                    // "exists" is handled like success: the revision is stored in the database and
                    // in the session's in-memory copy, if that copy is present.
                    if ("success".equals(status.optString("status"))
                            || ("exists".equals(status.optString("result_code")))) {
                        recordDAO.updateRevision(status.optString("record_uid"), revision);
                        // add revision to memory as well
                        RecordUID recordUID = new RecordUID(status.optString("record_uid"));
                        Record record = (Record) session.getAllRecords().get(recordUID);
                        if(record!=null){
                        	record.setRevision(revision);
                        }
                    } else {
                        // Any other status is passed to recordDAO.uidCollision for that uid.
                        recordDAO.uidCollision(status.optString("record_uid"));
                    }
                }
            }
        }
    }

    /**
     * Shared by remove_records and delete_records. Entries that succeeded, or that the server
     * reports as nonexistent, lose their local metadata, and any other status leaves it in place.
     */
    private void processRemoveStatus(JSONObject response, String arrayName) {
        JSONArray statuses = response.optJSONArray(arrayName);
        if (statuses != null && statuses.length() > 0) {
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.optJSONObject(i);
                if ("success".equals(status.optString("status"))
                        || ("doesnt_exist".equals(status.optString("result_code")))) {
                    recordDAO.removeRecordMetaData(new RecordUID(status.optString("record_uid")));
                }
            }
        }
    }

    /**
     * Follows the same revision rule as processAddStatus, but a failed update calls
     * removeServerRecord for that uid, and "exists" gets no special handling here.
     */
    private void processUpdateStatus(JSONObject response) {
        long revision = response.optLong("revision");
        if (revision != 0) {
            JSONArray statuses = response.optJSONArray("update_records");
            if (statuses != null && statuses.length() > 0) {
                for (int i = 0; i < statuses.length(); i++) {
                    JSONObject status = statuses.optJSONObject(i);
                    if ("success".equals(status.optString("status"))) {
                        recordDAO.updateRevision(status.optString("record_uid"), revision);
                        // add revision to memory as well
                        RecordUID recordUID = new RecordUID(status.optString("record_uid"));
                        Record record = (Record) session.getAllRecords().get(recordUID);
                        if(record!=null){
                        	record.setRevision(revision);
                        }
                    } else {
                        recordDAO.removeServerRecord(status.optString("record_uid"));
                    }
                }
            }
        }
    }

    /**
     * Runs the base checks first so that commandResult is set, then handles only the
     * INVALID_FILE_IDS failure.
     */
    @Override
    protected void checkForErrors(JSONObject request, JSONObject response) {
        super.checkForErrors(request, response);
        if (!commandResult.isSuccess() && CommandResultCode.INVALID_FILE_IDS.equals(commandResult.getErrorCode())) {
        	cleanIds(request, response);
    	}
    }

	/**
	 * Removes each file entry whose id the server listed in invalid_file_ids from the extra of
	 * every add and update record, saving the record after each removal. Thumbnail ids are not
	 * checked.
	 */
	private void cleanIds(JSONObject request, JSONObject response) {
		Set<String> badIdsSet = new HashSet<String>();
		JSONArray invalidFileIds = response.optJSONArray("invalid_file_ids");
		if(invalidFileIds==null){
			// nothing to clean if the server did not list the invalid ids
			return;
		}
		for(int i = 0; i < invalidFileIds.length(); i++){
			badIdsSet.add(invalidFileIds.optString(i));
		}
		List<Record> records = new ArrayList<Record>();
		records.addAll(addRecords);
		records.addAll(updateRecords);
		for(Record updatedRecord : records){
			JSONArray files = updatedRecord.getExtra().optJSONArray("files");
			if(files!=null){	
				int i = 0;
				// The index advances only when nothing was removed, because a removal shifts later
				// entries down. Example: files [a,b,c] with a and b invalid: a is removed at 0, b
				// then sits at 0 and is removed, and c stays.
				while(i < files.length()){
					JSONObject file = files.optJSONObject(i);
					if(file!=null && badIdsSet.contains(file.optString("id"))){
						files.remove(i);
						recordDAO.saveModifiedRecord(updatedRecord);
					}else{
						i++;
					}
				}
			}
		}
	}
}
