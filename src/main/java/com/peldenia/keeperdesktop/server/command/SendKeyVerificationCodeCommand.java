/*
 * Asks the server, through send_key_verification_code, to send a key verification code to an email
 * address, which is added to the base request exactly as given.
 */
package com.peldenia.keeperdesktop.server.command;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.server.JSONService;

/**
 * Sends the key verification code to user
 */
public class SendKeyVerificationCodeCommand extends LocaleServerCommand<Boolean>
{
  private final String email;

  public SendKeyVerificationCodeCommand(JSONService service, String email)
  {
    super(service, "send_key_verification_code");
    this.email = email;
  }

  protected JSONObject createRequest() throws JSONException
  {
    JSONObject request = super.createRequest();
    request.put("email", email);
    return request;
  }

  /**
   * The reply's content is ignored; any response that gets this far yields true.
   */
  protected Boolean convertResponse(JSONObject response) throws JSONException
  {
    return true;
  }

}
