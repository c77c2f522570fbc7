/*
 * Requests the account's data key backup with the "get_data_key_backup" command. It adds the
 * email, verification code and security answer hash to the locale and client version fields the
 * parent adds. On success it stores the returned session token in the session's login command and
 * decodes the Base64 data_key_backup into EncryptionParams.
 */
package com.peldenia.keeperdesktop.server.command;

import com.peldenia.encryption.EncryptionParams;
import com.peldenia.keeperdesktop.classes.CommandResult;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.JSONService;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import org.apache.commons.codec.binary.Base64;
import org.jsoup.helper.StringUtil;

public class GetDataKeyBackupCommand extends LocaleServerCommand<EncryptionParams>
{
    private final String email;
    private final String hash;
    private final String verificationCode;
    private final String token2fa;
    private final KeeperSession session;

    public GetDataKeyBackupCommand(KeeperSession session,JSONService service, String email, String hash, String verificationCode,String token2fa)
    {
        super(service,"get_data_key_backup");
        this.email = email;
        this.hash = hash;
        this.verificationCode = verificationCode;
        this.session = session;
        this.token2fa = token2fa;
    }

    @Override
    protected JSONObject createRequest() throws JSONException
    {
        JSONObject request = super.createRequest();

        request.put("email",email);
        request.put("verification_code",verificationCode);
        request.put("security_answer_hash",hash);
        // The 2FA token and its fixed "one_time" type are sent only when a non-blank token was
        // given.
        if(!StringUtil.isBlank(token2fa)){
            request.put("2fa_token",token2fa);
            request.put("2fa_type", "one_time");
        }

        return request;
    }

    @Override
    protected EncryptionParams convertResponse(JSONObject response) throws JSONException
    {
        try
        {
            // optString yields an empty string when session_token is absent, and that value still
            // replaces the login command's token.
            session.getLoginCommand().setSessionToken(response.optString("session_token"));
            return new EncryptionParams(new Base64().decode(response.getString("data_key_backup")));
        }
        catch (Exception e)
        {
            // Any failure, such as a missing data_key_backup key, is recorded in commandResult and
            // null is returned, so send returns null instead of throwing.
            Logger.log(GetDataKeyBackupCommand.class, "error gettting datakey: ", e);
            commandResult = new CommandResult(Translation.get("IE.Alert.Error1"), e);
            return null;
        }
    }
}
