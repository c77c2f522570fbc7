/*
 * Read-only decryption contract implemented by the strong, legacy and pass-through encrypters.
 */
package com.peldenia.encryption;

public interface Encrypter {

    byte[] decrypt(byte[] data);

    String decryptString(byte[] data);
}
