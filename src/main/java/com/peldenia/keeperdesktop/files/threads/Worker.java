/*
 * Base class for background jobs run by ThreadUtilities.execute, holding the session, a name, a
 * status and the flag saying whether updateUI follows dowork on the Swing thread. Subclasses
 * override the empty dowork and updateUI hooks, and execute sets the thread field.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.files.Status;

public class Worker {
    protected boolean updateUI;
    protected final Status status;
    protected final KeeperSession session;
    private final String name;
    private Thread thread;

    public Worker(KeeperSession session, boolean updateUI, String name, Status status) {
        this.session = session;
        this.updateUI = updateUI;
        this.name = name;
        // A null status is replaced by a new Status, so getStatus never returns null.
        this.status = status == null ? new Status("", false) : status;
    }

    public boolean isUpdateUI() {
        return updateUI;
    }

    public void dowork() {
    }

    public void updateUI() {
    }

    public Status getStatus() {
        return status;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public KeeperSession getSession() {
        return session;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", " + name + ", status=" + status;
    }

}
