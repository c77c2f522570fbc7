/*
 * Upgrades an existing local database in two independent passes: table layout, keyed by the
 * database_version setting, and stored data, keyed by data_version. For old data versions, a
 * second session logs into the server with the local master password. Old password rows are then
 * rewritten as new records using UIDs from the server. If the server's data key differs, the
 * database is re-encrypted at rest and the local session switches to the server's encryption
 * params. The later data step moves proxy credentials from global settings into the account's
 * database, and any failing data step makes convertIfNeeded return false at once.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.EncryptionParams;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.ConvertDAO;
import com.peldenia.keeperdesktop.db.KeeperRecord;
import com.peldenia.keeperdesktop.db.KeeperRecordDAO;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.dto.RecordConversionDTO;
import com.peldenia.keeperdesktop.dto.RecordDTO;
import com.peldenia.keeperdesktop.dto.RecordMetaDataDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.factory.CommandFactory;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.server.clientencryption.RecordUidConversionCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.util.URLSafeBase64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientConvert {

    private final CommandFactory commandFactory;
    private final KeeperSession localSession;
    /**
     * A separate session for the same account that does the server login during conversion;
     * changeAtRestKey later moves the local session onto its params.
     */
    private final KeeperSession serverSession;
    private final ConvertDAO convertDAO;

    public ClientConvert(CommandFactory commandFactory, KeeperSession session) {
        this.commandFactory = commandFactory;
        localSession = session;
        convertDAO = new ConvertDAO(session.getDatabase());
        serverSession = new KeeperSession(commandFactory, localSession.getAccountId());
    }

    public boolean convertIfNeeded(boolean encryptionParamsFromServer) {
        // No database file means there is nothing to convert, which counts as success.
        if (!localSession.getDatabase().exists()) {
            return true;
        }

        final String databaseVersion = localSession.getDatabase().getStringSetting("database_version");
        final String dataVersion = localSession.getDatabase().getStringSetting("data_version");

        // Only one table step runs per call, chosen by range: "10.1.4" runs the pre-10.2.0 step,
        // "10.2.7" the pre-10.3.0 step, and a blank version or one below 10.1.0 the pre-10.1.0
        // step; the version is then stamped as 10.3.0 in each case.
        if (StringUtil.isBlank(databaseVersion) || StringUtil.versionCompare(databaseVersion, "10.3.0") < 0) {
            if (!StringUtil.isBlank(databaseVersion) && StringUtil.versionCompare(databaseVersion, "10.1.0") >= 0) {
                if (!StringUtil.isBlank(databaseVersion) && StringUtil.versionCompare(databaseVersion, "10.2.0") < 0) {
                    convertDAO.convertTablesPre_10_2_0();
                } else if (!StringUtil.isBlank(databaseVersion) && StringUtil.versionCompare(databaseVersion, "10.3.0") < 0) {
                    convertDAO.convertTablesPre_10_3_0();
                }
            } else {
                convertDAO.convertTablesPre_10_1_0();
            }

            // Clears the stored sync revision, then creates any tables and indexes the converted
            // layout lacks.
            localSession.getDatabase().deleteSetting("last_sync_revision");
            localSession.getDatabase().createTablesIfNeeded();
            localSession.getDatabase().createIndexsIfNeeded();

            localSession.getDatabase().setStringSettingPlaintext("database_version", "10.3.0");
        }

        // A blank version or one below 10.2.0 runs the 10.2.0 data conversion, which itself ends
        // with the 10.6.0 step; 10.2.0 up to below 10.6.0 runs only the 10.6.0 step.
        if (StringUtil.isBlank(dataVersion) || StringUtil.versionCompare(dataVersion, "10.6.0") < 0) {
            if (!StringUtil.isBlank(dataVersion) && StringUtil.versionCompare(dataVersion, "10.2.0") >= 0) {
                if ((StringUtil.isBlank(dataVersion) || StringUtil.versionCompare(dataVersion, "10.6.0") < 0) && !convertDataPre_10_6_0(encryptionParamsFromServer)) {
                    return false;
                }
            } else {
                if (!convertDataPre_10_2_0(encryptionParamsFromServer))
                    return false;
            }
            // Runs only after the data steps have succeeded.
            convertDAO.updateNullRecordUID();
            convertDAO.updateSettings();
        }

        return true;
    }

    private boolean convertDataPre_10_6_0(boolean encryptionParamsFromServer) {
        return moveProxyCredentials();
    }

    /**
     * The server-side work runs only when the encryption params did not come from the server; in
     * both cases owner records then get their edit and share flags updated before the 10.6.0 step
     * runs.
     */
    private boolean convertDataPre_10_2_0(boolean encryptionParamsFromServer) {
        if (!encryptionParamsFromServer) {
            // Saves the current local params only if none are stored yet, so a repeated run keeps
            // the first copy.
            if (localSession.getDatabase().getDataSetting("old_encryption_params") == null) {
                localSession.getDatabase().setDataSetting("old_encryption_params", localSession.getEncryptionParams().getEncoded(), false, true);
            }
            serverSession.setDeviceToken(localSession.getDeviceToken());
            // The server session reuses the local device token and logs in with the local master
            // password.
            serverSession.getLoginCommand().logInToServer(localSession.getMasterPassword());
            if (convertDAO.hasRecordsToConvert()) {
                if (!convertRecords()) {
                    SimpleDialog.showErrorDialog(Translation.get("Error"), "Unable to convert the local database");
                    return false;
                }
            }
            if (!changeAtRestKey()) {
                SimpleDialog.showErrorDialog(Translation.get("Error"), "Unable to convert the local database");
                return false;
            }
        }
        if (convertDAO.updateCanEditCanShareForOwnerRecs())
            return convertDataPre_10_6_0(encryptionParamsFromServer);
        else
            return false;
    }

    private boolean changeAtRestKey() {
        // reencrypt the database at rest with the data key we got from the server
        if (localSession.getLoginCommand().getResponse() != null) {
            // Precondition: the local session must not hold a server login response; the key
            // comparison below relies on the separate server session.
            throw new IllegalStateException("cannot be logged into the server, we have to check if the datakeys are the same");
        }
        byte[] localDataKey = localSession.getDataKey();

        // The local session takes the server session's device token whether or not the data keys
        // differ.
        localSession.setDeviceToken(serverSession.getDeviceToken());

        final EncryptionParams serverEncryptionParams = serverSession.getEncryptionParams();
        if (serverEncryptionParams == null)
            return false;

        final BCPasswordBasedEncrypter passwordBasedEncrypter = new BCPasswordBasedEncrypter(localSession.getMasterPassword(),
                serverEncryptionParams.getSalt(), serverEncryptionParams.getIterations());
        // Decrypts the server's encrypted data key with the local master password and the server's
        // salt and iteration count; equal keys mean no re-encryption is needed.
        byte[] serverDataKey = passwordBasedEncrypter.decryptDataKey(serverEncryptionParams.getEncryptedDataKey());
        if (!Arrays.equals(serverDataKey, localDataKey)) {

            // Re-encrypts stored data from the local key to the server key; on failure nothing is
            // switched and conversion stops.
            if (!convertDAO.changeAtRestDatabaseKey(serverDataKey, localDataKey)) {
                return false;
            }
            // switch the local session and database to the server's encryption params
            localSession.afterEncryptionParamsObtained(localSession.getMasterPassword(), serverSession.getEncryptionParams(),
                    serverSession.getPasswordBasedEncrypter(), false);
            // The database is logged in again with the server params so later reads use the new
            // key.
            localSession.getDatabase().databaseLogin(localSession.getMasterPassword(), serverSession.getEncryptionParams(), serverSession.getPasswordBasedEncrypter());
        }

        return true;
    }

    private boolean convertRecords() {
        Logger.log(ClientConvert.class, "convert records");
        RecordUidConversionCommand recUidConvCommand = new RecordUidConversionCommand(serverSession);
        // Maps each old numeric server id to its new UID and revision; a failed command aborts
        // before anything is written.
        Map<Integer, RecordConversionDTO> uids = (Map<Integer, RecordConversionDTO>) recUidConvCommand.send();

        if (!recUidConvCommand.getCommandResult().isSuccess())
            return false;

        KeeperRecordDAO keeperRecordDAO = new KeeperRecordDAO(localSession.getDatabase());
        RecordDAO recordDAO = new RecordDAO(localSession.getDatabase());

        Set<KeeperRecord> oldPasswords = keeperRecordDAO.getModifiedSinceSync(0);
        List<RecordMetaDataDTO> metaData = new ArrayList<>();
        List<RecordDTO> records = new ArrayList<>();

        for (KeeperRecord keeperRecord : oldPasswords) {
            RecordDTO recordDTO;
            // Rows never synced (server id 0) get a random URL-safe Base64 salt as UID and
            // revision 0; synced rows take UID and revision from the server map, and rows absent
            // from the map, or whose makeRecord returns null, are skipped.
            if (keeperRecord.getServerId() == 0) {
                recordDTO = makeRecord(keeperRecord, URLSafeBase64.encode(BCEncryptionUtil.generateSalt()), 0);
            } else {
                RecordConversionDTO recordConversionDTO = uids.get(keeperRecord.getServerId());
                if (recordConversionDTO == null)
                    recordDTO = null;
                else
                    recordDTO = makeRecord(keeperRecord, recordConversionDTO.getUid(), recordConversionDTO.getRevision());
            }
            if (recordDTO != null) {
                // Edit rights come from the old editable flag, while share rights and ownership
                // both come from the old owner flag.
                metaData.add(new RecordMetaDataDTO(recordDTO.getRecordUID(), new CanEdit(keeperRecord.isEditable()), new CanShare(keeperRecord.isOwner()), keeperRecord.isOwner()));
                records.add(recordDTO);

            }

        }
        // Records are saved before their metadata, and the converted flag is set only after both
        // saves.
        recordDAO.saveRecords(records);
        recordDAO.saveMetaData(metaData);

        localSession.getDatabase().setBooleanSetting("password_table_converted", true);
        return true;
    }

    private RecordDTO makeRecord(KeeperRecord oldPassword, String uid, long revision) {
        try {
            // Old rows without a record key get a newly generated one.
            byte[] recordKey = oldPassword.getRecordKey();
            if (recordKey == null) {
                recordKey = BCEncryptionUtil.generateKey();
            }
            JSONObject data = new JSONObject()
                    .put("folder", oldPassword.getFolder())
                    .put("title", oldPassword.getTitle())
                    .put("notes", oldPassword.getNotes())
                    .put("secret1", oldPassword.getSecret1())
                    .put("secret2", oldPassword.getSecret2())
                    .put("link", oldPassword.getLink())
                    .put("custom", oldPassword.getCustomFields());
            // lastUsed is multiplied by 1000 and truncated to a long, so 12 becomes 12000; any
            // exception while building the JSON or DTO is logged with the UID and yields null.
            return new RecordDTO(new RecordUID(uid),
                    recordKey,
                    revision,
                    2,
                    oldPassword.isShared(),
                    (long) (oldPassword.getLastUsed() * 1000),
                    oldPassword.getExtra(),
                    data
            );
        } catch (Exception e) {
            Logger.log(ClientConvert.class, "error converting: ", uid, e);
        }
        return null;
    }

    private boolean moveProxyCredentials() {
        //1st lookup the global props for proxy user/pass
        String username = Global.globalSettings.getStringSetting("proxy_user");
        String password = Global.globalSettings.getStringSetting("proxy_pass");

        //apply the proxy settings
        if (!StringUtil.isBlank(password) || !StringUtil.isBlank(username)) {
            Global.globalSettings.proxySettings(username, password);
        }

        //persist user/pass to local database
        if (!StringUtil.isBlank(password)) {
            // The global password entry is deleted before the local write, while the user name
            // below is deleted from global settings only after its local write succeeds.
            Global.globalSettings.deleteSetting("proxy_pass");
            // Writes go to the database of the session from LoginLogic, not to the localSession
            // field.
            if (!LoginLogic.getSession().getDatabase().setStringSetting("proxy_pass", password)) {
                return false;
            }
        }

        if (!StringUtil.isBlank(username)) {
            if (!LoginLogic.getSession().getDatabase().setStringSetting("proxy_user", username)) {
                return false;
            }
            Global.globalSettings.deleteSetting("proxy_user");
        }

        return true;
    }

}
