/*
 * Base for services that POST a JSON request to the session's API URL and parse the reply into a
 * JSONObject. Subclasses must set keeperSession before send is called. Failures surface as
 * JSONServiceException. A blank reply with status 407 maps to PROXY_AUTHENTICATION_REQUIRED, and
 * any other blank reply maps to BAD_SERVER_RESPONSE. Any other exception, such as text that fails
 * to parse, is wrapped as the cause.
 */
package com.peldenia.keeperdesktop.server;

import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Translation;

import java.net.ConnectException;
import java.net.UnknownHostException;

public abstract class JSONService {
    protected KeeperSession keeperSession;
    protected JSONService() {
    }

    public JSONObject send(JSONObject requestJSON) throws JSONServiceException {
        JSONObject responseJSON;
        try {
            String response;
            HttpResponseObject responseObject = new HttpClientUtil().send(requestJSON, keeperSession);

            // HttpClientUtil reports failures as a blank body plus a status instead of throwing,
            // so the status is the only clue to the cause here.
            if (StringUtil.isBlank(responseObject.getResponse())) {
                if (responseObject.getResponseCode() == 407) {
                    throw new JSONServiceException(("response contained status " + responseObject.getResponseCode()
                            + " rather than the expected " + 200), CommandResultCode.PROXY_AUTHENTICATION_REQUIRED,
                            Translation.get("Network_error_activation"));
                }
                throw new JSONServiceException(Translation.get("Network_error_activation"), CommandResultCode.BAD_SERVER_RESPONSE, Translation.get("Network_error_activation"));
            }

            // read the response
            response = responseObject.getResponse();

            responseJSON = convertToJson(response);

        } catch (Exception e) {
            // The exceptions thrown inside the try are caught here as well, so they are rethrown
            // unchanged rather than wrapped a second time.
            if (e instanceof JSONServiceException) {
                throw (JSONServiceException) e;
            } else if (e instanceof UnknownHostException) {
                throw new JSONServiceException(Translation.get("Network_error_activation"), CommandResultCode.BAD_SERVER_RESPONSE, Translation.get("Network_error_activation"));
            } else if (e instanceof ConnectException) {
                throw new JSONServiceException(Translation.get("Network_error_activation"), CommandResultCode.BAD_SERVER_RESPONSE, Translation.get("Network_error_activation"));
            } else {
                throw new JSONServiceException(e);
            }
        }

        return responseJSON;
    }

    /**
     * Throws JSONException for text that is not a JSON object, which send wraps; protected so
     * subclasses can change how replies are parsed.
     */
    protected JSONObject convertToJson(String json) throws JSONException {
        return new JSONObject(json);
    }
}
