/*
 * Bundles a list of icon names with the session and record they belong to. The values are kept by
 * reference in public final fields.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

import java.util.List;

public class DownloadIconRequestEvent {

    public final List<String> icons;
    public final KeeperSession session;
    public final Record record;

    public DownloadIconRequestEvent(final List<String> icons, final KeeperSession session, final Record record) {
        this.icons = icons;
        this.session = session;
        this.record = record;
    }
}
