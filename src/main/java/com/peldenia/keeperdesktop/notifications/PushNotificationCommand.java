package com.peldenia.keeperdesktop.notifications;

import com.peldenia.keeperdesktop.classes.json.JSONObject;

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
