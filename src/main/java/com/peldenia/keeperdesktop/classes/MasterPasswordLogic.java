/*
 * Validates and carries out a master password change, then reopens the local database under the
 * new password, storing each step's outcome in one static CommandResult that getCommandResult and
 * the isErrorIn checks read back. changeMasterPassword checks the inputs and derives new
 * encryption params. If a session token comes back for the current password, it sends a server
 * change command; otherwise it gets a token with the new password and changes only the local copy.
 * Each successful path ends in login, which runs under a static ReentrantLock through
 * ThreadUtilities and rebuilds the session's database and DAO. The single KeeperSession is held
 * statically, created lazily by getSession and replaced by Logout.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.db.KeeperRecordDAO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.server.clientencryption.ChangeMasterPasswordCommand;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/*
 * All changes to the master password 'event' go thru this class.
 */
public class MasterPasswordLogic
{
    /**
     * Shared by all instances and threads; every step overwrites it, so it holds only the result
     * of the most recent operation.
     */
    private static CommandResult commandResult;
    /**
     * Created lazily and replaced only inside the synchronized getSession and Logout.
     */
    private static KeeperSession mysession;
    /**
     * Passed to ThreadUtilities.lockAndRun so that logins sharing this class's lock do not
     * overlap.
     */
    private static ReentrantLock masterPasswordLogicLock = new ReentrantLock();

    public MasterPasswordLogic()
    {
    }

    public boolean changeMasterPassword(char[] newPassword, char[] newPasswordRepeated)
    {
        KeeperSession session = getSession();

        // A missing or empty current password throws instead of setting a CommandResult, unlike
        // the input checks below.
        if (getSession().getMasterPassword() == null || session.getMasterPassword().length == 0)
        {
            throw new IllegalArgumentException("MasterPassword is null");
        }

        if (newPassword.length == 0)
        {
            return sendError(CommandResultCode.ERROR_ENTER_NEW_PASSWORD);
        }

        // Reusing the current password reports the same code as an empty one, so
        // isErrorInNewPassword is true in both cases.
        if (Arrays.equals(newPassword, session.getMasterPassword()))
        {
            return sendError(CommandResultCode.ERROR_ENTER_NEW_PASSWORD);
        }

        if (!Arrays.equals(newPassword, newPasswordRepeated))
        {
            return sendError(CommandResultCode.ERROR_PASSWORDS_DO_NOT_MATCH);
        }

        // Fetched with the current password; a non-blank token selects the server path below, a
        // blank one the local-only path.
        String sessionToken = session.getLoginCommand().getSessionToken(true, false, session.getMasterPassword(), false);
        // Derived once before the branch so that either path logs in with the same new params.
        EncryptionParams newEncryptionParams = BCEncryptionUtil.changeMasterPassword(newPassword,
            session.getMasterPassword(), session.getDatabase().getEncryptionParams());

        if (!StringUtil.isBlank(sessionToken))
        {
            // On failure commandResult already holds the server command's result.
            if (!changeServerPassword(newPassword, newEncryptionParams))
            {
                return false;
            }
        }
        else
        {
            // Retries with the new password; if that also yields no token, the login command's
            // result is copied so callers can see why.
            sessionToken = session.getLoginCommand().getSessionToken(true, true, newPassword, false);
            if (StringUtil.isBlank(sessionToken))
            {
                commandResult = session.getLoginCommand().getCommandResult();
                return false;
            }
            changeLocalPassword(newPassword, newEncryptionParams);
        }

        // set number of retries for self destruct to 0
        session.getDatabase().setIntSetting("retries", 0);

        Logger.log(null, "Finished changing the master password");

        commandResult = new CommandResult(true);

        return true;
    }

    private boolean changeServerPassword(char[] newPassword, EncryptionParams newEncryptionParams)
    {
        // Uses the client's iteration count, the same count used for new security answers.
        AuthVerifier newAuthVerifier = AuthVerifier.createAuthVerifier(EncryptionConstants.PBKDF2_ITERATIONS,
                newPassword, new PasswordBasedKeyDerivationFunction());

        ChangeMasterPasswordCommand cmpc = new ChangeMasterPasswordCommand(getSession(), newAuthVerifier, newEncryptionParams);

        cmpc.send();

        // Stored before the success check so that a failure is still visible through
        // getCommandResult.
        commandResult = cmpc.getCommandResult();
        if (!cmpc.getCommandResult().isSuccess())
        {
            return false;
        }

        changeLocalPassword(newPassword, newEncryptionParams);
        return true;
    }

    protected void changeLocalPassword(char[] newPassword, EncryptionParams newEncryptionParams)
    {
        Logger.log(null, "Changed local password - logging in again");

        // The account id is passed as the email, so the database opened is the file named after
        // the account id plus ".sql".
        login(newPassword, getSession().getAccountId(), newEncryptionParams);
    }

    public static CommandResult getCommandResult()
    {
        return commandResult;
    }

    /**
     * commandResult is null until some operation sets it, so these checks must follow a call that
     * stored a result.
     */
    public boolean isErrorInCurrentPassword()
    {
        return commandResult.getErrorCode() == CommandResultCode.ERROR_ENTER_CURRENT_PASSWORD;
    }

    public boolean isErrorInNewPassword()
    {
        return commandResult.getErrorCode() == CommandResultCode.ERROR_ENTER_NEW_PASSWORD;
    }

    public boolean isErrorInConfirmPassword()
    {
        return commandResult.getErrorCode() == CommandResultCode.ERROR_PASSWORDS_DO_NOT_MATCH;
    }

    public static boolean login(final char[] password, final String origemail, final EncryptionParams params)
    {
        return ThreadUtilities.lockAndRun(new LockMethod<Boolean>() {
            @Override
            public Boolean run() {
                KeeperSession session = getSession();

                String email = origemail.toLowerCase();

                session.setMasterPassword(password);

                // figure out path and create a db object
                session.setDatabase(new Database(Global.getDataPath(), ((email == null || email.length() == 0) ? "keeper" : email) + ".sql",
                        params));

                // On failure the session already holds the new password and database object; only
                // commandResult and the return value report it.
                if (!session.getDatabase().login(session.getMasterPassword(), params))
                {
                    commandResult = new CommandResult(false, CommandResultCode.BAD_PASSWORD);
                    return false;
                }

                Logger.log(null, "Master Password Login successful: " + email);

                // create a dao
                session.setKeeperRecordDAO(new KeeperRecordDAO(session.getDatabase()));

                Logger.log(null, "Logged into database, check if has been converted");

                // can be called regardless of current encryption scheme
                if ((!session.getDatabase().isConverted()) && !session.getDatabase().createOrConvertToClientSideEncryption())
                {
                    Logger.log(null, "Error converting to new method.  Either password was invalid, or an error occurred.");
                    // conversion failed. could be because master pwd was wrong or some unknown error was encountered.
                    commandResult = new CommandResult(false, CommandResultCode.ERROR_OTHER);
                    return false;
                }

                // Lowercased like the email, so stored account ids compare case-insensitively.
                session.setAccountId(session.getDatabase().getAccountId(email).toLowerCase());

                // Returns false without setting commandResult, so it keeps whatever an earlier
                // step stored.
                if (StringUtil.isBlank(session.getAccountId()))
                {
                    Logger.log(null, "account can't be blank");
                    return false;
                }

                Logger.log(null, "Login was successful accountId: ", session.getAccountId());

                commandResult = new CommandResult(true);
                return true;
            }
        }, false, masterPasswordLogicLock);
    }

    private boolean sendError(CommandResultCode error)
    {
        // Setup a command result
        commandResult = new CommandResult(false, error);

        return false;
    }

    /**
     * Shuts down the old session's notification manager before replacing it, so the next
     * getSession returns a fresh empty session.
     */
    public static synchronized void Logout()
    {
        if (mysession != null)
        {
            mysession.shutdownNotificationManager();
        }

        mysession = new KeeperSession();
    }

    public static synchronized KeeperSession getSession()
    {
        if (mysession == null)
            mysession = new KeeperSession();
        return mysession;
    }
}
