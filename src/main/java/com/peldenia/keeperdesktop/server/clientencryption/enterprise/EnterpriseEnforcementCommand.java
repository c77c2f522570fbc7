/*
 * Builds an authenticated enterprise enforcement request from a DTO and turns the reply into a
 * result holding its result, message and result code. The command string picks the request shape.
 * Accepting an invite adds a verification code to the base request. Sharing an account replaces
 * the request with an execute batch in which each target role gets the session data key encrypted
 * with that role's public key. Any other value sends the base request unchanged.
 */
package com.peldenia.keeperdesktop.server.clientencryption.enterprise;

import com.peldenia.encryption.RSAEncryptionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.dto.EnterpriseEnforcementDTO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.AuthenticatedServerCommand;
import com.peldenia.keeperdesktop.server.result.EnterpriseEnforcementResult;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

public class EnterpriseEnforcementCommand extends AuthenticatedServerCommand<EnterpriseEnforcementResult> {

    private String verificationCode = "";
    private String enterpriseEnforcementCommand = "";
    private JSONArray shareAccountTo = new JSONArray();
    private KeeperSession session = null;

    public EnterpriseEnforcementCommand(EnterpriseEnforcementDTO enterpriseEnforcementDTO) {
        // The command string is given to the base class as the command name and kept again here to
        // choose the request shape in createRequest.
        super(enterpriseEnforcementDTO.getSession(), enterpriseEnforcementDTO.getEnterpriseEnforcementCommand());
        this.session = enterpriseEnforcementDTO.getSession();
        this.verificationCode = enterpriseEnforcementDTO.getVerificationCode();
        this.enterpriseEnforcementCommand = enterpriseEnforcementDTO.getEnterpriseEnforcementCommand();
        this.shareAccountTo = enterpriseEnforcementDTO.getShareAccountTo();
    }

    @Override
    protected JSONObject createRequest() throws JSONException {

        JSONObject request = super.createRequest();
        // A null or unknown command string maps to None and takes the default branch, leaving the
        // base request as is.
        switch (EnforcmentCommandType.getEnforcmentCommand(enterpriseEnforcementCommand)) {
            case AcceptEnterpriseInvite:
                // A null or empty code is left out, so the field is only sent when there is a
                // value.
                if (verificationCode != null && !verificationCode.isEmpty()) {
                    request.put("verification_code", this.verificationCode);
                }
                break;
            case ShareAccountTo:
                // The base request is discarded here. The new one wraps the per-role sub-requests
                // under "requests" with command "execute", and each sub-request carries the real
                // command name itself.
                request = new JSONObject();
                request.put("requests", shareAccountRequest());
                request.put("command", "execute");
                request.put("session_token", session.getLoginCommand().getSessionToken(false, serverPassword, true));
                request.put("username", session.getAccountId());
                break;
            default:
                break;
        }

        Logger.log(EnterpriseEnforcementCommand.class, "Enterprise Enforcement create request :" + enterpriseEnforcementCommand);

        return request;
    }

    @Override
    protected EnterpriseEnforcementResult convertResponse(JSONObject response) {
        Logger.log("Enterprise Enforcement response: " + response);

        // optString returns an empty string for a missing key, so absent fields reach the result
        // as empty strings, not null.
        String result = response.optString("result");
        String message = response.optString("message");
        String resultCode = response.optString("result_code");

        return new EnterpriseEnforcementResult(result, message, resultCode);
    }

    /**
     * Enterprise account share request
     */
    private JSONArray shareAccountRequest() throws JSONException {

        String toRoleId = "";
        String publicKey = "";
        String transferKey = "";
        byte[] encryptedDataKey = null;

        JSONArray shareAccountFolderRequest = new JSONArray();

        // Failing entries add no element, so the output can be shorter than shareAccountTo. For
        // example, three roles where one public key cannot be used give two sub-requests.
        for (int i = 0; i < shareAccountTo.length(); i++) {
            JSONObject request = new JSONObject();
            try {
                JSONObject jsonObject = shareAccountTo.getJSONObject(i);
                toRoleId = jsonObject.optString("role_id");
                publicKey = jsonObject.optString("public_key");

                // An encryption failure is logged and no request is added for that entry.
                try {
                    // The role's public key arrives URL-safe Base64 encoded and is decoded before
                    // RSA-encrypting the session data key. The ciphertext is encoded the same way
                    // and sent as transfer_key.
                    encryptedDataKey = RSAEncryptionUtil.encryptWithPublicKey(URLSafeBase64.decode(publicKey), session.getDataKey());
                    transferKey = URLSafeBase64.encode(encryptedDataKey);
                } catch (Exception e) {
                    Logger.log(EnterpriseEnforcementCommand.class, "Error encrypting record generated key: ", e);
                    continue;
                }

                request.put("command", this.enterpriseEnforcementCommand);
                request.put("to_role_id", toRoleId);
                request.put("transfer_key", transferKey);

                shareAccountFolderRequest.put(request);
            } catch (Exception e) {
                // Catches failures reading entry i, such as an element that is not a JSON object,
                // and moves on to the next entry.
                Logger.log(null, "Error retrieving role ID and public key : ", e);
            }
        }

        return shareAccountFolderRequest;
    }
}
