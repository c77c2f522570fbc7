/*
 * Prompts the user for a two-factor one-time code for subclasses that implement doTwoFactor and
 * close. getTwoFactorOneTimePasscode stores the channel and message in fields, runs the prompt
 * through ThreadUtilities.requiresSwingThread, then returns whatever token the prompt left in
 * twoFactorAuthenticationToken. The prompt shows an input dialog again and again until a code
 * passes isValidTwoFactor, OK is pressed with no code, or the user cancels, which logs the user
 * out. A resend request re-sends the session's login command on a background Worker and shows the
 * dialog again.
 */
package com.peldenia.keeperdesktop.server.clientencryption.twofactor;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.AuthDialog;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationToken;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationType;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import javax.swing.Icon;

/**
 * Provides a strategy for 2 factor authentication
 */
public abstract class TwoFactorStrategy {
    /**
     * Set by getTwoFactorOneTimePasscode just before the prompt runs; the prompt reads these
     * fields rather than taking parameters.
     */
    private String channel;
    private String message;
    /**
     * Package-visible result of the last prompt. It is never reset between calls, so a call whose
     * prompt sets nothing returns the token from an earlier call, or null.
     */
    TwoFactorAuthenticationToken twoFactorAuthenticationToken;
    final KeeperSession session;

    /**
     * Provides access to KeeperSession
     *
     * @param session
     */
    public TwoFactorStrategy(KeeperSession session) {
        this.session = session;
    }

    /**
     * Execute 2factor authentication
     *
     * @param twoFactorAuthenticationToken 2FA Token object
     * @param response The JSON response from the server
     * @param commandResult Indicates the result of a command
     * @return a TwoFactorAuthenticationToken
     */
    public abstract TwoFactorAuthenticationToken doTwoFactor(TwoFactorAuthenticationToken twoFactorAuthenticationToken, JSONObject response, CommandResult commandResult);

    /**
     * Closes 2-factor authentication
     */
    public abstract void close();

    /**
     * Gets the one-time passcode for 2-factor authentication
     *
     * @param channel The messaging channel in use for 2-factor authentication
     * @param message The message shown to the user when asking for the OTP
     * @return the TwoFactorAuthenticationToken set by the prompt
     */
    public TwoFactorAuthenticationToken getTwoFactorOneTimePasscode(final String channel, final String message){
        this.channel = channel;
        this.message = message;
        ThreadUtilities.requiresSwingThread(true,new Runnable() {
            public void run()  {
                promptForTwoFactorOneTimePasscode();
            }
        });
        // Reads the field the prompt assigns, so the value reflects this call only if the prompt
        // has finished by the time requiresSwingThread returns.
        return twoFactorAuthenticationToken;
    }

    private void promptForTwoFactorOneTimePasscode(){
        Object result = null;
        String[] options;
        int okayButton = 0;
        String errorMessage = null;
        // Google and RSA channels get only Cancel and OK, so OK is index 1. Every other channel
        // also gets a resend button at index 1, which pushes OK to index 2. The dialog's Integer
        // result is compared against these indexes below.
        if (channel.equals("two_factor_channel_google") || channel.equals("two_factor_channel_rsa")){
            options = new String[] {Translation.get("Cancel"), Translation.get("OK")};
            okayButton = 1;
        }else{
            options = new String[] {Translation.get("Cancel"), Translation.get("two_factor_send_new_code"), Translation.get("OK")};
            okayButton = 2;
        }
        // Runs while result is null; branches that want the dialog shown again reset result to
        // null, and errorMessage carries the last validation failure into the next dialog.
        while (result == null){
            Logger.log(AuthDialog.class,"show 2fa verication dialog");
            // Only the RSA channel gets its own dialog and icon; every other channel uses the
            // standard dialog.
            if(channel.equalsIgnoreCase("two_factor_channel_rsa")){
                Icon brandingIcon = Icons.getRsaIcon();
                result = SimpleDialog.showInputDialogMultipleButtonsForRsa(Translation.get("two_factor_verification"), message, brandingIcon, options, okayButton, errorMessage);
            }else {
                Icon brandingIcon = Icons.getKeeper64Icon();
                result = SimpleDialog.showInputDialogMultipleButtons(Translation.get("two_factor_verification"), message, brandingIcon, options, okayButton, errorMessage);
            }
            if (result instanceof java.lang.String) {
                String resultStr = (String) result;
                // Hyphens, commas and spaces are stripped before validation, so "123 456" or
                // "123-456" becomes "123456".
                resultStr = resultStr.replaceAll("[-, ]","");
                TwoFactorAuthenticationType type = TwoFactorAuthenticationType.getAuthenticationType(channel);
                // A rejected code keeps the loop running, and the invalid-code message is shown in
                // the next dialog.
                if (!isValidTwoFactor(resultStr,type)) {
                    errorMessage = Translation.get("two_factor_invalid_totp");
                    result = null;
                }else{
                    result = resultStr;
                    if (result == null) {
                        continue;
                    }
                    Logger.log(AuthDialog.class,"Setting new TwoFactorAuthenticationToken into session");
                    // The token holds the stripped code, and the channel is mapped to its
                    // authentication type again.
                    twoFactorAuthenticationToken = new TwoFactorAuthenticationToken(resultStr, TwoFactorAuthenticationType.getAuthenticationType(channel));
                    break;
                }
            } else if(result instanceof java.lang.Integer){
                // Values above zero are button presses other than Cancel; zero or below is handled
                // as a cancel.
                if( ((Integer)result).intValue() > 0){
                    // Any button other than OK here is the resend button, which exists only for
                    // channels other than Google and RSA. The token gets the channel type and a
                    // null code, the login command is re-sent on a Worker, and result is reset so
                    // the dialog appears again.
                    if(((Integer)result).intValue() != okayButton){
                        Logger.log(AuthDialog.class,"Setting new TwoFactorAuthenticationToken into session");
                        twoFactorAuthenticationToken = new TwoFactorAuthenticationToken(null, TwoFactorAuthenticationType.getAuthenticationType(channel));
                        // The send runs on a Worker, apart from this loop. A JSONServiceException
                        // only shows a network error dialog and does not end the prompt.
                        ThreadUtilities.execute(new Worker(session,false,"2fa",null){
                            public void dowork() {
                                try{
                                    session.getLoginCommand().send();
                                    Logger.log(null,"show code sent dialog");
                                    SimpleDialog.showSuccessDialog("", Translation.get("two_factor_code_sent"));
                                }catch(JSONServiceException e){
                                    Logger.log(null,"error sending code ", e);
                                    SimpleDialog.showErrorDialog("", Translation.get("Network_error_activation"));
                                }
                            }
                        });
                        result = null;
                    }else{
                        // An Integer equal to okayButton leaves result non-null, so continue ends
                        // the loop without assigning a token.
                        continue;
                    }
                //2 factor dialog cancelled
                }else{
                    Logger.log(AuthDialog.class,"Show error dialog, cancelled");
                    SimpleDialog.showErrorDialog("", Translation.get("two_factor_failed_or_cancelled"));
                    // Cancelling logs the user out and returns to the login panel; the token field
                    // keeps its earlier value.
                    MainFrame.logoutAndShowLoginPanel(true);
                    break;
                }
            }
        }
    }

    /***
     * Validates the format of a 2 factor authentication code
     * @param str       The code entered by the user
     * @param type      The 2 factor authentication type
     * @return          true if the code has a valid format, otherwise false
     */
    private boolean isValidTwoFactor(String str,TwoFactorAuthenticationType type){
        // Blank input, a null type or NONE always fail. RSA codes pass with any mix of letters and
        // digits, such as "ab12". Any other type, and RSA input that fails that test, must be all
        // digits with a length of 6, 9 or 10, so "123456" passes and "12345" fails.
        if(StringUtil.isBlank(str) || type == null || type == TwoFactorAuthenticationType.NONE){
            return false;
        //rsa token is alpha/numeric
        }else if(type == TwoFactorAuthenticationType.RSA && str.matches("^[a-zA-Z0-9]+$")){
            return true;
        //all other tokens are 6, 9 or 10 digits
        }else if ((str.length() == 6 ||  str.length() == 9 ||  str.length() == 10) && str.matches("^[0-9]+$")){
            return true;
        }
        return false;
    }

}
