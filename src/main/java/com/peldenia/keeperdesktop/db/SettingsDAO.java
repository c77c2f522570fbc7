/*
 * Stores the device token in the setting device_token_encryption_params, encrypted with a key
 * derived from the master password. saveAuthorization ignores a null or blank token. For a
 * session-scoped token it deletes any stored setting; otherwise it calls encryptDeviceToken and
 * writes the encoded parameters. The salt, iteration count and ciphertext are bundled together so
 * that the stored value carries everything needed to derive the key again from the password.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.encryption.EncryptionParamsDeviceToken;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.server.clientencryption.DeviceToken;
import com.peldenia.keeperdesktop.server.clientencryption.twofactor.DtScope;

public class SettingsDAO extends DAO {

  public SettingsDAO(Database database) {
    super(database);
  }


  /**
   * Encrypt and Save the token to database, or delete the saved token for session scoped tokens
   */

  public void saveAuthorization(DeviceToken deviceToken, char[] masterPassword) {
    if (deviceToken == null || StringUtil.isBlank(deviceToken.getToken())) {
      return;
    }

    if (deviceToken.getScope() != DtScope.Session) {
      EncryptionParamsDeviceToken encryptionParamsDeviceToken;

      encryptionParamsDeviceToken = encryptDeviceToken(deviceToken.getToken(), masterPassword);

      database.setDataSetting("device_token_encryption_params", encryptionParamsDeviceToken.getEncoded(), false, true);
    }
    else {
      database.deleteSetting("device_token_encryption_params");
    }
  }

  private EncryptionParamsDeviceToken encryptDeviceToken(String deviceToken, char[] masterPassword) {
    // Each call makes a new salt, so saving the same token twice with the same password gives
    // different stored bytes.
    byte[] salt = BCEncryptionUtil.generateSalt();
    int iterations = EncryptionConstants.PBKDF2_ITERATIONS;
    BCPasswordBasedEncrypter bCPasswordBasedEncrypter = new BCPasswordBasedEncrypter(
            masterPassword,
            salt,
            iterations,
            true
    );
    // String.getBytes() with no argument encodes the token in the platform default charset.
    byte[] data = deviceToken.getBytes();
    byte[] encrypteData = bCPasswordBasedEncrypter.encryptData(data);
    EncryptionParamsDeviceToken encryptionParamsDeviceToken = new EncryptionParamsDeviceToken(iterations, salt, encrypteData);
    return encryptionParamsDeviceToken;
  }
}
