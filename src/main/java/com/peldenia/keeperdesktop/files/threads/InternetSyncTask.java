/*
 * Runs internet syncs in the background, with at most one task per account id tracked in a static
 * map guarded by a shared ReentrantLock. The static sync methods either start a new task or, if
 * one is already running for that account, flag it to run another pass. The task clears that flag
 * before each pass and, under the same lock, removes itself from the map only when no new request
 * arrived. Before each pass the license is refreshed if needed, and an inactive subscription ends
 * the task. updateUI turns the sync result into dialogs or panels, including a retry through sync
 * after proxy configuration.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.MasterPasswordLogic;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.ProxyConfigPanel;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.sync.InternetSync;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class InternetSyncTask extends Worker {
    /**
     * Shared by all tasks: the generic connection error dialog is shown once, then suppressed
     * until resetShowConnectionErrorAndPendingShares sets this back to true.
     */
    private static boolean showConnectionError = true;
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * Keyed by account id; an entry exists while a task for that account is running, and it is
     * read and written only while holding lock.
     */
    private static HashMap<String, InternetSyncTask> runningSyncs = new HashMap<>();

    private final boolean full;
    private final InternetSync internetSync;
    private boolean showSuccess;
    private final KeeperSession session;
    /**
     * Written by setRerun and cleared in dowork, both under lock, so a request made during a pass
     * cannot slip between the check and the map removal.
     */
    private boolean rerun;

    public static InternetSyncTask sync(final boolean full, final boolean force, final KeeperSession session) {
        return sync(full, force, session, false);
    }

    public static InternetSyncTask sync(final boolean full, final boolean force, final KeeperSession session, final boolean showSuccess) {
        return ThreadUtilities.lockAndRun(new LockMethod<InternetSyncTask>() {
            @Override
            public InternetSyncTask run() {
                InternetSyncTask task = null;

                // force skips the auto_sync and active-subscription checks; otherwise every check
                // must pass, or nothing is started and null is returned.
                if (force || (session != null && session.getDatabase() != null &&
                        session.getDatabase().getBooleanSetting("auto_sync") &&
                        session.getLicense() != null && session.getLicense().isSubscriptionActive())) {

                    InternetSyncTask runningTask = runningSyncs.get(session.getAccountId());

                    if(runningTask == null) {
                        task = new InternetSyncTask(full, session, showSuccess);
                        runningSyncs.put(session.getAccountId(), task);
                        ThreadUtilities.execute(task);
                    }
                    else {
                        // A second request for the same account does not start another task; it
                        // makes the running one loop again, and this caller gets null.
                        runningTask.setRerun(showSuccess);
                    }
                }

                return task;
            }
        }, null, lock);
    }

    private InternetSyncTask(boolean full, KeeperSession session, boolean showSuccess) {
        super(session, true, new Status("Backup.InternetSyncHeader", true));
        this.full = full;
        this.session = session;
        this.showSuccess = showSuccess;
        this.internetSync = new InternetSync();
    }

    @Override
    public void dowork() {
        do {
            ThreadUtilities.lockAndRun(new LockMethod<Void>() {
                @Override
                public Void run() {
                    // Cleared at the start of each pass, so only requests arriving during this
                    // pass trigger another one.
                    rerun = false;
                    return null;
                }
            }, null, lock);

            // A license whose last retrieval failed is fetched again before the subscription is
            // checked.
            if(!session.getLicense().getCommandResult().isSuccess()) {
                session.getLicense().retrieveLicense(session, new Status("Login", false));
            }
            if(!session.getLicense().isSubscriptionActive()) {
                // Clears the inherited updateUI flag and returns before the status is marked
                // FINISHED.
                updateUI = false;
                return;
            }

            if(!internetSync.executeSync(session, full)) {
                getStatus().setCondition(Status.Condition.ERROR);
                getStatus().setMessage(internetSync.getCommandResult().getMessage());
            }

            ThreadUtilities.lockAndRun(new LockMethod<Void>() {
                @Override
                public Void run() {
                    // Removal is decided under the lock: if sync() flagged a rerun meanwhile, the
                    // entry stays and the loop repeats; otherwise the next sync() call starts a
                    // fresh task.
                    if (!rerun)
                        runningSyncs.remove(session.getAccountId());
                    return null;
                }
            }, null, lock);
        }
        while (rerun);

        getStatus().setState(Status.State.FINISHED);
    }

    @Override
    public void updateUI() {
        Logger.log(InternetSyncTask.class, "updating ui.");
        CommandResult commandResult = internetSync.getCommandResult();
        if (commandResult.isSuccess()) {
            // The success dialog appears only when a caller asked for it and the synced account is
            // the one currently logged in.
            if (LoginLogic.isLoggedIn() && session.getAccountId().equals(MasterPasswordLogic.getSession().getAccountId()) && showSuccess) {
                SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("InternetSyncSuccess"));
                GlobalEventBus.showPanel(null);
            }
        } else if (commandResult.getErrorCode() != CommandResultCode.NOT_CONVERTED) {

            // NOT_CONVERTED results stay silent; a network activation error offers proxy setup,
            // and option index 0 is the proxy choice.
            if (commandResult.getErrorCode() == CommandResultCode.ERROR_NETWORK_ACTIVATION) {

                String[] options = {Translation.get("ProxyConfigTitle"), Translation.get("Cancel")};
                int choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), commandResult.getMessage(), options);

                if (choice == 0) {
                    //User selected 'Configure Proxy' option
                    GlobalEventBus.showPanel(new ProxyConfigPanel());
                    // After the proxy panel opens, a sync for this account is requested again to
                    // retry.
                    sync(full, true, session, showSuccess);
                    return;
                }

            } else if (commandResult.getErrorCode() == CommandResultCode.TWOFA_NEED_TOTP ||
                    commandResult.getErrorCode() == CommandResultCode.INVALID_AUTH){
                // Only INVALID_AUTH marks the status CANCELED here; a TOTP request gets no dialog.
                if (CommandResultCode.INVALID_AUTH.equals(commandResult.getErrorCode()) ||
                        CommandResultCode.BAD_PASSWORD.equals(commandResult.getErrorCode()) ||
                        CommandResultCode.INVALID_AUTH.equals(commandResult.getErrorCode())) {
                    getStatus().setCondition(Status.Condition.CANCELED);
                }
            }
            else if (showConnectionError) {
                // The flag is cleared before the dialog is shown, so later failures skip it until
                // it is reset.
                showConnectionError = false;
                SimpleDialog.showErrorDialog(Translation.get("titleError"), commandResult.getMessage());
            }
        }
    }

    public static void resetShowConnectionErrorAndPendingShares() {
        //Allow the connection error dialog to be shown again
        showConnectionError = true;
    }


    private void setRerun(boolean showSuccess) {
        // ORed so that a success dialog asked for by any merged caller is kept; for example, a
        // running task started with false plus a new request with true ends up showing it.
        this.showSuccess = this.showSuccess || showSuccess;
        this.rerun = true;
    }
}
