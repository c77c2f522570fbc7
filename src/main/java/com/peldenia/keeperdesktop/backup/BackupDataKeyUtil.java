/*
 * Static checks on the account's data key backup, working on the keys JSON from the server.
 * isBackupDataKeyNeeded compares the stored backup time with the same moment one year earlier.
 * isServerDataKeyEqualToLocalDataKey parses the Base64 encryption params with getEncryptionParams
 * and decrypts the data key inside them with the session's master password through getDataKey. It
 * then compares that key byte by byte with the key the session holds.
 */
package com.peldenia.keeperdesktop.backup;

import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class BackupDataKeyUtil {

    // prevent instantiation
    private BackupDataKeyUtil() {
    }

    public static boolean isBackupDataKeyNeeded(JSONObject keys) {
        if (keys != null) {
            // The server value is in seconds, hence the factor of 1000; a missing field reads as
            // 0, the epoch, which is always more than a year back, so the method then returns
            // true.
            long dataKeyBackupDate = keys.optLong("data_key_backup_date") * 1000;
            Logger.log(BackupDataKeyUtil.class, "dataKeyBackupDate = ", dataKeyBackupDate, " (", new Date(dataKeyBackupDate), ")");

            // If the data key hasn't been backed up in a year,
            // prompt the user to update their data key backup.
            Calendar calendar = Calendar.getInstance();
            // Moves the current moment back one calendar year; a backup made 13 months ago falls
            // before this cutoff and returns true, one made 11 months ago returns false.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
            if (dataKeyBackupDate < calendar.getTimeInMillis()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServerDataKeyEqualToLocalDataKey(KeeperSession session, JSONObject keys) throws JSONException {
        EncryptionParams encParamsFromServer = BackupDataKeyUtil.getEncryptionParams(keys);
        if (encParamsFromServer == null) {
            Logger.log(BackupDataKeyUtil.class, "No encryption params found in server response");
            return false;
        }

        byte[] dataKeyFromDB = session.getDataKey();
        byte[] dataKeyFromServer = getDataKey(session, encParamsFromServer);

        // Both keys must be present for a true result; either one being null is logged and returns
        // false.
        if (dataKeyFromDB == null) {
            Logger.log(BackupDataKeyUtil.class, "Unable to retrieve data key from the local database");
            return false;
        }

        if (dataKeyFromServer == null) {
            Logger.log(BackupDataKeyUtil.class, "Unable to decrypt encryption params from the server");
            return false;
        }

        boolean keysAreEqual = Arrays.equals(dataKeyFromServer, dataKeyFromDB);
        return keysAreEqual;
    }

    private static byte[] getDataKey(KeeperSession session, EncryptionParams encParams) {
        // The salt and iteration count both come from the server's params; only the master
        // password comes from the session.
        BCPasswordBasedEncrypter passwordEncrypter = new BCPasswordBasedEncrypter(session.getMasterPassword(), encParams.getSalt(), (encParams.getIterations()));
        byte[] dataKey = passwordEncrypter.decryptDataKey(encParams.getEncryptedDataKey());
        return dataKey;
    }

    public static EncryptionParams getEncryptionParams(JSONObject keysObject) throws JSONException {
        String encParamsStr = keysObject.optString("encryption_params");
        // A missing or blank field returns null, which isServerDataKeyEqualToLocalDataKey logs and
        // reports as false.
        if (!StringUtil.isBlank(encParamsStr)) {
            return new EncryptionParams(new Base64().decode(encParamsStr));
        }
        return null;
    }

}
