/*
 * When a record is opened, checks the account's settings for the audit flag and, if set, sends an
 * open_record audit event for that record on a background Worker, only logging the outcome.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.server.clientencryption.AuditEventClientLoggingCommand;
import com.peldenia.keeperdesktop.server.result.AuditEventClientLoggingResult;
import com.peldenia.keeperdesktop.util.Logger;

/**
 * Task for logging audit events on client side 
 * when a user opens a record.
 */
public class AuditEventClientLoggingTask {
	
	/**
	 * Only the Worker's creation and hand-off to ThreadUtilities are inside this try; errors
	 * thrown later in dowork aren't caught here.
	 */
	private static void sendAuditEventClientLogging(final RecordUID recordUID){
		
		Logger.log("Audit Event Client Logging started...");
		try{
			final KeeperSession session = LoginLogic.getSession();
		
			Worker ping = new Worker(session, true, "AuditEvent", null){

				@Override
				public void dowork() {
					
					// The session is fetched again when the worker runs rather than taken from the
					// one captured above.
					AuditEventClientLoggingCommand auditEventClientLoggingCommand = new AuditEventClientLoggingCommand(LoginLogic.getSession(), recordUID.get(), "open_record");
					AuditEventClientLoggingResult auditEventClientLoggingResult   = auditEventClientLoggingCommand.send();
					
					// A null result logs nothing.
					if (auditEventClientLoggingResult != null) {
						if( "success".equalsIgnoreCase(auditEventClientLoggingResult.getResult())  ){
							Logger.log("Successfully logged client event for record "+recordUID);
						} else {
							Logger.log("Unable to log audit event client due to error code: "+auditEventClientLoggingResult.getResultCode() + " and error message : "+auditEventClientLoggingResult.getMessage());
						}
					}
				
				}
				
			};
		
			ThreadUtilities.execute(ping);
			
		}catch(Exception e){
			Logger.log(AuditEventClientLoggingTask.class, "Error during Audit event client logging : ",e);	
		}
	}
	
	/**
	 * Nothing is sent for a null record, null account info, missing or empty settings, or a false
	 * audit flag.
	 */
	public static void auditEventClientLogging(Record viewRecord){

		
		if (viewRecord != null) {
		
		JSONObject accountSummary = LoginLogic.getSession().getAccountInfo();
		
		if (accountSummary != null) {

			
			JSONObject settings = new JSONObject();
			  boolean auditFlag = false;
					try{
						// If settings is missing, the exception leaves settings as the empty
						// object, so the length check below skips sending.
						settings = accountSummary.getJSONObject("settings");
						auditFlag = settings.optBoolean("audit");
						
					}catch(JSONException ex){
						//suppressed
					}
			        if(settings.length() != 0){
						if (auditFlag) {
							sendAuditEventClientLogging(viewRecord.getRecordUID());
						}
			        }
		}
	  }
	
	} 
}
