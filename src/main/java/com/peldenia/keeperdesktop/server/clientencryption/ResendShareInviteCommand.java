/*
 * Asks the server to resend a share invitation to one email address and turns the reply's "result"
 * into a CommandResult. "success" gives a translated pending message, and any other result gives
 * the server's message with a network error code. The raw result string is returned, or null if
 * "result" was missing.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Translation;

public class ResendShareInviteCommand extends AuthenticatedServerCommand<String> {

	private String toUser;
	
	public ResendShareInviteCommand(KeeperSession session, String toUser) {
		super(session, "resend_share_invite");
		this.toUser = toUser;
	}

	protected JSONObject createRequest() throws JSONException {
		JSONObject request = super.createRequest();
		request.put("to_email", toUser);
		return request;
	}

	protected String convertResponse(JSONObject response) {
		String result = null;
		try {
			result = response.getString("result");
			if (result.equals("success")) {
				String msg = Translation.get("pending_accept");
                commandResult = new CommandResult(true, msg, CommandResultCode.NONE);
			}else{
				// A non-success reply without a "message" field throws here, so commandResult is
				// built from the exception while the result string is still returned.
				commandResult = new CommandResult(false, response.getString("message"), CommandResultCode.NETWORK_ERROR);
			}
		} catch (JSONException e) {
			commandResult = new CommandResult(e);
		}
		return result;
	}

}
