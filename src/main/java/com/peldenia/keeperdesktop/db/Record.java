/*
 * Wraps a record's decrypted JSON data as typed getters and setters for title, folder, login,
 * password, link, notes and custom fields, and reads attachment entries from its extra JSON.
 * Setters log a JSONException instead of throwing it. The class also searches custom fields,
 * compares itself with another record under a chosen sort order, and removes attachments both
 * locally and from the files list.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.classes.SortDirection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.dto.RecordDTO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.EncryptedFile;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.Comparator;

public class Record extends RecordDTO {

    public static final int SERVER_DATA_VERSION = 2;
    public static final String CUSTOM_FIELDS = "custom";

    public Record() {
    }

    public Record(RecordUID uid, byte[] key, long revision, int version, boolean shared, long clientModifiedTime, JSONObject extra, JSONObject data) {
        super(uid, key, revision, version, shared, clientModifiedTime, extra, data);
    }

    public Record(JSONObject data) {
        super(data);
    }

    /**
     * When no custom key exists, this returns a fresh empty array that is not stored in data.
     * Changes to it are lost unless it is passed to setCustomFields.
     */
    public JSONArray getCustomFields() {
        if (!this.data.has(CUSTOM_FIELDS)) {
            return new JSONArray();
        }

        return data.optJSONArray(CUSTOM_FIELDS);
    }

    public void setCustomFields(JSONArray custom) {
        try {
            this.data.put(CUSTOM_FIELDS, custom);
        } catch (JSONException e) {
            Logger.log(Record.class, e);
        }
    }

    public String getTitle() {
        return this.data.optString("title");
    }

    public void setTitle(String title) {
        try {
            this.data.put("title", title);
        } catch (JSONException e) {
            Logger.log(Record.class, e);
        }
    }

    public void setFolder(String folder) {
        try {
            this.data.put("folder", folder);
        } catch (JSONException e) {
            Logger.log(Record.class, e);
        }
    }

    public String getFolder() {
        return this.data.optString("folder");
    }

    /**
     * The login is kept under the data key secret1, and the password under secret2.
     */
    public String getLogin() {
        return this.data.optString("secret1");
    }

    public void setLogin(String login) {
        try {
            this.data.put("secret1", login);
        } catch (JSONException e) {
            Logger.log(Record.class, e);
        }
    }

    public String getPassword() {
        return this.data.optString("secret2");
    }

    public void setPassword(String password) {
        try {
            this.data.put("secret2", password);
        } catch (JSONException e) {
            Logger.log(Record.class, e);
        }
    }

    public String getLink() {
        return this.data.optString("link");
    }

    public void setLink(String link) {
        try {
            this.data.put("link", link);
        } catch (JSONException e) {
            Logger.log(Record.class, e);
        }
    }

    public String getNotes() {
        return this.data.optString("notes");
    }

    public void setNotes(String notes) {
        try {
            this.data.put("notes", notes);
        } catch (JSONException e) {
            Logger.log(Record.class, e);
        }
    }

    /**
     * Matches field names, and the values of fields whose type is text, against searchString by
     * substring. Only the field text is lowercased, so a case-insensitive match needs a lowercase
     * searchString.
     */
    public boolean customFieldsContain(String searchString) {
        if (this.getData().optJSONArray("custom") == null) {
            return false;
        }

        int count = this.getData().optJSONArray("custom").length();
        for (int i = 0; i < count; i++) {

            JSONObject obj = this.getData().optJSONArray("custom").optJSONObject(i);
            if (obj.optString("name", "").toLowerCase().contains(searchString)) {
                return true;
            }

            if ("text".equals(obj.optString("type"))) {
                if (obj.optString("value").toLowerCase().contains(searchString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when this record sorts after the other under the chosen order. An order with no case
     * here leaves the comparator null and gives false.
     */
    public boolean isGreater(RecordUtil.SortOrder orderBy, Record other) {
        Comparator<Record> rc = null;
        switch (orderBy) {
            case ORDER_BY_TITLE_ASC:
                rc = new RecordTitleComparator(SortDirection.ASCENDING);
                break;
            case ORDER_BY_TITLE_DESC:
                rc = new RecordTitleComparator(SortDirection.DESCENDING);
                break;
            case ORDER_BY_DATE_DESC:
                // The DESC order builds an ASCENDING date comparator, and RecordDateComparator
                // negates the result for ASCENDING. As a result, this record is greater when its
                // modified time is earlier.
                rc = new RecordDateComparator(SortDirection.ASCENDING);
                break;
            case ORDER_BY_DATE_ASC:
                rc = new RecordDateComparator(SortDirection.DESCENDING);
                break;
            case ORDER_BY_FOLDER:
                rc = new FolderRecordTitleComparator();
                break;
        }

        if (rc != null) {
            return rc.compare(this, other) > 0;
        }
        return false;
    }

    /**
     * False when the extra JSON has no files array or that array is empty.
     */
    public boolean hasAttachments() {
        final JSONArray files = this.extra.optJSONArray("files");
        return files != null && files.length() > 0;
    }

    /**
     * Deletes the local copy first, then removes every entry whose id equals the file's id. The
     * index advances only when nothing was removed, because a removal shifts the next entry into
     * the same slot.
     */
    public void removeAttachment(EncryptedFile doomedFile) {
        doomedFile.removeLocally();
        final JSONArray files = this.extra.optJSONArray("files");
        if (files != null) {
            int i = 0;
            while (i < files.length()) {
                final String fileIdFromServer = files.optJSONObject(i).optString("id");
                if (doomedFile.getFileId().equals(fileIdFromServer)) {
                    files.remove(i);
                } else {
                    i++;
                }
                // Once the list is empty, the files key is dropped so hasAttachments reads false,
                // and the loop condition then ends the loop.
                if (files.length() == 0) this.extra.remove("files");
            }
        }
    }

}
