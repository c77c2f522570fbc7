/*
 * Asks the payment site for the best license code for an email address. It sends the email as the
 * single parameter to the get_best endpoint on the session's payment host and reads best_code from
 * the JSON reply.
 */
package com.peldenia.keeperdesktop.classes;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.Collections;
import java.util.Map;

public class GetLicenseForEmail {
    public static String execute(final String email, final KeeperSession keeperSession) {
        final String url = "https://" + keeperSession.getpaymentSite() + "/get_best";
        final Map<String, String> parameters = Collections.singletonMap("email", email);
        String response = new HttpClientUtil().send(url, parameters, keeperSession).getResponse();
        try {
            JSONObject json = new JSONObject(response);
            // getString throws JSONException when the key is absent, so a missing code and a
            // malformed reply both end in the log and a null return.
            return json.getString("best_code");
        } catch (JSONException e) {
            Logger.log(GetLicenseForEmail.class, "Error in looking license key for email \"" + email + "\", JSON response: " + response, e);
            return null;
        }
    }
}
