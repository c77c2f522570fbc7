/*
 * Base for commands whose requests carry the client's locale and version on top of the command
 * name from ServerCommand; subclasses extend createRequest by calling this one first.
 */
package com.peldenia.keeperdesktop.server.command;

import com.peldenia.keeperdesktop.classes.Global;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.server.JSONService;

public abstract class LocaleServerCommand<T> extends ServerCommand<T>
{
    public LocaleServerCommand(JSONService service, String commandName)
    {
        super(service,commandName);
    }

    @Override
    protected JSONObject createRequest() throws JSONException
    {
        JSONObject request = super.createRequest();
        // The locale is sent as language_country, for example "en_US", and left out when no global
        // locale is set.
        if(Global.getLocale() != null)
        	request.putOpt("locale", Global.getLocale().getLanguage() + "_" + Global.getLocale().getCountry());
        
        request.put("client_version", Global.getClientVersion());
        
        return request;
    }
}
