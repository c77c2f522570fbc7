/*
 * Carries the failure of a JSON service call, built from a client-side throwable, from a JSON
 * reply, or from an explicit code and message. Each constructor sets a result code and a
 * user-facing message, falling back to the translated network error text where the reply gives
 * none.
 */
package com.peldenia.keeperdesktop.server;

import com.peldenia.keeperdesktop.classes.CommandResultCode;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.util.Translation;

public class JSONServiceException extends Exception
{
  private CommandResultCode resultCode;
  private String userMessage;
  private JSONObject json;

  /**
   * @return JSONObject whose result_code member indicated error -
   * or null if exception unrelated to JSON result.
   */
  public JSONObject getJson()
  {
    return json;
  }
  
  public JSONServiceException(Throwable ex)
  {
    super(ex);
    json = null;
    this.resultCode = CommandResultCode.CLIENT_EXCEPTION;
    this.userMessage = Translation.get("Network_error_activation");
  }

  public JSONServiceException(JSONObject json)
  {
    // json must not be null, since toString is called on it before any field is set.
    super("JSON result indicated failure. JSON: "+json.toString());
    this.json = json;    
    this.resultCode = CommandResultCode.lookup(json.optString("result_code"));    
    userMessage = json.optString("message", "");
    // A missing or empty message member falls back to the translated text.
    if(userMessage.length()==0)
    {
      userMessage=Translation.get("Network_error_activation");
    }
  }

  /**
   * userMsg is stored as given, with no fallback text.
   */
  public JSONServiceException(String msg, CommandResultCode resultCode, String userMsg)
  {
    super(msg);
    this.json = null;
    this.resultCode = resultCode;
    this.userMessage = userMsg;
  }

  public CommandResultCode getResultCode()
  {
    return resultCode;
  }

  public String getResultMessage()
  {
    return userMessage;
  }  
}
