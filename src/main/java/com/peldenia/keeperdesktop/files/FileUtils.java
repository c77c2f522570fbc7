/*
 * Static JSON and filename helpers for file records: extension extraction, and filtering of a
 * record's file and thumbnail entries against a list of ids.
 */
package com.peldenia.keeperdesktop.files;

import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class FileUtils {
	private FileUtils() {
		
	}

/**
 * Returns the text after the last dot only when that dot follows the last slash or backslash. So
 * "x/y.txt" gives "txt", "a.b/c" gives "", and "a." gives "". A null filename throws.
 */
public static String getFileExtension(String filename) {
	String ext = "";
	int i = filename.lastIndexOf('.');
	int p = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));

	if (i > p) {
	    ext = filename.substring(i+1);
	}
	return ext;
}

// Removes file and thumbnail entries from extra whose ids are not listed in uDataString's "file_ids".
public static void cleanFileIds(JSONObject uDataString,JSONObject extra) {
	// The collected ids are the ones kept. A null uDataString leaves the set empty, so every file
	// entry, and every thumbnail with a non-blank id, is removed.
	Set<String> badIdsSet=new HashSet<String>();
	if (uDataString != null) {
		// A map without "file_ids" makes optJSONArray return null and the loop add nothing.
		JSONArray invalidFileIds=uDataString.optJSONArray("file_ids");
		for (int i=0;invalidFileIds != null && i < invalidFileIds.length();i++) {
			badIdsSet.add(invalidFileIds.optString(i));
		}
	}
	JSONArray files=extra.optJSONArray("files");
	if (files != null) {
		int i=0;
		// The index advances only when nothing was removed, because remove shifts later entries
		// down one place. Non-object entries are skipped and kept.
		while (i < files.length()) {
			JSONObject file=files.optJSONObject(i);
			if (file != null) {
				if (badIdsSet.contains(file.optString("id")) == false) {
					files.remove(i);
				} else {
					i++;
				}
				// Thumbnails are filtered on this object whether or not its file entry was just
				// removed. Thumbnails with a blank id are kept.
				JSONArray thumbs=file.optJSONArray("thumbs");
				if (thumbs != null) {
					for (int ii=0;ii < thumbs.length(); ii++) {
						JSONObject thumb=thumbs.optJSONObject(ii);
						if (thumb != null) {
							String thumbId=thumb.optString("id");
							if (StringUtil.isBlank(thumbId) == false) {
								if (badIdsSet.contains(thumbId) == false) {
									thumbs.remove(ii);
									// Steps back so the entry shifted into position ii is checked
									// next.
									ii--;
								}
							}
						}
					}
				}
			} else {
				i++;
			}
		}
	}
}
}
