/*
 * Reads settings values from account-info JSON and falls back to a default when the JSON, its
 * parent object or the property is missing. The public getters pass a fixed parent name, property
 * and default to the typed readers. Those readers share getJsonValue for the lookup and throw when
 * a value is present but has the wrong type. Account info can come from a session or be parsed
 * from a string setting in the session's database.
 */
package com.peldenia.keeperdesktop.util;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

/**
 * Utility class to obtain account info attributes in a safe and consistent way
 * while providing default values if the property cannot be found.
 */
public class AccountInfoLookupUtil
{

	/**
	 * Defaults to false, so export stays allowed when the setting is absent.
	 */
	public static boolean isDisallowExport(KeeperSession session) {
		return getBooleanProperty(session.getAccountInfo(), "settings", "disallowExport", false);
	}

	public static boolean isDisallowExport(JSONObject accountInfoJson) {
		return getBooleanProperty(accountInfoJson, "settings", "disallowExport", false);
	}

	public static int getAutoBackupDays(KeeperSession session) {
		return getIntProperty(session.getAccountInfo(), "settings", "autoBackupDays", 1);
	}

	public static int getAutoBackupDays(JSONObject accountInfoJson) {
		return getIntProperty(accountInfoJson, "settings", "autoBackupDays", 1);
	}

	private static boolean getBooleanProperty(JSONObject accountInfoJson, String parentObjectName, String propertyName, boolean defaultValue) {
		Object result = getJsonValue(accountInfoJson, parentObjectName, propertyName);
		// Null covers a null JSON object, a missing parent object and a missing property alike,
		// and all three give the default.
		if (result == null) {
			return defaultValue;
		}
		// Only a real JSON boolean passes; a string such as "true" throws below instead of
		// returning the default.
		if (result instanceof Boolean) {
			return (Boolean) result;
		}
		else {
			// a default value was provided so this is not expected.
			throw new RuntimeException("Invalid data type returned for account info field '" + propertyName + "', " + result);
		}
	}

	private static int getIntProperty(JSONObject accountInfoJson, String parentObjectName, String propertyName, int defaultValue) {
		Object result = getJsonValue(accountInfoJson, parentObjectName, propertyName);
		if (result == null) {
			return defaultValue;
		}
		// Only values that org.json holds as Integer pass; a quoted "7" or a fractional 7.5 throws
		// below.
		if (result instanceof Integer) {
			return (Integer) result;
		}
		else {
			// a default value was provided so this is not expected.
			throw new RuntimeException("Invalid data type returned for account info field '" + propertyName + "', " + result);
		}
	}

	/**
	 * Each missing level gives null rather than an exception; a missing parent is logged, a
	 * missing property is not.
	 */
	private static Object getJsonValue(JSONObject accountInfoJson, String parentObjectName, String propertyName) {
		Object resultObj = null;
		if (accountInfoJson != null) {
			JSONObject parentObjectJson = accountInfoJson.optJSONObject(parentObjectName);
			if (parentObjectJson == null) {
				Logger.log(AccountInfoLookupUtil.class, "No '", parentObjectName, "' object found in account info");
			}
			else {
				resultObj = parentObjectJson.opt(propertyName);
			}
		}
		return resultObj;
	}

	/**
	 * Returns null when the setting is empty or is not valid JSON, and the typed getters turn that
	 * null into their defaults.
	 */
	public static JSONObject getAccountInfoFromDatabase(KeeperSession session) {
		JSONObject accountInfoJson = null;
		String jsonStr = session.getDatabase().getStringSetting("account_info_json");
		if (jsonStr == null || jsonStr.isEmpty()) {
			Logger.log(AccountInfoLookupUtil.class, "Account info not found in database");
		}
		else {
			try {
				accountInfoJson = new JSONObject(jsonStr);
			} catch (JSONException e) {
				Logger.log(AccountInfoLookupUtil.class, "Error creating account info JSONObject", e);
			}
		}
		return accountInfoJson;
	}

}
