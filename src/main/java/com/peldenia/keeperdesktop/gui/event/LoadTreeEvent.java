/*
 * Carries one flag saying whether the request follows a sync.
 */
package com.peldenia.keeperdesktop.gui.event;

public class LoadTreeEvent {

    public final boolean afterSync;

    public LoadTreeEvent(boolean afterSync) {
        this.afterSync = afterSync;
    }

}
