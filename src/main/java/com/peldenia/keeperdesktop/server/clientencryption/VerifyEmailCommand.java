package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

/*
 * Sends a verify email call to the server and returns the result
 */
public class VerifyEmailCommand extends AuthenticatedServerCommand<JSONObject> {

    private String verificationCode;

    public VerifyEmailCommand(KeeperSession session, String verificationCode) {
        super(session,"verify_email");
        this.verificationCode = verificationCode;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        request.put("verification_code",verificationCode);
        return request;
    }

    /**
     * Marks the cached login settings as verified when the server reports success. A missing login
     * response or settings object is silently ignored.
     */
    @Override
    protected JSONObject convertResponse(JSONObject response) {
        //mark the email as verified in the cached login response settings
        try {
            if (response != null && "success".equals(response.optString("result"))) {
                session.getLoginCommand().getResponse().getJSONObject("settings").put("email_verified", true);
            }
        }catch (Exception e){
            //do nothing
        }
        return response;
    }
}
