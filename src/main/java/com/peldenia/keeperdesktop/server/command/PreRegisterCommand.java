/*
 * Builds a pre_register request for an email address, optionally with an include list, and turns
 * the server's reply into a User with the account's security settings. It returns null when the
 * result code shows no account was found by email or subscription code.
 */
package com.peldenia.keeperdesktop.server.command;

import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.User;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.server.JSONService;

import java.util.EnumSet;

import org.jsoup.helper.StringUtil;

public class PreRegisterCommand extends LocaleServerCommand<User> {

  /**
   * Result codes that mean an account exists; with any other code convertResponse returns null.
   */
  private static final EnumSet<CommandResultCode> USER_EXISTS_SET = EnumSet.of(
    CommandResultCode.FOUND_USER_BY_EMAIL,
    CommandResultCode.FOUND_USER_BY_SUBSCRIPTION_CODE
  );

  private final String email;
  private final String[] include;

  public PreRegisterCommand(JSONService service, String email, String[] include) {
    super(service, "pre_register");
    // Lowercasing makes the same address typed in any case send the same value; a null email
    // throws here.
    this.email = email.toLowerCase();
    this.include = include;
  }

  protected JSONObject createRequest() throws JSONException {
    JSONObject request = super.createRequest();
    request.put("email", email);

    // When include is null the key is left out of the request entirely.
    if ( include != null ) {
      request.put( "include", include );
    }

    return request;
  }

  /**
   * Every code except USER_NOT_FOUND is reported as an error, so a reply saying no such user can
   * still reach convertResponse.
   */
  @Override
  protected boolean isError(CommandResultCode code) {
    // USER_NOT_FOUND is an expected answer here, not an error
    return code != CommandResultCode.USER_NOT_FOUND;
  }

  protected User convertResponse(JSONObject response) throws JSONException {
    String resultCodeString = response.optString("result_code");
    CommandResultCode resultCode = CommandResultCode.lookup(resultCodeString);

    boolean userExists = USER_EXISTS_SET.contains(resultCode);
    if ( ! userExists ) {
      return null;
    }

    // FOUND_USER_BY_EMAIL gives true and FOUND_USER_BY_SUBSCRIPTION_CODE gives false.
    boolean usernameIsEmailAddress = (resultCode != CommandResultCode.FOUND_USER_BY_SUBSCRIPTION_CODE );

    JSONObject security = response.optJSONObject("security");
    // Without a security object the User gets an empty question and salt, iterations of -1 and no
    // backup date. A security object that lacks the iterations key gives 0 instead, through
    // optInt.
    String securityQuestion = "";
    String salt = "";
    int iterations = -1;
    Double backupKeyDate = null;

    if(security != null) {
      securityQuestion = security.optString("security_question");
      salt = security.optString("security_answer_salt");
      iterations = security.optInt("security_answer_iterations");
      // The date is read only when its text is not blank, so a missing key leaves backupKeyDate
      // null.
      if (!StringUtil.isBlank(security.optString("data_key_backup_date"))) {
        backupKeyDate = security.optDouble("data_key_backup_date");
      }

    }

    return new User(! userExists,  securityQuestion, usernameIsEmailAddress, salt, iterations, backupKeyDate);
  }

}
