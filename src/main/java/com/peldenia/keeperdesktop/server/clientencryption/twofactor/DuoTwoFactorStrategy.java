/*
 * Resolves a Duo challenge by showing an in-app dialog that is given the server response and
 * command result. It returns whatever token the dialog holds after show returns.
 */
package com.peldenia.keeperdesktop.server.clientencryption.twofactor;

import com.peldenia.keeperdesktop.classes.CommandResult;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.controller.AuthDuoDialogController;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationToken;

public class DuoTwoFactorStrategy extends TwoFactorStrategy {
    public DuoTwoFactorStrategy(KeeperSession session) {
        super(session);
    }

    @Override
    public TwoFactorAuthenticationToken doTwoFactor(TwoFactorAuthenticationToken origialToken, JSONObject response, CommandResult commandResult) {
        //Show the in app duo dialog:
        final AuthDuoDialogController authDuoDialogController = new AuthDuoDialogController(session);

        authDuoDialogController.setResponse(response);
        authDuoDialogController.setCommandResult(commandResult);
        authDuoDialogController.show();

        return authDuoDialogController.getTwoFactorAuthenticationToken();
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
