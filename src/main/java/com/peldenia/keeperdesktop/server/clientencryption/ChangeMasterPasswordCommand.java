/*
 * Sends a "change_master_password" request that carries the new auth verifier and encryption
 * params in Base64, plus an optional "from_sp" value. The four-argument constructor calls the
 * three-argument one and then sets fromSP. The Boolean result mirrors the success flag that
 * checkForErrors stores during send, just before convertResponse runs.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class ChangeMasterPasswordCommand extends AuthenticatedServerCommand<Boolean> {

    private EncryptionParams encryptionParams;
    private AuthVerifier authVerifier;
    private String fromSP;

    public ChangeMasterPasswordCommand(KeeperSession session, AuthVerifier oldAuthVerifier, EncryptionParams encryptionParams, String fromSP) {
        this(session, oldAuthVerifier, encryptionParams);
        this.fromSP = fromSP;
    }

    public ChangeMasterPasswordCommand(KeeperSession session, AuthVerifier authVerifier, EncryptionParams encryptionParams) {
        super(session, "change_master_password");
        this.authVerifier = authVerifier;
        this.encryptionParams = encryptionParams;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        request.putOpt(AUTH_VERIFIER, authVerifier.getEncodedAsBase64());
        request.putOpt(ENCRYPTION_PARAMS, encryptionParams.getEncodedAsBase64());
        // from_sp is sent only when it is non-blank. The three-argument constructor leaves it
        // null, so the key is then left out.
        if (!StringUtil.isBlank(fromSP)) {
            request.putOpt("from_sp", fromSP);
        }
        return request;
    }

    @Override
    protected Boolean convertResponse(JSONObject response) {
        // In send, checkForErrors always sets commandResult before this runs. The true fallback
        // only applies when convertResponse is called some other way.
        if (commandResult != null) {
            return commandResult.isSuccess();
        }
        return true;
    }

}
