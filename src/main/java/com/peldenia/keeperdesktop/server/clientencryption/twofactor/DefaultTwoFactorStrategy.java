/*
 * Handles two-factor prompts that need a typed one-time passcode. It chooses the dialog text and
 * passes it, with the response's channel, to getTwoFactorOneTimePasscode from the base strategy.
 * For RSA tokens whose result code is one of four listed codes, the server's own prompt or message
 * replaces the translated channel text.
 */
package com.peldenia.keeperdesktop.server.clientencryption.twofactor;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationToken;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationType;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.ArrayList;
import java.util.List;

public class DefaultTwoFactorStrategy extends TwoFactorStrategy {
    /**
     * Result codes for which the server's wording is used as the prompt; filled once by the static
     * block.
     */
    private static List<String> codesToUseServerMessageAsPrompt = new ArrayList<String>();

    static {
        codesToUseServerMessageAsPrompt.add(CommandResultCode.RSA_NEXT_CODE_REQUIRED.getCode());
        codesToUseServerMessageAsPrompt.add(CommandResultCode.PIN_FORMAT_REJECTED.getCode());
        codesToUseServerMessageAsPrompt.add(CommandResultCode.NEW_PIN_REQUIRED.getCode());
        codesToUseServerMessageAsPrompt.add(CommandResultCode.PIN_ACCEPTED.getCode());
    }

    public DefaultTwoFactorStrategy(KeeperSession session) {
        super(session);
    }

    @Override
    public TwoFactorAuthenticationToken doTwoFactor(TwoFactorAuthenticationToken originalToken, JSONObject response, CommandResult commandResult) {
        final String message = getTwoFactorDialogMessage(originalToken, response, commandResult);

        return getTwoFactorOneTimePasscode(response.optString("channel"), message);
    }

    private String getTwoFactorDialogMessage(TwoFactorAuthenticationToken twoFactorAuth, JSONObject response, CommandResult commandResult) {

        if(commandResult == null || response == null) {
            return null;
        }
        // The default text is the translation looked up by the channel name from the response.
        String message = Translation.get(response.optString("channel"));
        // Worked example: an RSA token with code PIN_ACCEPTED and a blank "prompt" shows
        // commandResult's message, while a non-blank prompt is shown as is. Any other token type
        // keeps the translated channel text.
        if (twoFactorAuth != null && twoFactorAuth.getTokenType() == TwoFactorAuthenticationType.RSA &&
            codesToUseServerMessageAsPrompt.contains(commandResult.getErrorCode().getCode())) {
            final String prompt = response.optString("prompt");
            if (StringUtil.isBlank(prompt)) {
                message = commandResult.getMessage();
            } else {
                message = prompt;
            }
        }

        return message;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
