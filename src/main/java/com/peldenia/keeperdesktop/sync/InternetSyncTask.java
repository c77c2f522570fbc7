/*
 * Runs internet syncs on a background worker, with at most one registered task per account. The
 * static sync methods work under a shared ReentrantLock: they either start a new task and record
 * it in runningSyncs, or flag the running task to rerun. dowork loops over passes. Each pass
 * clears rerun, checks the license, runs InternetSync and reports errors, then drops its registry
 * entry only if no rerun was requested. updateUI then shows success or error dialogs from the last
 * command result.
 */
package com.peldenia.keeperdesktop.sync;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.ProxyConfigPanel;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.notifications.NotificationManager;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class InternetSyncTask extends Worker
{
	/**
	 * Static, so it is shared by every task. updateUI clears it on some errors, and
	 * resetShowConnectionErrorAndPendingShares sets it back.
	 */
	private static boolean showConnectionError = true;
	/**
	 * Guards runningSyncs and the rerun flag updates.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * Keyed by account ID. An entry means a task for that account has been started and has not yet
	 * dropped itself.
	 */
	private static HashMap<String, InternetSyncTask> runningSyncs = new HashMap<String, InternetSyncTask>();
	private final boolean full;
	private boolean showSuccess, rerun;
	private final KeeperSession session;
	private final InternetSync internetSync;

    /**
     * Convenience overload that never asks for the success dialog.
     */
    public static InternetSyncTask sync(final boolean full, final boolean force, final KeeperSession session) {
        return sync(full, force, session, false);
    }

    /**
     * A sync proceeds when force is true, or when the session is logged in and has an active
     * subscription. If a task for the account is already registered, null is returned and that
     * task is flagged to rerun. When the sync is not forced and the license exists but is
     * inactive, the purchase pop-up is shown and null is returned.
     */
    public static InternetSyncTask sync(final boolean full, final boolean force, final KeeperSession session, final boolean showSuccess) {
        return ThreadUtilities.lockAndRun(new LockMethod<InternetSyncTask>() {
            @Override
            public InternetSyncTask run() {
                InternetSyncTask task = null;
				if (force || (session.getLoggedIn() && session.getLicense() != null && session.getLicense().isSubscriptionActive())) {
					InternetSyncTask runningTask = runningSyncs.get(session.getAccountId());

					if (runningTask == null) {
						task = new InternetSyncTask(full, session, showSuccess);
						runningSyncs.put(session.getAccountId(), task);
						ThreadUtilities.execute(task);
					} else {
						runningTask.setRerun(showSuccess);
					}
				} else if (session.getLicense() != null && !session.getLicense().isSubscriptionActive()) {
					SimpleDialog.showPopUp();
				}

				return task;
            }
        }, null, lock);

    }
	
	private InternetSyncTask(boolean full, KeeperSession session, boolean showSuccess) {
		super(session, true, "InternetSync", new Status("Backup.InternetSyncHeader", true));
		this.full=full;
		this.session = session;
		this.showSuccess=showSuccess;
		// Each task owns its own InternetSync, so its command result reflects only this task's
		// passes.
		internetSync = new InternetSync(session);
	}

	public void dowork() 
    {  
        do {
            ThreadUtilities.lockAndRun(new LockMethod<Void>() {
                @Override
                public Void run() {
                    // rerun is cleared at the start of each pass, so any number of sync calls
                    // arriving during the pass cause exactly one more pass.
                    rerun = false;
                    return null;
                }
            }, null, lock);

            // This repeats the license recheck, but here an inactive subscription ends the task
            // quietly, with updateUI set to false.
            if (!session.getLicense().getCommandResult().isSuccess()) {
                session.getLicense().retrieveLicense(session, new Status("Login", false));
            }
            if (!session.getLicense().isSubscriptionActive()) {
                updateUI = false;
                return;
            }

            // On failure the status shows the error. INVALID_AUTH gets no dialog,
            // PROXY_AUTHENTICATION_REQUIRED gets a choice dialog, and any other code gets a
            // generic failure dialog.
            if (!internetSync.executeSync(full)) {
                getStatus().setCondition(Status.Condition.ERROR);
                getStatus().setMessage(internetSync.getCommandResult().getMessage());
                if (!CommandResultCode.INVALID_AUTH.equals(internetSync.getCommandResult().getErrorCode())) {
					if (!CommandResultCode.PROXY_AUTHENTICATION_REQUIRED.equals(internetSync.getCommandResult().getErrorCode())) {
						SimpleDialog.showErrorDialog(Translation.get("titleFailed"), internetSync.getCommandResult().getMessage());
					} else {
						String[] options = {Translation.proxyConfigTitle(), Translation.get("Cancel")};
						int choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), Translation.get("Network_error_activation"), options);
						// Option 0 is the proxy settings entry; any other answer is only logged.
						if (choice == 0) {
							GlobalEventBus.showPanel(new ProxyConfigPanel());
						} else {
							Logger.log(NotificationManager.class, "User wants to try again without updating proxy settings");
						}
					}
                }
            }

            // This check runs under the lock. If a sync call set rerun during this pass, the entry
            // stays, so further calls still find this task; otherwise it is removed, so the next
            // call starts a new task.
            ThreadUtilities.lockAndRun(new LockMethod<Void>() {
                @Override
                public Void run() {
                    if (!rerun) {
                        runningSyncs.remove(session.getAccountId());
                    }
                    return null;
                }
            }, null, lock);
        } while (rerun);
	    // Set after the final pass.
	    getStatus().setState(Status.State.FINISHED);
    }

    /**
     * Reads the result of the last pass. BAD_CLIENT_TIME is treated as already shown to the user,
     * and NOT_CONVERTED failures produce no UI here.
     */
    public void updateUI()
    {
    	Logger.log(InternetSyncTask.class, "updating ui.");
    	CommandResult commandResult=internetSync.getCommandResult();
    	boolean errorAlreadyDisplayed = CommandResultCode.BAD_CLIENT_TIME.equals(commandResult.getErrorCode());
    	if (commandResult.isSuccess())
    	{
    		// The success dialog appears only when it was requested and the foreground login is
    		// this account; the current panel is then closed.
    		if (LoginLogic.isLoggedIn() && session.getAccountId().equals(LoginLogic.getSession().getAccountId()) && showSuccess) {
				SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("InternetSyncSuccess"));
				GlobalEventBus.showPanel(null);
			}
    	}
    	else if (commandResult.getErrorCode() != CommandResultCode.NOT_CONVERTED)
    	{
			// For ERROR_NETWORK_ACTIVATION the user may open proxy settings with option 0. The
			// follow-up call passes force as true, which skips the login and subscription
			// condition in sync.
			if (commandResult.getErrorCode() == CommandResultCode.ERROR_NETWORK_ACTIVATION) {
				String[] options = {Translation.get("ProxyConfigTitle"), Translation.get("Cancel")};
				int choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), commandResult.getMessage(), options);
				if (choice == 0) {
					GlobalEventBus.showPanel(new ProxyConfigPanel());
					// After the user opens proxy settings, a sync for this account is requested
					// again.
					sync(full, true, session, showSuccess);
					return;
				}
			}
    		else if (commandResult.getErrorCode() != CommandResultCode.TWOFA_NEED_TOTP && commandResult.getErrorCode() != CommandResultCode.INVALID_AUTH && !errorAlreadyDisplayed) {
    			// This branch covers errors other than TWOFA_NEED_TOTP, INVALID_AUTH or an already
    			// displayed error, and it only clears the static flag.
    			if (showConnectionError) {
    				showConnectionError =false;
    			}
    		}
        	else if (CommandResultCode.INVALID_AUTH.equals(commandResult.getErrorCode())
                        || CommandResultCode.BAD_PASSWORD.equals(commandResult.getErrorCode())
                        || CommandResultCode.INVALID_AUTH.equals(commandResult.getErrorCode())) {
    			// INVALID_AUTH reaches this branch and marks the status canceled, replacing the
    			// ERROR condition that dowork set.
    			getStatus().setCondition(Status.Condition.CANCELED);
    		}
    	}
    }
    
    /**
     * Sets the shared connection-error flag back to true; nothing else is changed.
     */
    public static void resetShowConnectionErrorAndPendingShares()
    {
        showConnectionError = true;
    }

    /**
     * Called under the lock from sync. The OR means a request for the success dialog is kept, and
     * a later request without it never turns it off.
     */
    private void setRerun(boolean showSuccess) {
		this.showSuccess |= showSuccess;
        rerun = true;
    }
}
