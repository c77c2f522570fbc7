/*
 * Builds a "transfer_device" request holding a "new_device" object with this installation's name,
 * platform, database uid and the given activation id. Success is read from the command result
 * after the server's message is copied into it.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Translation;

/*
 * Sends a transfer device call to the server and returns whether the device transfers successfully.
 */
public class TransferDeviceCommand extends AuthenticatedServerCommand<Boolean> {

    String activationId;

    public TransferDeviceCommand(KeeperSession session, String activationId) {
        super(session, "transfer_device");
        this.activationId = activationId;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        JSONObject device = new JSONObject();

        String deviceName = session.getDatabase().getStringSetting("sync_name");
        // A blank stored sync name falls back to a translated default, so the request always
        // carries a name from one of these two sources.
        if (StringUtil.isBlank(deviceName)) {
            deviceName = Translation.get("InternetSyncDeviceNameOverride3");
        }
        device.put("device_name", deviceName);
        device.put("platform", "desktop");
        device.put("uid", session.getDatabase().getUID());

        device.put("activation_id", activationId);
        // The device object is never null here, so putOpt always adds it.
        request.putOpt("new_device", device);
        return request;
    }

    @Override
    protected Boolean convertResponse(JSONObject response) {
        // The message is stored before the success check, so commandResult carries the server's
        // message whichever way the call went; the Boolean comes from commandResult, not from a
        // field of this response.
        commandResult.setMessage(response.optString("message"));
        return commandResult.isSuccess();
    }

}
