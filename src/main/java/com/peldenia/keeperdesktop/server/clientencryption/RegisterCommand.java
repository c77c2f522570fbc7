/*
 * Registers a new account. The constructor derives a password-based encrypter with a fresh salt,
 * generates encryption params holding a new data key, and unwraps that key. createRequest then
 * sends the email, an auth verifier, the params, a hashed security answer, and an RSA key pair
 * whose private key is encrypted with the data key. After the call, the caller can read the data
 * key, params and encrypter through the getters without deriving them again.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.encryption.RSAEncryptionUtil;
import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.server.JSONService;
import com.peldenia.keeperdesktop.server.command.LocaleServerCommand;
import com.peldenia.util.URLSafeBase64;

public class RegisterCommand extends LocaleServerCommand<Boolean> {

	/**
	 * Request field names for the RSA key pair.
	 */
	public static final String PRIVATE_KEY = "encrypted_private_key";
	public static final String PUBLIC_KEY = "public_key";
	private final byte[] dataKey;
	private final EncryptionParams encryptionParams;
	private final BCPasswordBasedEncrypter passwordBasedEncrypter;
	private final char[] password;
	private final String email;
	private final String securityQuestion;
	private final char[] securityAnswer;
	private CommandResult commandResult;
	private final String verificationCode;
	private final String fromSP;

	public RegisterCommand(JSONService service, char[] password, String email, String securityQuestion, char[] securityAnswer, String verificationCode, String fromSP) {
        super(service, "register");
        this.password = password;
        this.email = email;
        this.securityQuestion = securityQuestion;
        this.securityAnswer = securityAnswer;
        this.verificationCode = verificationCode;
        this.fromSP = fromSP;
        byte[] salt = BCEncryptionUtil.generateSalt();
        // The salt and the iteration count must be the same for the encrypter and for the
        // params, or the data key cannot be decrypted.
        passwordBasedEncrypter = new BCPasswordBasedEncrypter(password, salt, EncryptionConstants.PBKDF2_ITERATIONS, new PasswordBasedKeyDerivationFunction());
        encryptionParams = BCEncryptionUtil.generateParams(password, salt, passwordBasedEncrypter, EncryptionConstants.PBKDF2_ITERATIONS);
        // Unwrapping the params' encrypted data key gives the plain key that later encrypts the
        // RSA private key.
        dataKey = passwordBasedEncrypter.decryptDataKey(encryptionParams.getEncryptedDataKey());
        // Starts as a failure, and only convertResponse replaces it with success.
        commandResult = new CommandResult(false);
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
    	// A null or empty password, or a blank email, fails before any request is built, although
    	// the constructor has already derived keys from the password.
    	if (StringUtil.isBlank(this.email) || this.password == null || this.password.length == 0) {
            throw new IllegalStateException("account and password cannot be blank");
        }
    	// The password itself is not put in the request; only this verifier and the encryption
    	// params derived from it are.
    	AuthVerifier authVerifier = AuthVerifier.createAuthVerifier(EncryptionConstants.PBKDF2_ITERATIONS, this.password, new PasswordBasedKeyDerivationFunction());
    	// A new key pair is generated on every call, so building the request twice sends different
    	// keys.
    	RSAEncryptionUtil.KeyBytesPair kbp = RSAEncryptionUtil.generateKeyPair();
    	byte[] encryptedPrivateKey = new BCStrongEncrypter(this.dataKey).encrypt(kbp.privateKey);
        JSONObject request = super.createRequest();
        // putOpt omits a key whose value is null, so a null security question is left out of the
        // request.
        request.putOpt("email", this.email);
        request.putOpt("security_question", this.securityQuestion);
        request.putOpt("auth_verifier", authVerifier.getEncodedAsBase64());
        request.putOpt("encryption_params", this.encryptionParams.getEncodedAsBase64());
        SecurityQuestionAnswer sqa = new SecurityQuestionAnswer(this.securityQuestion, this.securityAnswer);
        request.putOpt("security_answer_hash", sqa.getHash());
        request.putOpt("security_answer_salt", sqa.getSalt());
        request.putOpt("security_answer_iterations", sqa.getIterations());
        request.putOpt(PUBLIC_KEY, URLSafeBase64.encode(kbp.publicKey));
        request.putOpt(PRIVATE_KEY, URLSafeBase64.encode(encryptedPrivateKey));
        // The verification code and from_sp are sent only when SSO is enabled, and the code only
        // when it is not blank.
        if (Global.globalSettings.getBooleanSetting("sso_enabled")) {
			if (!StringUtil.isBlank(verificationCode)) {
				request.putOpt("verification_code", verificationCode);
			}
			request.putOpt("from_sp", fromSP);
		}
        String pixelUrl = Global.globalSettings.getStringSetting("pixel_url");
        if(!StringUtil.isBlank(pixelUrl)){
        	request.putOpt("install_referrer", pixelUrl);
		}
        return request;
    }

    @Override
    protected Boolean convertResponse(JSONObject response) throws JSONException {
    	this.commandResult = new CommandResult(true);
        return true;
    }

    public CommandResult getCommandResult(){
        return commandResult;
    }

	public byte[] getDataKey() {
		return this.dataKey;
	}

	public EncryptionParams getEncryptionParams() {
		return this.encryptionParams;
	}

	public BCPasswordBasedEncrypter getPasswordBasedEncrypter() {
		return this.passwordBasedEncrypter;
	}
}
