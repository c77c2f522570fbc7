package com.peldenia.keeperdesktop.notifications;

import org.json.JSONObject;

/**
 * Handle a push notification.
 */
public interface PushNotificationCommand {

    /**
     * Handle a push notification.
     *
     * @param json - push notification payload
     */
    void execute(JSONObject json);
}
