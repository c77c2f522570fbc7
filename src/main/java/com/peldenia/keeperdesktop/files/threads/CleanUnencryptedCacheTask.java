/*
 * Deletes the regular files directly inside the session's unencrypted data folder, either through
 * the static method or when run as a Worker.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.util.Logger;

import java.io.File;

/**
 * Task that deletes all files in the unencrypted data folder.
 *
 * NOTE: won't delete folders.
 */
public class CleanUnencryptedCacheTask extends Worker {

    public static void cleanDirectory(final KeeperSession session) {
        String path = session.getUnencryptedDataPath();
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] files = dir.list();
            for (String filename : files) {
                File f = new File(path + filename);
                // Subfolders are left in place and not descended into; a failed delete is logged
                // and the loop moves on.
                if (f.isFile()) {
                    boolean isDeleted = f.delete();
                    if (!isDeleted) {
                        Logger.log("Unable to delete file: " + f.toString());
                    }
                }
            }
        }
    }

    public CleanUnencryptedCacheTask(final KeeperSession session) {
        super(session, false, "CleanupCache", new Status("Delete", false));
    }

    @Override
    public void dowork() {
        // Uses the session this worker was built with.
        CleanUnencryptedCacheTask.cleanDirectory(getSession());
    }
}
