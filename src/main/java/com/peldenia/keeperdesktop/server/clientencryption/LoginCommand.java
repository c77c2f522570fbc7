/*
 * Logs the desktop client in to the server and caches the resulting session token. Logging in
 * takes two requests: the first gets salt and iterations (or a region redirect), and the second
 * sends a PBKDF2 verifier built from the password. getSessionToken runs the send loop under the
 * session lock and reacts to each result code, such as a bad password, a corrupt private key, an
 * invalid device token, two-factor prompts or a region change. convertResponse records the token,
 * the device token, the offline-access policy and the private key on the shared KeeperSession. Its
 * outcome goes into commandResult, which the loop reads after every send().
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.SettingsDAO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.clientencryption.twofactor.DtScope;
import com.peldenia.keeperdesktop.server.clientencryption.twofactor.TwoFactoStrategyFactory;
import com.peldenia.keeperdesktop.server.clientencryption.twofactor.TwoFactorMode;
import com.peldenia.keeperdesktop.server.clientencryption.twofactor.TwoFactorStrategy;
import com.peldenia.keeperdesktop.server.command.LocaleServerCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.util.URLSafeBase64;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class LoginCommand extends LocaleServerCommand<Boolean> {

	private static final String BACKUP = "backup";

	private static final String DEVICE_TOKEN_EXPIRE_DAYS = "device_token_expire_days";

	private static final String VERSION = "version";

	private static final String DEVICE_TOKEN = "device_token";

	private static final String DT_SCOPE = "dt_scope";

	private static final String ONE_TIME = "one_time";

	private static final String TWO_FACTOR_TYPE = "2fa_type";

	private static final String TWO_FACTOR_TOKEN = "2fa_token";

	/**
	 * Result codes that send the getSessionToken loop into its two-factor branch;
	 * TWOFA_INVALID_DEVICE_TOKEN is only handled there once no device token is stored, because an
	 * earlier branch catches it first.
	 */
	private static List<CommandResultCode> codesFor2Factor = new ArrayList<CommandResultCode>();

	/**
	 * Starts empty, so the first getSessionToken call always logs in; it is null while a login is
	 * running and stays null if that login fails.
	 */
	private String sessionToken = "";
	private boolean isLoggingIn = false;
	/**
	 * Set when the user cancels two-factor or the private key is reported corrupt; it stops the
	 * send loop and makes the next locked call return any leftover token.
	 */
	private boolean canceled = false;
	/**
	 * Kept so that the second request in send() can derive the auth verifier from it.
	 */
	private char[] serverPassword;
	private String[] includes;
	private final KeeperSession session;
	private TwoFactorAuthenticationToken twoFactorAuthenticationToken;

	private TwoFactorMode twoFactorMode = TwoFactorMode.None;

	static {
		codesFor2Factor.add(CommandResultCode.TWOFA_NEED_TOTP);
		codesFor2Factor.add(CommandResultCode.TWOFA_INVALID_DEVICE_TOKEN);
		codesFor2Factor.add(CommandResultCode.TWOFA_INVALID_TOTP);
		codesFor2Factor.add(CommandResultCode.TWOFA_INVALID_BC);
		codesFor2Factor.add(CommandResultCode.RSA_NEXT_CODE_REQUIRED);
		codesFor2Factor.add(CommandResultCode.PIN_FORMAT_REJECTED);
		codesFor2Factor.add(CommandResultCode.NEW_PIN_REQUIRED);
		codesFor2Factor.add(CommandResultCode.PIN_ACCEPTED);
		codesFor2Factor.add(CommandResultCode.ACCESS_DENIED);
	}



	public LoginCommand(KeeperSession session) {
		super(new KeeperService(session), "login");
		this.session = session;
	}

	public void setIncludes(String[] includes) {
		this.includes = includes;
	}

	/**
	 * Once the server has asked for a second factor, it switches getRequest from sending the
	 * device token to sending the two-factor token.
	 */
	private boolean needsPasscode = false;

	@Override
	protected Boolean convertResponse(JSONObject response) throws JSONException {
		Logger.log(LoginCommand.class, "login response: ", response.optString("result"));
		this.response = response;

		try {
			if (response.getString("result").equals("success")) {
				sessionToken = response.getString("session_token");
				commandResult = new CommandResult(true);

				updateDeviceToken();

				JSONObject group = response.optJSONObject("group");
				if (group != null) {
					boolean onlineAccessOnly = group.optBoolean("onlineAccessOnly");
					if (onlineAccessOnly) {
						Logger.log(LoginCommand.class, "onlineAccessOnly, DELETEING local Encryption Parameters from database.");
						session.setAllowOfflineAccess(false);
					} else {
						session.setAllowOfflineAccess(true);
					}
				} else {
					JSONObject enforcements = response.optJSONObject("enforcements");
					if (enforcements != null) {
						boolean onlineAccessOnly = enforcements.optBoolean("restrict_offline_access");
						if (onlineAccessOnly) {
							Logger.log(LoginCommand.class, "onlineAccessOnly, DELETEING local Encryption Parameters from database.");
							session.setAllowOfflineAccess(false);
						} else {
							session.setAllowOfflineAccess(true);
						}
					} else {
						session.setAllowOfflineAccess(true);
					}
				}

				if (session.getAllowOfflineAccess()) {
					String dtScope = response.optString(DT_SCOPE);
					if ("session".equals(dtScope)) {
						session.setAllowOfflineAccess(false);
					}
				}

				JSONObject keys = response.optJSONObject("keys");
				if (keys != null) {
					// The private key is stored with the server password and the returned
					// encryption params; if that fails the result becomes PRIVATE_KEY_CORRUPT,
					// which the login loop turns into a prompt to use the web vault.
					if (!session.afterAccountSummaryStorePrivateKey(serverPassword,
							new EncryptionParams(new Base64().decode(keys.getString("encryption_params"))),
							keys.getString("encrypted_private_key"))) {
						commandResult = new CommandResult(false, CommandResultCode.PRIVATE_KEY_CORRUPT);
					} else if (session.getDatabase().existsAndNoConnectionHasBeenEstablished()) {
						session.getDatabase().databaseLogin(session.getMasterPassword(), session.getEncryptionParams(),
								session.getPasswordBasedEncrypter());
					}
				}
			} else {
				String message = response.getString("message");
				// A blank message, or an unknown user, gives a code-only result, so the message is
				// not shown for Failed_to_find_user.
				if (StringUtil.isBlank(message) || response.getString("result_code").equals("Failed_to_find_user")) {
					commandResult = new CommandResult(false, CommandResultCode.lookup(response.getString("result_code")));
				} else {
					commandResult = new CommandResult(false, message, CommandResultCode.lookup(response.getString("result_code")));
				}
			}
		} catch (Exception e) {
			Logger.log(LoginCommand.class, e);
			commandResult = new CommandResult(e);
		}

		if (!commandResult.isSuccess()) {
			Logger.log(LoginCommand.class, "Error logging into server: " + commandResult.getErrorCode() + " : " + commandResult.getMessage());
		} else {
			Logger.log(LoginCommand.class, "response success.");
		}

		return commandResult.isSuccess();
	}

	@Override
	protected boolean isError(CommandResultCode code) {
		return false;
	}

	@Override
	public Boolean send() throws JSONServiceException {
		try {
			JSONObject request = getRequest();
			response = service.send(request);

			String resultCode = response.getString("result_code");
			if (resultCode.equals(CommandResultCode.REGION_REDIRECT.getCode())) {
				String regionHostString = response.optString("region_host");
				if (!StringUtil.isBlank(regionHostString)) {
					session.setHost(regionHostString);
					commandResult = new CommandResult(false, CommandResultCode.REGION_REDIRECT);
					return false;
				} else {
					throw new IllegalStateException("Unexpected: the server result_code is 'region_redirect', but no value was provided for 'region_host'");
				}
			} else {
				if (!response.has("iterations")) {
					commandResult = new CommandResult(false, response.optString("message"), CommandResultCode.lookup(response.optString("result_code")));
					return false;
				} else {
					byte[] salt = URLSafeBase64.decode(response.optString("salt"));
					int iterations = response.optInt("iterations");
					request = getRequest(salt, iterations, serverPassword, session.getDeviceToken());
					response = service.send(request);
					checkForErrors(response);
					return convertResponse(response);
				}
			}
		} catch (JSONException e) {
			throw new JSONServiceException(e);
		}
	}

	/**
	 * Adds the PBKDF2 auth response and a 30-day device-token lifetime. Once a passcode is needed
	 * it sends the two-factor token: an RSA token is one_time, a nine-character token such as
	 * "123456789" is backup, and a six-character one is one_time. With no token yet, it sends only
	 * the mode if one was set. Otherwise it sends the stored device token.
	 */
	private JSONObject getRequest(byte[] salt, int iterations, char[] masterPassword, DeviceToken deviceToken) throws JSONException {
		JSONObject request = getRequest();

		//use the clone method to prevent the underlying char[] from being inadvertently modified or nullified somewhere else
		char[] clone = masterPassword.clone();

		AuthVerifier authVerifier = new AuthVerifier(iterations, salt,
                new PasswordBasedKeyDerivationFunction().generateKey(clone, salt, iterations, 256));

		request.putOpt("auth_response", authVerifier.getPbkdf2ResultEncodedAsBase64());
		request.putOpt(DEVICE_TOKEN_EXPIRE_DAYS, 30);
		if (needsPasscode) {
			if (this.twoFactorAuthenticationToken == null || this.twoFactorAuthenticationToken.getToken() == null) {
				if(!this.twoFactorMode.equals(TwoFactorMode.None)) {
					request.putOpt(TWO_FACTOR_TYPE,ONE_TIME);
					request.putOpt("2fa_mode", twoFactorMode.getStringValue());
				}
			} else {
				if (twoFactorAuthenticationToken.getTokenType() == TwoFactorAuthenticationType.RSA) {
					request.putOpt(TWO_FACTOR_TYPE, ONE_TIME);
				} else if (twoFactorAuthenticationToken.getToken().length() == 9) {
					request.putOpt(TWO_FACTOR_TYPE, BACKUP);
				} else {
					request.putOpt(TWO_FACTOR_TYPE, ONE_TIME);
				}
			}
			// With no token object this sends an empty 2fa_token, so the server still sees a
			// passcode attempt.
			request.putOpt(TWO_FACTOR_TOKEN, twoFactorAuthenticationToken == null ? "" : twoFactorAuthenticationToken.getToken());
		} else if (deviceToken != null) {
			request.putOpt(TWO_FACTOR_TOKEN, deviceToken.getToken());
			request.putOpt(TWO_FACTOR_TYPE, DEVICE_TOKEN);
		}
		if (includes != null) {
			request.put("include", includes);
		}
		Logger.log(LoginCommand.class, "LOGIN Request, 2fa_type: " + request.optString(TWO_FACTOR_TYPE));
		return request;
	}

	/**
	 * The base request shared by both login round trips.
	 */
	private JSONObject getRequest() throws JSONException {
		return createRequest().putOpt("username", session.getAccountId()).putOpt(VERSION, 2);
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	/**
	 * Logs in to the server if necessary
	 * @param reauthorize forces login to the server regardless of stored state
	 * @param serverPassword password for the server
	 * @param promptIfIncorrect prompt the user for a password if the given password is incorrect
	 * @return the session token for the login request
	 */
	public String getSessionToken(boolean reauthorize, final char[] serverPassword, final boolean promptIfIncorrect) {
		// A non-blank token, including the "expired" marker set by expireSessionToken, is returned
		// without contacting the server unless reauthorize is true.
		if (!reauthorize && !StringUtil.isBlank(sessionToken)) {
			return sessionToken;
		}

		return ThreadUtilities.lockAndRun(new LockMethod<String>() {
            public String run() {
				try {
					// Re-checked inside the lock because another thread may have finished or
					// cancelled a login while this one waited.
					if (canceled && !StringUtil.isBlank(sessionToken)) {
						// a canceled login already left a session token behind; don't log in again
						return sessionToken;
					}
					canceled = false;
					ThreadUtilities.checkEdt(false);
					LoginCommand.this.serverPassword = serverPassword;

					if (reauthorize || sessionToken == null || sessionToken.length() == 0) {
						// A previous wrong password is not retried automatically; without
						// reauthorize the caller gets the current blank token back.
						if (!reauthorize && commandResult != null && (commandResult.getErrorCode() == CommandResultCode.BAD_PASSWORD || commandResult.getErrorCode() == CommandResultCode.INVALID_AUTH)) {
							return sessionToken;
						}

						sessionToken = null;
						boolean authenticated = false;
						try {
							isLoggingIn = true;

							int attemptNum = 1;
							needsPasscode = false;
							// Each pass sends a full two-request login and branches on the code;
							// attemptNum counts passes and is given to the two-factor strategy
							// factory so it can vary by attempt.
							while (!authenticated && !canceled) {
								send();
								if (CommandResultCode.PRIVATE_KEY_CORRUPT.equals(commandResult.getErrorCode())) {
									String[] options = { Translation.get("OK"), Translation.get("Cancel") };
									int choice = SimpleDialog.showMultipleChoiceInfoDialog(Translation.get("Information"), Translation.get("needs_web_vault_login"), options);
									if (choice == 0) {
										// Choosing OK (index 0) opens the web vault for this
										// account; either choice resets the session and ends the
										// loop through canceled.
										Global.openURL(LoginLogic.getSession().getkeeperSite() + "/vault#/email/" + LoginLogic.getSession().getAccountId());
									}
									LoginLogic.resetSession();
									canceled = true;
								} else if (CommandResultCode.BAD_PASSWORD.equals(commandResult.getErrorCode()) || CommandResultCode.INVALID_AUTH.equals(commandResult.getErrorCode())) {
									// With prompting, the mismatch is flagged and the login panel
									// is shown, returning null; without prompting, the loop ends
									// and the failed commandResult stays for the caller.
									if (promptIfIncorrect) {
										session.setServerPasswordMismatch(true);
										MainFrame.logoutAndShowLoginPanel(true, true);
										return null;
									} else {
										break;
									}
								} else if (CommandResultCode.TWOFA_INVALID_DEVICE_TOKEN.equals(commandResult.getErrorCode()) && session.getDeviceToken() != null) {
									// DT is invalid, remember to not send it
									session.setDeviceToken(null);
									// The next send() passes a null device token and needsPasscode
									// is still false, so no two-factor fields are sent and the
									// server can ask for a real second factor.
									twoFactorAuthenticationToken = null;
								} else if (codesFor2Factor.contains(commandResult.getErrorCode())) {
									needsPasscode = true;
									String channel = response.optString("channel");
									TwoFactorAuthenticationType twoFactorType = TwoFactorAuthenticationType.getAuthenticationType(channel);
									TwoFactorStrategy strategy = null;
									try {
										// The strategy is chosen from the channel in the reply. A
										// null token from doTwoFactor means the user gave up, so
										// the loop is cancelled with a message. The strategy is
										// closed even if it throws.
										strategy = TwoFactoStrategyFactory.getStrategy(session, twoFactorType, attemptNum);
										twoFactorAuthenticationToken = strategy.doTwoFactor(twoFactorAuthenticationToken, response, commandResult);
										if (twoFactorAuthenticationToken == null) {
											commandResult.setMessage(Translation.get("two_factor_failed_or_cancelled"));
											canceled = true;
										}
									} finally {
										if (strategy != null) {
											strategy.close();
										}
									}
								} else if (CommandResultCode.REGION_REDIRECT.equals(commandResult.getErrorCode())) {
									// the host changed, nothing to do here but send it again
								} else {
									break;
								}

								if (commandResult.isSuccess()) {
									authenticated = true;
								}

								// A code outside these branches breaks the loop, leaving
								// sessionToken null and the failure in commandResult.
								attemptNum++;
							}
							if (canceled) {
								MainFrame.logoutAndShowLoginPanel(true);
							}
						} catch (Exception e) {
							Logger.log(LoginCommand.class, "Login was unsuccessful.  url: ", session.getkeeperAPIUrl(), ", message: ", e.getMessage(), "\n", e);
							if (e instanceof JSONServiceException) {
								JSONServiceException jsonException = (JSONServiceException) e;
								// Only a proxy-authentication failure is reported as such; every
								// other exception becomes NETWORK_ERROR.
								if (jsonException.getResultCode() == CommandResultCode.PROXY_AUTHENTICATION_REQUIRED) {
									commandResult = new CommandResult(false, CommandResultCode.PROXY_AUTHENTICATION_REQUIRED);
								} else {
									commandResult = new CommandResult(false, CommandResultCode.NETWORK_ERROR);
								}
							} else {
								commandResult = new CommandResult(false, CommandResultCode.NETWORK_ERROR);
							}
						}
					}

					isLoggingIn = false;
					return sessionToken;
				} catch (Exception e) {
					Logger.log(LoginCommand.class, "Exception getting session token", e);
					// An exception outside the login attempt gives an empty token rather than
					// null.
					return "";
				}
            }
        }, sessionToken, session.getSessionLock());
	}

	public CommandResult getCommandResult() {
		if (commandResult != null) {
			return commandResult;
		} else {
			// Before any send there is no result, so callers get a failed result with code NONE
			// instead of null.
			return new CommandResult(false, CommandResultCode.NONE);
		}
	}

	/**
	 * Replaces a live token with a non-blank marker, so the next call has to pass reauthorize to
	 * get a fresh token.
	 */
	public void expireSessionToken() {
		if (sessionToken != null && sessionToken.length() > 0) {
			sessionToken = "expired";
		}
	}

	public boolean isLoggingIn() {
		return isLoggingIn;
	}

	public JSONObject getResponse() {
		return response;
	}

	public char[] getServerPassword() {
		return serverPassword;
	}

	public void setServerPassword(char[] serverPassword) {
		this.serverPassword = serverPassword;
	}

	/**
	 * Update device token from response object.
	 */
	public void updateDeviceToken() {
		// A blank device_token leaves the current one in place. A new one is always put on the
		// session but is saved through SettingsDAO only when the local database is already logged
		// in.
		DeviceToken newDeviceToken = new DeviceToken(response.optString(DEVICE_TOKEN), DtScope.getDtScope(response.optString(DT_SCOPE)));
		if (!StringUtil.isBlank(newDeviceToken.getToken())) {
			session.setDeviceToken(newDeviceToken);

			if (session.getDatabase().isLoggedIn()) {
				SettingsDAO settingsDAO = new SettingsDAO(session.getDatabase());
				settingsDAO.saveAuthorization(newDeviceToken, session.getMasterPassword());
			}
		}
	}

	public String logInToServer(char[] password) {
		// The extra sections are requested only for this explicit login and cleared afterwards, so
		// later token refreshes send no include list.
		setIncludes(new String[] {"keys", "settings", "group", "enforcements"});
		// true because we're logging in just now and know it needs to be re-authorized
		String result = getSessionToken(true, password,false);
		setIncludes(null);
		return result;
	}

	public TwoFactorAuthenticationToken getTwoFactorAuthenticationToken() {
		return twoFactorAuthenticationToken;
	}

	public void setTwoFactorAuthenticationToken(TwoFactorAuthenticationToken twoFactorAuthenticationToken) {
		this.twoFactorAuthenticationToken = twoFactorAuthenticationToken;
	}

	public void setTwoFactorMode(TwoFactorMode twoFactorMode){
		this.twoFactorMode = twoFactorMode;
	}
}
