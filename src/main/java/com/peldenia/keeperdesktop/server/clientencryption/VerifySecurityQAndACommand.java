/*
 * Builds a "verify_security_q_and_a" request from a SecurityQuestionAnswer. Success is read from
 * the command result after the server's message is copied into it.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

/*
 * Verifies a client's security question
 */
public class VerifySecurityQAndACommand extends AuthenticatedServerCommand<Boolean> {

    private SecurityQuestionAnswer securityQuestion;

    public VerifySecurityQAndACommand(KeeperSession session, SecurityQuestionAnswer securityQuestion) {
        super(session, "verify_security_q_and_a");
        this.securityQuestion = securityQuestion;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        request.put("security_question",securityQuestion.getQuestion());
        // With a positive iteration count only the derived hash is sent; with zero or fewer, the
        // normalized answer itself goes out as a string instead.
        if (securityQuestion.getIterations() > 0) {
            request.put("security_answer_hash",securityQuestion.getHash());
        } else {
            request.put("security_answer", new String(securityQuestion.getNormalizedAnswer()));
        }

        return request;
    }

    @Override
    protected Boolean convertResponse(JSONObject response) {
        // Stored before the success check, so commandResult holds the server's message whatever
        // the outcome.
        commandResult.setMessage(response.optString("message"));
        return commandResult.isSuccess();
    }



}
