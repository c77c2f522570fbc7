/*
 * Runs one internet sync for a session. It first makes sure the license check has succeeded and
 * the subscription is active, then sends a sync-down request and applies the response locally.
 * Next it asks the user about pending shares, and finally it pushes local record changes in three
 * batched phases. executeSync is the entry point: it fills syncName and uid and sets
 * performFullSync before calling sync. commandResult holds the outcome of the sync-down step,
 * which getLastError, isLastResult and getCommandResult read afterwards. Accepting a share
 * requests a further sync through InternetSyncTask.
 */
package com.peldenia.keeperdesktop.sync;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.responseprocessor.SyncDownProcessor;
import com.peldenia.keeperdesktop.server.clientencryption.AcceptShareCommand;
import com.peldenia.keeperdesktop.server.clientencryption.CancelShareCommand;
import com.peldenia.keeperdesktop.server.clientencryption.RecordUpdateCommand;
import com.peldenia.keeperdesktop.server.clientencryption.SyncDownCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.List;

public class InternetSync 
{
	private String syncName;
	private String uid;
	/**
	 * Starts as a failed result, so the getters report failure until a sync has run.
	 */
	private CommandResult commandResult = new CommandResult(false);
	private final KeeperSession session;
	private boolean performFullSync;
	
	/**
	 * Protected, so instances are created inside this package, as InternetSyncTask does.
	 */
	protected InternetSync(KeeperSession session) {
		this.session = session;
	}
	
	/**
	 * Returns false without syncing when the subscription is inactive. Otherwise it returns
	 * whether the sync-down step succeeded.
	 */
	public boolean executeSync(boolean full)
	{
		Logger.log(InternetSync.class,"Execute a sync, Full=" + full);
		syncName=session.getDatabase().getStringSetting("sync_name");
		uid = session.getDatabase().getUID();
		// The sync name falls back to the database UID when the stored sync_name setting is blank.
		if (StringUtil.isBlank(syncName))
			syncName=uid;

		// The license is fetched again only when the cached license result was not a success. Any
		// throwable from that check is logged and rethrown as IllegalStateException, so callers
		// get an unchecked exception rather than false.
		try {
			if (!session.getLicense().getCommandResult().isSuccess()) {
				Logger.log(InternetSync.class, "Check license was not previously successfull, checking again before the internet sync");

				// perform license check again before sync
				session.getLicense().retrieveLicense(session, new Status("Sync", false));
			}
		} catch (Throwable e) {
			Logger.log(InternetSync.class, "Error getting license: ", e);
			throw new IllegalStateException("license failed");
		}
		if (!session.getLicense().isSubscriptionActive()) {
			// The purchase pop-up is skipped when Global.userOpenedBuyPage is already set.
			if (!Global.userOpenedBuyPage) {
				SimpleDialog.showPopUp();
			}

			Logger.log(InternetSync.class, "Sync finished - no sync done, device not authorized");
			return false;
		}

		Logger.log(InternetSync.class, "License checks passed, doing sync now.");

		// Kept in a field because sync() takes no arguments and reads it when building the
		// sync-down command.
		performFullSync=full;
		boolean result=sync();

		return result;	
		
	}
	
	
	private Boolean sync()
	{
		// Reset to failure at the start of each run, so a success from an earlier run cannot carry
		// over.
		commandResult = new CommandResult(false);
		
		
		try
		{
			SyncDownCommand syncDownCommand = new SyncDownCommand(session, performFullSync);
			JSONObject syncDownResponse = syncDownCommand.send();

			// The response is applied only when the command succeeded. On failure the command's
			// own result is still copied into commandResult below.
			if (syncDownCommand.getCommandResult().isSuccess())
			{
				List<String> pendingShares=new SyncDownProcessor(session, session.getDataKeyEncrypter(), session.getPrivateKey(), session.getDatabase(), syncDownResponse).process();
				// Pending shares are offered only when the globally logged-in session is the same
				// account as this session, so syncs for another account never prompt.
				if (LoginLogic.isLoggedIn() && session.getAccountId().equals(LoginLogic.getSession().getAccountId()))
					reviewPendingShares(pendingShares);
			}
			commandResult = syncDownCommand.getCommandResult();
			
		}
		catch(Exception e)
		{
			// Any exception from sending or processing becomes an ERROR_INTERNET_SYNC result
			// carrying the exception, and the upload phases below still run.
			commandResult=new CommandResult(CommandResultCode.ERROR_INTERNET_SYNC, e);
			Logger.log(InternetSync.class,"Error syncing: ", e);
		}

		boolean refresh=false;
		int i=0;
		RecordUpdateCommand recordUpdateCommand;

		// Uploads run in the order KEY, then ADD, then UPDATE. Each round builds a fresh command
		// and sends it only if it reports records to update. A phase repeats while that command
		// still reports records and its send succeeded, capped at 100 rounds for keys and 50 each
		// for adds and updates. None of these phases changes commandResult.
		do
		{
			recordUpdateCommand = new RecordUpdateCommand(session, RecordUpdateCommand.UpdateType.KEY);
			if (recordUpdateCommand.hasRecordsToUpdate())
			{
				recordUpdateCommand.send();
				refresh=true;
			}
		}
		while (++i<100 && recordUpdateCommand.hasRecordsToUpdate() && recordUpdateCommand.getCommandResult().isSuccess() );
		
		// The counter is reset so each phase gets its own cap.
		i=0;
		do
		{
			recordUpdateCommand = new RecordUpdateCommand(session, RecordUpdateCommand.UpdateType.ADD);
			if (recordUpdateCommand.hasRecordsToUpdate())
			{
				recordUpdateCommand.send();
				refresh=true;
			}
		}
		while (++i<50 && recordUpdateCommand.hasRecordsToUpdate() && recordUpdateCommand.getCommandResult().isSuccess() );

		i=0;
		do
		{
			recordUpdateCommand = new RecordUpdateCommand(session, RecordUpdateCommand.UpdateType.UPDATE);
			if (recordUpdateCommand.hasRecordsToUpdate())
			{
				recordUpdateCommand.send();
				refresh=true;
			}
		}
		while (++i<50 && recordUpdateCommand.hasRecordsToUpdate() && recordUpdateCommand.getCommandResult().isSuccess() );

		// The return value reflects only the sync-down step or its exception.
		return commandResult.isSuccess();
	}
	
	/**
	 * choice is a field that is overwritten for each pending email.
	 */
	private int choice=0;
	/**
	 * For each pending sharer email the user picks Accept (0) or Deny (1). Accept sends
	 * AcceptShareCommand and logs its message; Deny sends CancelShareCommand with the email set as
	 * the sender. Any other choice sends nothing. An exception for one email is logged and the
	 * loop moves on to the next.
	 */
	private void reviewPendingShares(List<String> pending)
	{
		boolean sync=false;
		boolean cancelPending=false;
		for (String email:pending)
		{
			try 
			{
				// The XXX placeholder in the translated prompt is replaced with the sharer's
				// email.
				choice = SimpleDialog.showMultipleChoiceInfoDialog(Translation.get("Confirm"), Translation.get("would_like_to_share").replace("XXX", email), new String[] {Translation.get("Accept"), Translation.get("Deny")});
				if (choice == 0)
				{
					AcceptShareCommand command = new AcceptShareCommand(session, email);
					command.send();
					Logger.log(null,command.getCommandResult().getMessage());
					sync=true;
					if (!command.getCommandResult().isSuccess())
					{
						cancelPending=true;
					}
				}
				else if (choice == 1)
				{
					CancelShareCommand command = new CancelShareCommand(session);
					command.setFromEmail(email);
					command.send();
				}
			}
			catch (Exception e)
			{
				Logger.log(null, "error pending share: " + email, e);
			}
		}
		
		// sync again after accepting shares
		if (sync)
		{
			// The follow-up sync goes through InternetSyncTask. If a task for this account is
			// still registered there, that task is flagged to rerun instead of a second one
			// starting.
			InternetSyncTask.sync(false, false, session);
		}
	}
	
	public String getLastError()
	{
		return commandResult.getMessage();
	}
	
	public boolean isLastResult()
	{
		return commandResult.isSuccess();
	}
	
	public CommandResult getCommandResult()
	{
		return commandResult;
	}
}
