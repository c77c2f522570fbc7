/*
 * Queues upload requests received from the event bus and drains them one at a time on a single
 * background thread, splitting each request's files into batches of MAXFILESATONETIME. For each
 * batch it asks the server for upload slots for the files and their thumbnails, then starts an
 * UploadTask worker for each file whose id is set, and waits for all of them before starting the
 * next batch. A worker whose main upload succeeds calls saveFile, which appends the file's JSON to
 * the destination record and saves it. The static queue, the list of destination records and the
 * current request are shared across threads, and the code guards the queue and the record list
 * with the queue's monitor. When a record has no further pending uploads, an internet sync is
 * started.
 */
package com.peldenia.keeperdesktop.files;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.RecordModifiedEvent;
import com.peldenia.keeperdesktop.gui.event.UploadRequestEvent;
import com.peldenia.keeperdesktop.server.clientencryption.UploadRequestCommand;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class UploadRequestProcessor {

    /**
     * The request and its destination record are added together under the queue lock. A new thread
     * starts when none exists, when the old one has died, or when it has found the queue empty.
     * The record list keeps one entry per pending request, so the same record can appear several
     * times.
     */
    @Subscribe
    public void SubmitUploadRquest(UploadRequestEvent uploadRequest) {
        Logger.log(UploadRequestProcessor.class, "Upload request received");
        synchronized (uploadRequests) {
            uploadRequests.add(uploadRequest);
            recordsBeingUploadedTo.add(uploadRequest.destinationRecord);
            if (processingThread == null || !processingThread.isAlive() || nothingLeftToDo) {
                startProcessing();
            }
        }
        Logger.log(UploadRequestProcessor.class, "# of requests in queue: ", uploadRequests.size());
    }

    /**
     * Takes the queue lock, the same lock that the writers of the record list use.
     */
    public static synchronized boolean isRecordBeingUploaded(RecordUID destinationRecord) {
        synchronized (uploadRequests) {
            return recordsBeingUploadedTo.contains(destinationRecord);
        }
    }

    /**
     * Handles exactly one queued request per call. On an empty queue it sets nothingLeftToDo,
     * which ends the thread's loop.
     */
    private void process() {
        try {

            Logger.log(UploadRequestProcessor.class, "Current # requests: ", uploadRequests.size());
            synchronized (uploadRequests) {
                if (uploadRequests.size() == 0) {
                    currentUploadRequest = null;

                    if (recordsBeingUploadedTo.size() != 0) {
                        // With nothing queued no record can still be pending, so leftover entries
                        // are discarded.
                        recordsBeingUploadedTo.clear();
                        Logger.log(UploadRequestProcessor.class, "Error: records being uploaded to was not cleared when queue was empty.");
                    }

                    nothingLeftToDo = true;
                    return;
                } else
                    currentUploadRequest = uploadRequests.poll();
            }

            // Example: 32 files give batches starting at i = 0, 15 and 30, with sizes 15, 15 and
            // 2.
            if (currentUploadRequest != null) {

                // the destination record could be passed into the constructor or set when the object is created
                if (currentUploadRequest.destinationRecord == null)
                    throw new IllegalStateException("Destination Record must be set"); // better than a null pointer exception later on

                // spin through all the files in the upload set
                for (int i = 0; i < currentUploadRequest.files.size(); i += MAXFILESATONETIME) {

                    // Cancellation is only checked between batches, so a running batch finishes.
                    if (Status.Condition.CANCELED.equals(currentUploadRequest.status.getCondition()))
                        break;

                    // find the number of files we want to handle at one time			
                    int countOfFileIds = 0;
                    int countOfThumbs = 0;
                    Set<EncryptedFile> encryptedFiles = new HashSet<>();

                    for (int j = 0; j < MAXFILESATONETIME && i + j < currentUploadRequest.files.size(); j++) {

                        File f = currentUploadRequest.files.get(i + j);

                        Logger.log(UploadRequestProcessor.class, "Processing ", f.getName());
                        // Missing paths and directories are reported through a child status and
                        // left out of the server counts.
                        if (f.exists() && f.isFile()) {
                            EncryptedFile ef = new EncryptedFile(f, currentUploadRequest.session);
                            encryptedFiles.add(ef);

                            countOfFileIds++;
                            if (ef.hasThumbnail()) {
                                // Two thumbnail slots are requested for each file with a
                                // thumbnail. For example, 3 files of which 2 have thumbnails give
                                // countOfFileIds 3 and countOfThumbs 4.
                                countOfThumbs += 2;
                            }
                        } else {
                            Status badStatus = new Status("", true);
                            badStatus.setParent(currentUploadRequest.status);
                            badStatus.setMessage(Translation.get("files_corrupt_file").replace("XXX", f.getPath()));
                            GlobalEventBus.sendEvent(badStatus);
                            Logger.log(UploadRequestProcessor.class, badStatus.getMessage());
                        }
                    }

                    UploadRequestCommand upload = null;

                    // send the command to the server for access to the upload paths we will use
                    if (countOfFileIds > 0) {
                        upload = new UploadRequestCommand(currentUploadRequest.session, countOfFileIds, countOfThumbs);
                        JSONArray uploads = upload.send();

                        // displayError limits the purchase prompt to once per processing-thread
                        // start, because startProcessing resets it to true.
                        if (displayError && (CommandResultCode.MAXIMUM_FILE_COUNT_REACHED.equals(upload.getCommandResult().getErrorCode()) || CommandResultCode.MAXIMUM_FILE_COUNT_REACHED.equals(upload.getCommandResult().getErrorCode()))) {
                            final String question = upload.getCommandResult().getMessage();
                            displayError = false;

                            ThreadUtilities.requiresSwingThread(false, new Runnable() {
                                @Override
                                public void run() {
                                    currentUploadRequest.session.getLicense().askToBuy(question);
                                }
                            });
                        }

                        // A failed request or a slot count different from the file count marks the
                        // whole request as errored and shows a dialog. The loop then moves on to
                        // the next batch.
                        if (!upload.getCommandResult().isSuccess() || uploads == null || uploads.length() != countOfFileIds) {
                            Logger.log(UploadRequestProcessor.class, "Error getting file uploads.", upload.getCommandResult());
                            currentUploadRequest.status.setCondition(Status.Condition.ERROR);
                            currentUploadRequest.status.setMessage(upload.getCommandResult().getMessage());
                            currentUploadRequest.status.setAmountToDo(0l);
                            GlobalEventBus.sendEvent(currentUploadRequest.status);
                            SimpleDialog.showErrorDialog(Translation.get("titleError"), upload.getCommandResult().getMessage());
                            continue;
                        }

                        // get the thumbnail upload paths
                        JSONArray thumbUploads = upload.getThumbUploads();

                        // A thumbnail slot mismatch skips the batch without changing the request's
                        // status.
                        if (!upload.getCommandResult().isSuccess() || thumbUploads == null || thumbUploads.length() != countOfThumbs) {
                            Logger.log(UploadRequestProcessor.class, "Errror getting thumbnail uploads.");
                            continue;
                        }

                        // now that we have all the encrypted files for this upload request and we have the uploadPaths - kick off this many threads to upload the data
                        int currentFileUploadIndex = 0;
                        int currentThumbUploadIndex = 0;

                        List<Worker> threads = new ArrayList<>();

                        // encryptedFiles is a HashSet, so slots are assigned in its iteration
                        // order; both indexes only move forward as files consume them.
                        for (EncryptedFile ef : encryptedFiles) {
                            Set<JSONObject> iconUploadRequests = new HashSet<>();
                            JSONObject iconUploadRequest;

                            if (ef.hasThumbnail()) {
                                iconUploadRequest = thumbUploads.optJSONObject(currentThumbUploadIndex++);
                                iconUploadRequests.add(iconUploadRequest);
                                String thumbId = iconUploadRequest.optString("file_id");
                                ef.setThumbnail(thumbId);
                                if (ef.hasHighResThumbnail()) {
                                    iconUploadRequest = thumbUploads.optJSONObject(currentThumbUploadIndex++);
                                    iconUploadRequests.add(iconUploadRequest);
                                    thumbId = iconUploadRequest.optString("file_id");
                                    ef.setHighResThumbnail(thumbId);
                                }
                            }

                            JSONObject uploadParams = uploads.optJSONObject(currentFileUploadIndex++);
                            // A file is uploaded only when its file id is set successfully;
                            // otherwise its slot is consumed and the file is skipped.
                            if (ef.setFileId(uploadParams.getString("file_id"), true) == true) {
                                Status childStatus = new Status(Translation.get("File") + ": " + ef.getTitle(), true);
                                childStatus.setParent(currentUploadRequest.status);
                                UploadTask uploadTask = new UploadTask(currentUploadRequest.session, childStatus, ef, uploadParams, iconUploadRequests, currentUploadRequest.destinationRecord);
                                ThreadUtilities.execute(uploadTask);
                                threads.add(uploadTask);
                            } else
                                Logger.log(UploadRequestProcessor.class, "error renaming temporary file");
                        }

                        // wait for the threads to complete
                        for (Worker thread : threads) {
                            // Joining every worker caps the live upload threads at one batch's
                            // worth.
                            thread.getThread().join();
                        }

                    }
                }
                // The finished event is sent only for a request that is still OK; the state is set
                // to FINISHED either way.
                if (Status.Condition.OK.equals(currentUploadRequest.status.getCondition())) {
                    currentUploadRequest.status.setState(Status.State.FINISHED);
                    GlobalEventBus.sendEvent(currentUploadRequest.status);
                }
                currentUploadRequest.status.setState(Status.State.FINISHED);
                currentUploadRequest.status.setAmountToDo(0l);
            }
        } catch (Exception e) {
            Logger.log(UploadRequestProcessor.class, e);
        }

        // Removes one entry for this request's record. If other queued requests target the same
        // record, stillBusy stays true and the sync waits for the last of them.
        if (currentUploadRequest != null && currentUploadRequest.destinationRecord != null) {
            boolean stillBusy;
            synchronized (uploadRequests) {
                recordsBeingUploadedTo.remove(currentUploadRequest.destinationRecord);
                stillBusy = recordsBeingUploadedTo.contains(currentUploadRequest.destinationRecord);
            }

            //TODO: need to download meta data from server for this record as well
            if (!stillBusy && currentUploadRequest.getRecord() != null && currentUploadRequest.getRecord().getRevision() > 0) {
                InternetSyncTask.sync(false, false, currentUploadRequest.session);
            }
        }
    }

    /* Adds the uploaded file to the record's files and saves the record */
    public synchronized void saveFile(RecordUID recordUID, EncryptedFile ef, KeeperSession session) {

        RecordDAO recordDAO = session.getRecordDAO();
        currentUploadRequest.setRecord(recordDAO.getRecord(recordUID));
        if (currentUploadRequest.getRecord() == null) {
            Logger.log(UploadRequestProcessor.class, "Not saving file, record was removed prior to finishing the upload", recordUID);
            return;
        }

        // get all the files whom have already been uploaded
        JSONArray files = currentUploadRequest.getRecord().getExtra().optJSONArray("files");
        // A record without a "files" array gets an empty one attached before the append.
        if (files == null) {
            files = new JSONArray();
            try {
                currentUploadRequest.getRecord().getExtra().put("files", files);
            } catch (JSONException e) {
                Logger.log(UploadRequestProcessor.class, "Error: unable to add files to the json", recordUID, e);
                return;
            }
        }

        Set<String> fileIds = extractFileIds(files);
        // The check covers file ids and thumbnail ids alike; a duplicate is logged and the record
        // is not saved.
        if (fileIds.contains(ef.getFileId())) {
            Logger.log(UploadRequestProcessor.class, "Error saving encrypted file - duplicate file id.");
        } else {
            files.put(ef.getJson(null));
            recordDAO.saveModifiedRecord(currentUploadRequest.getRecord());
            session.getAllRecords().put(currentUploadRequest.getRecord().getRecordUID(), currentUploadRequest.getRecord());
            GlobalEventBus.sendEvent(new RecordModifiedEvent(currentUploadRequest.session.getAccountId(), recordUID));
        }
    }


    /**
     * Collects the "id" of every file entry and of every thumbnail inside it. An entry without an
     * id adds the empty string through optString.
     */
    private Set<String> extractFileIds(JSONArray files) {
        Set<String> results = new HashSet<String>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            results.add(file.optString("id"));

            JSONArray thumbs = file.optJSONArray("thumbs");
            if (thumbs != null) {
                for (int t = 0; t < thumbs.length(); t++) {
                    JSONObject thumb = thumbs.optJSONObject(t);
                    if (thumb != null)
                        results.add(thumb.optString("id"));
                }
            }
        }

        return results;
    }

    /**
     * Called while holding the queue lock. It resets both flags and replaces processingThread, so
     * an older thread sees it is no longer current and stops after its present request.
     */
    private void startProcessing() {
        nothingLeftToDo = false;
        displayError = true;
        processingThread = new Thread() {
            @Override
            public void run() {
                try {
                    Logger.log(UploadRequestProcessor.class, "Upload processor started.  Current # requests: ", uploadRequests.size());

                    while (true) {
                        process();
                        // Stops once the queue was found empty or a newer processing thread has taken over.
                        synchronized (uploadRequests) {
                            if (nothingLeftToDo || processingThread != this)
                                break;
                        }
                    }

                    // A final sync runs with the session of the last request handled.
                    if (currentUploadRequest != null) {
                        InternetSyncTask.sync(false, false, currentUploadRequest.session);
                    }


                    Logger.log(UploadRequestProcessor.class, "Upload processor done.");
                } catch (Exception e) {
                    Logger.log(UploadRequestProcessor.class, "Unknown uploader processor error: ", e);
                }

            }
        };

        processingThread.setName("upload_reqest_processor");
        processingThread.start();
    }

    /**
     * Reads the queue size without taking the queue lock.
     */
    public static boolean areFilesBeingUploaded() {
        return currentUploadRequest != null || uploadRequests.size() > 0;
    }

    /**
     * Worker that uploads one encrypted file with its thumbnail slots and records the result on
     * its own child status.
     */
    private class UploadTask extends Worker {
        private final EncryptedFile ef;
        private final JSONObject uploadParams;
        private final Set<JSONObject> iconUploadRequests;
        private final RecordUID destinationRecord;

        public UploadTask(KeeperSession session, Status status, EncryptedFile ef, JSONObject uploadParams, Set<JSONObject> iconUploadRequests, RecordUID recordUID) {
            super(session, false, "Upload", status);
            this.ef = ef;
            this.uploadParams = uploadParams;
            this.iconUploadRequests = iconUploadRequests;
            this.destinationRecord = recordUID;
            // The child status starts with nothing to do and is only completed or errored by
            // dowork.
            status.setAmountToDo(0l);
        }

        @Override
        public void dowork() {
            try {
                List<CommandResult> results = ef.upload(uploadParams, iconUploadRequests);
                // Entry 0 is the main file; any failed later entry clears the file's thumbnail.
                for (int i = 1; i < results.size(); i++) {
                    if (!results.get(i).isSuccess()) {
                        ef.setThumbnail(null);
                    }
                }

                // for now we rely upon the first response to be the main file
                if (results.size() > 0 && results.get(0).isSuccess()) {
                    Logger.log(UploadRequestProcessor.class, "Successfully uploaded file: ", ef.getFileId(), " updating record.");
                    // note, this is called from several upload threads at once; saveFile lets only one of them write to the files JSONARRAY at a time.
                    saveFile(this.destinationRecord, ef, currentUploadRequest.session);
                    // Marks the task complete by setting the amount done equal to the amount to
                    // do.
                    getStatus().setAmountDone(getStatus().getAmountToDo());
                    getStatus().setState(Status.State.FINISHED);
                } else {
                    getStatus().setCondition(Status.Condition.ERROR);
                    // The server's message is appended to the status title, e.g. "File: a.txt,
                    // <message>".
                    getStatus().setMessage(getStatus().getMessage() + ", " + results.get(0).getMessage());
                    if (CommandResultCode.OVER_SIZE_LIMIT.equals(results.get(0).getErrorCode())) {
                        // displayError is shared by every worker. The first over-size result shows
                        // the prompt and clears the flag, so later failures stay silent.
                        if (displayError) {
                            ThreadUtilities.requiresSwingThread(false, new Runnable() {
                                @Override
                                public void run() {

                                    currentUploadRequest.session.getLicense().askToBuy(results.get(0).getMessage());

                                }
                            });
                        }
                        displayError = false;
                    }
                }
            } catch (Exception e) {
                Logger.log(UploadRequestProcessor.class, e);
            }
            // Runs after success, failure or an exception alike.
            getStatus().setAmountToDo(0l);
        }
    }

    /**
     * Returns the shared list itself, which other threads modify under the queue lock.
     */
    public static List<RecordUID> getRecordsBeingUploadedTo() {
        return recordsBeingUploadedTo;
    }

    /**
     * Pending requests; also the monitor for the queue and the record list.
     */
    private static Queue<UploadRequestEvent> uploadRequests = new LinkedList<UploadRequestEvent>();
    /**
     * One entry per queued or running request, for its destination record.
     */
    private static List<RecordUID> recordsBeingUploadedTo = new ArrayList<>();
    /**
     * The request being processed; workers and saveFile read it from other threads.
     */
    private static UploadRequestEvent currentUploadRequest = null;
    private static final int MAXFILESATONETIME = 15; // so we don't have a THREAD for each file to open, we'll process this many at a time per upload request


    /**
     * Static and shared by all instances, whereas displayError and nothingLeftToDo belong to each
     * instance.
     */
    private static Thread processingThread;
    private boolean displayError;
    private boolean nothingLeftToDo = false;
}
