/*
 * Keeps one SQLite file per account in a data directory, and reads and writes named settings in
 * its setting table, with string and byte values optionally encrypted by a data key. Connections
 * are cached in a static map keyed by the normalized account id, so Database objects for the same
 * account share one JDBC connection, and closing any of them closes it for all. The expected order
 * is to construct, create the database or find it existing, then call databaseLogin, which
 * recovers the data key and fills the default settings; encrypted reads and writes need that key.
 * Static helpers copy files, purge old temporary .sql files and build SQL IN lists.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;

/**
 * The close(...) helpers for statements, prepared statements and result sets used throughout are
 * inherited from DatabaseUtil, since this class declares only the no-argument close().
 */
public class Database extends DatabaseUtil {

    public static final String DUPLICATE = "unique";
    /**
     * Setting-name constants are stored in the name column of the setting table, and the stored
     * name can differ from the constant's name, e.g. ACCOUNT_ID is stored as email_address and
     * SYNC_ID as sync_name, so queries depend on the string value.
     */
    public static final String HIDE_PASSWORDS = "hide_passwords";
    public static final String ENCRYPTION_PARAMS = "encryption_params";
    public static final String ACCOUNT_ID = "email_address";
    public static final String LAST_LOGIN = "last_login";
    public static final String SSO_LOGIN = "sso_login";
    public static final String SSO_ENABLED = "sso_enabled";
    public static final String SYNC_ID = "sync_name";
    public static final String FASTLOGIN = "fast_login_disabled";
    public static final String SELFDESTRUCT = "enable_self_destruct";
    public static final String FOLDERVIEW = "folderView";
    public static final String SHAREDFOLDERVIEW = "sharedFolderView";
    public static final String SHOWTOOLBAR = "show_toolbar";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String BARLOCATION = "bar_location";
    public static final String THEME = "theme";
    public static final String SECURITYQUESTION = "security_question";
    public static final String SECURITYANSWER = "security_answer";
    public static final String PROXY_ENABLED = "proxy_enabled";
    public static final String PROXY_PORT = "proxy_port";
    public static final String PROXY_HOST = "proxy_host";
    public static final String PROXY_USER = "proxy_user";
    public static final String PROXY_PASS = "proxy_pass";
    /**
     * Holds a count of seconds; with no stored row the defaults give 600.
     */
    public static final String LOGOUTTIMER = "timeout_secs";
    /**
     * X and Y hold the window position; their defaults are computed from the screen size in
     * createDefaultSettingsValues.
     */
    public static final String X = "X";
    public static final String Y = "Y";
    public static final String DEVICE_TOKEN_ENCRYPTION_PARAMS = "device_token_encryption_params";
    public static final String TERMSVERSION = "terms_version";
    public static final String PRIVACYVERSION = "privacy_version";

    public static final String SCALE = "scale";

    /**
     * createDatabase stores DATABASE_VERSION_TEXT under this name as plaintext, while
     * createGlobalDatabase stores the 10.1.0 value instead.
     */
    public static final String DATABASE_VERSION = "database_version";
    public static final String DATABASE_VERSION_TEXT = "10.3.0";

    public static final String DATABASE_VERSION_TEXT_10_1_0 = "10.1.0";
    public static final String DATABASE_VERSION_TEXT_10_2_0 = "10.2.0";
    public static final String DATABASE_VERSION_TEXT_10_3_0 = "10.3.0";

/**
 * Written by createDatabase as plaintext under DATA_VERSION, alongside the schema version.
 */
public static final String DATA_VERSION_TEXT = "10.6.0";

    public static final String DATA_VERSION_TEXT_10_2_0 = "10.2.0";
    public static final String DATA_VERSION_TEXT_10_6_0 = "10.6.0";
    public static final String DATA_VERSION = "data_version";

    public static final String TWO_FACTOR_CHANNEL = "two_factor_channel";
    public static final String ACCOUNT_INFO_JSON = "account_info_json";

    public static final String DONT_ASK_DOWNLOAD_EXTENSION = "dont_ask_download_extension";
    public static final String SET_USER_REPORT_PARAMETERS = "set_user_report_parameters";

    public static final String LAST_SYNC_REVISION = "last_sync_revision";
    public static final String PASSWORD_TABLE_CONVERTED = "password_table_converted";

    public static final String PIXEL_URL = "pixel_url";
    public static final String AUTODETECT_PROXY = "autodetect_proxy";


    /**
     * Lowercased and trimmed at construction; it is both the key of the shared connections map and
     * the base of the file name.
     */
    private final String accountId;
    /**
     * Rebuilt by setDataPath from the directory and file name; getConnection opens this URL.
     */
    private String connectionString;
    private byte[] oldMasterPasswordHash;
    /**
     * Null until databaseLogin succeeds; isLoggedIn tests it, and every encrypted setting read or
     * write builds its encrypter from it.
     */
    private byte[] dataKey;
    /**
     * The caller's array as passed to databaseLogin, handed back as the same reference by
     * getPassword.
     */
    private char[] password;
    private String dataPath;
    private String fileName;
    /**
     * This object's handle; it may be the same connection object held by other Database instances
     * of the same account through the connections map.
     */
    private Connection myConn=null;
    /**
     * Held in memory only: proxySettings sets both, and nothing in this class writes them to the
     * setting table.
     */
    private String proxyUser;
    private String proxyPass;


    /**
     * Rows are found by name, which has no unique constraint; writers update by name and insert
     * only when the update touched no row. Text and blob values go in setting_str and numbers in
     * setting_int, with the encrypted and cipher flags telling how setting_str was written.
     */
    private static final String CREATE_SETTING_TABLE_SQL = "CREATE TABLE IF NOT EXISTS setting ( `pk` INTEGER PRIMARY KEY NOT NULL, `encrypted` INTEGER, `cipher` INTEGER, `name` char(16), `setting_str` BLOB, `setting_int` INTEGER )";
    private static final String CREATE_RECORD_TABLE_SQL = "CREATE TABLE IF NOT EXISTS record (" +
            "`record_uid` BLOB PRIMARY KEY NOT NULL," +
            "`encrypted_data` BLOB," +
            "`encrypted_extra` BLOB," +
            "`version` BLOB," +
            "`encrypted_record_key` BLOB NOT NULL," +
            "`revision` INTEGER," +
            "`client_modified_time` BLOB, " +
            "`shared` INTEGER )";
    /**
     * Child tables declared with ON DELETE CASCADE lose their rows when the matching parent row is
     * deleted, but only because getConnection turns foreign keys on for each new connection.
     */
    private static final String CREATE_SERVER_RECORD_TABLE_SQL = "CREATE TABLE IF NOT EXISTS server_record (" +
            "`record_uid` BLOB PRIMARY KEY NOT NULL," +
            "`encrypted_data` BLOB," +
            "`encrypted_extra` BLOB," +
            "`client_modified_time` BLOB," +
            "FOREIGN KEY(record_uid) REFERENCES record(record_uid) ON DELETE CASCADE)";
    private static final String CREATE_RECORD_UPDATE_NEEDED_TABLE_SQL = "CREATE TABLE IF NOT EXISTS record_update_needed ( " +
            "`record_uid` BLOB PRIMARY KEY NOT NULL, " +
            "`key_type` INTEGER, " +
            "FOREIGN KEY(record_uid) REFERENCES record(record_uid) ON DELETE CASCADE)";
    private static final String CREATE_RECORD_META_DATA_TABLE_SQL = "CREATE TABLE IF NOT EXISTS record_meta_data ( " +
            "`record_uid` BLOB PRIMARY KEY NOT NULL, " +
            "`owner` INTEGER NOT NULL, " +
            "`can_share` INTEGER NOT NULL, " +
            "`can_edit` INTEGER NOT NULL, " +
            "FOREIGN KEY(record_uid) REFERENCES record(record_uid) ON DELETE CASCADE)";
    private static final String CREATE_REMOVE_RECORD_SQL = "CREATE TABLE IF NOT EXISTS remove_record ( " +
            "`record_uid` BLOB PRIMARY KEY NOT NULL, " +
            "FOREIGN KEY(record_uid) REFERENCES record(record_uid) ON DELETE CASCADE)";

    private static final String CREATE_SHARED_FOLDER_TABLE_SQL = "CREATE TABLE IF NOT EXISTS shared_folder ( " +
            "`shared_folder_uid` BLOB PRIMARY KEY NOT NULL, " +
            " `encrypted_name` BLOB, " +
            " `revision` INTEGER , " +
            " `encrypted_shared_folder_key` BLOB NOT NULL, " +
            " `manage_users` INTEGER, " +
            " `manage_records` INTEGER)";
    private static final String CREATE_SHARED_FOLDER_RECORD_TABLE_SQL = "CREATE TABLE IF NOT EXISTS shared_folder_record ( " +
            "`shared_folder_uid` BLOB NOT NULL, " +
            " `record_uid` BLOB NOT NULL, " +
            " `can_edit` INTEGER, " +
            " `can_reshare` INTEGER, " +
            " PRIMARY KEY (shared_folder_uid, record_uid), " +
            " FOREIGN KEY(shared_folder_uid) REFERENCES shared_folder(shared_folder_uid) ON DELETE CASCADE, " +
            " FOREIGN KEY(record_uid) REFERENCES record(record_uid) ON DELETE CASCADE)";
    private static final String CREATE_SHARED_FOLDER_USERS_SQL = "CREATE TABLE IF NOT EXISTS shared_folder_users " +
            "('pk' INTEGER PRIMARY KEY NOT NULL, " +
            "`shared_folder_uid` BLOB NOT NULL, " +
            "`encrypted_email` BLOB NOT NULL, " +
            "`manage_users` INTEGER, " +
            "`manage_records` INTEGER, " +
            "FOREIGN KEY(shared_folder_uid) REFERENCES shared_folder(shared_folder_uid) ON DELETE CASCADE) ";
    private static final String CREATE_TEAM_SQL = "CREATE TABLE IF NOT EXISTS team (" +
            "`team_uid` BLOB PRIMARY KEY NOT NULL, " +
            "`name` BLOB, " +
            "`team_key` BLOB NOT NULL, " +
            "`team_key_type` INTEGER, " +
            "`team_private_key` BLOB NOT NULL, " +
            "`restrict_edit` INTEGER NOT NULL, " +
            "`restrict_share` INTEGER NOT NULL, " +
            "`restrict_view` INTEGER NOT NULL )";
    private static final String CREATE_TEAM_SHARED_FOLDER_SQL = "CREATE TABLE IF NOT EXISTS team_shared_folder (" +
            "`team_uid` BLOB NOT NULL, " +
            "`shared_folder_uid` BLOB NOT NULL, " +
            "PRIMARY KEY (team_uid, shared_folder_uid), " +
            "FOREIGN KEY (team_uid) REFERENCES team (team_uid) ON DELETE CASCADE, " +
            "FOREIGN KEY (shared_folder_uid) REFERENCES shared_folder (shared_folder_uid) ON DELETE CASCADE)";
    /**
     * Unlike the other child tables, this foreign key has no ON DELETE CASCADE, so with foreign
     * keys on, a shared_folder row still referenced here cannot be deleted; team_uid has no
     * foreign key at all.
     */
    private static final String CREATE_SHARED_FOLDER_TEAM_SQL = "CREATE TABLE IF NOT EXISTS shared_folder_team (" +
            "`shared_folder_uid` BLOB NOT NULL, " +
            "`team_uid` BLOB NOT NULL, " +
            "`name` BLOB, " +
            "`manage_records` INTEGER, " +
            "`manage_users` INTEGER, " +
            "PRIMARY KEY (shared_folder_uid, team_uid), " +
            "FOREIGN KEY(shared_folder_uid) REFERENCES shared_folder(shared_folder_uid) " +
            ")";

    static {
        // Loads the SQLite JDBC driver so DriverManager can resolve jdbc:sqlite URLs; if the class
        // is missing, the RuntimeException makes initialization of Database itself fail.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared by all instances: getConnection adopts or stores entries under the account id, and
     * closeDatabase removes the entry when it closes the connection.
     */
    private static Map<String, Connection> connections = new HashMap<String, Connection>();

    /**
     * The file name is the normalized id plus .sql, e.g. " UserA " becomes usera.sql; a null id
     * throws NullPointerException at toLowerCase.
     */
    public Database(String dataPath, String accountId) {
        Logger.log(Database.class, "Database Object created for: ", accountId);
        // Account id is the unique identifier for this user
        this.accountId = accountId.toLowerCase().trim();
        fileName = this.accountId + ".sql";
        setDataPath(dataPath);
    }

    /**
     * Any open connection is closed first because it belongs to the old path; with its map entry
     * removed, the next getConnection opens the file under the new directory. A failure to create
     * the directory is only logged, and the connection URL is set regardless.
     */
    public void setDataPath(String dataPath) {
        // Only close the database (if it's open)
        closeDatabase();
        myConn = null;
        this.dataPath = dataPath;
        try {
            File path = new File(dataPath);
            if (!path.exists()) {
                path.mkdirs();
            }
        } catch (Exception e) {
            Logger.log(Database.class, "Error creating path.", e);
        }
        connectionString = "jdbc:sqlite:" + dataPath + File.separator + fileName;
    }

    public File getFile() {
        return new File(dataPath + File.separator + fileName);
    }

    /**
     * Leaves the connection in database.myConn rather than returning it. A null handle is first
     * replaced by the cached connection for the account; if the result is still null or closed, a
     * new one is opened only when createIfNotExists is true or the file exists, otherwise
     * SQLException is thrown. Opening creates a missing SQLite file, which is how createDatabase
     * and createGlobalDatabase make theirs. Being static synchronized, concurrent callers check
     * and fill the map one at a time.
     */
    private synchronized static void getConnection(Database database, boolean createIfNotExists) throws SQLException {
        if (database.myConn==null)
            database.myConn = connections.get(database.getAccountId());
        if (database.myConn==null || database.myConn.isClosed()) {
            if (createIfNotExists || database.exists()) {
                Logger.log(Database.class, "Creating Connection to ", database.connectionString);
                database.myConn = DriverManager.getConnection(database.connectionString);
                connections.put(database.getAccountId(), database.myConn);
                Statement statement = null;
                try {
                    statement = database.myConn.createStatement();
                    // Enables foreign-key enforcement for this connection; the cascades in the
                    // schema depend on it, and a failure here is only logged, so the connection is
                    // still used.
                    statement.execute("PRAGMA foreign_keys = ON;");
                } catch (SQLException ex) {
                    Logger.log(Database.class, "can't turn on foreign key constraints ", database.connectionString, ex);
                } finally {
                    if (statement != null)
                        try {
                            statement.close();
                        } catch (SQLException ex) {
                            // ignored
                        }
                }
            } else {
                throw new SQLException("trying to get a database connection when no database exists");
            }
        }
    }


    /**
     * Never creates the file: with no database on disk it throws SQLException.
     */
    protected Connection getConnection() throws SQLException {
        getConnection(this, false);
        return myConn;
    }

    /**
     * Because myConn may be the shared connection for the account, collecting this object closes
     * that connection for any other instance using it; those reopen it on their next
     * getConnection, which sees it is closed.
     */
    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Each CREATE uses IF NOT EXISTS, so running this on an existing database only adds missing
     * tables; a failing statement is logged by executeStatement and the remaining ones still run.
     * getStatement throws IllegalStateException when no database file exists.
     */
    public void createTablesIfNeeded() {
        Statement stat = getStatement();
        executeStatement(stat, CREATE_SETTING_TABLE_SQL);
        executeStatement(stat, CREATE_RECORD_TABLE_SQL);
        executeStatement(stat, CREATE_SERVER_RECORD_TABLE_SQL);
        executeStatement(stat, CREATE_RECORD_UPDATE_NEEDED_TABLE_SQL);
        executeStatement(stat, CREATE_RECORD_META_DATA_TABLE_SQL);
        executeStatement(stat, CREATE_SHARED_FOLDER_TABLE_SQL);
        executeStatement(stat, CREATE_SHARED_FOLDER_RECORD_TABLE_SQL);
        executeStatement(stat, CREATE_TEAM_SQL);
        executeStatement(stat, CREATE_TEAM_SHARED_FOLDER_SQL);
        executeStatement(stat, CREATE_SHARED_FOLDER_USERS_SQL);
        executeStatement(stat, CREATE_SHARED_FOLDER_TEAM_SQL);
        executeStatement(stat,CREATE_REMOVE_RECORD_SQL);
        close(stat);
    }

    /**
     * Indexes shared_folder_users by shared_folder_uid, the column its cascading deletes from
     * shared_folder match on.
     */
    public void createIndexsIfNeeded() {
        Statement stat = getStatement();
        executeStatement(stat, "create index if not exists idx_sfuser_sfuid on shared_folder_users(shared_folder_uid)");
        close(stat);
    }

    public void close() {
        Logger.log(Database.class, accountId, " Closing database");
        closeDatabase();
    }

    /**
     * Does nothing if the connection is null or already closed; after closing, it drops the map
     * entry so a later getConnection opens a fresh connection instead of adopting the closed one.
     * Errors are logged, not thrown.
     */
    private void closeDatabase() {
        try {
            if (myConn != null && !myConn.isClosed()) {
                myConn.close();
                myConn = null;
                connections.remove(accountId);
            }
        } catch (SQLException e) {
            Logger.log(Database.class, accountId, " Error closing connection.", e);
        }
    }

    /**
     * Turns any failure to reach the database, including a missing file, into an unchecked
     * IllegalStateException; the caller must close the returned statement.
     */
    Statement getStatement() {
        try {
            return getConnection().createStatement();
        } catch (Exception e) {
            throw new IllegalStateException("Error accessing database", e);
        }
    }


    /**
     * Returns false instead of throwing, after logging the SQL, so createGlobalDatabase can stop
     * on the result while createTablesIfNeeded ignores it.
     */
    boolean executeStatement(Statement statement, String sql) {
        try {
            statement.executeUpdate(sql);
            return true;
        } catch (Exception e) {
            Logger.log(Database.class, accountId, ", ", sql, e);
            return false;
        }
    }

    /**
     * The connection is fetched first so that a connection cached in the map by another instance
     * becomes myConn and is closed before the file is deleted. Returns false when there is no file
     * or the delete fails.
     */
    public boolean deleteDatabase() {
        Logger.log(Database.class, "Delete File: ", fileName);
        if (exists()) {
            try {
                getConnection();
            } catch (Exception e) {
                Logger.log(Database.class, "Error getting connection : ", e);
            }
            closeDatabase();
            File sqlFile = new File(dataPath + File.separator + fileName);
            return sqlFile.delete();
        }
        return false;
    }


    /**
     * True only for a stored value above zero; a missing row with no Long default, a negative
     * value or a read error all give false.
     */
    public boolean getBooleanSetting(String settingName) {
        return getIntSetting(settingName) > 0;
    }

    /**
     * Stores 1 or 0 in setting_int, inserting the row when it does not exist yet.
     */
    public boolean setBooleanSetting(String settingName, boolean settingValue) {
        return setIntSetting(settingName, settingValue ? 1 : 0, true);
    }


    /**
     * A stored row wins even if its setting_int is null, which reads as 0. With no row, only a
     * Long default is used: before createDefaultSettingsValues has run the map is empty and the
     * result is 0; after it, timeout_secs with no row gives 600. Errors are logged and yield 0.
     */
    public long getLongSetting(String settingName) {
        long result = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getConnection().prepareStatement("SELECT setting_int FROM setting WHERE name=?");
            ps.setString(1, settingName);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getLong("setting_int");
            } else {
                Object value = defaultSettings.get(settingName);
                if (value != null && value instanceof Long) {
                    result = (Long) value;
                }
            }
        } catch (Exception e) {
            Logger.log(Database.class, accountId, ", " + settingName, e);
        } finally {
            close(rs);
            close(ps);
        }
        return result;
    }

    /**
     * The update also resets encrypted and cipher to 0 but leaves setting_str as it was; a new row
     * gets an empty setting_str. Returns true when addIfNew is false even if no row matched, and
     * false only when a statement fails.
     */
    public boolean setLongSetting(String settingName, long settingValue, boolean addIfNew) {
        PreparedStatement ps = null;
        try {
            ps = getConnection().prepareStatement("UPDATE setting SET encrypted=0,cipher=0,setting_int=? WHERE name=?");
            ps.setLong(1, settingValue);
            ps.setString(2, settingName);
            int numberUpdatedRecords = ps.executeUpdate();
            if (addIfNew && numberUpdatedRecords < 1) {
                close(ps);
                // The first statement is closed before ps is reassigned, since finally closes only
                // the statement ps holds last.
                ps = getConnection().prepareStatement("INSERT INTO setting (encrypted,cipher,setting_str,setting_int,name) VALUES (0,0,'',?,?);");
                ps.setLong(1, settingValue);
                ps.setString(2, settingName);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            Logger.log(Database.class, accountId, ", ", settingName, e);
            return false;
        } finally {
            close(ps);
        }
        return true;
    }


    /**
     * Narrows the long with a plain cast, so stored values outside int range wrap, e.g. 4294967297
     * becomes 1.
     */
    public int getIntSetting(String settingName) {
        return (int) getLongSetting(settingName);
    }

    public boolean setIntSetting(String settingName, int settingValue) {
        return setIntSetting(settingName, settingValue, true);
    }

    public boolean setIntSetting(String settingName, int settingValue, boolean addIfNew) {
        return setLongSetting(settingName, settingValue, addIfNew);
    }

    /**
     * Returns setting_str as stored, without decrypting even when the row is flagged encrypted;
     * null when the row is missing or the read fails. databaseLogin uses it to read the encryption
     * parameters before any data key is known.
     */
    public byte[] getDataSetting(String settingName) {
        byte[] result = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getConnection().prepareStatement("SELECT encrypted,cipher,setting_str FROM setting WHERE name=?");
            ps.setString(1, settingName);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getBytes("setting_str");
            }
        } catch (Exception e) {
            Logger.log(Database.class, accountId, ", ", settingName, e);
        } finally {
            close(rs);
            close(ps);
        }
        return result;
    }


    /**
     * Encrypts the value, so it needs a data key from databaseLogin; without one, the
     * IllegalStateException from the private overload reaches the caller.
     */
    public boolean setStringSetting(String nameStr, String valueStr) {
        return setStringSetting(nameStr, valueStr, true);
    }

    /**
     * Stores the value as text with both flags 0, which works before login, as the create methods
     * rely on for the version settings.
     */
    public boolean setStringSettingPlaintext(String nameStr, String valueStr) {
        return setStringSetting(nameStr, valueStr, false);
    }


    public char[] getPassword() {
        return password;
    }

    private boolean setStringSetting(String nameStr, String valueStr, boolean toEncrypt) {
        return setStringSetting(nameStr, valueStr, toEncrypt, true);
    }


    /**
     * Encrypted values are written as bytes from the at-rest encrypter with encrypted=1 and
     * cipher=3, the pair getStringSetting requires to decrypt; plain values go in as text with
     * both flags 0. Only SQLException is caught, so the missing-key IllegalStateException and any
     * other unchecked exception propagate. A failed update returns false without logging.
     */
    private boolean setStringSetting(String settingName, String settingValue, boolean toEncrypt, boolean addIfNew) {
        PreparedStatement ps = null;
        boolean result = true;
        try {
            ps = getConnection().prepareStatement("UPDATE setting SET encrypted=?,cipher=?,setting_str=? WHERE name=?");
            if (toEncrypt) {
                if (dataKey == null) {
                    throw new IllegalStateException("Encryption System is not defined");
                }
                ps.setInt(1, 1);
                ps.setInt(2, 3);
                ps.setBytes(3, getAtRestEncrypter().encryptString(settingValue));
            } else {
                ps.setInt(1, 0);
                ps.setInt(2, 0);
                ps.setString(3, settingValue);
            }
            ps.setString(4, settingName);
            int numberRecordsUpdated = ps.executeUpdate();

            if (addIfNew && numberRecordsUpdated < 1) {
                try {
                    close(ps);
                    ps = getConnection().prepareStatement("INSERT INTO setting (encrypted,cipher,setting_str,name,setting_int) VALUES (?,?,?,?,0);");
                    if (toEncrypt) {
                        ps.setInt(1, 1);
                        ps.setInt(2, 3);
                        ps.setBytes(3, getAtRestEncrypter().encryptString(settingValue));
                    } else {
                        ps.setInt(1, 0);
                        ps.setInt(2, 0);
                        ps.setString(3, settingValue);
                    }
                    ps.setString(4, settingName);
                    ps.executeUpdate();
                } catch (SQLException ex) {
                    result = false;
                    Logger.log(Database.class, accountId, ", ", settingName, ex);
                }
            }
        } catch (SQLException e) {
            result = false;
        } finally {
            close(ps);
        }
        return result;
    }

    /**
     * Same update-then-insert sequence as the string writer, but setting_str receives raw or
     * encrypted bytes; the connection is fetched once and reused for the insert.
     */
    public boolean setDataSetting(String settingName, byte[] settingValue, boolean toEncrypt, boolean addIfNew) {
        Connection conn = null;
        boolean result = true;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement("UPDATE setting SET encrypted=?,cipher=?,setting_str=? WHERE name=?");
            if (toEncrypt) {
                if (dataKey == null) {
                    throw new IllegalStateException("Encryption System is not defined");
                }
                ps.setInt(1, 1);
                ps.setInt(2, 3);
                ps.setBytes(3, getAtRestEncrypter().encrypt(settingValue));
            } else {
                ps.setInt(1, 0);
                ps.setInt(2, 0);
                ps.setBytes(3, settingValue);
            }
            ps.setString(4, settingName);
            int numberRecordsUpdated = ps.executeUpdate();

            if (addIfNew && numberRecordsUpdated < 1) {
                try {
                    close(ps);
                    ps = conn.prepareStatement("INSERT INTO setting (encrypted,cipher,setting_str,name,setting_int) VALUES (?,?,?,?,0);");
                    if (toEncrypt) {
                        ps.setInt(1, 1);
                        ps.setInt(2, 3);
                        ps.setBytes(3, getAtRestEncrypter().encrypt(settingValue));
                    } else {
                        ps.setInt(1, 0);
                        ps.setInt(2, 0);
                        ps.setBytes(3, settingValue);
                    }
                    ps.setString(4, settingName);
                    ps.executeUpdate();
                } catch (SQLException ex) {
                    result = false;
                    Logger.log(Database.class, accountId, ", ", settingName, ex);
                }
            }
        } catch (SQLException e) {
            result = false;
        } finally {
            close(ps);
        }
        return result;
    }


    /**
     * Returns Long.MIN_VALUE when the setting is blank or missing, so callers can tell that from a
     * stored 0; "42" gives 42, and non-numeric text throws NumberFormatException.
     */
    public long getStringSettingAsLong(String settingName) {
        long l = Long.MIN_VALUE;
        String s = getStringSetting(settingName);
        if (!StringUtil.isBlank(s)) {
            l = Long.valueOf(s);
        }
        return l;
    }

    /**
     * A blank name or a failure to prepare the query returns "". For a row flagged encrypted,
     * cipher must be 3 and the data key set; otherwise the IllegalStateException is caught below,
     * logged, and "" is returned. Unencrypted rows return setting_str as text, which is null when
     * the column is null. With no row, only a String default applies, otherwise "".
     */
    public String getStringSetting(String settingName) {

        if (StringUtil.isBlank(settingName)) {
            Logger.log(Database.class, accountId, " Error settingName is empty");
            return "";
        }

        String result = "";
        PreparedStatement ps = null;
        try {
            ps = getConnection().prepareStatement("SELECT encrypted,cipher,setting_str FROM setting WHERE name=?");
        } catch (Exception e) {
            Logger.log(Database.class, accountId, ", ", settingName, e);
            return "";
        }
        try {
            ps.setString(1, settingName);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int encrypted = rs.getInt("encrypted");
                int cipher = rs.getInt("cipher");
                if (encrypted == 1) {
                    if (cipher != 3) {
                        throw new IllegalStateException("Database has not been converted");
                    }
                    if (dataKey == null) {
                        throw new IllegalStateException("new encryption system is not initialized");
                    }
                    byte[] resultBytes = rs.getBytes("setting_str");
                    // Empty stored bytes are not passed to the decrypter and read as "".
                    if (resultBytes.length > 0) {
                        result = getAtRestEncrypter().decryptString(resultBytes);
                    } else {
                        result = "";
                    }
                } else {
                    result = rs.getString("setting_str");
                }
            } else {
                Object value = defaultSettings.get(settingName);
                if (value != null && value instanceof String) {
                    result = (String) value;
                }
            }
            close(rs);
            close(ps);
        } catch (Exception e) {
            Logger.log(Database.class, accountId, ", ", settingName);
            // Only a BadPaddingException from decryption escapes, wrapped in a RuntimeException;
            // every other failure returns whatever result held at that point, "" unless it was
            // already assigned.
            if (e instanceof BadPaddingException) throw new RuntimeException(e);
        } finally {
            close(ps);
        }
        return result;
    }

    /**
     * Empty until createDefaultSettingsValues fills it, which databaseLogin does on success.
     * getLongSetting uses only Long values and getStringSetting only String values, so an entry of
     * the other type is ignored.
     */
    private HashMap<String, Object> defaultSettings = new HashMap<String, Object>();

    /**
     * Window defaults leave a margin on screens at least 700 by 600 pixels, cap the size at 1600
     * by 1000, then centre the window. For a 1920 by 1080 screen: width min(1870, 1600) = 1600,
     * height min(980, 1000) = 980, x (1920 - 1600 - 10) / 2 = 155, y (1080 - 980 - 50) / 2 = 25.
     * For 640 by 480 the window takes the full screen, and x and y compute to -5 and -25, clamped
     * to 0.
     */
    public void createDefaultSettingsValues() {

        defaultSettings.put("retries", 0L);
        defaultSettings.put("language", Global.languageCode);
        defaultSettings.put("country", Global.countryCode);
        defaultSettings.put("variant", Global.variantCode);
        defaultSettings.put("show_toolbar", 1L);
        defaultSettings.put("enable_self_destruct", 1L);
        defaultSettings.put("timeout_secs", 600L);  // 10 Minutes
        defaultSettings.put("hide_passwords", 1L);
        defaultSettings.put("exportable", 1L);
        defaultSettings.put("theme", Theme.METAL.name);
        long width = 0;
        if (Toolkit.getDefaultToolkit().getScreenSize().width < 700) {
            width = Toolkit.getDefaultToolkit().getScreenSize().width;
        } else {
            width = Math.min((Toolkit.getDefaultToolkit().getScreenSize().width - 50), 1600);
        }
        long height = 0;
        if (Toolkit.getDefaultToolkit().getScreenSize().height < 600) {
            height = Toolkit.getDefaultToolkit().getScreenSize().height;
        } else {
            height = Math.min((Toolkit.getDefaultToolkit().getScreenSize().height - 100), 1000);
        }
        long x = (Toolkit.getDefaultToolkit().getScreenSize().width - width - 10) / 2;
        if (x < 0) {
            x = 0;
        }
        long y = (Toolkit.getDefaultToolkit().getScreenSize().height - height - 50) / 2;
        if (y < 0) {
            y = 0;
        }
        defaultSettings.put(X, x);
        defaultSettings.put(Y, y);
        defaultSettings.put(WIDTH, width);
        defaultSettings.put(HEIGHT, height);
        // SHOWTOOLBAR is the same key as the earlier show_toolbar entry, so this replaces it:
        // heights under 600, as on a 640 by 480 screen, hide the toolbar.
        defaultSettings.put(SHOWTOOLBAR, height < 600 ? 0L : 1L);
        defaultSettings.put(BARLOCATION, 3000L);
        defaultSettings.put(DONT_ASK_DOWNLOAD_EXTENSION, Global.dontPromptForExtention ? 1L : 0L);
        defaultSettings.put(AUTODETECT_PROXY, 0L);
        defaultSettings.put(PROXY_ENABLED, 0L);
    }


	/**
	 * Deletes .sql files directly in the global data directory, not in subdirectories, that were
	 * last modified before midnight UTC seven days before the current day and whose names contain
	 * one of four temporary markers; every other file stays. Returns false if anything throws,
	 * otherwise true.
	 */
	public boolean cleanDataDirectory() {

		int numDaysClean = 7;
		Date d = new Date();
		// Whole days since the epoch, counted in UTC. With day 20000, the cutoff is day 19993 and
		// the threshold 19993 * 86400000 = 1727395200000 ms.
		long todayDaysSince1970 = (int)(d.getTime() / (24*60*60*1000));

		long cutoffDaysSince1970 = todayDaysSince1970 - numDaysClean;

		long daysMilliseconds = (cutoffDaysSince1970 * (24 * 60 * 60 * 1000));

		String[] extensions = new String[] { "sql" };
        boolean recursive = false;

		// True only when the clock reads within seven days of the epoch; nothing is scanned then.
		if (daysMilliseconds <= 0) {
			return true;
		}

		try {
			Collection files = FileUtils.listFiles(Global.getDataDir(), extensions, recursive);
			for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			    File file = (File) iterator.next();

		        if (FileUtils.isFileOlder(file, daysMilliseconds)) {
		        	// Markers match anywhere in the name, not only as a prefix.
		        	if (file.getName().indexOf("local_temp") >= 0) {
		        		FileUtils.deleteQuietly(file);
			            continue;
		        	}
		        	if (file.getName().indexOf("remote_temp") >= 0) {
		        		FileUtils.deleteQuietly(file);
			            continue;
		        	}
		        	if (file.getName().indexOf("desktop_before_sync") >= 0) {
		        		FileUtils.deleteQuietly(file);
			            continue;
		        	}
		        	if (file.getName().indexOf("remote_before_sync") >= 0) {
		        		FileUtils.deleteQuietly(file);
			            continue;
		        	}
				}
		    }
	   } catch (Throwable e) {
		   return false;
	   }
	   return true;
	}

    private String generateUID() {
        return URLSafeBase64.encode(BCEncryptionUtil.generateSalt());
    }

    /**
     * The uid is read through getStringSetting and written encrypted, so regenerating it before
     * databaseLogin throws IllegalStateException from setStringSetting.
     */
    public String getUID() {
        String uid = getStringSetting("uid");
        // Regenerates the uid when it is blank or contains characters other than letters, digits,
        // '-' and underscore (URL-safe Base64, as generateUID makes it), and stores the new value encrypted.
        if (StringUtil.isBlank(uid) || !uid.matches("[\\w-]+")) {
            uid = generateUID();
            setStringSetting("uid", uid);
        }
        return uid;
    }

    /**
     * Removes every row with the name, so later reads fall back to the defaults; errors are only
     * logged.
     */
    public void deleteSetting(String settingName) {
        PreparedStatement ps = null;
        try {
            ps = getConnection().prepareStatement("DELETE FROM setting WHERE name=?");
            ps.setString(1, settingName);
            ps.execute();
        } catch (SQLException e) {
            Logger.log(Database.class, accountId, ", ", settingName, e);
        }
        close(ps);
    }

    /**
     * Shows an error dialog and returns false when the file exists but cannot be read or written,
     * or when the directory or file cannot be created. A missing file is created empty, so
     * exists() reports true afterwards and getConnection will open it without createIfNotExists.
     */
    public boolean verifyDatabaseFileAccessible() {
        File sqlFile = new File(dataPath + File.separator + fileName);
        if (sqlFile.exists()) {
            if (!sqlFile.canRead()) {
                SimpleDialog.showErrorDialog("Error", "Unable to read Keeper data file \"" + fileName + "\". Verify that your permissions allow reading from this file.");
                return false;
            }
            if (!sqlFile.canWrite()) {
                SimpleDialog.showErrorDialog("Error", "Unable to write to Keeper data file \"" + fileName + "\". Verify that your permissions allow writing to this file.");
                return false;
            }
        } else {
            final File dataDir = new File(dataPath);
            boolean directoryExists = dataDir.exists() || dataDir.mkdirs();
            if (directoryExists) {
                File databaseFile = new File(dataPath + File.separator + fileName);
                try {
                    databaseFile.createNewFile();
                } catch (IOException e) {
                    SimpleDialog.showErrorDialog("Error", "Unable to create file \"" + databaseFile.getPath() + "\". Error Message:\n " + e.getLocalizedMessage() + "\nChoose new location for Keeper Data?");
                    return false;
                }
            } else {
                SimpleDialog.showErrorDialog("Error", "Unable to create directory \"" + dataPath + "\".\nChoose new location for Keeper Data?");
                return false;
            }
        }
        return true;
    }

    public byte[] getOldMasterPasswordHash() {
        return oldMasterPasswordHash;
    }

    /**
     * The data key can come from two sources, both decrypted with passwordEncrypter: the
     * ENCRYPTION_PARAMS setting stored in this database, and the supplied encryptionParams. With
     * only local params the local key is used; with only supplied params, the supplied key; with
     * both, they must be equal, and a mismatch throws IllegalStateException, which the catch turns
     * into false. On success the password is kept and the default settings are filled.
     */
    public boolean databaseLogin (char[] password, EncryptionParams encryptionParams, BCPasswordBasedEncrypter passwordEncrypter) {
        try {
            // exists() is tested first because getConnection() would throw for a missing file;
            // both cases end in false through the catch.
            if (!exists() || getConnection() == null) {
                throw new IllegalStateException("trying to connect to a database that doesn't exist.");
            }
            byte[] databaseDataKey = null;
            EncryptionParams databaseEncryptionParams = null;

            byte[] encodedParams = getDataSetting(ENCRYPTION_PARAMS);
            if (encodedParams != null && encodedParams.length > 0) {
                databaseEncryptionParams = new EncryptionParams(encodedParams);
                databaseDataKey = passwordEncrypter.decryptDataKey(databaseEncryptionParams.getEncryptedDataKey());
            }

            byte[] remoteDataKey = null;
            if (encryptionParams != null) {
                remoteDataKey = passwordEncrypter.decryptDataKey(encryptionParams.getEncryptedDataKey());
            }

            if (databaseDataKey == null && remoteDataKey == null) { return false; }
            // Fails when a source was present but its key could not be decrypted. The second test
            // is true only when encryptionParams were supplied but remoteDataKey is null.
            if ((databaseDataKey == null && databaseEncryptionParams != null) || (remoteDataKey == null && encryptionParams != null)) { return false; }
            if (databaseDataKey != null && remoteDataKey != null && !Arrays.equals(databaseDataKey, remoteDataKey)) { throw new IllegalStateException("data key has changed");}
            // When both keys are present they are equal by this point, so preferring the local one
            // changes nothing.
            dataKey = databaseDataKey == null ? remoteDataKey : databaseDataKey;
            this.password = password;

            if (dataKey != null && dataKey.length > 0) {
                Logger.log(Database.class, accountId, " Database login successful, Database: ", connectionString);
                createDefaultSettingsValues();
                return true;
            }
            return false;
        }
        catch(Exception e){
            Logger.log(Database.class, accountId, " Error logging into database", connectionString, e);
            return false;
        }
    }

    /**
     * Returns false for blank paths, identical paths or a missing source. An existing destination
     * is deleted first, then the source is copied in 1024-byte chunks until read returns -1; an
     * I/O error returns false and can leave a partial destination, and both streams are closed
     * either way.
     */
    static public boolean copyFile(String origin, String destination) {
        if (StringUtil.isBlank(origin) || StringUtil.isBlank(destination) || origin.equals(destination)) {
            return false;
        }
        File source = new File(origin);
        if (!source.exists()) {
            return false;
        }
        File dest = new File(destination);
        if (dest.exists()) {
            dest.delete();
        }
        FileInputStream input = null;
        OutputStream output = null;

        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(destination);

            int bytesRead;
            byte[] buffer = new byte[1024];
            bytesRead = input.read(buffer);
            while (bytesRead >= 0) {
                output.write(buffer, 0, bytesRead);
                bytesRead = input.read(buffer);
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception e) {

            }
            try {
                if (output != null) output.close();
            } catch (Exception e) {

            }
        }
        return true;
    }

    /**
     * Builds the comma-separated body of an SQL IN list, without parentheses, from a String[],
     * int[], ArrayList of strings or HashMap with Integer values. Types are matched by exact
     * class, so any other type, including other List or Map classes, yields "", and null throws
     * NullPointerException. Strings are quoted, so {"a", "o'b"} gives 'a','o''b'; numbers are left
     * bare.
     */
    static public String buildInClause(Object ids) {
        String[] id = new String[0];
        int type = 0;
        if (ids.getClass() == String[].class) {
            id = (String[]) ids;
            type = 0;
        } else if (ids.getClass() == int[].class) {
            // Arrays.toString gives "[1, 2, 3]"; splitting on the brackets leaves "" and "1, 2,
            // 3", and element 1 split on ", " gives 1, 2, 3. The empty check comes first because
            // "[]" splits to no element 1.
            id = ((int[]) ids).length == 0 ? new String[0] : Arrays.toString((int[]) ids).split("[\\[\\]]")[1].split(", ");
            type = 1;
        } else if (ids.getClass() == ArrayList.class) {
            id = ((ArrayList<String>) ids).toArray(new String[((ArrayList<String>) ids).size()]);
            type = 0;
        } else if (ids.getClass() == HashMap.class) {
            // Same conversion for the map's values, in the map's iteration order; the values must
            // be Integer or toArray throws ArrayStoreException.
            id = ((HashMap<String, Integer>) ids).isEmpty() ? new String[0] : Arrays.toString(((HashMap<String, Integer>) ids).values().toArray(new Integer[((HashMap<String, Integer>) ids).size()])).split("[\\[\\]]")[1].split(", ");
            type = 1;
        }

        if (id.length > 0) {
            StringBuilder inBuilder = new StringBuilder();
            for (String d : id) {
                if (type == 0) {
                    // SQL string literals escape a quote by doubling it
                    inBuilder.append("\'").append(d.replace("'", "''")).append("\',");
                } else if (type == 1) {
                    inBuilder.append(d.replace("'", "")).append(",");
                }
            }
            // Drops the trailing comma left by the loop; the list is known to be non-empty here.
            inBuilder.deleteCharAt(inBuilder.length() - 1);
            return inBuilder.toString();
        } else {
            return "";
        }
    }



    public boolean exists() {
        return new File(dataPath + File.separator + fileName).exists();
    }

    /**
     * Looks only at this instance's handle, so it can report true while another instance of the
     * same account holds an open cached connection.
     */
    public boolean existsAndNoConnectionHasBeenEstablished() {
        try {
            return exists() && (myConn == null || myConn.isClosed());
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Creates a file holding only the setting table, marked in plaintext with 10.1.0 as both
     * schema and data version, and closes the connection afterwards on every path. A failure to
     * open throws IllegalStateException after logging; a failed CREATE returns false, with the
     * file already made by the connection.
     */
    public boolean createGlobalDatabase() {
        if (exists()) {
            throw new IllegalStateException("already exists, why try to create it?" + connectionString);
        }
        Statement statement = null;
        try {
            getConnection(this,true);
            statement = getStatement();
            if (!executeStatement(statement, CREATE_SETTING_TABLE_SQL)) {
                return false;
            }
            setStringSettingPlaintext(DATABASE_VERSION, DATABASE_VERSION_TEXT_10_1_0);
            setStringSettingPlaintext(DATA_VERSION, "10.1.0");
            return true;
        } catch (SQLException e) {
            Logger.log(Database.class, "Cant create global db ", connectionString , e);
            throw new IllegalStateException();
        } finally {
            close(statement);
            closeDatabase();
        }
    }

    /**
     * Creates the file with the full schema and index and stamps the current schema and data
     * versions in plaintext; unlike createGlobalDatabase, it leaves the connection open and
     * cached. An existing file or a failed open throws IllegalStateException.
     */
    public void createDatabase() {
        if (exists()) {
            throw new IllegalStateException("already exists, why try to create it?" + connectionString);
        }
        try {
            getConnection(this,true);
        } catch (SQLException e) {
            Logger.log(Database.class, accountId, " Cant create db " , connectionString , e);
            throw new IllegalStateException();
        }
        createTablesIfNeeded();
        createIndexsIfNeeded();
        setStringSettingPlaintext(DATABASE_VERSION, DATABASE_VERSION_TEXT);
        setStringSettingPlaintext(DATA_VERSION,DATA_VERSION_TEXT);
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isLoggedIn() {
        return dataKey != null;
    }

    /**
     * Builds a new encrypter from dataKey on each call; before login, dataKey is null.
     */
    public BCStrongEncrypter getAtRestEncrypter() {
        return new BCStrongEncrypter(dataKey);
    }

    public void proxySettings(String userName, String password) {
        proxyUser = userName;
        proxyPass = password;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }
}
