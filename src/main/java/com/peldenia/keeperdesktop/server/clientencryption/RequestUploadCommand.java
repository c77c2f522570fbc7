/*
 * Asks the server for numberOfFiles upload slots and returns the "uploads" array from the reply. A
 * reply without that array returns null, with commandResult holding the JSON error.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class RequestUploadCommand extends AuthenticatedServerCommand<JSONArray> {

	private int numberOfFiles;

	public RequestUploadCommand(KeeperSession session, int numberOfFiles) {
		super(session, "request_upload");
		this.numberOfFiles = numberOfFiles;
	}

	@Override
	protected JSONObject createRequest() throws JSONException {
		org.json.JSONObject request = super.createRequest();
		request.put("count", numberOfFiles);
		return request;
	}

	@Override
	protected JSONArray convertResponse(JSONObject response) {
		try {
			// Success is recorded before parsing and is replaced in the catch block if the array
			// is missing.
			commandResult = new CommandResult(true);
			return response.getJSONArray("uploads");
		} catch (JSONException e) {
			commandResult = new CommandResult(e);
			return null;
		}
	}
}
