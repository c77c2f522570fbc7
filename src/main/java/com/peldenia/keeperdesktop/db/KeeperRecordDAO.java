/*
 * Reads password records from the password table and turns each row into record objects,
 * decrypting stored bytes when the row's encrypted flag is 1. Both load and search choose a
 * decrypter per row from the cipher column: 3 uses the database's at-rest encrypter, 1 a legacy
 * encrypter keyed by the database password, and any other value a pass-through encrypter. load
 * fills one existing DTO by primary key. The public search variants build a SQL filter from flags
 * and collect matching rows into a TreeSet, retrying the query on SQL errors and, in silent mode,
 * swapping in placeholders for rows that fail.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.encryption.Encrypter;
import com.peldenia.encryption.LegacyEncrypter;
import com.peldenia.encryption.NoOpEncrypter;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

public class KeeperRecordDAO extends DAO {

    public KeeperRecordDAO(Database database) {
        super(database);
    }

    /**
     * Returns "" for null or zero-length bytes without calling the decrypter, so empty columns
     * become empty strings rather than errors.
     */
    private static String getUnencryptedString(Encrypter encrypt, byte[] ebytes) {
        String result = "";
        if (ebytes != null && ebytes.length != 0) {
            result = encrypt.decryptString(ebytes);
        }
        return result;
    }

    /**
     * Fills dto from the row whose pk equals dto's id; an id of 0 returns false without querying.
     * When no row matches, the result is still true and dto is left untouched, so false means only
     * that an exception was thrown.
     */
    public boolean load(KeeperRecordDTO dto) {
        if (dto.getId() == 0) {
            return false;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        boolean result = true;
        Encrypter le = null, xe = null;
        // Both encrypters are built before the query because the cipher column, read per row,
        // decides which one applies.
        le = new LegacyEncrypter(new String(database.getPassword()));
        xe = new NoOpEncrypter();

        try {
            ps = getConn().prepareStatement("SELECT pk,cipher,encrypted,title,secret1,secret2,notes,folder,custom,last_used,server_version,deleted,link,username,owner,editable,shared,server_id,record_key,udata,extra FROM password WHERE pk=?");
            ps.setInt(1, dto.getId());

            rs = ps.executeQuery();
            Encrypter enc;
            if (rs.next()) {
                int cipher = rs.getInt("cipher");
                int encf = rs.getInt("encrypted");
                // cipher only matters when encrypted is 1. For example, encrypted=1 with cipher=1
                // selects le, while encrypted=0 with any cipher selects xe, which getDTO then
                // ignores because it reads plain text columns directly.
                if (encf == 1) {
                    if (cipher == 3) {
                        enc = getAtRestEncrypter();
                    } else if (cipher == 1) {
                        enc = le;
                    } else {
                        enc = xe;
                    }
                } else {
                    enc = xe;
                }
                getDTO(dto, rs, enc);
            }
        } catch (Exception ex) {
            result = false;
            Logger.log(KeeperRecordDAO.class, "Exception loading password: ", ex);
        } finally {
            close(rs);
            close(ps);
        }
        if (!result) {
            Logger.log(KeeperRecordDAO.class, "Error loading record from database");
        }
        return result;
    }

    /**
     * Copies the current row into dto and expects rs to carry every column of load's query.
     * Encrypted rows decrypt each text column with enc and also set record key, udata and extra;
     * plain rows read text columns as strings, turning null into "", and leave those three fields
     * as they were.
     */
    private void getDTO(KeeperRecordDTO dto, ResultSet rs, Encrypter enc) throws SQLException {
        byte[] ebytes;
        dto.setLastUsed(rs.getDouble("last_used"));
        dto.setServerVersion(rs.getString("server_version"));
        dto.setMarkedForDelete(rs.getInt("deleted") == 1);
        dto.setShared(rs.getBoolean("shared"));
        dto.setServerId(rs.getInt("server_id"));
        dto.setId(rs.getInt("pk"));

        if (rs.getInt("encrypted") == 1) {
            byte[] bytes = rs.getBytes("title");
            dto.setTitle(getUnencryptedString(enc, bytes));

            bytes = rs.getBytes("secret1");
            dto.setSecret1(getUnencryptedString(enc, bytes));

            bytes = rs.getBytes("secret2");
            dto.setSecret2(getUnencryptedString(enc, bytes));

            bytes = rs.getBytes("notes");
            dto.setNotes(getUnencryptedString(enc, bytes));

            bytes = rs.getBytes("folder");
            dto.setFolder(getUnencryptedString(enc, bytes));

            bytes = rs.getBytes("link");
            dto.setLink(getUnencryptedString(enc, bytes));

            bytes = rs.getBytes("custom");
            // A null custom column passes null to the setter, while zero-length bytes go through
            // getUnencryptedString and become "".
            String jsonString = (bytes == null) ? null : getUnencryptedString(enc, bytes);
            dto.setCustomFieldsFromJSONString(jsonString);

            ebytes = rs.getBytes("record_key");
            dto.setRecordKey(ebytes == null ? null : enc.decrypt(ebytes));

            // For ciphers other than 3, ownership is derived: the record counts as owned when its
            // decrypted username is blank. Cipher 3 rows use the stored owner column instead.
            if (rs.getInt("cipher") != 3) {
                bytes = rs.getBytes("username");
                dto.setOwner(StringUtil.isBlank(getUnencryptedString(enc, bytes)));
            } else {
                dto.setOwner(rs.getBoolean("owner"));
            }
            // An owned record is editable whatever the editable column says.
            dto.setEditable(dto.isOwner() || rs.getBoolean("editable"));

            ebytes = rs.getBytes("udata");
            String s = (ebytes == null) ? null : getUnencryptedString(enc, ebytes);
            // udata is reset to an empty object first, so a blank or unparsable value leaves an
            // empty object rather than the DTO's earlier value; a parse error is logged, not
            // thrown.
            dto.setUdata(new JSONObject());
            if (!StringUtil.isBlank(s)) {
                try {
                    dto.setUdata(new JSONObject(s));
                } catch (JSONException me) {
                    Logger.log(KeeperRecordDAO.class, me);
                }
            }

            ebytes = rs.getBytes("extra");
            s = (ebytes == null) ? null : getUnencryptedString(enc, ebytes);
            dto.setExtra(new JSONObject());
            if (!StringUtil.isBlank(s)) {
                try {
                    dto.setExtra(new JSONObject(s));
                } catch (JSONException me) {
                    Logger.log(KeeperRecordDAO.class, me);
                }
            }
        } else {
            dto.setTitle(StringUtil.nullToEmpty(rs.getString("title")));
            dto.setSecret1(StringUtil.nullToEmpty(rs.getString("secret1")));
            dto.setSecret2(StringUtil.nullToEmpty(rs.getString("secret2")));
            dto.setNotes(StringUtil.nullToEmpty(rs.getString("notes")));
            dto.setFolder(StringUtil.nullToEmpty(rs.getString("folder")));
            dto.setLink(StringUtil.nullToEmpty(rs.getString("link")));
            dto.setCustomFieldsFromJSONString(StringUtil.nullToEmpty(rs.getString("custom")));
            dto.setOwner(rs.getBoolean("owner"));
            dto.setEditable(dto.isOwner() || rs.getBoolean("editable"));
        }

        // A blank title is only logged here, whereas search replaces it with a translated
        // placeholder.
        if (StringUtil.isBlank(dto.getTitle())) {
            Logger.log(KeeperRecordDAO.class, "Error title is blank: ", dto.getId());
        }

    }

    /**
     * These wrappers map onto search's flags: deletion=true keeps rows with deleted=1,
     * shared=false restricts to owner=1, and lastSync above 0 adds a last_used filter. All use the
     * full column list (minimal=false).
     */
    public Set<KeeperRecord> getOwnAndSharedWithDeletions() {
        return search(false, true, true, 0);
    }

    public Set<KeeperRecord> getOwnRecordsWithDeletions() {
        return getOwnRecordsWithDeletions(true);
    }

    public Set<KeeperRecord> getOwnRecordsWithDeletions(boolean silentFailure) {
        return search(false, true, false, 0, silentFailure);
    }

    public Set<KeeperRecord> getOwnAndSharedWithoutDeletions() {
        return search(false, false, true, 0);
    }

    /**
     * Selects rows with last_used greater than lastSync; a lastSync of 0 or less disables the time
     * filter, returning every record including deleted and shared ones.
     */
    public Set<KeeperRecord> getModifiedSinceSync(double lastSync) {
        return search(false, true, true, lastSync);
    }

    /**
     * Defaults silentFailure to true, so errors are logged rather than thrown.
     */
    private Set<KeeperRecord> search(boolean minimal, boolean deletion, boolean shared, double lastSync) {
        return search(minimal, deletion, shared, lastSync, true);
    }

    /**
     * silentFailure decides whether per-row and query failures are thrown as RuntimeException or
     * logged and swallowed. With minimal=true only ids, flags, dates and the title are read.
     */
    public Set<KeeperRecord> search(boolean minimal, boolean deletion, boolean shared, double lastSync, boolean silentFailure) {
        Set<KeeperRecord> passwords = new TreeSet<KeeperRecord>();

        StringBuffer sql = new StringBuffer();

        Logger.log(KeeperRecordDAO.class, "Search: " + minimal + ", " + deletion + ", " + shared + ", " + lastSync + ", " + silentFailure);

        if (minimal) {
            sql.append("SELECT pk,encrypted,cipher,title,last_used,server_version,deleted,server_id,shared FROM password");
        } else {
            sql.append("SELECT pk,encrypted,cipher,title,secret1,secret2,notes,folder,custom,last_used,server_version,record_key,deleted,link,username,owner,editable,shared,server_id,udata,extra FROM password");
        }
        // whereAdded decides whether the next clause starts with WHERE or AND. Example:
        // deletion=false, shared=false, lastSync=5 yields "... WHERE deleted=0 AND owner=1 AND
        // last_used > ?".
        boolean whereAdded = false;
        if (!deletion) {
            sql.append(" WHERE deleted=0");
            whereAdded = true;
        }
        if (!shared) {
            if (whereAdded) {
                sql.append(" AND owner=1");
            } else {
                sql.append(" WHERE owner=1");
                whereAdded = true;
            }
        }
        if (lastSync > 0) {
            if (whereAdded) {
                sql.append(" AND last_used > ?");
            } else {
                sql.append(" WHERE last_used > ?");
            }
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        // Only SQLExceptions that escape the per-row handler, such as from executeQuery or
        // rs.next, cause another attempt. Rows added before such a failure stay in passwords.
        int TRYAGAIN_MAX = 10;
        int tryagain_count = 0;
        try {
            ps = database.getConnection().prepareStatement(sql.toString());

            boolean tryagain = false;
            do {
                tryagain = false;

                try {
                    if (lastSync > 0) {
                        ps.setDouble(1, lastSync);
                    }

                    Logger.log(KeeperRecordDAO.class, sql.toString() + ", " + lastSync);


                    Encrypter le = null, xe = null;
                    le = new LegacyEncrypter(new String(database.getPassword()));
                    xe = new NoOpEncrypter();

                    // The result set from a failed earlier attempt is closed before the query is
                    // run again.
                    close(rs);
                    rs = ps.executeQuery();
                    Encrypter enc;
                    while (rs.next()) {
                        try {
                            KeeperRecord p = new KeeperRecord(0, this);
                            p.setLoaded(true);
                            p.setId(rs.getInt("pk"));
                            p.setLastUsed(rs.getDouble("last_used"));
                            p.setServerVersion(rs.getString("server_version"));
                            p.setMarkedForeDelete(rs.getInt("deleted") == 1);
                            p.setServerId(rs.getInt("server_id"));
                            p.setShared(rs.getBoolean("shared"));

                            // Same cipher choice as load, checked in a different order with the
                            // same outcome.
                            int encf = rs.getInt("encrypted");
                            int cipher = rs.getInt("cipher");
                            if (encf == 1) {
                                if (cipher == 1) {
                                    enc = le;
                                } else {
                                    if (cipher == 3) {
                                        enc = getAtRestEncrypter();
                                    } else {
                                        enc = xe;
                                    }
                                }
                            } else {
                                enc = xe;
                            }
                            // The title is decrypted in both minimal and full mode; unencrypted
                            // rows pass through xe unchanged.
                            p.setTitle(enc.decryptString(rs.getBytes("title")));

                            if (!minimal) {
                                byte[] ebytes = rs.getBytes("record_key");
                                // The record key is set only when the stored bytes are non-empty;
                                // otherwise the record keeps its default.
                                if (ebytes != null && ebytes.length > 0) {
                                    p.setRecordKey(enc.decrypt(ebytes));
                                }
                                // A failure decrypting one of these fields is ignored and leaves
                                // that field unset, so one bad column does not drop the whole
                                // record.
                                try {
                                    p.setSecret1(enc.decryptString(rs.getBytes("secret1")));
                                } catch (Exception ex) {
                                }
                                try {
                                    p.setSecret2(enc.decryptString(rs.getBytes("secret2")));
                                } catch (Exception ex) {
                                }
                                try {
                                    p.setLink(enc.decryptString(rs.getBytes("link")));
                                } catch (Exception ex) {
                                }
                                try {
                                    p.setNotes(enc.decryptString(rs.getBytes("notes")));
                                } catch (Exception ex) {
                                }
                                try {
                                    p.setFolder(enc.decryptString(rs.getBytes("folder")));
                                } catch (Exception ex) {
                                }
                                byte[] cbytes = rs.getBytes("custom");
                                // Null or empty custom bytes give null instead of decrypting.
                                String custom = (cbytes == null || cbytes.length == 0) ? null : enc.decryptString(cbytes);
                                p.setCustomFieldsFromJSONString(custom);

                                // Unlike load, the non-3 path checks the raw username column
                                // without decrypting it, and the owner column alone also grants
                                // ownership.
                                if (cipher != 3) {
                                    p.setOwner(rs.getBoolean("owner") || StringUtil.isBlank(rs.getString("username")));
                                    p.setEditable(p.isOwner() || rs.getBoolean("editable"));
                                } else {
                                    p.setOwner(rs.getBoolean("owner"));
                                    p.setEditable(rs.getBoolean("editable"));
                                }

                                // A JSON parse error here is not caught locally, so it falls to
                                // the per-row handler below and the row is treated as bad.
                                String s = enc.decryptString(rs.getBytes("udata"));
                                if (!StringUtil.isBlank(s)) {
                                    p.setUdata(new JSONObject(s));
                                }

                                s = enc.decryptString(rs.getBytes("extra"));
                                if (!StringUtil.isBlank(s)) {
                                    p.setExtra(new JSONObject(s));
                                }
                                p.setLoaded(true);
                            }
                            if (StringUtil.isBlank(p.getTitle())) {
                                Logger.log(KeeperRecordDAO.class, "title is blank: ", p.getId());
                                // Substituting translated text means every record returned has a
                                // non-blank title.
                                p.setTitle(Translation.get("Title_is_required"));
                            }
                            passwords.add(p);
                        } catch (Exception ex) {
                            // In non-silent mode the exception leaves the loop through the generic
                            // handler below, which rethrows RuntimeException unchanged. In silent
                            // mode the row is logged and, only when both ids read back as
                            // positive, replaced by a placeholder titled "Error"; otherwise it is
                            // dropped.
                            if (!silentFailure) {
                                throw new RuntimeException(ex);
                            }
                            int id = -1;
                            int serverId = -1;
                            try {
                                id = rs.getInt("pk");
                                serverId = rs.getInt("server_id");
                            } catch (Exception ex2) {
                            }
                            Logger.log(KeeperRecordDAO.class, "bad record: id = ", id, ", serverId = ", serverId, ", ", ex);
                            if (id > 0 && serverId > 0) {
                                KeeperRecord p = new KeeperRecord(0, this);
                                p.setId(id);
                                p.setServerId(serverId);
                                p.setTitle("Error");
                                passwords.add(p);
                            }
                        }
                    }
                } catch (SQLException sqlex) {
                    // Each retry waits 100 ms and ignores interruption. With TRYAGAIN_MAX = 10
                    // there are at most ten attempts; after the tenth failure the loop ends and
                    // whatever was collected is returned, with no exception even when
                    // silentFailure is false.
                    tryagain_count++;
                    tryagain = true;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {

                    }
                } catch (Exception ex) {
                    if (!silentFailure) {
                        throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
                    }
                }
            }
            while (tryagain && tryagain_count < TRYAGAIN_MAX);
            return passwords;
        } catch (SQLException e) {
            Logger.log(KeeperRecordDAO.class, "Exception in search: ", e);
            if (!silentFailure) {
                throw new RuntimeException(e);
            }
            return passwords;
        } finally {
            close(rs);
            close(ps);
        }
    }
}
