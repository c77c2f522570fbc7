/*
 * Runs the post-login background work for a session. It first asks the server for a session token
 * with the account keys included, and the result tells it whether the account still uses the old
 * format. An unconverted account has its old-format records downloaded, with a password prompt
 * after each failed download. It is then converted to client-side encryption and logged in again.
 * Afterwards the license is fetched and, when login succeeded and the auto_sync setting is on, a
 * websocket connection is opened and an internet sync runs, with the outcome reported through the
 * shared Status.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.MasterPasswordLogic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.AccountRecoverySecurityQuestionPanel;
import com.peldenia.keeperdesktop.gui.AuthDialog;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.server.clientencryption.ConvertToClientSideEncryptionCommand;
import com.peldenia.keeperdesktop.sync.InternetSync;
import com.peldenia.keeperdesktop.sync.OldInternetDownloadSync;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Window;
import java.nio.CharBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class AfterSuccessfulLoginTask extends Worker {
    /**
     * Set only when the user dismisses the password prompt during the old-format download; it ends
     * the retry loop and causes the conversion to be skipped.
     */
    boolean canceled = false;

    public AfterSuccessfulLoginTask(KeeperSession session) {
        super(session, false, new Status("Login", false));
    }

    @Override
    public void dowork() {
        Logger.log(null, "After Successful Login Task.");

        //First task, check for conversion
        try {
            //Check for conversion
            getSession().getLoginCommand().setIncludes(new String[]{"keys"});
            // The result code of this keyed request selects between the already-converted branch
            // and the NOT_CONVERTED branch below.
            getSession().getLoginCommand().getSessionToken(false, true, getSession().getMasterPassword(), true);
            // Includes are cleared right away, so later logins through the same command, such as
            // the one after conversion, are sent without the keys request.
            getSession().getLoginCommand().setIncludes(null);
            // A successful keyed login shows the account is already converted, so any stored old
            // master password hash is dropped; a successful login with no stored hash falls
            // through both branches.
            if (getSession().getLoginCommand().getCommandResult().isSuccess() && getSession().getDatabase().getOldMasterPasswordHash() != null) {
                Logger.log(null, "Account already converted: clearing hash");
                getSession().getDatabase().clearOldHash();
            } else if (getSession().getLoginCommand().getCommandResult().getErrorCode().equals(CommandResultCode.NOT_CONVERTED)) {
                //We know for sure the account was not converted, get records and convert
                Logger.log(null, "Account not converted: converting account");
                boolean notDone = true;
                // Repeats the old-format download until it succeeds; each failure shows the auth
                // dialog so the password can be entered again, and only success or a cancel ends
                // the loop.
                while (notDone) {
                    // Download and import records in old format
                    if (new OldInternetDownloadSync().executeSync()) {
                        notDone = false;
                    } else {
                        Logger.log(null, "Error downloading data, prompt for password");
                        Logger.log(null, "display auth dialog for old internet sync download");
                        AuthDialog dialog = new AuthDialog(getSession());
                        //If they canceled then break out. We can't continue
                        if (!dialog.getPassword()) {
                            // Cancelling breaks the loop and the conversion below is skipped.
                            canceled = true;
                        }
                    }
                    if (canceled) {
                        break;
                    }
                }//end while(notDone)

                // Skipped after a cancel, which leaves the account unconverted and keeps the
                // result of the first login.
                if (!canceled) {
                //Convert account
                final ConvertToClientSideEncryptionCommand convert = new ConvertToClientSideEncryptionCommand(getSession().getKeeperRecordDAO(), getSession().getMasterPassword());
                Boolean result = convert.send();

                // send() may return null as well as false, and both count as failure; the second
                // login below still runs either way.
                if (result == null || result == false) {
                    Logger.log(null, "Error converting account Prompt");
                    // invokeAndWait runs the dialog code on the Swing event thread and blocks this
                    // worker until that runnable returns, so the re-login waits for it.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(null, "show error dialog for conversion");
                            SimpleDialog.showErrorDialog(Translation.get("titleError"), convert.getErrorMessage());
                        }
                    });
                }

                //Send the login command again to get a valid session token
                getSession().getLoginCommand().getSessionToken(false, true, getSession().getMasterPassword(), true);
                }

            }
            if (!getSession().getLoginCommand().getCommandResult().isSuccess()) {
                Logger.log(null, "Login to server was unsuccessful.");
            }
        } catch (Exception e) {
            // Any exception in the conversion step is only logged, so license retrieval and the
            // sync below still run.
            Logger.log(null, "Error in first task: ", e);
        }

        Logger.log(null, "Get License information.");

        // The license is fetched whether or not login or conversion succeeded; only the sync that
        // follows depends on a successful login result.
        getSession().getLicense().retrieveLicense(getSession(), getStatus());
        if (getSession().getLoginCommand().getCommandResult().isSuccess()) {
            if (getSession().getDatabase().getBooleanSetting("auto_sync")) {
                // The websocket connection is opened only when automatic sync is enabled.
                getSession().makeWebSocketConnection();
                // do internet sync.
                getStatus().setTrack(true);
                // Tracking is turned on, the sync header name is set and the status is published,
                // so the UI shows progress for the sync phase.
                getStatus().setUntranslatedName("Backup.InternetSyncHeader");
                GlobalEventBus.sendEvent(getStatus());
                Logger.log(null, "Do Internet Sync.");
                InternetSync s = new InternetSync();

                if (!s.executeSync(getSession(), false)) {
                    Logger.log(null, "Internet Sync failed.");
                    getStatus().setMessage(s.getCommandResult().getMessage());
                    // A failed sync marks the task as a WARNING rather than an error and carries
                    // the sync's own message.
                    getStatus().setCondition(Status.Condition.WARNING);
                }
            } else {
                Logger.log(null, "No Sync..  turned off.");
            }
        }

        // Reached whether or not login, conversion or sync succeeded.
        getStatus().setState(Status.State.FINISHED);
    }

    /**
     * Reads the password_rules array from the account's settings JSON and compiles each rule's
     * pattern against the master password wrapped as a CharBuffer; a missing key or a bad pattern
     * is logged together with whatever settings and rules were read.
     */
    public boolean checkPassword() {
        CharBuffer password;
        password = CharBuffer.wrap(getSession().getMasterPassword());

        JSONArray rules = null;
        JSONObject settings = null;
        try {
            settings = getSession().getAccountInfo().getJSONObject("settings");
            rules = settings.getJSONArray("password_rules");

            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                String pattern = rule.getString("pattern");
                Pattern p = Pattern.compile(pattern);
                p.matcher(password);
            }
        } catch (Exception e) {
            Logger.log(AfterSuccessfulLoginTask.class, "Settings: ", settings, ", Rules: ", rules, "\n", e);
        }


        return false;
    }

    private void checkCreateDataKeyBackup() {
        if (getSession().getLoginCommand().getResponse() == null) {
            return;
        }

        try {
            JSONObject keys = (JSONObject) getSession().getLoginCommand().getResponse().get("keys");
            if (keys != null) {
                // The server value is in seconds and is scaled to milliseconds; a missing field
                // reads as 0, the epoch, which counts as older than a year.
                long dataKeyBackupDate = keys.optLong("data_key_backup_date") * 1000;
                Logger.log(AfterSuccessfulLoginTask.class, "dataKeyBackupDate = ", dataKeyBackupDate, " (", new Date(dataKeyBackupDate), ")");
                // if the data key backup is older than one year
                Calendar calendar = Calendar.getInstance();
                // Moves the current time back one calendar year, so a current date in year Y gives
                // a cut-off on the same day and time in Y-1.
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);

                if (dataKeyBackupDate < calendar.getTimeInMillis()) {
                    // Skipped when a dialog is already showing, so the recovery panel does not
                    // compete with it.
                    if (!isJDialogDisplayed()) {
                        GlobalEventBus.showPanel(new AccountRecoverySecurityQuestionPanel(MainFrame.getInstance(), MasterPasswordLogic.getSession()));
                    } else {
                        Logger.log(AfterSuccessfulLoginTask.class, "A JDialog appears to be open, won't display the AccountRecoveryVerificationPanel");
                    }
                }
            }
        } catch (JSONException e) {
            Logger.log(AfterSuccessfulLoginTask.class, e);
        }
    }

    /**
     * Scans the windows owned by the main frame and returns true at the first one that is both a
     * JDialog and visible; hidden dialogs and other kinds of owned windows are ignored.
     */
    private boolean isJDialogDisplayed() {
        // if a JDialog is open, we won't launch the AccountRecoveryVerificationPanel
        boolean isDisplayed = false;

        final MainFrame mainFrame = MainFrame.getInstance();
        final Window[] ownedWindows = mainFrame.getOwnedWindows();
        if (ownedWindows != null && ownedWindows.length >= 1) {
            for (Window ownedWindow : ownedWindows) {
                if (ownedWindow instanceof JDialog && ownedWindow.isVisible()) {
                    Logger.log(AfterSuccessfulLoginTask.class, "[ownedWindows] class = ", ownedWindow.getClass(), ", is JDialog? ", (ownedWindow instanceof JDialog), ", isVisible? ", ownedWindow.isVisible());
                    isDisplayed = true;
                    break;
                }
            }
        }

        return isDisplayed;
    }
}
