/*
 * An event holding a current and a new password as char arrays. The account id comes from the
 * login session.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.events.Event;

public class InvalidPasswordEvent extends Event {
    public char[] currentPassword;
    public char[] newPassword;

    public InvalidPasswordEvent(char[] currentPassword, char[] newPassword) {
        super(LoginLogic.getSession().getAccountId());
        // The arrays are kept by reference, so clearing them elsewhere also clears them here.
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
