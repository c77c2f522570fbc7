/*
 * Holds an account ID string and a user in public final fields, both assigned unchecked by the
 * constructor.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.classes.User;

public class PasswordResetEvent {

    public final String accountId;
    public final User user;

    public PasswordResetEvent(String accountId, User user) {
        this.accountId = accountId;
        this.user = user;
    }

}
