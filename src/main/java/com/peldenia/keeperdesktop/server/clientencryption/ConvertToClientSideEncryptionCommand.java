/*
 * Converts the account to client-side encryption in a single request. The constructor takes a
 * snapshot of the user's own records, deleted ones included. createRequest collects share data
 * through a SharedRecordConversionInfo call, derives an auth verifier from the master password,
 * and creates an RSA key pair whose private key is encrypted with the database data key; records,
 * shares and keys are then sent together. convertResponse writes the returned app-to-server id
 * mappings into the DAO and clears the old hash, and sets errorMessage whenever it returns false.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.encryption.RSAEncryptionUtil;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.MasterPasswordLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.KeeperRecord;
import com.peldenia.keeperdesktop.db.KeeperRecordDAO;
import com.peldenia.keeperdesktop.db.ShareDTO;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.command.LocaleServerCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConvertToClientSideEncryptionCommand extends LocaleServerCommand<Boolean>
{
    /**
     * Response key for the array of app_id to server_id pairs.
     */
    public static final String MAPPINGS = "record_mappings";
    
    private char[] masterPassword;
    private Set<KeeperRecord> passwords;
    private AuthVerifier authVerifier;
    private KeeperRecordDAO dao;
    private String errorMessage;
    private byte[] encryptedPrivateKey;
    
    public ConvertToClientSideEncryptionCommand(KeeperRecordDAO dao, char[] masterPassword)
    {
        super(new KeeperService(), "client_encryption_conversion");
        this.dao = dao;
        // deleted records are included in the conversion
        passwords = dao.getOwnRecordsWithDeletions();
        this.masterPassword = masterPassword;
    }
    
    /**
     * Null until convertResponse returns false; after that it holds the server's message or the
     * bad-response text.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }
    
    @Override
    protected JSONObject createRequest() throws JSONException 
    {
        // The account id is sent as the username, so conversion refuses to start without one.
        if (StringUtil.isBlank(MasterPasswordLogic.getSession().getAccountId()))
        {
            throw new IllegalStateException("No old password hash to convert from");
        }
        
        // Shares are gathered before the records are serialized below, because convertShares may
        // create and save missing record keys on those same record objects.
        JSONArray jsonShares = convertShares();
        
        // The verifier uses the client's iteration count as its first argument to the key derivation.
        authVerifier = AuthVerifier.createAuthVerifier(EncryptionConstants.PBKDF2_ITERATIONS, masterPassword, new PasswordBasedKeyDerivationFunction());
        
        JSONObject request = super.createRequest();
        request.putOpt("username", MasterPasswordLogic.getSession().getAccountId());
        request.putOpt("password", new String(masterPassword));
        request.putOpt(AuthenticatedServerCommand.AUTH_VERIFIER, authVerifier.getEncodedAsBase64());
        request.putOpt(AuthenticatedServerCommand.ENCRYPTION_PARAMS, dao.getDatabase().getEncryptionParams().getEncodedAsBase64());
        
        request.putOpt("records", KeeperRecord.convertToJson(passwords));
        request.putOpt("shares", jsonShares);
        // generate an RSA key
        RSAEncryptionUtil.KeyBytesPair kbp = RSAEncryptionUtil.generateKeyPair();
        // The private key is encrypted with the database data key before it is sent, and the
        // public key is sent without encryption; both are URL-safe Base64 encoded.
        BCStrongEncrypter encrypter = new BCStrongEncrypter(dao.getDatabase().getDataKey());
        
        encryptedPrivateKey = encrypter.encrypt(kbp.privateKey);
        request.putOpt("public_key", URLSafeBase64.encode(kbp.publicKey));
        request.putOpt("encrypted_private_key", URLSafeBase64.encode(encryptedPrivateKey));
        
        Logger.log(null, "Conversion Request created");
        
        return request;
    }

    private JSONArray convertShares()
    {
        SharedRecordConversionInfo sharedRecordConversionInfo = new SharedRecordConversionInfo();
        // A failed lookup aborts the whole conversion rather than sending the records without
        // their shares.
        if (!sharedRecordConversionInfo.send())
        {
            throw new IllegalStateException("Error getting share information.  Can't convert");
        }
        
        JSONArray jsonShares = new JSONArray();
        try
        {
            for (KeeperRecord record : passwords)
            {
                // The share map is keyed first by server record id, then by recipient email; no
                // entry means the record is not shared.
                Map<String, ShareDTO> shareMap = sharedRecordConversionInfo.getShareMap().get(record.getServerId());
                if (shareMap == null)
                {
                    // not a shared record
                    continue;
                }
                
                // shared records need a record key
                if (record.getRecordKey() == null || record.getRecordKey().length == 0)
                {
                    record.makeRecordKey();
                    record.save(false);
                }
                
                for (Map.Entry<String, ShareDTO> share: shareMap.entrySet())
                {
                    JSONObject object = new JSONObject();
                    object.put("to_email", share.getKey());
                    object.put("id", share.getValue().getServerId());
                    object.put("editable", share.getValue().isEditable());
                    // Each recipient gets its own copy of the record key, encrypted with that
                    // recipient's public key, so a record shared with three people adds three
                    // entries.
                    object.put("record_key", URLSafeBase64.encode(RSAEncryptionUtil.encryptWithPublicKey(share.getValue().getPublicKey(), record.getRecordKey())));
                    jsonShares.put(object);
                }
            }
            return jsonShares;
        }
        catch (JSONException e)
        {
            // JSON errors are rethrown unchecked, so createRequest fails instead of sending a
            // partial share list.
            throw new IllegalStateException("Unable to process shares", e);
        }
    }
    
    private boolean ok(JSONObject response)
    {
        try
        {
            // A missing result field counts as failure instead of propagating the exception.
            return response.getString("result").equals("success");
        }
        catch (JSONException e)
        {
            return false;
        }
    }
    @Override
    protected Boolean convertResponse(JSONObject response) throws JSONException 
    {
        Logger.log(null, response.toString());
        try
        {
            if (ok(response))
            {
                // Example: mappings [{app_id:5, server_id:901}] gives {5=901}; a repeated app_id
                // keeps the last server_id.
                HashMap<Integer, Integer> results = new HashMap<Integer, Integer>();
                JSONArray mappings = response.getJSONArray(MAPPINGS);
                for (int i=0; i<mappings.length(); i++)
                {
                    JSONObject map = mappings.getJSONObject(i);
                    results.put(map.getInt("app_id"), map.getInt("server_id"));
                }
                // Ids are updated only after every mapping has parsed; a malformed entry jumps to
                // the catch below and leaves both the ids and the old hash untouched.
                dao.updateServerIds(results);
                // clear the old hash
                dao.getDatabase().clearOldHash();
            }
            
            // This reads result again with get, so a missing result reaches the catch and reports
            // a bad server response. A non-success result with no message ends the same way.
            if( response.get("result").equals("success") )
            {
                return Boolean.TRUE;
            }
            else
            {
                errorMessage = response.getString("message");
                return Boolean.FALSE;
            }
        }
        catch (Exception e)
        {
            Logger.log(null, "error: ", e);
            errorMessage = CommandResultCode.BAD_SERVER_RESPONSE.getMessage();
            return Boolean.FALSE;
        }
    }


}
