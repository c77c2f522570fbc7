/*
 * Asks the server to translate record identifiers and turns its reply into a map keyed by each
 * entry's numeric "id", holding that entry's record uid and revision. The request is the base
 * authenticated request with nothing added. Parsing stops at the first malformed entry but keeps
 * every entry read before it.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.dto.RecordConversionDTO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class RecordUidConversionCommand extends AuthenticatedServerCommand<Map<Integer, RecordConversionDTO>> {

    public RecordUidConversionCommand(KeeperSession session) {
        super(session, "record_uid_conversion");
    }

    /**
     * Adds no fields, so the server receives only what the base authenticated command puts in.
     */
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        return request;
    }

    protected Map<Integer, RecordConversionDTO> convertResponse(JSONObject response) {
        Map<Integer, RecordConversionDTO> convertedRecords = new HashMap<>();
        JSONObject record = new JSONObject();
        // Declared outside the loop so the catch block can report which array index failed.
        int i = 0;
        try {
            JSONArray jsonRecords = response.getJSONArray("record_uids");
            for (i = 0; i < jsonRecords.length(); i++) {
                record = jsonRecords.getJSONObject(i);
                // optLong yields 0 when "revision" is absent, while a missing "uid" or "id" throws
                // and ends the loop.
                RecordConversionDTO convertedRecord = new RecordConversionDTO(record.getString("uid"), record.optLong("revision"));
                convertedRecords.put(record.getInt("id"), convertedRecord);
            }
        } catch (JSONException e) {
            // Entries before the failing one stay in the map, so a failure at index 3 returns the
            // ids from entries 0 to 2.
            Logger.log(RecordUidConversionCommand.class, "Error interpreting record_uid_conversion, Array index: " + i);
            if (record != null) Logger.log(RecordUidConversionCommand.class, "json: " + record.toString());
        }
        return convertedRecords;
    }
}
