/*
 * Queues a record backup on a background thread when the account's auto backup setting calls for
 * it. checkAndDoAutoBackup reads the auto backup days through AccountInfoLookupUtil and goes on
 * only if that value is negative, the subscription is active and at least one record exists.
 * performBackup then hands ThreadUtilities a BackupTask with no UI updates, no status and a fixed
 * title.
 */
package com.peldenia.keeperdesktop.backup;

import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.util.AccountInfoLookupUtil;
import com.peldenia.keeperdesktop.util.Logger;

/**
 * Starts an automatic record backup when the account's auto backup setting calls for it.
 */
public class AutoBackup {
    private KeeperSession session;

    public AutoBackup(KeeperSession session) {
        this.session = session;
    }

    public void checkAndDoAutoBackup() {
        int autoBackupDays = getAutoBackupDays();

        // Only a negative day count can lead to a backup; zero and positive values return without
        // logging anything.
        if (autoBackupDays < 0) {
            if (session.getLicense().isSubscriptionActive()) {
                if (session.getRecordDAO().getNumRecords() > 0) {
                    performBackup();
                } else {
                    Logger.log(AutoBackup.class, "User has no records, skipping backup");
                }
            } else {
                Logger.log(AutoBackup.class, "Subscription is not active, skipping backup");
            }
        }
    }

    private void performBackup() {
        // Do an automatic record backup (not a DataKey backup)
        String backupName = generateBackupName();
        Logger.log(AutoBackup.class, "Executing BackupTask, backupName = ", backupName);
        ThreadUtilities.execute(new BackupTask(session, false, null, backupName));
    }

    private String generateBackupName() {
        return "Automatic Backup";
    }

    private int getAutoBackupDays() {
        return AccountInfoLookupUtil.getAutoBackupDays(session);
    }
}
