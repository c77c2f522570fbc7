/*
 * Converts custom-field JSON arrays, whose entries are objects with name, value and type, into
 * maps, name counts and a tab-separated string, and parses that string back. Only entries typed
 * "text" reach the value map and the string form. The parser rebuilds each name/value pair as a
 * text field through textFieldJson.
 */
package com.peldenia.keeperdesktop.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomFieldUtil {
	/**
	 * Counts each name in one array, so names [PIN, PIN, Note] give {PIN=2, Note=1}; an entry
	 * without a name throws, and the exception is rethrown unchecked.
	 */
	public static Map<String,Integer> getNameCountMap(JSONArray customFields) {
		try {
			Map<String,Integer> map = new HashMap<>();
			for (int i=0;i<customFields.length();i++) {
				JSONObject object = customFields.getJSONObject(i);
				String name = object.getString("name");
				Integer count = map.get(name);
				map.put(name, count == null ? 1 : count+1);
			}
			return map;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static Map<String,List<String>> getCustomFieldsAsMap(Record record) {
		Map<String,List<String>> map = new HashMap<>();
		try {
			JSONArray customFields = record.getCustomFields();
			if (customFields != null) {
				for (int i = 0; i < customFields.length(); i++) {
					JSONObject object = customFields.optJSONObject(i);
					// Non-object entries are removed from the array that getCustomFields returned;
					// i-- makes the element that slides into slot i be checked next instead of
					// skipped.
					if (object == null) {
						customFields.remove(i);
						i--;
					}
					else {
						String type = object.optString("type");
						if ("text".equals(type)) {
							String name = object.optString("name");
							String value = object.optString("value");
							// Duplicate names collect every value in order, so two "PIN" fields
							// give PIN=[first, second].
							List<String> list = map.get(name);
							if (list == null) {
								list = new ArrayList<>(1);
								map.put(name, list);
							}
							list.add(value);
						}
					}
				}
			}
		}
		catch (Exception e) {
			//no custom fields or they're malformed.  ignore
			Logger.log((Class)null, "Error reading custom fields", e);
		}
		return map;
	}

	/**
	 * Keeps the largest count any single record has for each name, not the sum: a record with two
	 * "PIN" fields and another with one give PIN=2. LinkedHashMap keeps names in first-seen order.
	 */
	public static Map<String,Integer> getCustomFieldNameCountMap(List<Record> passwords) {
		Map<String,Integer> nameMap = new LinkedHashMap<>();
		for (Record record: passwords) {
			JSONArray customFields = record.getCustomFields();
			if (customFields == null) {
				continue;
			}
			Map<String,Integer> nameCountMap = CustomFieldUtil.getNameCountMap(customFields);
			for (Map.Entry<String,Integer> mapEntry: nameCountMap.entrySet()) {
				String name = mapEntry.getKey();
				int localCount = mapEntry.getValue();
				Integer masterCount = nameMap.get(name);
				if (masterCount == null) {
					nameMap.put(name, localCount);
				}
				else if (localCount > masterCount) {
					nameMap.put(name, localCount);
				}
			}
		}
		return nameMap;
	}

	public static JSONObject textFieldJson(String name, String value) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", name);
			obj.put("value", value);
			obj.put("type", "text");
			return obj;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getCustomFieldsAsTabDelimitedString(JSONArray customFields) {
		StringBuilder name_value = new StringBuilder();
		for (int i = 0; customFields != null && i < customFields.length(); i++) {
			JSONObject field = customFields.optJSONObject(i);
			String type = field.optString("type", "");
			//only export text fields
			if (type.equals("text")) {
				//remove any tabs and escape newlines in the custom fields
				String name = field.optString("name", "");
				// Tabs are dropped and each newline becomes a backslash followed by n, so tabs act
				// only as separators and each record stays on one line.
				name = name.replaceAll("\t", "");
				name = name.replaceAll("\n", "\\\\n");
				String value = field.optString("value", "");
				value = value.replaceAll("\t", "");
				value = value.replaceAll("\n", "\\\\n");
				name_value.append(name).append('\t');
				name_value.append(value).append('\t');
			}
		}
		// Removes the single trailing tab left after the last value.
		if (name_value.length()>0) {
			name_value.deleteCharAt(name_value.length() - 1);
		}
		return name_value.toString();
	}

	public static JSONArray getCustomFieldsFromTabDelimitedString(String fieldString) {
		fieldString = fieldString.replaceAll("\\\\n", "\n");
		JSONArray fields = new JSONArray();
		// The -1 limit keeps trailing empty strings, so a final empty value still pairs with its
		// name; with an odd count, the loop bound i+1<length drops the lone last name.
		String[] splitString = fieldString.split("\t", -1);
		for (int i=0; i+1<splitString.length; i+=2) {
			String name = splitString[i];
			String value = splitString[i + 1];
			fields.put(CustomFieldUtil.textFieldJson(name, value));
		}
		return fields;
	}
}
