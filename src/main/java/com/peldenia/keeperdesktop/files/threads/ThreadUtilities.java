/*
 * Runs Worker objects on their own threads, moves work onto the Swing event dispatch thread, and
 * runs code under a ReentrantLock with a bounded wait. execute starts a new thread per worker,
 * which publishes the worker's status when it is tracked and calls dowork. If the worker asks for
 * it, the thread then calls updateUI on the Swing thread through requiresSwingThread and waits for
 * it. lockAndRun wraps a LockMethod in tryLock and unlock, returning a fallback value supplied by
 * the caller when the lock is not gained.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

/**
 * Standard utility class for improved Thread management.
 *
 */
public class ThreadUtilities {
    /**
     * Each call makes and starts a new Thread, stores it on the worker and names it after the
     * worker.
     */
    public static void execute(final Worker worker) {
        final long starttime = System.currentTimeMillis();
        worker.setThread(new Thread() {
            @Override
            public void run() {
                try {
                    Logger.log(ThreadUtilities.class, "Execute thread: ", worker);
                    // For a tracked status, PROCESSING is published on this background thread
                    // before the work starts.
                    if (worker.getStatus().isTrack()) {
                        worker.getStatus().setState(Status.State.PROCESSING);
                        GlobalEventBus.sendEventOnCurrentThread(worker.getStatus());
                    }
                    worker.dowork();
                } catch (Exception threadException) {
                    Logger.log(ThreadUtilities.class, "Error Executing thread: ", worker, threadException);
                    if (worker.getStatus().isTrack()) {
                        Status status = worker.getStatus();
                        status.setCondition(Status.Condition.ERROR);
                        status.setMessage(threadException.getMessage());
                        status.setState(Status.State.FINISHED);
                        GlobalEventBus.sendEventOnCurrentThread(status);
                    }
                }
                // The UI step waits on the Swing thread, so this worker thread stays alive until
                // updateUI has returned.
                if (worker.isUpdateUI()) {
                    try {
                        Logger.log(ThreadUtilities.class, "Updating UI: ", worker);
                        requiresSwingThread(true, new Runnable() {
                            @Override
                            public void run() {
                                worker.updateUI();
                                if (worker.getStatus().isTrack()) {
                                    // Here the status goes through sendEvent from inside the Swing
                                    // runnable, after updateUI has run.
                                    GlobalEventBus.sendEvent(worker.getStatus());
                                }
                                Logger.log(ThreadUtilities.class, "Finished thread: ", worker);
                            }
                        });
                    } catch (Exception threadException) {
                        Logger.log(ThreadUtilities.class, "Error Updating UI: ", worker, threadException);
                        if (worker.getStatus().isTrack()) {
                            Status status = worker.getStatus();
                            status.setMessage(Translation.get(worker.getStatus().getName()));
                            status.setCondition(Status.Condition.ERROR);
                            status.setMessage(threadException.getMessage());
                            status.setState(Status.State.FINISHED);
                            GlobalEventBus.sendEventOnCurrentThread(status);
                        }
                    }
                } else {
                    if (worker.getStatus().isTrack()) {
                        GlobalEventBus.sendEventOnCurrentThread(worker.getStatus());
                    }
                    // Elapsed time, measured from the call to execute, is logged only on this
                    // branch.
                    Logger.log(ThreadUtilities.class, "Finished thread: ", worker, ", elapsed time: ", (System.currentTimeMillis() - starttime));
                }

            }
        });
        worker.getThread().setName(worker.getName());
        worker.getThread().start();
    }

    /**
     * Only logs a mismatch, with a new Exception whose stack trace shows the caller; it never
     * throws.
     */
    public static void checkEdt(boolean shouldBeOn) {
        if (shouldBeOn != javax.swing.SwingUtilities.isEventDispatchThread()) {
            Logger.log(ThreadUtilities.class, "*******Error EDT thread is: ", javax.swing.SwingUtilities.isEventDispatchThread(), " when should be: ", shouldBeOn, " ", new Exception("edt"));
        }
    }

    public static void requiresSwingThread(boolean shouldWait, Runnable toRun) {
        long starttime = System.currentTimeMillis();
        Logger.log(ThreadUtilities.class, "requres swing thread called: ", shouldWait, ", ", Thread.currentThread().getId());
        // Code already on the dispatch thread runs directly, whatever shouldWait says, so
        // invokeAndWait is never called from that thread, where it would throw an Error.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            Logger.log(ThreadUtilities.class, "******* already on edt: ");
            toRun.run();
        } else {
            if (shouldWait) {
                try {
                    // Blocks until toRun finishes; an interruption, or an exception thrown by
                    // toRun, is logged and not rethrown.
                    javax.swing.SwingUtilities.invokeAndWait(toRun);
                } catch (Exception e) {
                    Logger.log(ThreadUtilities.class, e);
                }
            } else {
                // Queues toRun and returns at once.
                javax.swing.SwingUtilities.invokeLater(toRun);
            }
        }
        if (shouldWait) {
            Logger.log(ThreadUtilities.class, "done with swing thread: ", Thread.currentThread().getId(), ", elapsed time ", (System.currentTimeMillis() - starttime));
        }
    }

    /**
     * Default lock shared by every call of the two-argument lockAndRun, so those calls run one at
     * a time.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public static <T> T lockAndRun(LockMethod<T> method, T errorValue) {
        return lockAndRun(method, errorValue, lock);
    }

    /**
     * Executes the method in the current thread, synchronized on the lock that is passed in
     *
     * @param method method to run
     * @param errorValue If the lock try fails, errorValue is the result
     * @param lock Lock on which to synchronize
     * @return Value of method.run(), or errorValue if error on executing lock
     */
    public static <T> T lockAndRun(LockMethod<T> method, T errorValue, ReentrantLock lock) {
        try {
            // Waits up to 30 seconds; a timeout is logged with a new Exception, and the error
            // value is returned.
            if (lock.tryLock(30, TimeUnit.SECONDS)) {
                long starttime = System.currentTimeMillis();
                try {
                    // Exceptions thrown by method.run propagate to the caller after the finally
                    // block has unlocked.
                    return method.run();
                } finally {
                    // Holding the lock for more than 5000 ms is logged, so a run of 6 seconds
                    // produces a log entry; the lock is released either way.
                    if (System.currentTimeMillis() - starttime > 5000) {
                        Logger.log(ThreadUtilities.class, "Long running lock: ", (System.currentTimeMillis() - starttime));
                    }
                    lock.unlock();
                }
            } else {
                Logger.log(ThreadUtilities.class, lock.toString(), new Exception("Error gaining lock."));
            }
        } catch (InterruptedException e) {
            // An interrupted wait also returns the error value.
            Logger.log(ThreadUtilities.class, "Error. Unexpected InterruptedException.", e);
        }
        return errorValue;
    }
}
