/*
 * Base for server commands. send builds the request through the createRequest chain, passes it to
 * the JSONService, keeps the response, checks it with checkForErrors and converts it with the
 * subclass's convertResponse. Failures are recorded in commandResult before a JSONServiceException
 * is thrown, so callers read getCommandResult after catching it.
 */
package com.peldenia.keeperdesktop.server.command;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.server.JSONService;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.util.Logger;

public abstract class ServerCommand<T>
{
    protected String commandName;
    protected JSONService service;

    /**
     * Holds the most recent response; it is null before the first send and unchanged if
     * service.send throws.
     */
    protected JSONObject response;

    protected CommandResult commandResult;

    public ServerCommand(JSONService service, String commandName)
    {
        this.service = service;
        this.commandName = commandName;
    }

    protected JSONObject createRequest() throws JSONException
    {
        JSONObject request = new JSONObject();
        request.putOpt("command",commandName);
        return request;
    }

    public T send() throws JSONServiceException
    {
        try
        {
            JSONObject request = createRequest();
            // only the command and result are logged, payloads may hold credentials and keys
            Logger.log(this.getClass(), "Request: " + commandName);
            response = service.send(request);
            Logger.log(this.getClass(), "Response: " + response.optString("result"));
            checkForErrors(response);
            return convertResponse(response);
        }
        catch (JSONException e)
        {
            // JSON errors raised while building or converting are recorded and rethrown as
            // JSONServiceException.
            commandResult = new CommandResult(e);
            throw new JSONServiceException(e);
        }
    }

    protected void checkForErrors(JSONObject response) throws JSONServiceException
    {
        String result = response.optString("result");

        // Any result other than "success" is looked up by its result_code, and with the default
        // isError every such response throws.
        if(result.equals("success"))
            return;
        
        String codeString = response.optString("result_code");
        
        CommandResultCode code = CommandResultCode.lookup(codeString);
        
        if(!isError(code))
        {
            return;
        }

        commandResult = new CommandResult(false,response.optString("message"),code);
        throw new JSONServiceException(response);
    }

    /**
     * Subclasses may override this to accept certain codes, which lets convertResponse run on a
     * non-success response.
     */
    protected boolean isError(CommandResultCode code)
    {
        return true;
    }

    protected abstract T convertResponse(JSONObject response) throws JSONException;

    public CommandResult getCommandResult()
    {
        return commandResult;
    }

    public JSONObject getResponse()
    {
        return response;
    }
}
