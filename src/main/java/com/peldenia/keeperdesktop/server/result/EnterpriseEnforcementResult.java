package com.peldenia.keeperdesktop.server.result;

/**
 * Reply to an enterprise enforcement request.
 */
public class EnterpriseEnforcementResult extends ServerCommandResult {

    public EnterpriseEnforcementResult(String result, String message, String resultCode) {
        // This class adds no fields. The base class keeps all three values.
        super(result, message, resultCode);
    }
}
