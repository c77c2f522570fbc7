package com.peldenia.keeperdesktop.controller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.RecordDTO;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.HashMap;

public class RecordMergeUtil {
  
  /**
   * Perform a 3-way merge on each property of the record
   * 
   * @param syncDownRecord
   *          The new data retrieved from the server
   * @param currentDatabaseRecord
   *          The data from the local database
   * @param originalServerRecord
   *          The data when the record was downloaded originally from the server
   * @return the record merged to conflict only on the property if concurrent change occurred on the same property
   *         attribute.
   */
  public Record mergeRecord(Record syncDownRecord, RecordDTO currentDatabaseRecord, RecordDTO originalServerRecord) {
    if (currentDatabaseRecord == null) {
      return syncDownRecord;
    }
    // When the local copy is at or past the incoming revision, the local data, extra and modified
    // time are kept whole and no field merge runs; only the key, UID and shared flag come from the
    // sync-down record.
    if (currentDatabaseRecord.getRevision() >= syncDownRecord.getRevision()) {
      return new Record(syncDownRecord.getRecordUID(), syncDownRecord.getRecordKey(), currentDatabaseRecord.getRevision(),
                        2, syncDownRecord.isShared(), currentDatabaseRecord.getClientModifiedTime(),
                        currentDatabaseRecord.getExtra(), currentDatabaseRecord.getData());
    }
    // Without the last-synced base a 3-way merge cannot tell which side changed, so the server
    // version replaces local edits outright.
    if (originalServerRecord == null) {
      return syncDownRecord;
    }
    JSONObject data = mergeRecordData(syncDownRecord, currentDatabaseRecord, originalServerRecord);
    JSONObject extra = mergeRecordExtra(syncDownRecord, currentDatabaseRecord, originalServerRecord);
    // The merged record takes the server revision but keeps the local record key and local
    // client-modified time.
    return new Record(syncDownRecord.getRecordUID(), currentDatabaseRecord.getRecordKey(), syncDownRecord.getRevision(),
                              2, syncDownRecord.isShared(), currentDatabaseRecord.getClientModifiedTime(),
                              extra, data);
  }

  /**
   * Perform a 3-way merge on each property of the record data fields
   * 
   * @param a_recSyncDown
   *          The new data retrieved from the server
   * @param b_recLocal
   *          The data from the local database
   * @param c_recLastSynced
   *          The data when the record was downloaded originally from the server
   * @return the record data merged to conflict only on the property if concurrent change occurred on the same property
   *         attribute.
   */
  private JSONObject mergeRecordData(RecordDTO a_recSyncDown, RecordDTO b_recLocal, RecordDTO c_recLastSynced) {

    JSONObject a_dataSyncDown = (a_recSyncDown != null) ? a_recSyncDown.getData() : null;
    JSONObject b_dataLocal = (b_recLocal != null) ? b_recLocal.getData() : null;
    JSONObject c_dataLastSynced = (c_recLastSynced != null) ? c_recLastSynced.getData() : null;
    
    JSONObject d_dataMerged = new JSONObject();
    mergeField("folder", a_dataSyncDown, b_dataLocal, c_dataLastSynced, d_dataMerged, a_recSyncDown, b_recLocal);
    mergeField("title", a_dataSyncDown, b_dataLocal, c_dataLastSynced, d_dataMerged, a_recSyncDown, b_recLocal);
    mergeField("secret1", a_dataSyncDown, b_dataLocal, c_dataLastSynced, d_dataMerged, a_recSyncDown, b_recLocal);
    mergeField("secret2", a_dataSyncDown, b_dataLocal, c_dataLastSynced, d_dataMerged, a_recSyncDown, b_recLocal);
    mergeField("link", a_dataSyncDown, b_dataLocal, c_dataLastSynced, d_dataMerged, a_recSyncDown, b_recLocal);
    mergeField("notes", a_dataSyncDown, b_dataLocal, c_dataLastSynced, d_dataMerged, a_recSyncDown, b_recLocal);
    try {
      d_dataMerged.put("custom", mergeCustom(a_dataSyncDown, b_dataLocal, c_dataLastSynced, a_recSyncDown, b_recLocal));
    } catch (JSONException e) {
      Logger.log(RecordMergeUtil.class, "Error merging custom fields ", e);
    }
    
    return d_dataMerged;
  }

  /**
   * Merges the custom data fields of the record. This custom field merge is a "force-apply" last apply wins
   * so the last client-modified version of "custom" array considered to be the version with more recent changes 
   * 
   * @return the JSON Array of the custom field with the most recent client-modified changes
   */
  private JSONArray mergeCustom(JSONObject a_dataSyncDown, JSONObject b_dataLocal, JSONObject c_dataLastSynced, 
                                        RecordDTO a_recSyncDown, RecordDTO b_recLocal) {
    /* The sync-down version wins if it was modified more recently and has custom fields;
     * otherwise the local custom fields are used, falling back to the sync-down ones if the local has none.
     */
    if (a_recSyncDown.getClientModifiedTime() > b_recLocal.getClientModifiedTime() && a_dataSyncDown.has("custom")) {
      return a_dataSyncDown.optJSONArray("custom");
    } else {
      if (b_dataLocal.has("custom")) {
        return b_dataLocal.optJSONArray("custom");
      }
      // Reached when local has no "custom"; may yield null, and put with a null value drops the
      // key from the merged data.
      return a_dataSyncDown.optJSONArray("custom");
    }
  }

  /**
   * Merge the Attachment sections of the record.
   * 
   * @param a_recSyncDown
   *          The new data retrieved from the server
   * @param b_recLocal
   *          The data from the local database
   * @param c_recLastSynced
   *          The data when the record was downloaded originally from the server
   * @return the merged attachment data
   */
  private JSONObject mergeRecordExtra(RecordDTO a_recSyncDown, RecordDTO b_recLocal, RecordDTO c_recLastSynced) {
    JSONObject a_extraSyncDown = (a_recSyncDown != null) ? a_recSyncDown.getExtra() : null;
    JSONObject b_extraLocal = (b_recLocal != null) ? b_recLocal.getExtra() : null;
    JSONObject c_extraLastSynced = (c_recLastSynced != null) ? c_recLastSynced.getExtra() : null;
    // Only when sync-down has no "files" and the local record is strictly newer is the local extra
    // returned unchanged.
    if (!(((a_extraSyncDown != null) && a_extraSyncDown.has("files")) 
        || (a_recSyncDown.getClientModifiedTime() >= b_recLocal.getClientModifiedTime()))) {
      /* sync-down has no files and the local version is newer; keep the local attachments */
      return b_recLocal.getExtra();
    }
    // If local has no files and sync-down is strictly newer, the method falls through and returns
    // the sync-down extra as is.
    if (((b_extraLocal != null) && b_extraLocal.has("files")) 
        || (a_recSyncDown.getClientModifiedTime() <= b_recLocal.getClientModifiedTime())) {
      try {
        JSONArray a_extraSyncDownArr = a_extraSyncDown == null ? new JSONArray() : a_extraSyncDown.optJSONArray("files");
        JSONArray b_extraLocalArr = b_extraLocal == null ? new JSONArray() : b_extraLocal.optJSONArray("files");
        JSONArray c_extraLastSyncedArr = c_extraLastSynced != null ? c_extraLastSynced.optJSONArray("files") : null;

        HashMap<String, JSONObject> b_extraLocalMap = transformJSONArrayToMap(b_extraLocalArr, "id");
        HashMap<String, JSONObject> c_extraLastSyncedMap = c_extraLastSyncedArr != null ? transformJSONArrayToMap(c_extraLastSyncedArr, "id") : null;

        JSONArray d_arrayMerged = new JSONArray();

        if (a_extraSyncDownArr != null) {
          for (int i = 0; i < a_extraSyncDownArr.length(); i++) {
            JSONObject a_objSyncDownJsonObject = a_extraSyncDownArr.getJSONObject(i);

            // Files present on the server but absent locally are taken from the server as is.
            JSONObject b = b_extraLocalMap.get(a_objSyncDownJsonObject.get("id"));
            JSONObject c = c_extraLastSyncedMap != null ? c_extraLastSyncedMap.get(a_objSyncDownJsonObject.get("id")) : null;
            JSONObject d_extraMerged = new JSONObject();
            if (b == null) {
              Logger.log(RecordMergeUtil.class, "LocalExtra not found, id: " + a_objSyncDownJsonObject.getString("id"));
              
              d_arrayMerged.put(a_objSyncDownJsonObject);
            } else {
              mergeField("id", a_objSyncDownJsonObject, b, c, d_extraMerged, a_recSyncDown, b_recLocal);
              mergeField("title", a_objSyncDownJsonObject, b, c, d_extraMerged, a_recSyncDown, b_recLocal);
              mergeField("name", a_objSyncDownJsonObject, b, c, d_extraMerged, a_recSyncDown, b_recLocal);
              mergeField("type", a_objSyncDownJsonObject, b, c, d_extraMerged, a_recSyncDown, b_recLocal);
              mergeField("key", a_objSyncDownJsonObject, b, c, d_extraMerged, a_recSyncDown, b_recLocal);
              mergeField("size", a_objSyncDownJsonObject, b, c, d_extraMerged, a_recSyncDown, b_recLocal);
              d_arrayMerged.put(d_extraMerged);
            }
          }
        }

        // Built after the first loop so the second loop can find files that exist only in the
        // local list.
        HashMap<String, JSONObject> a_extraSyncDownMap = transformJSONArrayToMap(a_extraSyncDownArr, "id");

        if (b_extraLocalArr != null) {
          for (int i = 0; i < b_extraLocalArr.length(); i++) {
            JSONObject b_objLocal = b_extraLocalArr.getJSONObject(i);
            JSONObject a_objSyncDownJsonObject = a_extraSyncDownMap.get(b_objLocal.getString("id"));

            // A local-only file is kept only when the local record is strictly newer; otherwise it
            // is treated as removed on the server and dropped.
            if (a_objSyncDownJsonObject == null
                && a_recSyncDown.getClientModifiedTime() < b_recLocal.getClientModifiedTime()) {
              /* File only present locally and the local version is newer, add it */
              d_arrayMerged.put(b_objLocal);
            }
          }
        }

        JSONObject extra = new JSONObject();
        extra.put("files", d_arrayMerged);
        return extra;

      } catch (JSONException e) {
        Logger.log(RecordMergeUtil.class, "Error during mergeRecordExtraCollection ", e);
        // On a malformed file entry the whole attachment merge is abandoned in favour of the
        // server extra.
        return a_extraSyncDown;
      }

    }
    return a_recSyncDown.getExtra();
  }


  /**
   * Merge the specific field from three versions of data.  This method will first check to see if the field
   * contents are the same and if they are then it will save that as is.  If they are different then check to see if
   * one field is different than the "last synced" value which would indicate a change on that field.  If both fields
   * changed then do a hard conflict on the timestamp of the whole record with the latest one winning.
   * 
   * @param fieldName
   *          The field name in the JSON to merge.
   * @param a_dataSyncDown
   *          The new data retrieved from the server
   * @param b_dataLocal
   *          The data from the local database
   * @param c_dataLastSynced
   *          The data when the record was downloaded originally from the server
   * @param d_dataMerged
   *          The merged data model to save the field data into
   * @param a_recSyncDown
   *          The new data retrieved from the server
   * @param b_recLocal
   *          The data from the local database
   */
  private void mergeField(String fieldName, JSONObject a_dataSyncDown, JSONObject b_dataLocal, JSONObject c_dataLastSynced, JSONObject d_dataMerged, RecordDTO a_recSyncDown, RecordDTO b_recLocal) {
    try {
      // A missing field in either object makes getString throw, which lands in the catch and falls
      // back to the sync-down value; if that is missing too, the local value is kept when the
      // last-synced data lacks the field as well, otherwise the field is left out of the merged
      // object.
      if (a_dataSyncDown.getString(fieldName).equals(b_dataLocal.getString(fieldName))) {
        d_dataMerged.put(fieldName, a_dataSyncDown.getString(fieldName));
        return;
      }
      // With no last-synced data there is no base to compare, so the sync-down value wins.
      if (c_dataLastSynced == null) {
        d_dataMerged.put(fieldName, a_dataSyncDown.getString(fieldName));
      } else if (a_dataSyncDown.getString(fieldName).equals(c_dataLastSynced.getString(fieldName))) {
        d_dataMerged.put(fieldName, b_dataLocal.getString(fieldName));
      } else if (b_dataLocal.getString(fieldName).equals(c_dataLastSynced.getString(fieldName))) {
        d_dataMerged.put(fieldName, a_dataSyncDown.getString(fieldName));
      } else {
        // Both sides changed the field: the later record-level client-modified time wins, and a
        // tie goes to the sync-down value.
        if (b_recLocal.getClientModifiedTime() > a_recSyncDown.getClientModifiedTime()) {
          d_dataMerged.put(fieldName, b_dataLocal.getString(fieldName));
        } else {
          d_dataMerged.put(fieldName, a_dataSyncDown.getString(fieldName));
        }
      }
    } catch (JSONException e) {
      Logger.log(RecordMergeUtil.class, "Error merging field: ", fieldName , ". ", e);
      try {
        JSONObject fallback = (!a_dataSyncDown.has(fieldName) && b_dataLocal != null && b_dataLocal.has(fieldName)
            && (c_dataLastSynced == null || !c_dataLastSynced.has(fieldName))) ? b_dataLocal : a_dataSyncDown;
        d_dataMerged.put(fieldName, fallback.getString(fieldName));
      } catch (JSONException e1) {
        Logger.log(RecordMergeUtil.class, "Error merging field from SyncDown response: ", fieldName , ". ", e);
      }
    }
  }

  /**
   * This will take a JSONArray of JSONObject type and transform it to a map of JSONObject for easier access when
   * operating on the collection
   * 
   * @param list
   *          The JSONArray of JSONObject to transform
   * @param keyName
   *          The key name in the JSONObject to use as key in the map
   * @return Map composed of JSONObject with the keyName as the hash key.
   * @throws JSONException
   */
  private HashMap<String, JSONObject> transformJSONArrayToMap(JSONArray list, String keyName) throws JSONException {
    HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
    if (list != null) {
      for (int i = 0; i < list.length(); i++) {
        JSONObject obj = list.getJSONObject(i);
        // Duplicate ids collapse to the last entry in the array; an entry without the key throws
        // JSONException.
        map.put(obj.getString(keyName), obj);
      }
    }
    return map;
  }


}
