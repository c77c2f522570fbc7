/*
 * Shares records with other users in one "share" request. For each ShareDTO it encrypts the
 * record's key with the recipient's public key and sends it with the recipient email, server id
 * and edit and share permissions. The reply's per-recipient statuses are written back into the
 * same ShareDTO objects, marking recipients whose share awaits acceptance as invited. The outcome
 * goes into the inherited commandResult field, and the raw result string is returned.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.encryption.RSAEncryptionUtil;
import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.ShareDTO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.util.URLSafeBase64;

import java.util.Set;

public class ShareCommand extends AuthenticatedServerCommand<String> {

    private Set<ShareDTO> shares;

    public ShareCommand(KeeperSession session, Set<ShareDTO> shares) {
        super(session, "share");
        this.shares = shares;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject requestJSON = super.createRequest();

        JSONArray jsonShares = new JSONArray();

        for (ShareDTO shareDTO : shares) {
            JSONObject jsonShare = new JSONObject();
            jsonShare.put("to_email", shareDTO.getToEmail());
            jsonShare.put("id", shareDTO.getServerId());
            jsonShare.put("editable", shareDTO.isEditable());
            jsonShare.put("shareable", shareDTO.isShareable());
            byte[] recordKey = shareDTO.getKeeperRecord().getRecordKey();
            // Only the RSA ciphertext of the record key, encoded as URL-safe Base64, is put in the
            // request, never the plain key.
            byte[] recordKeyCipherText = RSAEncryptionUtil.encryptWithPublicKey(shareDTO.getPublicKey(), recordKey);
            String recordKeyCipherBase64 = URLSafeBase64.encode(recordKeyCipherText);
            jsonShare.put("record_key", recordKeyCipherBase64);
            jsonShares.put(jsonShare);
        }
        requestJSON.put("shares", jsonShares);
        requestJSON.put("pt", session.getDatabase().getUID());

        return requestJSON;
    }

    @Override
    protected String convertResponse(JSONObject responseJSON) {
        // Stays null if "result" is missing, in which case commandResult holds the exception.
        String result = null;
        try {
            result = responseJSON.getString("result");
            if (result.equals("success")) {
                String resultMessage = responseJSON.optString("message");
                // getJSONArray throws if share_status is absent, which falls to the catch below
                // even though the result was success.
                JSONArray shareStatuses = responseJSON.getJSONArray("share_status");
                for(int i = 0 ; i < shareStatuses.length() ; i++) {
                    String shareStatus = shareStatuses.getJSONObject(i).optString("status");
                    // Only pending_accept entries change anything. For each one, one ShareDTO
                    // whose email matches exactly, case-sensitive, is marked invited, and emails
                    // that match no share are ignored.
                    if ("pending_accept".equals(shareStatus)) {
                        String updateEmail = shareStatuses.getJSONObject(i).optString("to_email");
                        for (ShareDTO shareDTO : shares) {
                            if (updateEmail.equals(shareDTO.getToEmail())) {
                                shareDTO.getShareStatus().invited = true;
                                shareDTO.getShareStatus().untranslatedStatus = "kfg_usr_status_invited";
                                break;
                            }
                        }
                    }
                }
                commandResult = new CommandResult(true ,  resultMessage, CommandResultCode.NONE);
            } else {
                // Any result other than "success" gives a failed CommandResult with no message.
                commandResult = new CommandResult(false);
            }
        } catch (JSONException e) {
            commandResult = new CommandResult(e);
        }
        return result;
    }
}
