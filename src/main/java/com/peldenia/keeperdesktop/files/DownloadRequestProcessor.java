/*
 * Tracks and runs file downloads requested over the event bus. A download request registers its
 * file id in the shared downloads set and requests map and starts a FileDownloader worker; a
 * cancel request removes those entries and marks the worker canceled and finished, which stops the
 * copy loop in Downloader. The worker removes its own entries when it ends. Icon downloads run
 * directly in their handler, not on a worker. In this class, both static collections are read or
 * changed only inside downloadLock.
 */
package com.peldenia.keeperdesktop.files;

import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.event.DownloadCancelEvent;
import com.peldenia.keeperdesktop.gui.event.DownloadIconRequestEvent;
import com.peldenia.keeperdesktop.gui.event.DownloadRequestEvent;
import com.peldenia.keeperdesktop.gui.event.RecordModifiedEvent;
import com.peldenia.keeperdesktop.server.clientencryption.RequestDownloadCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadRequestProcessor {
	
    public static Set<String> downloads = new HashSet<String>();
    public static Map<String, Worker> requests = new HashMap<String, Worker>();
	/**
	 * Guards downloads and requests, which subscribers and running workers both change.
	 */
	private static final ReentrantLock downloadLock = new ReentrantLock();

	@Subscribe
	public void SubmitDownloadRquest(final DownloadRequestEvent downloadRequest) {
		Logger.log(null, "Download request received");
		// Registering and starting the worker inside the lock means the worker's cleanup, which
		// takes the same lock, cannot remove the entries before they are put. A second request for
		// the same file id replaces the mapped worker.
		ThreadUtilities.lockAndRun(new LockMethod<Void>() {
			@Override
			public Void run() {
                downloads.add(downloadRequest.file.getFileId());
				Worker worker  = new FileDownloader(downloadRequest);
				requests.put(downloadRequest.file.getFileId(), worker);
				ThreadUtilities.execute(worker);
				return null;
			}	
		}, null, downloadLock);
	}
	
	@Subscribe
	public void CancelDownloadRquest(final DownloadCancelEvent cancelRequest) {
		Logger.log(null, "Canceling download.");
		Worker worker = ThreadUtilities.lockAndRun(new LockMethod<Worker>() {
			@Override
			public Worker run() {
				Worker worker = requests.remove(cancelRequest.file.getFileId());
				downloads.remove(cancelRequest.file.getFileId());
				return worker;
			}
		}, null, downloadLock);
		
		// Null when the download already ended or was never registered; setting CANCELED makes
		// Downloader stop copying and delete its temp file.
		if(worker != null){
			worker.getStatus().setCondition(Status.Condition.CANCELED);
			worker.getStatus().setState(Status.State.FINISHED);
		}
	}

	@Subscribe
	public void downloadIcon(DownloadIconRequestEvent downloadRequest) {
		Record updateRecordDTO = downloadRequest.record;
		RequestDownloadCommand command = new RequestDownloadCommand(downloadRequest.session, downloadRequest.icons,
				updateRecordDTO);
			
		Status status = new Status("files_downloading_file", false);
		GlobalEventBus.sendEvent(status);
		// The request and each icon download run in this handler call, not on a worker.
		JSONArray results = command.send();

		Logger.log(null, results);
		
		if (results != null){

			boolean recordChanged = false;
			for (int i = 0; i < results.length(); i++) {
				try {
					JSONObject o = results.getJSONObject(i);
					if (o != null && o.optInt("success_status_code") == 200) {
						// Results are read by position, so result i is taken to belong to
						// icons.get(i); the file lands at the session's encrypted data path
						// followed by that icon name.
						String filePath = downloadRequest.session.getEncryptedDataPath() + downloadRequest.icons.get(i);
						if (Downloader.downloadFile(status, o.optString("url"), filePath)) {
							recordChanged = true;
						}
					}
				} catch (JSONException e) {
					Logger.log(null, e);
				}
			}
			// One RecordModifiedEvent is sent after the loop, however many icons returned true.
			if (recordChanged) {
				GlobalEventBus.sendEvent(new RecordModifiedEvent(downloadRequest.session.getAccountId(), downloadRequest.record.getRecordUID()));
			}
		}
		// The same status was posted once at the start and is posted again as finished, whatever
		// the results.
		status.setState(Status.State.FINISHED);
		GlobalEventBus.sendEvent(status);
	}

	public class FileDownloader extends Worker {
		
		private DownloadRequestEvent downloadRequestEvent;

		public FileDownloader(DownloadRequestEvent downloadRequest) {
			super(downloadRequest.session, downloadRequest.field != null, "Download",
                    new Status("files_download", true));
			downloadRequestEvent = downloadRequest;
		}
		
		@Override
		public void dowork() {
			try {
				Logger.log(null, "Download started. ");
				try {
					// A request without a field makes no server call; the worker just cleans up
					// and finishes.
					if (downloadRequestEvent.field != null) {
						ArrayList<String> fileIds = new ArrayList<String>();
        				fileIds.add(downloadRequestEvent.field.getFileId());
        				RequestDownloadCommand command = new RequestDownloadCommand(downloadRequestEvent.session, fileIds, 
        						downloadRequestEvent.getUpdateRecordDTO());
        				JSONArray results = command.send();	
						Logger.log(null, results);
						if (results != null){
        					for (int i = 0; i < results.length(); i++) {
            					JSONObject o = results.getJSONObject(i);
								if (o != null && o.optInt("success_status_code") == 200){
    			        			// Writes through the worker's own status, so a cancel that
    			        			// sets it to CANCELED halts this copy.
    			        			Downloader.downloadFile(getStatus(), o.optString("url"), downloadRequestEvent.file.filePath());
								}
        					}
    					}
					}
				} catch (Exception e) {
					Logger.log(null, e);
				} finally{
					// Runs whether the request succeeded or threw, so the file id is not left
					// marked as downloading.
					ThreadUtilities.lockAndRun(new LockMethod<Void>() {
						@Override
						public Void run() {
							downloads.remove(downloadRequestEvent.file.getFileId());
							requests.remove(downloadRequestEvent.file.getFileId());
							return null;
						}
					}, null, downloadLock);
				}
			} catch (Exception e){
				Logger.log(null, "Unknown error: ", e);
			}
			getStatus().setState(Status.State.FINISHED);
		}
		
		@Override
		public void updateUI() {
			// afterDownload runs only if the download was not canceled and the same account is
			// still logged in.
			if(Status.Condition.OK.equals(getStatus().getCondition())
					&& LoginLogic.isLoggedIn()
					&& downloadRequestEvent.session.getAccountId().equals(LoginLogic.getSession().getAccountId())) {
				downloadRequestEvent.field.afterDownload(downloadRequestEvent.autoOpen);
			}
		}
	}

	public static boolean isFileDownloading(final String fileId) {
        // Read under the lock so it sees entries added by a concurrent request.
        return ThreadUtilities.lockAndRun(new LockMethod<Boolean>() {
            @Override
            public Boolean run() {
                return downloads.contains(fileId);
            }
        }, false, downloadLock);
	}
}
