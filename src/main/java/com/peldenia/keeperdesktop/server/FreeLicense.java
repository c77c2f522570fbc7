/*
 * Requests a free license over HTTPS and parses the server's reply. A caller first sets the
 * product id and email, then calls execute. That POSTs them as form fields to the session's
 * payment site, along with the database UID, language, country and desktop version. The caller
 * then calls getPassOrFail, which pulls the result and license_key tags out of the stored reply
 * text. getLicenseKey stays null until a reply has matched.
 */
package com.peldenia.keeperdesktop.server;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FreeLicense {

    private String response;
    private String result;
    private String licenseKey;
    private int productId;
    private String email;

    public FreeLicense() {
    }

    /**
     * Returns true only when the reply body is non-empty; true does not mean a license was
     * granted, which getPassOrFail decides.
     */
    public boolean execute(Database db, KeeperSession keeperSession) {
        Logger.log(FreeLicense.class, "Getting free license");

        Map<String, String> parameters = getParameters(db.getUID());
        String URL = "https://" + keeperSession.getpaymentSite() + "/freelicense";

        HttpResponseObject response = new HttpClientUtil().send(URL, parameters, keeperSession);
        this.response = response.getResponse();

        // Response should not be empty
        if (this.response.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * An unset productId is sent as "0", since the int field defaults to zero.
     */
    private Map<String, String> getParameters(String UID) {

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("product_id", String.valueOf(productId));
        parameters.put("desktop_version", Global.versionNumber);
        parameters.put("email", email);
        parameters.put("uid", UID);
        parameters.put("language", Global.languageCode);
        parameters.put("country", Global.countryCode);

        return parameters;
    }

    /**
     * Must follow execute, because it reads the reply stored there; afterwards result holds either
     * the server's text or a translated message.
     */
    public boolean getPassOrFail() {
        // Example: a reply containing "<result>success</result><license_key>K1</license_key>"
        // yields result "success" and key "K1"; the result tag must come before license_key for a
        // match.
        String expr = ".*?result>(.*?)</result.*license_key>(.*?)</license_key.*";
        Pattern pattern = Pattern.compile(expr, Pattern.CASE_INSENSITIVE);
        Matcher regex = pattern.matcher(this.response);
        if (regex.find()) {
            String resultStr = regex.group(1);
            // Server-side line breaks written as <br/> become newlines in the text kept in result.
            resultStr = resultStr.replaceAll("<br/>", "\n");
            this.result = resultStr;
            licenseKey = regex.group(2);
        }

        boolean pass = false;
        // Blank covers both a reply that did not match and an empty result tag; either way the
        // network-error text replaces it.
        if (StringUtil.isBlank(this.result)) {
            Logger.log(FreeLicense.class, "Bad response from ExampleCo");
            this.result = Translation.get("Network_error_activation");
        } else if (this.result.equalsIgnoreCase("expired")) {
            Logger.log(FreeLicense.class, "Got expired notice for key");
            this.result = Translation.get("free_trial_expired_please_purchase");
        } else if (this.result.equalsIgnoreCase("success")) {
            pass = true;
            Logger.log(FreeLicense.class, "Payment successful");
            Logger.log(FreeLicense.class, "License Key received");
        } else {
            Logger.log(FreeLicense.class, "FL failed with error: " + this.result);
        }

        return pass;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
}
