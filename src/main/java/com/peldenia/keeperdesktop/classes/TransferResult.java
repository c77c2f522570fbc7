package com.peldenia.keeperdesktop.classes;

/**
 * Holds the statuses the server gives for one record share or ownership transfer.
 */
public class TransferResult {

    /**
     * Named exactly as the server sends them, so valueOf reads the status string.
     */
    public enum ResultCode {
        /**
         * valueOf is case-sensitive and throws IllegalArgumentException for any status not listed
         * here.
         */
        success,
        unknown_failure,
        record_not_found,
        pending_accept,
        not_shared,
        insufficient_permissions,
        already_shared,
        user_not_found,
        not_allowed_to_share,
        access_denied,
        not_allowed_to_set_permission,
        not_group_member
    }
}
