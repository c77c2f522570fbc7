package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.server.JSONService;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.util.Logger;

/**
 * Base class for session-authenticated JSON commands. Subclasses add fields in createRequest and
 * map the reply in convertResponse. After send, commandResult holds the outcome, or stays null if
 * the code throws before setting it.
 */
public abstract class AuthenticatedServerCommand<T> {

    public static final String SESSION_TOKEN = "session_token";
    public static final String AUTH_VERIFIER = "auth_verifier";
    public static final String ENCRYPTION_PARAMS = "encryption_params";

    protected final String commandName;
    protected final String username;
    protected final char[] serverPassword;
    protected final KeeperSession session;
    protected final JSONService service;
    protected CommandResult commandResult;

    public CommandResult getCommandResult() {
        return commandResult;
    }

    /**
     * Checks whether the JSONObject returned from the server reports success.
     * @param jsonObject - decoded JSON string to extract the result from
     * @return true if the result is "success", false otherwise or if the result was ill formed
     */
    protected boolean ok(JSONObject jsonObject) {
        try {
            String result = jsonObject.getString("result");
            boolean ok = result.equals("success");
            return ok;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * @param session The KeeperSession that supplies the account, master password and web service
     * @param commandName The name of the service that is invoked
     */
    public AuthenticatedServerCommand(KeeperSession session, String commandName) {
        this.session = session;
        this.service = new KeeperService(session);
        this.commandName = commandName;
        this.username = session.getAccountId();
        this.serverPassword = session.getMasterPassword();

        if (StringUtil.isBlank(username) || serverPassword == null || serverPassword.length == 0) {
            throw new IllegalArgumentException("invalid username/password.  cannot be blank");
        }
    }

    /**
     * Subclasses call this first and then add their own fields. The locale is sent as
     * language_country, for example "en_US", and only when a locale is set.
     */
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.putOpt("command", commandName);
        request.putOpt("username", username);
        request.putOpt("client_version", Global.getClientVersion());

        if (Global.getLocale() != null) {
            String locale = Global.getLocale().getLanguage() + "_" + Global.getLocale().getCountry();
            request.putOpt("locale", locale);
        }

        request.putOpt(SESSION_TOKEN, session.getLoginCommand().getSessionToken(false, serverPassword, false));
        return request;
    }

    /**
     * Sends this request to the server and converts the response.
     * If the server reports a failed authentication, the session token is renewed and the request is sent once more.
     *
     * @return the converted response, or null if no session token could be obtained or the request could not be sent
     */
    public T send() {
        ThreadUtilities.checkEdt(false);
        commandResult = null;

        JSONObject request = null;

        // Without a token no request is built. The login command's result is surfaced instead.
        if (StringUtil.isBlank(session.getLoginCommand().getSessionToken(false, serverPassword, false))) {
            commandResult = session.getLoginCommand().getCommandResult();
            return null;
        }

        JSONObject response = null;
        try {
            request = createRequest();
        } catch (Exception e) {
            Logger.log(getClass(), "Error creating request. ", e);
            commandResult = new CommandResult(e);
            return null;
        }

        // The finally block logs only the command name, never the request body, so the session
        // token stays out of the log.
        try {
            response = service.send(request);
        } catch (JSONServiceException e) {
            commandResult = new CommandResult(e);
            return null;
        } finally {
            Logger.log(getClass(), "Request: ", commandName);
            Logger.log(getClass(), "Response: ", response);
        }

        // On "auth_failed" the token is force-renewed and the request is rebuilt, so it picks up
        // the new token, and sent exactly once more. Any exception here is ignored and the last
        // response is used.
        try {
            if (response.getString("result").equals("fail")) {
                if (response.getString("result_code").equals("auth_failed")) {
                    String token = session.getLoginCommand().getSessionToken(true, serverPassword, true);
                    if (StringUtil.isBlank(token)) {
                        commandResult = session.getLoginCommand().getCommandResult();
                        return null;
                    }
                    request = createRequest();
                    response = service.send(request);
                }
            }
        }
        catch (Exception e){}
        checkForErrors(request, response);
        return convertResponse(response);
    }

    /**
     * Any result other than "success" becomes a failed CommandResult. If the message is blank, the
     * whole response text is used, so the failure never has an empty description.
     */
    protected void checkForErrors(JSONObject request, JSONObject response) {
        String result = response.optString("result");

        //Validate for success:
        if (result.equals("success")) {
            commandResult = new CommandResult(true);
            return;
        }

        String codeString = response.optString("result_code");
        String message = response.optString("message");
        if (StringUtil.isBlank(message)) {
            message = response.toString();
        }
        CommandResultCode resultCode = CommandResultCode.lookup(codeString);

        commandResult = new CommandResult(false, message, resultCode);
    }

    protected boolean isError(CommandResultCode resultCode) {
        return true;
    }

    protected abstract T convertResponse(JSONObject response);

}
