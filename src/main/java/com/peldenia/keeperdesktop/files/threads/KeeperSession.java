/*
 * Holds the per-account state of one user: server host and environment, the local database with
 * its DAOs, encryption keys, and cached records and shared folders. The constructor reads the host
 * settings first, then builds the database and DAOs only for a non-blank account id; a blank id
 * leaves them null and the id empty. Login runs through afterEncryptionParamsObtained, which turns
 * the master password and encryption params into the data key and sets loggedIn.
 * afterAccountSummaryStorePrivateKey and initializeDeviceToken build on the data key and the
 * master password, so they must come after it.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.EncryptionParamsDeviceToken;
import com.peldenia.encryption.RSAEncryptionUtil;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.User;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.db.SharedFolderDAO;
import com.peldenia.keeperdesktop.db.TeamDAO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.factory.CommandFactory;
import com.peldenia.keeperdesktop.gui.password.RecordPasswordScoreDTO;
import com.peldenia.keeperdesktop.notifications.NotificationManager;
import com.peldenia.keeperdesktop.server.License;
import com.peldenia.keeperdesktop.server.clientencryption.DeviceToken;
import com.peldenia.keeperdesktop.server.clientencryption.LoginCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.helper.StringUtil;

public class KeeperSession {
	
	/**
	 * These are starting values; initializeEnvironmentProperties may replace both, and when it
	 * completes without an exception an environment of "prod" is stored as an empty string.
	 */
	private static String DEFAULT_HOST = "passvault.example";
	private static String DEFAULT_VERSION_ENVIRONMENT = "prod";
	private static String ENCRYPTEDFILEPATH = "storage";
	private static String UNENCRYPTEDPATH = "unencrypted";
	
	
	// locking
	private final ReentrantLock sessionLock = new ReentrantLock();
	// session information
	private final String accountId;
	private final LoginCommand loginCommand;

	// Database and DAOs
	private final Database database;
	private final RecordDAO recordDAO;
	private final SharedFolderDAO sharedFolderDAO;
	private final PermissionDAO permissionDAO;
	private final TeamDAO teamDAO;

	private boolean serverPasswordMismatch = false;

	private boolean loggedIn;
	private char[] masterPassword;
	private String encryptedDataPath;
	private String unencryptedDataPath;

	// default offline access to true
	private boolean allowOfflineAccess = true;

	private EncryptionParams encryptionParams;
	
	private NotificationManager notificationManager;

	private License license;
	private JSONObject accountInfo;
	private JSONObject accountSummary;

	private DeviceToken deviceToken;
	private Boolean hasBackupDataKey;

	private User user;
	// dataKey is the unique secret key used to encrypt and decrypt data
	private byte[] dataKey;
	/**
	 * Private key bytes decrypted with the data key; null when the account summary supplied none.
	 */
	private byte[] privateKey;
	private BCPasswordBasedEncrypter passwordBasedEncrypter;

	private String host;
	private String versionEnvironment;

	/**
	 * Setters swap in the caller's map and getters return the live map, so changes made through
	 * either are seen by every holder of the reference.
	 */
	private Map<SharedFolderUID, SharedFolder> allSharedFolders = new HashMap<>();
	private Map<SharedFolderUID, SharedFolder> filteredSharedFolders = new HashMap<>();
	private Map<RecordUID, Record> allRecords = new HashMap<>();
	private Map<RecordUID, Record> filteredRecords = new HashMap<>();

	// map to hold password score for this session
	private HashMap<String, RecordPasswordScoreDTO> recordPasswordScoreMap = new HashMap<>();

	/**
	 * Host settings are read before the account check, so even a blank-id session gets its host
	 * and environment; the license and notification manager stay null for a blank id.
	 */
	public KeeperSession(CommandFactory commandFactory, String accountId) {
		this.host = DEFAULT_HOST;
		this.versionEnvironment = DEFAULT_VERSION_ENVIRONMENT;

		initializeEnvironmentProperties();
		if (!StringUtil.isBlank(accountId)) {
			this.accountId = accountId;
			this.loginCommand = commandFactory.getLoginCommand(this);
			license = new License();
			notificationManager = new NotificationManager(this);
			// The database name is the lower-cased account id, so ids that differ only in case
			// share one database.
			database = new Database(Global.getDataPath(), accountId.toLowerCase());
			recordDAO = new RecordDAO(database);
			sharedFolderDAO = new SharedFolderDAO(database);
			permissionDAO = new PermissionDAO(database);
			teamDAO = new TeamDAO(database);
		} else {
			this.accountId = "";
			this.loginCommand = null;
			database = null;
			recordDAO = null;
			sharedFolderDAO = null;
			permissionDAO = null;
			teamDAO = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (database != null) {
			database.close();
		}
		super.finalize();
	}
	
	public void resetPaths(){
		encryptedDataPath = null;
		unencryptedDataPath = null;
	}

	private String getPath(String base) {
		StringBuilder path = new StringBuilder();
		path.append(Global.getDataDir());
		path.append(File.separator);
		path.append(accountId == null ? "" : accountId.replaceAll("[+\\@\\.]","_"));
		path.append(File.separator);
		path.append(base);

		File directory = new File(path.toString());
		// A false return from mkdirs is not checked and only a thrown exception is logged; the
		// path is returned either way.
		if (!directory.exists()) {
			try {
				directory.mkdirs();
			} catch (Exception e) {
				Logger.log(null, e);
			}
		}

		// The trailing separator is added after the directory is made, so callers can append a
		// file name directly.
		path.append(File.separator);

		return path.toString();
	}
	
	public String getEncryptedDataPath() {
		// Computed on first use and then cached; resetPaths clears the cache so the next call
		// rebuilds the path and recreates the directory if it is missing.
		if (encryptedDataPath == null) {
			encryptedDataPath = getPath(ENCRYPTEDFILEPATH);
		}
		return encryptedDataPath;
	}
	
	public String getUnencryptedDataPath() {
		if (unencryptedDataPath == null) {
			unencryptedDataPath = getPath(UNENCRYPTEDPATH);
		}
		return unencryptedDataPath;
	}

	/**
	 * Stores the params, encrypter and master password, then derives the data key. With null
	 * params nothing else happens and loggedIn stays false. With persistInSession false and
	 * offline access on, the encoded params are saved into an existing database. A null pbe is
	 * built from the password, salt and iteration count, and loggedIn turns true only if
	 * decryptDataKey returns non-null.
	 */
	public void afterEncryptionParamsObtained(char[] masterPassword, EncryptionParams params, 
			BCPasswordBasedEncrypter pbe, boolean persistInSession) {
		this.encryptionParams = params;
		// Cleared first so that a failed attempt never leaves an earlier login standing.
		this.loggedIn = false;

		this.passwordBasedEncrypter = pbe;
		this.masterPassword = masterPassword;

		if(this.encryptionParams != null) {
			if(!persistInSession && allowOfflineAccess && database != null && database.exists()) {
				database.setDataSetting("encryption_params", this.encryptionParams.getEncoded(), false, true);
			}

			if(this.passwordBasedEncrypter == null) {
				this.passwordBasedEncrypter = new BCPasswordBasedEncrypter(
						masterPassword, 
						this.encryptionParams.getSalt(), 
						this.encryptionParams.getIterations()
						);
			}

			this.dataKey = this.passwordBasedEncrypter.decryptDataKey(this.encryptionParams.getEncryptedDataKey());
			if(this.dataKey != null) {
				this.loggedIn = true;
			}
		}
	}

	/**
	 * Always passes persistInSession false and no encrypter, so the params are saved for offline
	 * use when that is allowed. A blank base64 key leaves privateKey null and returns true; a
	 * decode, decrypt or key-conversion exception returns false.
	 */
	public boolean afterAccountSummaryStorePrivateKey(
			char[] password, EncryptionParams params, String base64Privatekey) {
		boolean retval=true;
		afterEncryptionParamsObtained(password, params, null, false);

		try {
			this.privateKey = StringUtil.isBlank(base64Privatekey) ? 
					null : this.getDataKeyEncrypter().decrypt(URLSafeBase64.decode(base64Privatekey));
			
			if (this.privateKey != null) {
				// Acts as a check that the bytes parse as an RSA private key; a failure lands in
				// the catch.
				RSAEncryptionUtil.convertToPrivateKey(this.privateKey);
			}
		} catch (Exception e) {
			retval=false;
			Logger.log(KeeperSession.class, "Error decrypting private key.");
		}
		return retval;
	}
	
	/**
	 * Turning offline access off also deletes any stored encryption params from an existing
	 * database; the call relies on database being non-null, as it is for a non-blank account id.
	 */
	public void setAllowOfflineAccess(boolean allowOfflineAccess) {
		this.allowOfflineAccess = allowOfflineAccess;

		if (!allowOfflineAccess && this.database.exists()) {
			this.database.deleteSetting("encryption_params");
		}
	}

	/**
	 * Decrypts the stored device token with a password-based encrypter keyed by the master
	 * password and the token's own salt and iterations, so afterEncryptionParamsObtained must have
	 * set the password first. Does anything only while no token is held; a missing setting or a
	 * null decrypt result leaves deviceToken null.
	 */
	public void initializeDeviceToken() {
		// Read Device Token
		if(deviceToken == null && database.exists()) {
			byte[] encodedDeviceToken = database.getDataSetting("device_token_encryption_params");
			if(encodedDeviceToken != null) {
				EncryptionParamsDeviceToken dtparams = new EncryptionParamsDeviceToken(encodedDeviceToken);
				BCPasswordBasedEncrypter deviceTokenEncrypter = new BCPasswordBasedEncrypter(
						masterPassword, 
						dtparams.getSalt(), 
						dtparams.getIterations(), 
						true
						);

				byte[] decryptedDT = deviceTokenEncrypter.decryptData(dtparams.getEncryptedDataKey());
				if(decryptedDT != null) {
					deviceToken = new DeviceToken(
							new String(decryptedDT), 
							null
							);
				}
			}
		}
	}

	public License getLicense() {
		return license;
	}

	public void setLicense(License license) {
		this.license = license;
	}

	public char[] getMasterPassword() {
		return this.masterPassword;
	}
	
	public String getAccountId() {
		return accountId;
	}

	public Database getDatabase() {
		return database;
	}
	
	public LoginCommand getLoginCommand() {
		return loginCommand;
	}

	public DeviceToken getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(DeviceToken deviceToken) {
		this.deviceToken = deviceToken;
	}
	
	public JSONObject getAccountInfo() {
		return accountInfo;
	}

	public void setAccountInfo(JSONObject accountInfo) {
		this.accountInfo = accountInfo;
	}

	public JSONObject getAccountSummary() {
		return accountSummary;
	}

	public void setAccountSummary(JSONObject accountSummary) {
		this.accountSummary = accountSummary;
	}

	public void shutdownNotificationManager() {
		if (notificationManager != null) {
			notificationManager.shutdown();
		}
	}
	
	public void makeWebSocketConnection() {
		if (notificationManager != null) {
			notificationManager.makeWebSocketConnection();
		}
	}
	
	public void makeWebSocketConnection(URI uri) {
		if (notificationManager != null) {
			notificationManager.makeWebSocketConnection(uri);
		}
	}
	
	/**
	 * The lock is handed out here and this class never takes it itself, so callers decide what it
	 * guards.
	 */
	public ReentrantLock getSessionLock() {
		return sessionLock;
	}

	public HashMap<String, RecordPasswordScoreDTO> getRecordPasswordScoreMap() {
		return recordPasswordScoreMap;
	}

	public void setRecordPasswordScoreMap(HashMap<String, RecordPasswordScoreDTO> recordPasswordScoreMap) {
		this.recordPasswordScoreMap = recordPasswordScoreMap;
	}

	public EncryptionParams getEncryptionParams() {
		return this.encryptionParams;
	}

	/**
	 * Only clears the flag; the master password, data key and private key stay set.
	 */
	public void logout() {
		this.loggedIn = false;
	}
	
	public boolean getLoggedIn() {
		return this.loggedIn;
	}
	
	/**
	 * A null database gives false; a database file not yet created returns the flag as is; an
	 * existing database returns the flag only when encryption params are stored in it, and false
	 * otherwise.
	 */
	public boolean getAllowOfflineAccess() {
		if (database != null && !database.exists()) {
			return this.allowOfflineAccess;
		}
		else if (database != null && database.exists()) {
			if(this.database.getDataSetting("encryption_params") != null) {
				return this.allowOfflineAccess;
			}
		}
		
		return false;
	}

	public RecordDAO getRecordDAO() {
		return recordDAO;
	}

	public SharedFolderDAO getSharedFolderDAO() {
		return sharedFolderDAO;
	}

	public PermissionDAO getPermissionDAO() {
		return permissionDAO;
	}

	public TeamDAO getTeamDAO() {
		return teamDAO;
	}

	public byte[] getPrivateKey() {
		return this.privateKey;
	}

	/**
	 * Builds a fresh encrypter over the current data key on each call; before a successful login
	 * the key is still null.
	 */
	public BCStrongEncrypter getDataKeyEncrypter() {
		return new BCStrongEncrypter(this.dataKey);
	}

	public byte[] getDataKey() {
		return this.dataKey;
	}

	public BCPasswordBasedEncrypter getPasswordBasedEncrypter() {
		return this.passwordBasedEncrypter;
	}

	public Boolean getHasBackupDataKey() {
		return hasBackupDataKey;
	}

	public void setHasBackupDataKey(Boolean hasBackupDataKey) {
		this.hasBackupDataKey = hasBackupDataKey;
	}

	public User getUser() {
		return user;
	}

	/**
	 * Once a non-null user has been set, any further call throws IllegalStateException, even one
	 * passing the same user.
	 */
	public void setUser(User user) {
		if (this.user == null) {
			this.user = user;
		} else {
			throw new IllegalStateException();
		}
	}

	public Map<SharedFolderUID, SharedFolder> getAllSharedFolders() {
		return allSharedFolders;
	}

	public void setAllSharedFolders(Map<SharedFolderUID, SharedFolder> allSharedFolders) {
		this.allSharedFolders = allSharedFolders;
	}

	public Map<RecordUID, Record> getAllRecords() {
		return allRecords;
	}

	public void setAllRecords(Map<RecordUID, Record> allRecords) {
		this.allRecords = allRecords;
	}

	public Map<RecordUID, Record> getFilteredRecords() {
		return filteredRecords;
	}

	public void setFilteredRecords(Map<RecordUID, Record> filteredRecords) {
		this.filteredRecords = filteredRecords;
	}

	public Map<SharedFolderUID, SharedFolder> getFilteredSharedFolders() {
		return filteredSharedFolders;
	}

	public void setFilteredSharedFolders(Map<SharedFolderUID, SharedFolder> filteredSharedFolders) {
		this.filteredSharedFolders = filteredSharedFolders;
	}

	public boolean isServerPasswordMismatch() {
		return serverPasswordMismatch;
	}

	public void setServerPasswordMismatch(boolean serverPasswordMismatch) {
		this.serverPasswordMismatch = serverPasswordMismatch;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getVersionEnvironment() {
		return versionEnvironment;
	}

	public String getkeeperAPIUrl() {
		return "https://" + this.host + "/api/v2/";
	}

	public String getkeeperSite() {
		return this.host;
	}

	public String getpaymentSite() {
		return this.host;
	}

	/**
	 * The properties_override system property, when set, becomes the host and the file is skipped.
	 * Otherwise a properties file in the directory holding the code location supplies host and
	 * environment, and each keeps its current value when its key is absent. A missing file returns
	 * early but still maps "prod" to empty. Any exception is logged and the fields keep what they
	 * held at that point.
	 */
	private void initializeEnvironmentProperties() {
		try {
			InputStream propertiesStream = null;
			String hostFromEclipseEnv = System.getProperty("properties_override");
			if(hostFromEclipseEnv != null){
				this.host = hostFromEclipseEnv;
			}else{
				// This is the parent of the code source location, such as the folder containing
				// the running jar.
				File parent = new File(Global.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
				String jarPath = parent.getAbsolutePath() + File.separator;
				File propertiesFile = new File(jarPath + "keeper.properties");
				if(!propertiesFile.exists()) {
					if("prod".equals(this.versionEnvironment)) {
						this.versionEnvironment = "";
					}
					return;
				}
				propertiesStream = new FileInputStream(propertiesFile);
				Logger.log(Global.class, "loading: ", propertiesFile.getAbsolutePath());  
			}
			if(propertiesStream != null) {
				Properties props = new Properties();
				props.load(propertiesStream);
				propertiesStream.close();
				this.host = getPropertyValue(props, "keeper.site", this.host);
				this.versionEnvironment = getPropertyValue(props, "version.environment", this.versionEnvironment);
			}
			// An environment of "qa" is kept as is, while "prod", including the untouched default,
			// becomes the empty string.
			if ("prod".equals(this.versionEnvironment)) {
				this.versionEnvironment = "";
			}
		} 
		catch (Exception e) {
			Logger.log(Global.class, "error initializing keeper.properties", e);
		}
	}
	
	/**
	 * An empty value counts as set; only a missing key falls back to the default.
	 */
	private String getPropertyValue(Properties properties, String propertyName, String defaultValue) {
	    String value = properties.getProperty(propertyName);
	    return value != null ? value : defaultValue;
	}
}
