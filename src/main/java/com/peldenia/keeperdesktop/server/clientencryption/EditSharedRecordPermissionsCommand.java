/*
 * Sends an "edit_shared_record_permissions" request that applies one Action to one or more records
 * for a single recipient email. Set the email, action and record IDs through the setters before
 * send. createRequest writes the action as its lowercase enum name and adds the database UID as
 * "pt". convertResponse always returns true, so success must be read from getCommandResult.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EditSharedRecordPermissionsCommand extends AuthenticatedServerCommand<Boolean> {

    private String toEmail;
    private List<String> passwordIds;
    private Action action;

    public enum Action {
        DELETE,
        ADD_EDIT,
        REMOVE_EDIT,
        REMOVE_SHAREABLE,
        ADD_SHAREABLE
    }

    public EditSharedRecordPermissionsCommand(KeeperSession session) {
        super(session, "edit_shared_record_permissions");
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        request.put("to_email", toEmail);
        request.put("password_ids", new JSONArray(passwordIds));
        // For example, ADD_EDIT is sent as "add_edit". A null action throws NullPointerException
        // here, and send catches it and records a failed CommandResult.
        request.put("action", action.name().toLowerCase(Locale.ROOT));
        request.put("pt", session.getDatabase().getUID());
        return request;
    }

    @Override
    protected Boolean convertResponse(JSONObject response) {
        return true;
    }

    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setPasswordId(String passwordId) {
        // Whichever of the two setters runs last decides the list. This one stores an immutable
        // single-element list, while setPasswordIds copies the caller's list.
        passwordIds = Collections.singletonList(passwordId);
    }

    public void setPasswordIds(List<String> passwordIds) {
        this.passwordIds = new ArrayList<>(passwordIds);
    }
}
