/*
 * Coordinates a thread that waits for an on-device passcode. The waiter takes the shared lock and
 * awaits the condition. It is woken either by signalOnDevicePasscodeReceived or by a scheduled
 * task that interrupts the registered thread after 45 seconds. A latch with count one lets a
 * caller block until a fadeout is reported. The executor is created on the first timer start and
 * stopped by shutdownExecutor.
 */
package com.peldenia.keeperdesktop.server.clientencryption.twofactor;

import com.peldenia.keeperdesktop.server.clientencryption.LoginCommand;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DnaLockHelper {
    private static final int ON_DEVICE_TOKEN_TIMEOUT_SECONDS = 45;

    // Lock/signal used while waiting to receive the on-device passcode
    private final Lock onDevicePasscodeLock = new ReentrantLock();
    private final Condition onDevicePasscodeNotSet = onDevicePasscodeLock.newCondition();
    /**
     * The thread the timeout task interrupts. If it is unset when the timer fires, the timeout
     * does nothing.
     */
    private Thread waitingThread = null;
    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> future = null;
    /**
     * With a count of one, a single countDown releases every waiter, and any later await returns
     * at once.
     */
    private CountDownLatch dnaAnimationFadeoutLatch = new CountDownLatch(1);

    public void setCurrentThreadForTwoFactorPasscode(Thread t) {
        waitingThread = t;
    }

    public Lock getOnDevicePasscodeLock() {
        return onDevicePasscodeLock;
    }

    public Condition getOnDevicePasscodeNotSet() {
        return onDevicePasscodeNotSet;
    }

    /**
     * Condition.signal requires holding the lock, so it is taken here; one waiting thread is
     * woken.
     */
    public void signalOnDevicePasscodeReceived() {
        onDevicePasscodeLock.lock();
        try {
            onDevicePasscodeNotSet.signal();
        } finally {
            onDevicePasscodeLock.unlock();
        }
    }

    /**
     * A restart cancels any pending timeout with interruption, so the 45-second window counts from
     * the latest call.
     */
    public void startOnDevicePasscodeTimer() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }

        if (future != null) {
            future.cancel(true);
        }

        Logger.log(getClass(), "Scheduling interrupt future runnable");
        future = executor.schedule(interruptRunnable, ON_DEVICE_TOKEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * The executor field is not recreated after shutdown, so no new timer can be scheduled on this
     * instance afterwards.
     */
    public void shutdownExecutor() {
        Logger.log(LoginCommand.class, "Shutting down DNA executor");
        if (executor != null) {
            executor.shutdown();
        }
    }

    public void cancelOnDevicePasscodeTimer() {
        Logger.log(getClass(), "Cancel interrupt runnable was called");
        // Cancels without interrupting. A timer that already ran or was already cleared is left
        // alone.
        if (future != null && !future.isDone()) {
            Logger.log(getClass(), "Canceling interrupt future runnable");
            future.cancel(false);
            future = null;
        }
    }

    private Runnable interruptRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log(LoginCommand.class, "Interrupt runnable was called");

            // The interrupt is sent while holding the lock. The waiter only gives up the lock
            // inside await, so the interrupt arrives while it is awaiting or before it does, and
            // either way await throws InterruptedException.
            onDevicePasscodeLock.lock();

            try {
                if (waitingThread != null) {
                    Logger.log(LoginCommand.class, "Interrupting waiting thread");
                    waitingThread.interrupt();
                }
            } finally {
                onDevicePasscodeLock.unlock();
            }
        }
    };

    public CountDownLatch getFadeoutLatch(){
        return dnaAnimationFadeoutLatch;
    }
}
