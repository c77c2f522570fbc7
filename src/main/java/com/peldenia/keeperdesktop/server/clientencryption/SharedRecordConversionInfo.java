/*
 * Fetches shared record conversion info from the server and turns it into per-record permission
 * maps. The request adds the session's account id and master password to the base request. On a
 * success result, convertResponse first decodes every user's public key into publicKeys, then
 * builds one ShareDTO per username for each record, attaching the key looked up by username. send
 * catches exceptions and reports false instead, and getShareMap is only filled once send has
 * converted a response.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.ShareDTO;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.command.LocaleServerCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.util.HashMap;
import java.util.Map;

public class SharedRecordConversionInfo extends LocaleServerCommand<Boolean> {
  public static final String MAPPINGS = "record_mappings";
  /**
   * Username to decoded public key; it is filled before record_permissions is read so each
   * ShareDTO can pick up its key, which is null for a user absent from user_public_keys.
   */
  private Map<String,byte[]> publicKeys = new HashMap<String, byte[]>();
  /**
   * Record id to a map of username to ShareDTO; a repeated record id or username replaces the
   * earlier entry.
   */
  private Map<Integer, Map<String, ShareDTO>> shareMap = new HashMap<>();


  public SharedRecordConversionInfo() {
    super(new KeeperService(LoginLogic.getSession()), "shared_record_conversion_info");
  }

  @Override
  protected JSONObject createRequest() throws JSONException {
    JSONObject request = super.createRequest();

    request.putOpt("username", LoginLogic.getSession().getAccountId());
    request.putOpt("password", new String(LoginLogic.getSession().getMasterPassword()));

    return request;
  }


  /**
   * A missing or non-string result field counts as failure rather than throwing.
   */
  private boolean ok(JSONObject objectFromServer) {

    try {
      return objectFromServer.getString("result").equals("success");
    } catch (JSONException e) {
      return false;
    }
  }


  @Override
  protected Boolean convertResponse(JSONObject objectFromServer) throws JSONException {
   Logger.log(null, objectFromServer.toString());
    try {
      // A non-success result adds nothing to either map yet still returns true; only an exception
      // while parsing or decoding returns false.
      if (ok(objectFromServer)) {
        JSONArray pks = objectFromServer.getJSONArray("user_public_keys");
        for (int i = 0; i < pks.length(); i++) {
          JSONObject pk = pks.getJSONObject(i);
          publicKeys.put(pk.getString("username"), URLSafeBase64.decode(pk.getString("public_key")));
        }


        JSONArray jsonShares = objectFromServer.getJSONArray("record_permissions");
        for(int i = 0; i < jsonShares.length(); i++){
          JSONObject shareObject =  jsonShares.getJSONObject(i);
          JSONArray permissionArray = shareObject.getJSONArray("permissions");
          Map<String, ShareDTO> permissionMap = new HashMap<>();
          for(int p = 0; p < permissionArray.length(); p++){
            JSONObject permissionObject = permissionArray.getJSONObject(p);
            String username = permissionObject.getString("username");
            ShareDTO share = new ShareDTO(username, shareObject.getInt("record_id"), permissionObject.getBoolean("editable"), null, publicKeys.get(username), null, permissionObject.getBoolean("shareable"));

            permissionMap.put(username, share);
          }
          shareMap.put(shareObject.getInt("record_id"), permissionMap);
        }
      }

      return Boolean.TRUE;
    }
    catch(Exception ex){
      Logger.log(null, "Error converting public keys",ex);
      return Boolean.FALSE;
    }

  }

  public Boolean send() {
    Boolean creds = Boolean.FALSE;
    try {
      creds = super.send();
    }
    catch (Exception e) {
      Logger.log(null, "Error getting shared record converion info: ", e);
    }

    return creds;
  }

  public Map<Integer, Map<String, ShareDTO>> getShareMap() {
    return shareMap;
  }


}
