/*
 * Fetches the account's licensing state from the payment server's emergency check endpoint, keeps
 * the JSON reply, and answers license, subscription, file-storage and upsell questions from it.
 * retrieveLicense drives the flow. execute sends device and account parameters, parses the reply
 * and syncs the stored license key. On success the account summary is fetched and saved. Nearly
 * every public getter reads one key of the kept reply, so it returns an empty string or a yesNo
 * default until a check succeeds, and again after a check fails. checkFileStorageActive waits on
 * the running flag for a check in progress, then allows or denies a file operation and may ask the
 * user to buy, while redoLicenseCheck clears the kept result and repeats the check on a worker
 * thread.
 */
package com.peldenia.keeperdesktop.server;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.BuyAlertsChangedEvent;
import com.peldenia.keeperdesktop.server.clientencryption.AccountSummaryCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * One instance holds the reply for one session at a time; retrieveLicense and redoLicenseCheck are
 * synchronized on it, while the getters and checkFileStorageActive are not and read whichever
 * jsonResponse object is current.
 */
public class License {
    /**
     * Kind of file access passed to checkFileStorageActive; each value reads a different reply key
     * and behaves differently when the last check failed.
     */
    public enum Type {
        UPLOAD,
        DOWNLOAD,
        LOCAL
    }
    /**
     * Each constant's name() is used verbatim as a key into the server reply, so spelling and case
     * must match the reply exactly; renaming a constant turns its getter into an empty-string or
     * default result without any error. Several constants have no getter in this class.
     */
    private enum EmergencyCheckKeys {
        admin,
        after_login_buy,
        after_login_cancel,
        after_login_lockout,
        after_login_message,
        after_login_title,
        alsbt,
        alsc,
        alscbt,
        alsm,
        alst,
        alu,
        alubt,
        alucbt,
        alum,
        alut,
        app_store_link,
        appstore_token,
        appstore_type,
        att_billing_method,
        att_current_pid,
        att_pay_att_button,
        att_pay_cc_button,
        att_pid1,
        att_pid2,
        att_pid3,
        att_pricing,
        att_pricing2,
        att_pricing3,
        att_subid,
        att_terms_button,
        att_terms_cc,
        att_terms_cc2,
        att_terms_cc3,
        att_terms_qpass,
        att_terms_qpass2,
        att_terms_qpass3,
        backup_screen_title,
        base_plan,
        base_plans,
        best_code,
        command,
        cp_id,
        file_plan_active,
        can_view_files,
        can_download_files,
        can_upload_files,
        file_plan_days,
        files_plan,
        files_plans,
        free_trial,
        free_trial_days,
        in_app_buy,
        in_app_cancel,
        in_app_message1,
        in_app_message2,
        in_app_message3,
        in_app_pid,
        in_app_pid_auto,
        in_app_title1,
        in_app_title2,
        in_app_title3,
        join_list_button,
        license_type,
        num_devices,
        paid_subcode,
        restore,
        show_title_warning,
        simple_alert_message,
        simple_alert_title,
        simple_buy_message,
        simple_buy_title,
        subscription_active,
        twostep_checkout,
        twostep_option1,
        twostep_option2,
        twostep_option3,
        twostep_pid1,
        twostep_pid2,
        twostep_title,
        unauthorized_device,
        upsell_button,
        upsell_message,
        upsell_message_sm,
        upsell_title
    }

    /**
     * Last parsed reply, replaced as a whole rather than edited; it starts empty and is reset to
     * empty after a failed check, and then optString reads return empty strings.
     */
    private JSONObject jsonResponse = new JSONObject();
    /**
     * Assigned by retrieveLicense and null before its first call; redoLicenseCheck, the database
     * calls and the URL builders all go through it.
     */
    private KeeperSession session;
    /**
     * Becomes a success only after a reply was parsed and the key sync finished; redoLicenseCheck
     * sets it to null so the same-account shortcut in retrieveLicense cannot skip the next check.
     */
    private CommandResult commandResult = new CommandResult(false);
    /**
     * True while retrieveLicense runs; checkFileStorageActive polls it without taking the lock, to
     * wait for a fresh reply.
     */
    private boolean running = false;

    public JSONObject getJsonResponse() {
        return jsonResponse;
    }

    /**
     * Runs the check unless the previous one succeeded for the same account id; the session
     * argument must be non-null because its account id is read first. On failure the reply is
     * cleared and a warning is published if a status was given. On success listeners get a
     * buy-alerts event, and the account summary is fetched, stored and attached to the session.
     */
    public synchronized void retrieveLicense(KeeperSession session, Status status) {
        // Example: a second call for the same account after a successful check returns at once,
        // while a different account id or a null commandResult forces a new request.
        if(commandResult != null && this.session != null && commandResult.isSuccess() && session.getAccountId().equals(this.session.getAccountId())) {
            //we've already done this for this account. no need to do it again
            return;
        }
        // Set before the request so that checkFileStorageActive waits instead of reading a stale
        // reply.
        running = true;
        this.session = session;
        Logger.log(License.class, "retrieving license");
        boolean wasGetLicenseSuccessful = execute();
        if( ! wasGetLicenseSuccessful ) {
            // With the reply cleared, every getter falls back to its default, e.g.
            // isSubscriptionActive becomes true and isFreeTrial false.
            jsonResponse = new JSONObject();
            if(status != null){
                status.setCondition(Status.Condition.WARNING);
                status.setMessage(Translation.get("Network_error_activation"));
                GlobalEventBus.sendEvent(status);
            }
        }else{
            GlobalEventBus.sendEvent(new BuyAlertsChangedEvent());
            JSONObject accountInfoJson = new AccountSummaryCommand(session).send();
            // A null summary is skipped by saveAccountInfoToDatabase but is still set on the
            // session on the next line.
            saveAccountInfoToDatabase(accountInfoJson);
            session.setAccountInfo(accountInfoJson);
        }
        Logger.log(License.class, "License check result: ", wasGetLicenseSuccessful, ", CommandResult: ", getCommandResult().isSuccess(), ", subscription active: ", isSubscriptionActive());
        running = false;
    }

    /**
     * Forces a fresh check for the stored session on a background worker. The null status means a
     * failure is only logged and no GUI warning is published. The worker calls the synchronized
     * retrieveLicense, so it waits for any check already running.
     */
    public synchronized void redoLicenseCheck() {
        commandResult = null;
        ThreadUtilities.execute(new Worker(session, false, "GetLicense", new Status("", false)) {
            @Override
            public void dowork() {
                retrieveLicense(session, null);
            }
        });
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }
    
    /**
     * Keeps the stored license_key in step with the server's best code. When both the server and
     * local codes are blank, a free-trial license is requested and its key is stored if one came
     * back. A blank server code with a local key keeps the local key. A non-blank server code that
     * differs overwrites the local one, and equal codes change nothing.
     */
    private void updateSubscriptionCode(String serverSubscriptionCode) {
        String localSubscriptionCode = session.getDatabase().getStringSetting("license_key");
        if( StringUtil.isBlank(serverSubscriptionCode)) {
            if (StringUtil.isBlank(localSubscriptionCode)) {
                FreeLicense freeLicense = new FreeLicense();
                freeLicense.setEmail(session.getAccountId());
                freeLicense.setProductId(Global.FREE_TRIAL_PRODUCT_ID);
                freeLicense.execute(session.getDatabase(),session);
                // The key is read whether or not this pass/fail check succeeded; only a null key
                // is skipped.
                freeLicense.getPassOrFail();
                String licenseKey = freeLicense.getLicenseKey();
                if(licenseKey != null) {
                    session.getDatabase().setStringSettingPlaintext("license_key", licenseKey);
                }
            }
        }
        else if( ! localSubscriptionCode.equals(serverSubscriptionCode) ) {
            session.getDatabase().setStringSettingPlaintext("license_key", serverSubscriptionCode);
        }
    }

    /**
     * Sends the request and parses the reply, returning false on a blank reply or on any
     * exception, including a body that is not JSON. commandResult is set only once parsing and the
     * key sync have both finished.
     */
    private boolean execute() {
        try {
            Map<String, String> parameters = getParameters();
            String response = new HttpClientUtil().send(getUrl(), parameters, session).getResponse();
            if (StringUtil.isBlank(response)) {
                Logger.log(License.class, "Blank response from check license." );
                return false;
            }
            jsonResponse = new JSONObject(response);
            Logger.log(License.class, "License Check Response: ", jsonResponse);

            // The key is synced only when subscription_active is yes or true or is absent; an
            // inactive subscription leaves the local key alone.
            if(isSubscriptionActive()) {
                updateSubscriptionCode(getBestCode());
            }
            commandResult = new CommandResult(true);
            return true;
        } catch (Exception e) {
            Logger.log(License.class, e);
        }
        return false;
    }

    private String getUrl() {
        // Host comes from the session; the request parameters are handed separately to
        // HttpClientUtil.
        return "https://" + session.getpaymentSite() + "/emergency_check";
    }

    /**
     * Collects the fields that identify the client, device and account. Hashtable rejects null
     * keys and values, so every value put here, including the stored license_key, must be
     * non-null.
     */
    private Map<String, String> getParameters() {
        Map<String, String> formTable = new Hashtable<>();
        formTable.put("v", "KD" + Global.versionNumber);
        formTable.put("p", String.valueOf(Global.FREE_TRIAL_PRODUCT_ID));
        // Language and country are joined with an underscore, e.g. en and US give en_US.
        formTable.put("locale", Global.languageCode + '_' + Global.countryCode);
        formTable.put("uid", session.getDatabase().getUID());
        formTable.put("email", session.getAccountId());
        formTable.put("recs", Integer.toString(session.getRecordDAO().getNumRecords()));
        formTable.put("format","json");
        String platform;
        // Mac is tested before Linux; any other platform is reported as Windows.
        if(Global.MAC_OS_X) {
            platform = "Mac";
        }
        else if(Global.LINUX) {
            platform = "Linux";
        }
        else {
            platform= "Windows";
        }
        formTable.put("platform", platform);

        // The current local key; updateSubscriptionCode may replace it after the reply arrives.
        formTable.put("code", session.getDatabase().getStringSetting("license_key"));

        return formTable;
    }

    /**
     * Same value as getSyncAlertMessage, the in_app_message1 key.
     */
    public String getInAppMessage() {
        return getSyncAlertMessage();
    }

    
    /**
     * Builds the buy page URL on the keeper site, logs the user out, then opens the URL. Example:
     * license_type 3 gives product=groups; any other value gives product=backup, including a
     * missing key, which optInt reads as 0.
     */
    private void openStorageBuyPage() {
        int licenseType = jsonResponse.optInt(EmergencyCheckKeys.license_type.name());
        StringBuilder buy_url = new StringBuilder();
        buy_url.append("https://");
        buy_url.append(session.getkeeperSite());
        buy_url.append('/').append(Global.languageCode).append('_').append(Global.countryCode);
        buy_url.append("/buykeeper?product=");
        buy_url.append(licenseType == 3 ? "groups" : "backup");
        buy_url.append("&email=");
        // The account id comes from LoginLogic's current session, not the field, and is
        // URL-encoded; if encoding throws, the URL ends with an empty email value.
        try {
            buy_url.append(URLEncoder.encode(LoginLogic.getSession().getAccountId(), "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            Logger.log(License.class, e);
        }
        // Logout comes before the browser opens, so the app is already at the login panel when the
        // user returns.
        MainFrame.logoutAndShowLoginPanel(true);
        Global.openURL(buy_url.toString());
    }

    /**
     * Shows a two-option dialog; 1 is the index of the second option, upgrade now, and any other
     * returned value does nothing.
     */
    public void askToBuy(final String question) {
        String[] options = { Translation.get("files_sorry_later"), Translation.get("emergency_check_upgrade_now") };
        int choice = SimpleDialog.showMultipleChoiceInfoDialog("",Translation.get("file_plan_expired_upload"), options);
        if( choice == 1 ) { // upgrade now
            openStorageBuyPage();
        }
    }
    
    /**
     * Returns a translation key, not text. An inactive subscription on a free trial gives the
     * trial-expired key, and one without a trial gives the plan-expired key. An active
     * subscription means the denial came from the file limit.
     */
    private String getPromptMessage() {
        if(!isSubscriptionActive()) {
            if(isFreeTrial()) {
                return "free_trial_expired_please_purchase";
            }
            return "lkb.fileplanHasExpired";
        }
        return "files_sorry_reached_file_limit";
    }

    /**
     * Decides from the kept reply whether the file operation may go ahead, and on denial shows
     * either a network error or a buy prompt. The caller is blocked in one-second sleeps while a
     * check runs; an interrupt ends the wait early and the method goes on with whatever reply is
     * kept.
     */
    public boolean checkFileStorageActive(Type type, Status statusForGui) {
        try {
            while (running) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Logger.log(License.class, e);
        }
        String prompt = "";
        boolean result = false;
        switch (type) {
            // Allowed when can_download_files is yes, true or absent; after a failed check it is
            // denied with a null prompt, which leads to the network error dialog.
            case DOWNLOAD:
                if (commandResult.isSuccess()) {
                    result = yesNo(jsonResponse.optString(EmergencyCheckKeys.can_download_files.name()),true);
                    prompt = getPromptMessage();
                }
                else {
                    prompt = null;
                }
                break;
            // Local viewing defaults to allowed and stays allowed after a failed check, so no
            // dialog appears.
            case LOCAL:
                if (commandResult.isSuccess()) {
                    result = yesNo(jsonResponse.optString(EmergencyCheckKeys.can_view_files.name()),true);
                    prompt = getPromptMessage();
                }
                else {
                    result = true;
                }
                break;
            // Upload is the only type denied when its key is absent. Example: a successful reply
            // without can_upload_files and with an active subscription gives false and the
            // file-limit prompt, so the buy dialog opens.
            case UPLOAD:
                if (commandResult.isSuccess()) {
                    result = yesNo(jsonResponse.optString(EmergencyCheckKeys.can_upload_files.name()), false);
                    prompt = getPromptMessage();
                }
                else {
                    prompt = null;
                }
                break;
        }
        // Effectively final copy so the anonymous Runnable can read it.
        final String dialogPrompt = prompt;
        if (!result) {
            // A blank prompt only comes from a failed check, because getPromptMessage always
            // returns a non-empty key.
            if( StringUtil.isBlank(prompt) ) {
                SimpleDialog.showErrorDialog(Translation.get("titleError"),
                        Translation.get("Network_error_activation"));
                if(statusForGui != null){
                    // The status receives the translation key, not translated text, as in the
                    // other branch.
                    statusForGui.setMessage("Network_error_activation");
                }
            }
            else{
                if(statusForGui != null){
                    statusForGui.setMessage(dialogPrompt);
                }
                // The dialog must run on the Swing event thread; from any other thread,
                // invokeAndWait blocks the caller until the user answers, so the result is
                // returned only after the prompt closes.
                if (SwingUtilities.isEventDispatchThread()) {
                    askToBuy(dialogPrompt);
                } else {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                askToBuy(dialogPrompt);
                            }
                        });
                    } catch (Exception e) {
                        // A dialog that throws or is interrupted is only logged; the method still
                        // returns the denial.
                        Logger.log(License.class, e);
                    }
                }
            }
        }
        return result;
    }

    public String getAfterLoginURLText() {
        // Reads the alut key; empty when absent.
        return jsonResponse.optString(EmergencyCheckKeys.alut.name());
    }

    /**
     * Parses a flag: blank gives the default; otherwise only yes or true count as true, ignoring
     * case and surrounding spaces. Example: " YES " gives true, while "no", "1" or "on" give
     * false.
     */
    private static boolean yesNo(String value, boolean defaultValue) {
        if( StringUtil.isBlank(value) ) {
            return defaultValue;
        }
        return value.trim().equalsIgnoreCase("yes") || value.trim().equalsIgnoreCase("true");
    }


    public boolean isPaymentRequired() {
        // True when an after-login message is present, the title warning is set, or the account is
        // on a free trial; with a cleared reply all three are false.
        return !StringUtil.isBlank(getAfterLoginAlertMessage()) || isShowTitleWarning() || isFreeTrial();
    }
    public boolean isSubscriptionActive() {
        // Defaults to true when the key is missing, so an empty reply after a failed check reads
        // as active.
        return yesNo(jsonResponse.optString(EmergencyCheckKeys.subscription_active.name()),true);
    }

    public boolean isAfterLoginLockoutEnabled() {
        // Defaults to false, so lockout needs an explicit yes or true.
        return yesNo(jsonResponse.optString(EmergencyCheckKeys.after_login_lockout.name()),false);
    }

    /**
     * Stored with setStringSetting, unlike license_key, which uses the plaintext setter; a null
     * summary leaves the stored value as it was.
     */
    private void saveAccountInfoToDatabase(JSONObject accountInfoJson) {
        if (null != accountInfoJson){
            session.getDatabase().setStringSetting("account_info_json", accountInfoJson.toString());
        }
    }
    
    public boolean isFilePlanActive() {
        // Defaults to true when the key is absent.
        return yesNo(jsonResponse.optString(EmergencyCheckKeys.file_plan_active.name()),true);
    }

    public boolean isFreeTrial() {
        // Defaults to false, which also keeps isPaymentRequired false for a cleared reply.
        return yesNo(jsonResponse.optString(EmergencyCheckKeys.free_trial.name()),false);
    }

    public String getInAppPaymentId() {
    	return jsonResponse.optString(EmergencyCheckKeys.in_app_pid.name());
    }
    
    public String getJoinListButtonText() {
        return jsonResponse.optString(EmergencyCheckKeys.join_list_button.name());
    }

    public String getSimpleAlertTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.simple_alert_title.name());
    }
            
    public String getSimpleAlertMessage() {
        return jsonResponse.optString(EmergencyCheckKeys.simple_alert_message.name());
    }
    
    public String getAppStoreLink() {
        return jsonResponse.optString(EmergencyCheckKeys.app_store_link.name());
    }
    
    /**
     * The numbered in_app keys map 1 to sync, 2 to backup and 3 to restore, for both titles and
     * messages.
     */
    public String getSyncAlertTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.in_app_title1.name());
    }
    
    public String getBackupAlertTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.in_app_title2.name());
    }

    public String getRestoreAlertTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.in_app_title3.name());
    }

    public String getSyncAlertMessage() {
        return jsonResponse.optString(EmergencyCheckKeys.in_app_message1.name());
    }
    
    public String getBackupAlertMessage() {
        return jsonResponse.optString(EmergencyCheckKeys.in_app_message2.name());
    }

    public String getRestoreAlertMessage() {
        return jsonResponse.optString(EmergencyCheckKeys.in_app_message3.name());
    }

    public String getBackupScreenTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.backup_screen_title.name());
    }

    /**
     * Reads the same after_login_title key as getAfterLoginURLTitle.
     */
    public String getAfterLoginAlertTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.after_login_title.name());
    }

    public String getAfterLoginAlertMessage() {
        return jsonResponse.optString(EmergencyCheckKeys.after_login_message.name());
    }

    public String getAfterLoginBuyButtonText() {
        return jsonResponse.optString(EmergencyCheckKeys.after_login_buy.name());
    }

    public String getAfterLoginCancelButtonText() {
        return jsonResponse.optString(EmergencyCheckKeys.after_login_cancel.name());
    }

    public String getUpsellTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.upsell_title.name());
    }

    public String getUpsellMessage() {
        return jsonResponse.optString(EmergencyCheckKeys.upsell_message.name());
    }

    public String getUpsellButton() {
        return jsonResponse.optString(EmergencyCheckKeys.upsell_button.name());
    }

    public boolean isShowTitleWarning() {
        return yesNo(jsonResponse.optString(EmergencyCheckKeys.show_title_warning.name()),false);
    }

    public String getSimpleBuyTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.simple_buy_title.name());
    }

    public String getSimpleBuyMessage() {
        return jsonResponse.optString(EmergencyCheckKeys.simple_buy_message.name());
    }

    public String getInAppCancelButton() {
        return jsonResponse.optString(EmergencyCheckKeys.in_app_cancel.name());
    }

    public String getInAppBuyButton() {
        return jsonResponse.optString(EmergencyCheckKeys.in_app_buy.name());
    }
    
    /**
     * Shares after_login_title with getAfterLoginAlertTitle; the other after-login URL getters
     * read the keys starting with al.
     */
    public String getAfterLoginURLTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.after_login_title.name());
    }
    
    public String getAfterLoginURLMessage() {
        return jsonResponse.optString(EmergencyCheckKeys.alum.name());
    }
    
    public String getAfterLoginURLCancelButtonText() {
        return jsonResponse.optString(EmergencyCheckKeys.alucbt.name());
    }
    
    public String getAfterLoginURLButtonText() {
        return jsonResponse.optString(EmergencyCheckKeys.alubt.name());
    }
    
    public String getAfterLoginURL() {
        return jsonResponse.optString(EmergencyCheckKeys.alu.name());
    }

    /**
     * Subscription code reported by the server; execute passes it to updateSubscriptionCode, where
     * a blank value keeps the local key or creates a free one.
     */
    public String getBestCode() {
        return jsonResponse.optString(EmergencyCheckKeys.best_code.name());
    }

    public boolean isUnauthorizedDevice() {
        // Defaults to true when the key is absent, so an empty reply reads as an unauthorized
        // device.
        return yesNo(jsonResponse.optString(EmergencyCheckKeys.unauthorized_device.name()), true);
    }

    public boolean isUnpaidDevice() {
        // True only when cp_id starts with unpaid_device; a missing key gives an empty string and
        // so false.
        String commercePackId = getCommercePackId();
        if (!StringUtil.isBlank(commercePackId) && commercePackId.startsWith("unpaid_device")) {
            return true;
        }
        return false;
    }

    public boolean isAttSubscriberIdAlreadyCollected() {
        // Defaults to false when the key is absent.
        return yesNo(jsonResponse.optString(EmergencyCheckKeys.att_subid.name()), false);
    }

    /**
     * Never returns null. A missing key or a value that is not an object gives a new empty object,
     * so callers need no null check, but changes to that object are not kept in the reply.
     */
    public JSONObject getFilesPlan() {
        JSONObject result = jsonResponse.optJSONObject(EmergencyCheckKeys.files_plan.name());
        if (result == null) {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * The att getters each read one att key and return an empty string when it is absent; the
     * numbered variants further down read their own suffixed keys.
     */
    public String getAttPricing() {
        return jsonResponse.optString(EmergencyCheckKeys.att_pricing.name());
    }

    public String getAttTermsQPass() {
        return jsonResponse.optString(EmergencyCheckKeys.att_terms_qpass.name());
    }

    public String getAttTermsCreditCard() {
        return jsonResponse.optString(EmergencyCheckKeys.att_terms_cc.name());
    }

    public String getAttPayAttButton() {
        return jsonResponse.optString(EmergencyCheckKeys.att_pay_att_button.name());
    }

    public String getAttPayCreditCardButton() {
        return jsonResponse.optString(EmergencyCheckKeys.att_pay_cc_button.name());
    }

    public String getAttKeeperTermsButton() {
        return jsonResponse.optString(EmergencyCheckKeys.att_terms_button.name());
    }

    public String getAppstoreType() {
        return jsonResponse.optString(EmergencyCheckKeys.appstore_type.name());
    }

    /**
     * Each two-step getter reads one twostep key and returns an empty string when it is absent.
     */
    public String getTwoStepTitle() {
        return jsonResponse.optString(EmergencyCheckKeys.twostep_title.name());
    }

    public String getTwoStepOption1() {
        return jsonResponse.optString(EmergencyCheckKeys.twostep_option1.name());
    }

    public String getTwoStepOption2() {
        return jsonResponse.optString(EmergencyCheckKeys.twostep_option2.name());
    }

    public String getTwoStepOption3() {
        return jsonResponse.optString(EmergencyCheckKeys.twostep_option3.name());
    }

    public String getTwoStepCheckout() {
        return jsonResponse.optString(EmergencyCheckKeys.twostep_checkout.name());
    }

    public String getTwoStepPid1() {
        return jsonResponse.optString(EmergencyCheckKeys.twostep_pid1.name());
    }

    public String getTwoStepPid2() {
        return jsonResponse.optString(EmergencyCheckKeys.twostep_pid2.name());
    }

    public String getAttPid1() {
        return jsonResponse.optString(EmergencyCheckKeys.att_pid1.name());
    }

    public String getAttPid2() {
        return jsonResponse.optString(EmergencyCheckKeys.att_pid2.name());
    }

    public String getAttPid3() {
        return jsonResponse.optString(EmergencyCheckKeys.att_pid3.name());
    }

    public String getAttPricing2() {
        return jsonResponse.optString(EmergencyCheckKeys.att_pricing2.name());
    }

    public String getAttPricing3() {
        return jsonResponse.optString(EmergencyCheckKeys.att_pricing3.name());
    }

    public String getAttTermsQPass2() {
        return jsonResponse.optString(EmergencyCheckKeys.att_terms_qpass2.name());
    }

    public String getAttTermsQPass3() {
        return jsonResponse.optString(EmergencyCheckKeys.att_terms_qpass3.name());
    }

    public String getAttTermsCreditCard2() {
        return jsonResponse.optString(EmergencyCheckKeys.att_terms_cc2.name());
    }

    public String getAttTermsCreditCard3() {
        return jsonResponse.optString(EmergencyCheckKeys.att_terms_cc3.name());
    }

    public String getCommercePackId() {
        // Read from cp_id; isUnpaidDevice tests its prefix.
        return jsonResponse.optString(EmergencyCheckKeys.cp_id.name());
    }

}
