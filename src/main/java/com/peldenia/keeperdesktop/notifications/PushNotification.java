/*
 * Maps push-notification event names to actions. Each enum constant is named exactly as the
 * message's "event" string, so getPushNotification resolves it with valueOf, and execute reads the
 * fields that event carries. The account and share events show a one-button dialog built from a
 * translated template with an email substituted in. sharing_request starts a background sync, and
 * received_totp forwards a passcode on the event bus. sync has an empty body, leaving syncing to
 * the "sync" flag that NotificationManager checks.
 */
package com.peldenia.keeperdesktop.notifications;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.OnDevicePasscodeReceivedEvent;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

public enum PushNotification implements PushNotificationCommand {
  email_accepted {
    @Override
    public void execute(JSONObject json) {
      // A missing field is logged and no dialog is shown; the share and sharing-notice handlers
      // below follow the same pattern.
      try {
        String email = json.getString("registering_user");
        displayEmailAccepted(email);
      } catch (JSONException e) {
        Logger.log(PushNotification.class, "Error parsing JSON", e);
      }
    }
  }, sync {
    @Override
    public void execute(JSONObject json) {
    }
  }, share_accepted {
    @Override
    public void execute(JSONObject json) {
      try {
        String email = json.getString("receiver_email");
        displayShareAccepted(email);
      } catch (JSONException e) {
        Logger.log(PushNotification.class, "Error parsing JSON", e);
      }
    }
  }, share_denied {
    @Override
    public void execute(JSONObject json) {
      try {
        String email = json.getString("receiver_email");
        displayShareDenied(email);
      } catch (JSONException e) {
        Logger.log(PushNotification.class, "Error parsing JSON", e);
      }
    }
  }, sharing_notice {
    @Override
    public void execute(JSONObject json) {
      try {
        String email = json.getString("sharer_email");
        displaySharingNotice(email);
      } catch (JSONException e) {
        Logger.log(PushNotification.class, "Error parsing JSON", e);
      }
    }
  }, sharing_request {
    @Override
    public void execute(JSONObject json) {
      // Starts a sync without waiting for it, unlike the "sync" flag path in NotificationManager,
      // which joins the sync thread.
      InternetSyncTask.sync(false, false, LoginLogic.getSession());
    }
  }, received_totp {
    @Override
    public void execute(JSONObject json) {
      Logger.log(PushNotification.class, "received_totp", json);
      // optString passes an empty passcode, rather than failing, when the field is missing.
      String passcode = json.optString("passcode");
      GlobalEventBus.sendEvent(new OnDevicePasscodeReceivedEvent(passcode));
    }
  };

  private static void displayEmailAccepted(String email) {
    // The placeholder must match the translated text exactly, format attribute included; if it
    // does not, replace leaves the template unchanged and the email is not shown.
    displayDialog(Translation.get("account_created_body").replace("$newAccountEmail; format=\"xml-encode\"$", email));
  }

  private static void displayShareAccepted(String email) {
    displayDialog(Translation.get("accepted_share_subject").replace("$receiverEmail$", email));
  }

  private static void displayShareDenied(String email) {
    displayDialog(Translation.get("denied_share_subject").replace("$receiverEmail$", email));
  }

  private static void displaySharingNotice(String email) {
    displayDialog(Translation.get("shared_record_subject").replace("$sharerEmail$", email));
  }

  /**
   * Dialog failures are logged rather than thrown, so a UI problem does not propagate into
   * execute.
   */
  private static void displayDialog(String message) {
    try {
      SimpleDialog.showMultipleChoiceInfoDialog(Translation.get("Confirm"), message, new String[]{Translation.get("OK")});
    } catch (Exception e) {
      Logger.log(PushNotification.class, "Error notifying user", e);
    }
  }

  /**
   * valueOf is case-sensitive, so "Sync" gives null rather than sync; unknown names are logged and
   * return null.
   */
  public static PushNotification getPushNotification(String notificationName) {

    try {
      return valueOf(notificationName);
    } catch (IllegalArgumentException e) {
      Logger.log(PushNotification.class, "Unknown push notification event '", notificationName, "'");
      return null;
    }
  }
}
