package com.peldenia.keeperdesktop.util;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONObject;

/**
 * GroupEnforcement encapsulates state for enforcements that may be configured in account
 */
public class GroupEnforcement {

    JSONObject jsonAccountInfo;
    private JSONObject group;
    
    /**
     * Reloads from the current session on every call, so the enforcement methods reflect the
     * latest account info; group stays from the previous load if account info becomes null.
     */
    public void load() {
        jsonAccountInfo = LoginLogic.getSession().getAccountInfo();
        if (jsonAccountInfo != null) {
            group = jsonAccountInfo.optJSONObject("group");
        }
    }

    /**
     * A "group" object takes precedence; only without it is the account summary's "enforcements"
     * consulted. A missing flag means online access is not required.
     */
    public boolean onlineAccessRequired() {
        
        //load enforcement attributes
        load();

        //this should never happen but return true so online checks
        //are always enabled.
        if (jsonAccountInfo == null)
            return true;

        boolean requireOnlineAccess = false;
        if (group != null) {
            requireOnlineAccess = group.optBoolean("onlineAccessOnly");
        }
        else {
            jsonAccountInfo = LoginLogic.getSession().getAccountSummary();
            if (jsonAccountInfo != null) {
                JSONObject enforcements = jsonAccountInfo.optJSONObject("enforcements");
                if (enforcements != null)
                    requireOnlineAccess = enforcements.optBoolean("restrict_offline_access");
            }
        }
        
        return requireOnlineAccess;
    }

	/**
	 * Returns true unless restrictAllSharing or restrict_sharing_all is set, using the same
	 * group-then-enforcements lookup as onlineAccessRequired.
	 */
	public boolean ShareWithAnyone() {

		//load enforcement attributes
		load();

		//this should never happen; sharing is allowed by default.
		if (jsonAccountInfo == null)
			return true;

		boolean restrictAllSharing = false;
		if (group != null) {
			restrictAllSharing = group.optBoolean("restrictAllSharing");
		}
		else {
			jsonAccountInfo = LoginLogic.getSession().getAccountSummary();
			if (jsonAccountInfo != null) {
				JSONObject enforcements = jsonAccountInfo.optJSONObject("enforcements");
				if (enforcements != null)
					restrictAllSharing = enforcements.optBoolean("restrict_sharing_all");
			}
		}
		
		return !restrictAllSharing;
	}

	/**
	 * Only the group setting is checked; with no group object, uploads are allowed.
	 */
	public boolean fileUploadAllowed() {

		//load enforcement attributes
		load();

		//this should never happen; uploads are allowed by default.
		if (jsonAccountInfo == null)
			return true;

		boolean restrictFiles = false;
		if (group != null) {
			restrictFiles = group.optBoolean("restrictFiles");
		}
		return !restrictFiles;
	}
}
