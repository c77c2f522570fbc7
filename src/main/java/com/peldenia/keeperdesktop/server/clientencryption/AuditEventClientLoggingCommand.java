/*
 * Sends an "audit_event_client_logging" request that reports one client-side audit event for one
 * record, through the shared send flow of AuthenticatedServerCommand. createRequest adds the
 * device ID and an item_logs array built by getItemLogs. getItemLogs in turn calls getRecordInputs
 * to wrap the record UID. The response's result, message and result_code strings become an
 * AuditEventClientLoggingResult.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.result.AuditEventClientLoggingResult;
import com.peldenia.keeperdesktop.util.Logger;

public class AuditEventClientLoggingCommand extends AuthenticatedServerCommand<AuditEventClientLoggingResult> {

    private String recordUID = "";
    private String auditEventType = "";
    private String deviceId = "";
    private KeeperSession session;

    public AuditEventClientLoggingCommand(KeeperSession session, String recordUID, String auditEventType) {
        super(session, "audit_event_client_logging");
        this.session = session;
        this.recordUID = recordUID;
        this.auditEventType = auditEventType;
        // This field is set from the database UID, but createRequest reads the UID from the
        // session's database again, so calling setDeviceId does not change what is sent.
        this.setDeviceId(session.getDatabase().getUID());
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        Logger.log("Audit Event client create request..");
        JSONObject request = super.createRequest();
        request.put("device_id",session.getDatabase().getUID());
        request.put("item_logs",this.getItemLogs(recordUID));
        return request;
    }

    private JSONArray getItemLogs(String recordUID) {
        JSONArray item_logs = new JSONArray();
        try {
            JSONObject item_log = new JSONObject();
            // Only the "open_record" type fills the entry, so any other type sends an array
            // holding one empty object. A null event type throws NullPointerException here; the
            // catch below logs it and returns an empty array.
            if(auditEventType.equals("open_record")){
                item_log.put("audit_event_type", "open_record");
                item_log.put("inputs", this.getRecordInputs(recordUID));
            }

            item_logs.put(item_log);

        }catch(Exception e){
            Logger.log(AuditEventClientLoggingCommand.class, "Error putting records in item logs.");
        }
        return item_logs;
    }

    private JSONObject getRecordInputs(String recordUID){
        JSONObject record_input = new JSONObject();
        try {

            // The UID is stored as given, so a null UID leaves the record_uid key out of the
            // inputs object.
            record_input.put("record_uid", recordUID);
        }catch(Exception e){
            Logger.log(AuditEventClientLoggingCommand.class, "Error getting record for getRecordInputs :" + recordUID);
        }
        return record_input;
    }

    @Override
    protected AuditEventClientLoggingResult convertResponse(JSONObject response) {
        Logger.log("Audit event client logging response: " + response);
        // optString returns "" for a missing key, so an absent field yields an empty string rather
        // than null.
        String result = response.optString("result");
        String message = response.optString("message");
        String result_code = response.optString("result_code");


        return new AuditEventClientLoggingResult(result,message,result_code);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
