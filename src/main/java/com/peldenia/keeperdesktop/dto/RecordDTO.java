/*
 * Represents a record by its id, key, version, shared flag, revision, client modified time and two
 * JSON objects, extra and data. Every shorter constructor hands off, directly or through another,
 * to the full one. Along the way they fill in a fresh random id and key from BCEncryptionUtil,
 * version 2, not shared, and empty JSON objects as needed. The full constructor throws when the id
 * is null or blank, so every instance has a non-blank id. Only revision and client modified time
 * have setters; the other fields are final.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.encryption.BCEncryptionUtil;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.util.URLSafeBase64;

import org.jsoup.helper.StringUtil;

public class RecordDTO {

    protected final RecordUID recordUID;
    private final byte[] recordKey;
    private final int version;
    private final boolean shared;

    private long revision;
    protected long clientModifiedTime;

    protected final JSONObject extra;
    protected final JSONObject data;

    public RecordDTO() {
        // Builds a random id by encoding a fresh salt as URL-safe Base64 and pairs it with a new
        // key, revision -1 and the current time. It passes through the four-argument constructor,
        // so the result also has version 2, is not shared and has empty extra and data.
        this(new RecordUID(URLSafeBase64.encode(BCEncryptionUtil.generateSalt())), BCEncryptionUtil.generateKey(),
                -1L, System.currentTimeMillis());
    }

    public RecordDTO(JSONObject data){
        // Wraps the given data with a new random id and key, revision 0, version 2, not shared,
        // the current time and an empty extra object.
        this(new RecordUID(URLSafeBase64.encode(BCEncryptionUtil.generateSalt())), BCEncryptionUtil.generateKey(),
                0L, 2, false,
                System.currentTimeMillis(), new JSONObject(), data);
    }

    public RecordDTO(RecordUID recordUID, byte[] recordKey, long revision, long clientModifiedTime) {
        // Fills in version 2, not shared, and empty extra and data objects.
        this(recordUID, recordKey, revision, 2, false,
                clientModifiedTime, new JSONObject(), new JSONObject());
    }

    public RecordDTO(RecordUID recordUID, byte[] recordKey, long revision, int version, boolean isShared, long clientModifiedTime, JSONObject extra, JSONObject data) {
        // Pre-condition
        if (recordUID == null || StringUtil.isBlank(recordUID.get())) throw new IllegalStateException("recordUID is null or empty");

        // The key array and the JSON objects are stored as given, not copied, so later changes
        // made by the caller show up in this record.
        this.recordUID = recordUID;
        this.recordKey = recordKey;
        this.revision = revision;

        this.version = version;
        this.shared = isShared;
        this.clientModifiedTime = clientModifiedTime;

        this.extra = extra;
        this.data = data;
    }

    public RecordUID getRecordUID() {
        return recordUID;
    }

    public byte[] getRecordKey() {
        return recordKey;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public int getVersion() {
        return version;
    }

    public boolean isShared() {
        return shared;
    }

    public long getClientModifiedTime() {
        return clientModifiedTime;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public JSONObject getData() {
        return data;
    }

    public void setClientModifiedTime(long clientModifiedTime) {
        this.clientModifiedTime = clientModifiedTime;
    }

    @Override
    public String toString() {
        // Prints only the id, revision and modified time, leaving the key and the JSON contents
        // out.
        return recordUID + ", revision=" + revision + ", clientModifiedTime=" + clientModifiedTime;
    }
}
