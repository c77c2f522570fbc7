/*
 * Wraps a KeeperRecordDTO and fills it lazily from a KeeperRecordDAO: most getters call
 * load(false) first, so the database is queried once per record until reload() forces another
 * read. Static helpers filter a record list by search words and sort it with a comparator picked
 * by one of the ORDER_BY constants. compareTo, equals and hashCode identify records by server id,
 * falling back to the local id. Attachments are tracked in two JSON objects: udata holds
 * "file_ids" and extra holds "files" entries. getAttachments returns the extra entries whose id is
 * also listed in udata, createUdataFileIds rebuilds udata from extra, and removeAttachment deletes
 * an id from both.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.keeperdesktop.classes.FolderTitleComparator;
import com.peldenia.keeperdesktop.classes.PasswordDateComparator;
import com.peldenia.keeperdesktop.classes.SortDirection;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.EncryptedFile;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * compareTo looks only at ids, so equals treats two records with the same server id as equal even
 * when their titles or secrets differ.
 */
public class KeeperRecord implements Comparable<KeeperRecord> {

    //sorting options
    public static final int UNORDERED = -1;
    /**
     * Passed to sort and isGreater to choose a comparator; UNORDERED and any other unlisted value
     * select none, and the list is then left as it is.
     */
    public static final int ORDER_BY_TITLE_ASC = 0;
    public static final int ORDER_BY_TITLE_DESC = 1;
    public static final int ORDER_BY_DATE_ASC = 2;
    public static final int ORDER_BY_DATE_DESC = 3;
    public static final int ORDER_BY_FOLDER = 4;

    public static final int SERVER_DATA_VERSION = 2;

    //record key types
    public static final int KEY_TYPE_NONE = 0;
    public static final int KEY_TYPE_DATA = 1;
    public static final int KEY_TYPE_PUBLIC = 2;

    /**
     * Created by the constructor holding only the id; dao.load fills in the remaining fields.
     */
    private KeeperRecordDTO password = null;
    /**
     * May be null, in which case load never runs and getters return whatever the DTO already
     * holds.
     */
    private KeeperRecordDAO dao = null;

    // Tracks if actual data for this model has been loaded from the db
    private boolean isLoaded = false;

    // Tracks if the model has changed locally and it needs to be sent to the server
    private boolean serverUpdateNeeded = true;

    protected KeeperRecordDTO getKeeperRecordDTO() {
        return password;
    }

    protected void setKeeperRecordDTO(KeeperRecordDTO password) {
        this.password = password;
    }

    /**
     * Constructor
     *
     * @param id  ID of the password record
     * @param dao DAO that will be used to query operations with the database
     */
    public KeeperRecord(int id, KeeperRecordDAO dao) {
        super();
        this.password = new KeeperRecordDTO(id);
        this.dao = dao;
    }

    public void setKeeperRecordDAO(KeeperRecordDAO dao) {
        this.dao = dao;
    }

    public KeeperRecordDAO getDao() {
        return dao;
    }


    /**
     * Get a list of KeeperRecord objects filtered by the specified string.
     * Matching if title, secret1, secret2, notes, link, custom fields or folder contains string.
     *
     * @param passwords    the password list to filter
     * @param searchString String to find matching passwords
     * @return A list of KeeperRecord objects that contain the search string.
     */
    public static List<KeeperRecord> filter(List<KeeperRecord> passwords, String searchString) {
        // A blank search returns the same list instance rather than a copy, so changes to the
        // result also change the input.
        if (StringUtil.isBlank(searchString)) {
            return passwords;
        }

        //split string by space
        String[] searchStrings = searchString.toLowerCase().split("\\s+");
        ArrayList<KeeperRecord> filteredList = new ArrayList<KeeperRecord>();

        // Matching records keep their input order.
        for (KeeperRecord p : passwords) {
            if (KeeperRecord.matchFilter(p, searchStrings)) {
                filteredList.add(p);
            }
        }

        return filteredList;
    }


    /**
     * Check if record p matches the search criteria.
     *
     * @param p             the record to check
     * @param searchStrings lower-case search words
     * @return true if all search strings match.
     */
    public static boolean matchFilter(final KeeperRecord p, String[] searchStrings) {
        // A record matches only if every word is found in at least one field. For example, "bank
        // 2020" matches a record with "Bank" in its title and "2020" in its notes. Each getter
        // call may trigger load(false), so filtering unloaded records reads them from the
        // database.
        for (String searchString : searchStrings) {
            //check if title, secret1, secret2, notes, link, custom fields or folder contain the search string
            if (searchString.length() > 0 && !p.getTitle().toLowerCase().contains(searchString)
                    && !p.getSecret1().toLowerCase().contains(searchString)
                    && !p.getSecret2().toLowerCase().contains(searchString)
                    && !p.getNotes().toLowerCase().contains(searchString)
                    && !p.getLink().toLowerCase().contains(searchString)
                    && !p.customFieldsContain(searchString)
                    && !p.getFolder().toLowerCase().contains(searchString)) {
                //search word was not included in any of the fields.
                return false;
            }
        }

        // An empty word array reaches this line directly, so it matches every record.
        return true;
    }


    /**
     * Sort the list of passwords using the specified logic.
     * Use the defined constants for ordering.
     *
     * @param passwords List of passwords
     * @param orderBy   Constant defining the sorting rules
     */
    public static void sort(List<KeeperRecord> passwords, final int orderBy) {
        if (passwords == null || passwords.isEmpty()) {
            return;
        }

        Comparator<KeeperRecord> comparator = null;

        // Collections.sort sorts the caller's list in place and is stable, so records that compare
        // as equal keep their relative order.
        switch (orderBy) {
            case ORDER_BY_DATE_ASC:
                comparator = new PasswordDateComparator(SortDirection.DESCENDING);
                break;

            case ORDER_BY_DATE_DESC:
                comparator = new PasswordDateComparator(SortDirection.ASCENDING);
                break;

            case ORDER_BY_TITLE_ASC:
                comparator = new PasswordTitleComparator(SortDirection.ASCENDING);
                break;

            case ORDER_BY_TITLE_DESC:
                comparator = new PasswordTitleComparator(SortDirection.DESCENDING);
                break;

            case ORDER_BY_FOLDER:
                comparator = new FolderTitleComparator();
                break;
        }

        if (comparator != null) {
            Collections.sort(passwords, comparator);
        }
    }

    /**
     * Check if this password is greater then otherPassword depending on the order specified.
     * If orderBy is set to "UNORDERED" then the comparison will always be false.
     *
     * @param orderBy       Constant defining the sorting rules
     * @param otherPassword the record to compare with
     * @return True if this password is greater than otherPassword as defined by orderBy
     */
    public boolean isGreater(final int orderBy, KeeperRecord otherPassword) {

        // Uses the same constant-to-comparator mapping as sort, so a position chosen with
        // isGreater agrees with the order that sort produces.
        Comparator<KeeperRecord> comparator = null;

        switch (orderBy) {
            case ORDER_BY_DATE_ASC:
                comparator = new PasswordDateComparator(SortDirection.DESCENDING);
                break;

            case ORDER_BY_DATE_DESC:
                comparator = new PasswordDateComparator(SortDirection.ASCENDING);
                break;

            case ORDER_BY_TITLE_ASC:
                comparator = new PasswordTitleComparator(SortDirection.ASCENDING);
                break;

            case ORDER_BY_TITLE_DESC:
                comparator = new PasswordTitleComparator(SortDirection.DESCENDING);
                break;

            case ORDER_BY_FOLDER:
                comparator = new FolderTitleComparator();
                break;
        }

        if (comparator != null) {
            // The test is strict, so records that the comparator ranks as equal return false.
            return (comparator.compare(this, otherPassword) >0);
        }

        return false;
    }

    /**
     * Load the password if it has not already been loaded.
     * @param loadIfLoaded - if true load even if it has already been loaded
     */
    private void load(boolean loadIfLoaded){
        // isLoaded takes the value returned by dao.load, so a load that returns false is tried
        // again on the next getter call.
        if(dao != null && (!isLoaded() || loadIfLoaded)){
             isLoaded = dao.load(password);
        }
    }
    
    /**
     * Reload this password's data.
     */
    public void reload(){
        // Forces a fresh read even when the record is already loaded; fields changed by setters
        // but not saved are overwritten by the database values.
        load(true);
    }
    
    public void setServerUpdateNeeded(boolean serverUpdateNeeded) {
        this.serverUpdateNeeded = serverUpdateNeeded;
    }


    /**
     * Make a new record key and set the last used time to now.
     */
    public void makeRecordKey() {
        // The key and its last-used time are set together, so a new key always carries a current
        // timestamp.
        setRecordKey(BCEncryptionUtil.generateKey());
        // getTime() is a long, so dividing by 1000 is integer division and drops the milliseconds
        // before the result is widened to double; 1,234,567 ms gives 1234.0.
        double seconds = (new Date().getTime()) / 1000;
        setLastUsed(seconds);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without calling compareTo.
        if (!(o instanceof KeeperRecord)) {
            return false;
        }
        return (compareTo((KeeperRecord) o) == 0);
    }

    @Override
    public int hashCode() {
        // Reads the title straight from the DTO, so hashing never triggers a database load.
        if(password == null){
            return 0;
        }
        
        if (password.getId() == 0) {
            return password.getTitle().hashCode();
        }
        
        return password.getId();
    }

    @Override
    public int compareTo(KeeperRecord compareObj) {
        //check instance is same
        if (this == compareObj) {
            return 0;
        }

        if (compareObj == null || compareObj.password == null) {
            return 1;
        }
        
        if (password == null){
            return -1;
        }

        // When neither record has a server id, they are ordered by local id; ids 5 and 3 give 2. A
        // local id of 0 on the other record always gives 1.
        if (password.getServerId() == 0 && compareObj.getServerId() == 0) {
            if(compareObj.getId() == 0) return 1;
            
            return password.getId() - compareObj.getId();
        }

        // Otherwise the difference of the server ids decides; 10 against 7 gives 3, and 0 against
        // 7 gives -7.
        return password.getServerId() - compareObj.getServerId();
    }

    public boolean customFieldsContain(String searchString) {
        return password.customFieldsContain(searchString);
    }

    public List<EncryptedFile> getAttachments(KeeperSession session) {
        // Loading first ensures extra and udata hold the database contents before they are read.
        load(false);
        List<EncryptedFile> results = new ArrayList<EncryptedFile>();
        HashSet<String> fileIds = this.getUdataFileIds();
        // Only files listed in both extra and udata are returned. Udata ids with no matching extra
        // entry are ignored. An exception stops the loop, is logged, and the files collected so
        // far are still returned.
        try {
            JSONArray files = this.getExtra().optJSONArray("files");
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    EncryptedFile ef = new EncryptedFile(file, session);
                    if (fileIds.contains(ef.getFileId())) {
                        results.add(ef);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(KeeperRecord.class, "error processing files: ", e);
        }

        return results;
    }

    public boolean hasAttachments() {
        // Does not call load, so the result reflects only the udata currently held; a null udata
        // gives false.
        JSONArray udataFiles = this.getUdata() == null ? null : this.getUdata().optJSONArray("file_ids");
        return ((udataFiles != null) && udataFiles.length() > 0);
    }

    public void removeAttachment(EncryptedFile file) {
        file.removeLocally();
        JSONArray udataFileIds = password.getUdata().optJSONArray("file_ids");
        if (udataFileIds != null) {
            // The index advances only when nothing is removed, because remove shifts later entries
            // down. For ["a","a","b"] and file "a", index 0 is removed twice and "b" remains, so
            // every duplicate is removed.
            for (int i = 0; i < udataFileIds.length(); ) {
                if (file.getFileId().equals(udataFileIds.optString(i))) {
                    udataFileIds.remove(i);
                } else {
                    i++;
                }
            }
        }

        JSONArray extraFiles = password.getExtra().optJSONArray("files");
        if (extraFiles != null) {
            for (int i = 0; i < extraFiles.length(); ) {
                // Extra entries are JSON objects matched on their "id" key, unlike udata, which
                // holds plain id strings.
                if (file.getFileId().equals(extraFiles.optJSONObject(i).optString("id"))) {
                    extraFiles.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Duplicate ids collapse into one. On an exception the error is logged and the ids gathered so
     * far are returned.
     */
    private HashSet<String> getUdataFileIds() {
        HashSet<String> fileIds = new HashSet<String>();
        try {
            JSONArray files = this.getUdata().optJSONArray("file_ids");
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    fileIds.add(files.getString(i));
                }
            }
        } catch (Exception e) {
            Logger.log(KeeperRecord.class, e);
        }

        return fileIds;
    }

    /**
     * Copy file and thumbnail ids from "extra" to "udata".
     */
    public boolean createUdataFileIds() {
        // The array is built from scratch and replaces any existing "file_ids", so stale ids are
        // dropped. Each file id is followed by its thumbnail ids, and blank ids are skipped. For
        // example, extra files [{id:"f1", thumbs:[{id:"t1"}]}] produce ["f1","t1"].
        boolean result = false;
        JSONArray udataFileIds = new JSONArray();
        try {
            JSONArray files = password.getExtra().optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                String id = file.optString("id");
                if (!StringUtil.isBlank(id)) {
                    udataFileIds.put(id);
                }
                JSONArray thumbs = file.optJSONArray("thumbs");
                if (thumbs != null) {
                    for (int t = 0; t < thumbs.length(); t++) {
                        JSONObject thumb = thumbs.optJSONObject(t);
                        if (thumb != null) {
                            String thumbId = thumb.optString("id");
                            if (!StringUtil.isBlank(thumbId)) {
                                udataFileIds.put(thumbId);
                            }
                        }
                    }
                }
            }
            // Extra with no "files" array still writes an empty file_ids array and returns true;
            // false is returned only when a JSONException is caught.
            password.getUdata().put("file_ids", udataFileIds);
            result = true;
        } catch (JSONException e) {
            Logger.log(KeeperRecord.class, e);
        }
        return result;
    }

    @Override
    public String toString() {
        // Reads the DTO directly, so a record that has not been loaded shows whatever title it
        // currently holds.
        return password.getTitle();
    }

    public boolean isEqualToPassword(KeeperRecord otherPassword) {
        if (otherPassword == null) {
            return false;
        }

        // The field-by-field comparison is done by the DTO, unlike equals, which compares only
        // ids.
        return password.isEqualToPassword(otherPassword.getKeeperRecordDTO());
    }

    // GETTERS AND SETTERS

    public void setId(int id) {
        // Setters only change the DTO in memory; they neither save to the database nor change
        // serverUpdateNeeded.
        password.setId(id);
    }

    /**
     * Ids are read without calling load, since the constructor already sets the local id.
     */
    public int getId() {
        return password.getId();
    }

    public int getServerId(){
        return password.getServerId();
    }

    public void setServerId(int serverId){
        password.setServerId(serverId);
    }

    public String getTitle() {
        // The first call on a record that is not yet loaded reads all its fields from the DAO.
        load(false);
        return password.getTitle();
    }

    public void setTitle(String title) {
        password.setTitle(title);
    }

    public String getSecret1() {
        load(false);
        return password.getSecret1();
    }

    public void setSecret1(String secret1) {
        password.setSecret1(secret1);
    }

    public String getSecret2() {
        load(false);
        return password.getSecret2();
    }

    public void setSecret2(String secret2) {
        password.setSecret2(secret2);
    }

    public String getNotes() {
        load(false);
        return password.getNotes();
    }

    public void setNotes(String notes) {
        password.setNotes(notes);
    }

    /**
     * Stored in seconds since the epoch, as written by makeRecordKey.
     */
    public double getLastUsed() {
        load(false);
        return password.getLastUsed();
    }

    public void setLastUsed(double lastUsed) {
        password.setLastUsed(lastUsed);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Setting true stops the next getter from reading the database and is used when the DTO was
     * filled by other means; setting false makes the next getter reload.
     */
    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public String getFolder() {
        load(false);
        return password.getFolder();
    }

    public void setFolder(String folder) {
        password.setFolder(folder);
    }

    public boolean isMarkedForDelete() {
        load(false);
        return password.isMarkedForDelete();
    }

    /**
     * Both spellings write the same flag in the DTO.
     */
    public void setMarkedForeDelete(boolean delete) {
        password.setMarkedForDelete(delete);
    }
    
    public void setMarkedForDelete(boolean delete){
        setMarkedForeDelete(delete);
    }

    public String getLink() {
        load(false);
        return password.getLink();
    }

    public void setLink(String link) {
        password.setLink(link);
    }

    public JSONArray getCustomFields() {
        load(false);
        return password.getCustomFields();
    }

    public void setCustomFields(JSONArray fields) {
        password.setCustomFields(fields);
    }

    public void setCustomFieldsFromJSONString(String fieldString){
        password.setCustomFieldsFromJSONString(fieldString);
    }

    public boolean isOwner() {
        load(false);
        return password.isOwner();
    }

    public void setOwner(boolean owner) {
        password.setOwner(owner);
    }

    public boolean isEditable() {
        load(false);
        return password.isEditable();
    }

    public void setEditable(boolean editable) {
        password.setEditable(editable);
    }

    public boolean isShared() {
        load(false);
        return password.isShared();
    }

    public void setShared(boolean shared) {
        password.setShared(shared);
    }

    public byte[] getRecordKey() {
        load(false);
        return password.getRecordKey();
    }

    public void setRecordKey(byte[] recordKey) {
        password.setRecordKey(recordKey);
    }

    public boolean isServerUpdateNeeded() {
        return serverUpdateNeeded;
    }

    /**
     * Unlike most getters, udata and extra are returned without calling load.
     */
    public JSONObject getUdata(){
        return password.getUdata();
    }

    public void setUdata(JSONObject udata) {
        // A null udata is replaced by an object with an empty "file_ids" array, so later
        // optJSONArray("file_ids") calls find an array. If a JSONException is caught, it is logged
        // and udata is left unchanged.
        if(udata == null){
            try {
                password.setUdata(new JSONObject().put("file_ids", new JSONArray()));
            } catch (JSONException e) {
                Logger.log(KeeperRecord.class, e);
            }
        }else{
            password.setUdata(udata);
        }
    }
    
    public JSONObject getExtra(){
        return password.getExtra();
    }
    
    public void setExtra(JSONObject extra){
        // A null extra is replaced by an empty object, so getExtra().optJSONArray calls have an
        // object to read from.
        if(extra == null){
            password.setExtra(new JSONObject());
        }else{
            password.setExtra(extra);
        }
    }
    
    public void setServerVersion(String v){
        password.setServerVersion(v);
    }

    public String getServerVersion(){
        return password.getServerVersion();
    }

}
