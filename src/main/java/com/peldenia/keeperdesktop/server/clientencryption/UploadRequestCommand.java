/*
 * Asks the server for upload slots through a request_upload command. The request adds the file and
 * thumbnail counts given at construction to the base authenticated request. convertResponse
 * records a CommandResult that succeeds only when result is success, and keeps the file_uploads
 * and thumbnail_uploads arrays. After a response has been converted, both getters return non-null
 * arrays, because missing arrays are replaced by empty ones.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class UploadRequestCommand extends AuthenticatedServerCommand<JSONArray> {
    final int numberOfFilesToUpload;
    final int numberOfThumbnailsToUpload;
    private JSONArray fileUploads;
    private JSONArray thumbUploads;

    public UploadRequestCommand(KeeperSession keeperSession, int numberOfFilesToUpload, int numberOfThumbnailsToUpload) {
        super(keeperSession, "request_upload");
        this.numberOfFilesToUpload = numberOfFilesToUpload;
        this.numberOfThumbnailsToUpload = numberOfThumbnailsToUpload;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        request.put("file_count", numberOfFilesToUpload);
        request.put("thumbnail_count", numberOfThumbnailsToUpload);
        return request;
    }

    @Override
    protected JSONArray convertResponse(JSONObject objectFromServer) {

        if ("success".equals(objectFromServer.optString("result"))) {
            commandResult = new CommandResult(true);
            fileUploads = objectFromServer.optJSONArray("file_uploads");
            thumbUploads = objectFromServer.optJSONArray("thumbnail_uploads");
        } else {
            // Failure keeps the server's message and the code looked up from result_code for
            // callers to inspect.
            commandResult = new CommandResult(false, objectFromServer.optString("message"),
                    CommandResultCode.lookup(objectFromServer.optString("result_code")));
        }

        // Absent or non-array upload fields yield empty arrays, so callers can iterate without
        // null checks.
        if (fileUploads == null) {
            fileUploads = new JSONArray();
        }

        if (thumbUploads == null) {
            thumbUploads = new JSONArray();
        }

        return fileUploads;
    }

    public JSONArray getFileUploads() {
        return fileUploads;
    }

    public JSONArray getThumbUploads() {
        return thumbUploads;
    }

}
