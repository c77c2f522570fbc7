/*
 * Lists the result codes commands report, each pairing a code string with a message key that is
 * translated on demand. Most constants use their code as the message key; the two-argument ones
 * supply a separate key. lookup maps a code string back to a constant through a map filled once
 * when the enum class initialises, and returns NONE for unknown strings.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.keeperdesktop.util.Translation;

import java.util.HashMap;
import java.util.Map;

public enum CommandResultCode {
    ACCOUNT_LOCKED("account_locked"),
    AUTH_EXPIRED_TRANSFER("auth_expired_transfer"),
    AUTH_EXPIRED("auth_expired"),
    ENTERPRISE_EXPIRED_POPUP_MESSAGE("enterprise_expired_popup_message"),
    ERROR_BACKUP("Backup_error"),
    ERROR_COPYING_FILE("Error_copying_file"),
    ERROR_INCORRECT_PASSWORD("Incorrect_password"),
    ERROR_NETWORK_ACTIVATION("Network_error_activation"),
    ERROR_OTHER("Unknown"),
    ERROR_RESTORE1("Problem_restoring_file1"),
    ERROR_RESTORE4("Problem_restoring_file4"),
    ERROR_INTERNET_SYNC("InternetSync_sync_error"),
    ERROR_UNABLE_TO_LOCATE_FOLDER("Unable_to_locate_folder"),
    NONE(""),
    REGION_REDIRECT("region_redirect"),
    SUCCESS_DATA_RESTORE("Restore4.SuccessMsg"),
    SUCCESS_DATABASE_COPIES(""),
    /**
     * This constant and the next share a code, so they show the same text, but lookup returns only
     * the later one.
     */
    ERROR_ENTER_CURRENT_PASSWORD("Please_enter_password"),
    ERROR_ENTER_NEW_PASSWORD("Please_enter_password"),
    ERROR_PASSWORDS_DO_NOT_MATCH("The_passwords_do_not_match"),
    NOT_CONVERTED("incorrect_authentication_method"),
    NETWORK_ERROR("Network_error"),
    USER_NOT_FOUND("Failed_to_find_user", "support.register"),
    FOUND_USER_BY_SUBSCRIPTION_CODE("Found_user_by_subscription_code"),
    FOUND_USER_BY_EMAIL("Found_user_by_email"),
    USER_NAME_TAKEN("Email_already_taken"),
    BAD_PASSWORD("Incorrect_password"),
    INVALID_REQUEST("Invalid request"),
    CLIENT_EXCEPTION("client_exception"),
    BAD_SERVER_RESPONSE("bad_server_response"),
    BAD_CLIENT_TIME("bad_client_time"),
    THROTTLED("throttled"),
    TWOFA_NEED_TOTP("need_totp"),
    TWOFA_INVALID_DEVICE_TOKEN("invalid_device_token"),
    TWOFA_INVALID_TOTP("invalid_totp"),
    TWOFA_INVALID_BC("invalid_backup_code"),
    TWOFA_FAIL("tropo_send_failure"),
    CANT_BE_SSO_USER("cant_be_sso_user"),
    SECURITY_ANSWER_DOESNT_MATCH("security_q_and_a_failure"),
    INVALID_AUTH("auth_failed", "KeeperProfile.wrongPassword"),
    TOO_MANY_FILES_REQUESTED("too_many_uploads_requested"),
    INVALID_FILE_IDS("invalid_file_ids"),
    MAXIMUM_FILE_COUNT_REACHED("maximum_file_count_reached"),
    OVER_SIZE_LIMIT("files_storage_limit_reached"),
    RSA_NEXT_CODE_REQUIRED("NEXT_CODE_REQUIRED"),
    PIN_FORMAT_REJECTED("PIN_FORMAT_REJECTED"),
    PROXY_AUTHENTICATION_REQUIRED("Proxy Authentication Required"),
    NEW_PIN_REQUIRED("NEW_PIN_REQUIRED"),
    PIN_ACCEPTED("PIN_ACCEPTED"),
    ACCESS_DENIED("ACCESS_DENIED"),
    PRIVATE_KEY_CORRUPT("PRIVATE_KEY_CORRUPT"),
    INVALID_CLIENT_VERSION("invalid_client_version");

    private String message;
    private String code;
    /**
     * Declared after the constants, so it exists before the static block fills it; when codes
     * repeat, the later constant overwrites the earlier entry, so "Incorrect_password" maps to
     * BAD_PASSWORD.
     */
    private static Map<String, CommandResultCode> valueMap = new HashMap<>();

    static {
        for (CommandResultCode value : CommandResultCode.values()) {
            valueMap.put(value.getCode(), value);
        }
    }

    /**
     * The code doubles as the message key.
     */
    CommandResultCode(String code) {
        this.code = code;
        this.message = code;
    }

    CommandResultCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        // Translation runs on each call, not at construction.
        return Translation.get(message);
    }

    public static CommandResultCode lookup(String codeString) {
        CommandResultCode code = valueMap.get(codeString);
        // Unknown or null code strings give NONE rather than null.
        return code == null ? NONE : code;
    }

    public String getCode() {
        return code;
    }
}
