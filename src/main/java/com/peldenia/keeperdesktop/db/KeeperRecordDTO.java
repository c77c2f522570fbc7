/*
 * Holds one record's fields as a plain data object: text fields, JSON custom fields, a udata
 * object seeded with an empty "file_ids" array, and key material. The text getters pass stored
 * values through StringUtil.nullToEmpty even though setters may store null, and isEqualToPassword
 * and matchesButModified call equalsIgnoreCase on those getter results. isEqualToPassword compares
 * content across the text and JSON fields, matchesButModified compares only title and folder, and
 * customFieldsContain searches custom field names and text values.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeeperRecordDTO {
	private int id;
	private String title;
	/**
	 * These start as empty strings, but the setters can still store null.
	 */
	private String secret1="", secret2="", notes="", folder="";
    private double lastUsed;
	private boolean markedForDelete = false;
	private String link ="";
	private int serverId;
	/**
	 * Starts empty, and setCustomFields swaps null for a new empty array, so the shown code never
	 * leaves it null.
	 */
	private JSONArray customFields = new JSONArray();
    private boolean owner=true;
	private boolean editable=true;
    private boolean isShared;
	private String encryptedRecordKey;
	/**
	 * Defaults to a zero-length array rather than null, unlike encryptedRecordKey and
	 * serverVersion, which start null.
	 */
	private byte[] recordKey = new byte[0];
	private JSONObject udata = new JSONObject();
	private JSONObject extra = new JSONObject();
    private String serverVersion;


    public KeeperRecordDTO(int lid) {
		setId(lid);
		initializeUData();
	}
	public KeeperRecordDTO() {
		initializeUData();
	}
	/**
	 * Runs from both constructors, so udata starts as {"file_ids":[]}. This matters because
	 * isEqualToPassword compares udata by its JSON text.
	 */
	private void initializeUData() {
		try {
			udata.put("file_ids",new JSONArray());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public String getCustomFieldsAsJSONString(){
		return customFields.toString();
	}

    /**
     * A JSONException is rethrown as a RuntimeException without its cause. Any other exception
     * from parsing leaves the record with an empty custom field array.
     */
    public void setCustomFieldsFromJSONString(String jsonString) {
        JSONArray jsonArr;
        try {
            jsonArr = new JSONArray(jsonString);
            setCustomFields(jsonArr);
        }catch (JSONException e) {
            throw new RuntimeException("Error parsing JSON");
        }catch(Exception e){
            //ignore - invalid json
            setCustomFields(null);
        }
    }

	/**
	 * Text fields other than secret2 compare ignoring case; custom fields, extra and udata must match as exact JSON
	 * text, so key order matters.
	 */
	public boolean isEqualToPassword(KeeperRecordDTO pw2) {
		if(pw2 == null) return false;
		if(!pw2.getTitle().equalsIgnoreCase(getTitle())) return false;
		if(!pw2.getSecret1().equalsIgnoreCase(getSecret1())) return false;
		if(!pw2.getSecret2().equals(getSecret2())) return false;
		if(!pw2.getNotes().equalsIgnoreCase(getNotes())) return false;
		if(!pw2.getFolder().equalsIgnoreCase(getFolder())) return false;
		// getLink returns the raw field, which may be null, so both sides are wrapped here, unlike
		// the other text fields.
		if(!StringUtil.nullToEmpty(pw2.getLink()).equalsIgnoreCase(StringUtil.nullToEmpty(getLink()))) return false;
		if(!pw2.getCustomFieldsAsJSONString().equals(getCustomFieldsAsJSONString())) return false;
		if(!pw2.getExtra().toString().equals(getExtra().toString())) return false;
        if(!pw2.getUdata().toString().equals(getUdata().toString())) return false;
		//added checks for pw with id
		if(pw2.getServerId() != 0 && getServerId() != 0) {
			if(pw2.getServerId() != getServerId()) return false;
		}

		return true;
	}
    // search the custom fields for matching text
    // return false if none match
    public boolean customFieldsContain(String searchLower){
        if(customFields == null) return false;
        int n = customFields.length();
        for(int i = 0; i < n; ++i){
            JSONObject o = customFields.optJSONObject(i);
            // check name
            if(o.optString("name", "").toLowerCase().contains(searchLower)) return true;
            // if text field keys match, check those
            if("text".equals(o.optString("type"))){
                if(o.optString("value").toLowerCase().contains(searchLower)) return true;
            }
        }
        return false;
    }
	// return true if title and folder match
	public boolean matchesButModified(KeeperRecordDTO pw2) {
		if(pw2 == null) return false;
		// A blank incoming title never matches, so two untitled records in the same folder are not
		// paired.
		if(StringUtil.isBlank(pw2.getTitle())) return false;
		if(!pw2.getTitle().equalsIgnoreCase(getTitle())) return false;
		if(!pw2.getFolder().equalsIgnoreCase(getFolder())) return false;
		return true;
	}
	public String getTitle() {
		return StringUtil.nullToEmpty(title);
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSecret1() {
		return StringUtil.nullToEmpty(secret1);
	}
	public void setSecret1(String secret1) {
		this.secret1 = secret1;
	}
	public String getSecret2() {
		return StringUtil.nullToEmpty(secret2);
	}
	public void setSecret2(String secret2) {
		this.secret2 = secret2;
	}
	public String getNotes() {
		return StringUtil.nullToEmpty(notes);
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
    public double getLastUsed() {
        return lastUsed;
    }
    public void setLastUsed(double lastUsed) {
        this.lastUsed = lastUsed;
    }
	public String getFolder() {
		return StringUtil.nullToEmpty(folder);
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public boolean isMarkedForDelete() {
		return markedForDelete;
	}
	public void setMarkedForDelete(boolean markedForDelete) {
		this.markedForDelete = markedForDelete;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Unlike the other text getters, this returns the field as stored, which setLink can make
	 * null.
	 */
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public int getServerId() {
		return serverId;
	}
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	public JSONArray getCustomFields() {
		return customFields;
	}
	/**
	 * Null is replaced with a fresh empty array. A non-null array is kept by reference, so later
	 * changes to it show in this record.
	 */
	public void setCustomFields(JSONArray customFields) {
		if(customFields == null) customFields = new JSONArray();
		this.customFields = customFields;
	}

	public boolean isEditable() {
		return this.editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isShared() {
        return isShared;
    }
	public void setShared(boolean isShared) {
        this.isShared = isShared;
    }

    public String getEncryptedRecordKey() {
		return encryptedRecordKey;
	}

	public void setEncryptedRecordKey(String encryptedRecordKey) {
		this.encryptedRecordKey = encryptedRecordKey;
	}

	/**
	 * Returns the stored array itself rather than a copy.
	 */
	public byte[] getRecordKey() {
		return recordKey;
	}

	public void setRecordKey(byte[] recordKey) {
		this.recordKey = recordKey;
	}
    public boolean isOwner() {
        return owner;
    }
    public void setOwner(boolean owner) {
        this.owner = owner;
    }
	public JSONObject getUdata() {
		return udata;
	}

	public void setUdata(JSONObject udata) {
		this.udata = udata;
	}

	public JSONObject getExtra() {
		return extra;
	}

	public void setExtra(JSONObject extra) {
		this.extra = extra;
	}

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String version) {
        this.serverVersion = version;
    }
}
