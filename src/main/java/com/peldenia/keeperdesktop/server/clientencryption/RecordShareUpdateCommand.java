/*
 * Sends a record_share_update request with three optional lists of shares to add, update and
 * remove, and turns the server's per-share statuses into a RecordShareUpdateResult. createRequest
 * calls convertToJson once for each non-empty list. Each share becomes a JSON object with its
 * flags and with permissions from PermissionDAO, and only added shares carry a record key,
 * encrypted with the recipient's public key. convertResponse reads the three status arrays through
 * getStatus and also keeps the overall result and message.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.encryption.RSAEncryptionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.dto.ShareObjectDTO;
import com.peldenia.keeperdesktop.dto.ShareObjectStatusDTO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.result.RecordShareUpdateResult;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.util.ArrayList;
import java.util.List;

public class RecordShareUpdateCommand extends AuthenticatedServerCommand<RecordShareUpdateResult>{

	private List<ShareObjectDTO> addShares;
	private List<ShareObjectDTO> updateShares;
	private List<ShareObjectDTO> removeShares;
	private final PermissionDAO permissionDAO;

	public RecordShareUpdateCommand(KeeperSession session,
			List<ShareObjectDTO> addShares,
			List<ShareObjectDTO> updateShares,
			List<ShareObjectDTO> removeShares) {
		super(session, "record_share_update");
		this.permissionDAO = session.getPermissionDAO();

		this.addShares = addShares;
		this.updateShares = updateShares;
		this.removeShares = removeShares;
	}

	@Override
	protected JSONObject createRequest() throws JSONException {
		JSONObject request = super.createRequest();
		request.put("pt", session.getDatabase().getUID());
		// Null or empty lists are left out of the request entirely.
		if(addShares != null && addShares.size() > 0)
			request.put("add_shares", convertToJson(addShares,Action.ADD));
		if(updateShares != null && updateShares.size() > 0)
			request.put("update_shares", convertToJson(updateShares,Action.UPDATE));
		if(removeShares != null && removeShares.size() > 0)
			request.put("remove_shares", convertToJson(updateShares,Action.REMOVE));

		Logger.log("share request :"+ request.toString());
		return request;
	}

	@Override
	protected RecordShareUpdateResult convertResponse(JSONObject response) {

		List<ShareObjectStatusDTO> addedShares = getStatus(response, "add_statuses");
		List<ShareObjectStatusDTO> updatedShares = getStatus(response, "update_statuses");
		List<ShareObjectStatusDTO> removedShares = getStatus(response, "remove_statuses");
		Logger.log("share response :"+ response.toString());
		return new RecordShareUpdateResult(addedShares,updatedShares,removedShares,response.optString("result"),response.optString("message"));
	}

	/**
	 * Builds one status DTO per array entry. If the array is missing, the result is an empty list;
	 * if an entry is malformed, the entries parsed before it are kept and the failing index and
	 * object are logged.
	 */
	private List<ShareObjectStatusDTO> getStatus(JSONObject response,String type){
		List<ShareObjectStatusDTO> statuses = new ArrayList<ShareObjectStatusDTO>();
		JSONObject status = null;
		int i = 0;
		try{
			JSONArray jsonRecords = response.getJSONArray(type);
			for (i = 0; i < jsonRecords.length(); i++) {
				status = jsonRecords.getJSONObject(i);
				ShareObjectStatusDTO obj = new ShareObjectStatusDTO();
				obj.setRecord_uid(status.optString("record_uid"));
				obj.setStatus(status.optString("status"));
				obj.setMessage(status.optString("message"));
				obj.setUserName(status.optString("to_username"));
				statuses.add(obj);
			}
		}catch(JSONException e){
			Logger.log(RecordShareUpdateCommand.class, "Error interpreting '"+type+"'.  Array index: " +i);
			if (status != null) {
				Logger.log(RecordShareUpdateCommand.class, "json: " + status.toString());
			}
		}
		return statuses;
	}

	/**
	 * Every share gets record_uid, to_username and the three flags. Permissions are attached only
	 * when the share is not a transfer. The record key is encrypted with the recipient's RSA
	 * public key and URL-safe Base64 encoded.
	 */
	private JSONArray convertToJson(List<ShareObjectDTO> shares, Action type) throws JSONException {
		JSONArray allShares = new JSONArray();

		List<ShareObjectDTO> iterator = new ArrayList<ShareObjectDTO>();
		// The list walked is chosen from the action and not from the shares argument, so a REMOVE
		// call serializes removeShares.
		if(type == Action.ADD)
			iterator = addShares;
		else if(type == Action.UPDATE)
			iterator = updateShares;
		else if(type == Action.REMOVE)
			iterator = removeShares;
		else
			throw new IllegalArgumentException("Invalid share action");

		for(ShareObjectDTO dto : iterator){
			JSONObject share  = new JSONObject();
			share.put("record_uid", dto.getRecordUID());
			share.put("to_username", dto.getToUsername());
			share.put("editable", dto.isEditable());
			share.put("shareable", dto.isShareable());
			share.put("transfer", dto.isTransfer());

			if(!dto.isTransfer()){
				// Editable shares get the can-edit-and-share permission set for the record; the
				// others get only the can-share set.
				if(dto.isEditable())
					permissionDAO.addPermissions(permissionDAO.getCanEditAndShare(new RecordUID(dto.getRecordUID())), share);
				else
					permissionDAO.addPermissions(permissionDAO.getCanShare(new RecordUID(dto.getRecordUID())), share);
			}

			if(type == Action.ADD){ //only provide an encrypted key if the record is being added as a new share
				share.put("record_key", URLSafeBase64.encode(RSAEncryptionUtil.encryptWithPublicKey(dto.getPublicKey(), dto.getRecordKey())));
			}
			allShares.put(share);
		}

		return allShares;
	}

	/**
	 * Chooses which list convertToJson serializes and whether a record key is included.
	 */
	public enum Action {
		ADD,
		UPDATE,
		REMOVE
	}
}
