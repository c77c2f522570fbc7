/*
 * Fetches another user's public key from the server and decodes it into bytes. createRequest adds
 * the owner's email to the base authenticated request, and convertResponse either rewrites the
 * failure message or decodes the URL-safe Base64 key, keeping it in a field that it returns.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.util.URLSafeBase64;

public class PublicKeyCommand extends AuthenticatedServerCommand<byte[]> {

    private String toEmail;
    private byte[] publicKey;

    public PublicKeyCommand(KeeperSession session, String toEmail) {
        super(session, "public_key");
        this.toEmail = toEmail;
    }

    protected JSONObject createRequest() throws JSONException {
        JSONObject jsonObject = super.createRequest();
        jsonObject.put("key_owner", toEmail);

        return jsonObject;
    }

    protected byte[] convertResponse(JSONObject jsonObject) {
        // A USER_NOT_FOUND failure gets the "invited" text with XXX replaced by the email, and any
        // other failure gets the network error text; the key field is left as it was.
        if (commandResult != null && commandResult.isSuccess() != true) {
            if (commandResult.getErrorCode().equals(CommandResultCode.USER_NOT_FOUND)) {
                String message = Translation.get("invited");
                message = message.replace("XXX", toEmail);

                commandResult.setMessage(message);
            } else {
                commandResult.setMessage(Translation.get("Network_error"));
            }
        } else {
            try {

                this.publicKey = URLSafeBase64.decode(jsonObject.getString("public_key"));
                this.commandResult = new CommandResult(true);
            } catch (JSONException e) {
                this.commandResult = new CommandResult(e);
            }
        }

        return publicKey;
    }
}
