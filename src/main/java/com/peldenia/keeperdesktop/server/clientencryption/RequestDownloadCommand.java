/*
 * Requests download information for files attached to a record. The request lists the file ids and
 * the record uid plus view permissions on that record, and the reply's "downloads" array is
 * returned as is. A reply without that array yields null, with commandResult holding the JSON
 * error.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

import java.util.List;

public class RequestDownloadCommand extends AuthenticatedServerCommand<JSONArray> {

	private List<String> fileIds;
	private Record updateRecordDTO;

	public RequestDownloadCommand(KeeperSession session, List<String> fileIds, Record updateRecordDTO) {
		super(session, "request_download");
		this.fileIds = fileIds;
		this.updateRecordDTO = updateRecordDTO;
	}

	@Override
	protected JSONObject createRequest() throws JSONException {
		JSONObject request = super.createRequest();
		// The list is put as a JSON array of the ids.
		request.put("file_ids", fileIds);
		request.put("record_uid", updateRecordDTO.getRecordUID().get());
		PermissionDAO permissionDAO = session.getPermissionDAO();
        // Permissions are taken for viewing, whereas RecordUpdateCommand attaches edit
        // permissions.
        permissionDAO.addPermissions(permissionDAO.getCanView(updateRecordDTO.getRecordUID()), request);
		return request;
	}

	@Override
	protected JSONArray convertResponse(JSONObject response) {
		try {
			commandResult = new CommandResult(true);
			return response.getJSONArray("downloads");
		} catch (JSONException e) {
			commandResult = new CommandResult(e);
			return null;
		}
	}
}
