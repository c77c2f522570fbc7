/*
 * Handles on-device push verification. It opens a web socket to the response's url, shows a
 * verification window and blocks the caller until a passcode event arrives or DnaLockHelper's
 * 45-second timer interrupts it. Event-bus handlers store the passcode and signal the waiting
 * thread. A non-blank passcode yields an OnDevice token. A blank one counts as a denial that signs
 * the user out after a fadeout. A timeout falls back to the one-time passcode dialog, and close
 * stops the timer's executor.
 */
package com.peldenia.keeperdesktop.server.clientencryption.twofactor;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.event.DnaFadeoutEventComplete;
import com.peldenia.keeperdesktop.gui.event.DnaVerificationDeniedEvent;
import com.peldenia.keeperdesktop.gui.event.HideDnaVerificationWindowEvent;
import com.peldenia.keeperdesktop.gui.event.OnDevicePasscodeReceivedEvent;
import com.peldenia.keeperdesktop.gui.event.ShowDnaVerificationWindowEvent;
import com.peldenia.keeperdesktop.server.clientencryption.LoginCommand;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationToken;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationType;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.net.URI;
import java.net.URISyntaxException;

public class OnDeviceTwoFactorStrategy extends TwoFactorStrategy {
    private DnaLockHelper dnaLockHelper = new DnaLockHelper();
    /**
     * Written by the event handler and read by the waiting thread. Null means no reply yet; blank
     * means the user denied.
     */
    private String passcode;
    private TwoFactorAuthenticationToken twoFactorAuthenticationToken;

    public OnDeviceTwoFactorStrategy(KeeperSession session) {
        super(session);
    }

    private enum DnaOutcome {
        Timeout,
        Deny,
        ReceivedPasscode,
    }

    @Override
    public TwoFactorAuthenticationToken doTwoFactor(TwoFactorAuthenticationToken originalToken, JSONObject response, CommandResult commandResult) {

        boolean canceled = false;
        DnaOutcome dnaOutcome = null;

        // Registration lets the two subscriber methods below receive passcode and fadeout events.
        GlobalEventBus.register(this);

        final String channel = response.optString("channel");
        final String pushNotificationUrl = response.optString("url");
        final String prompt = response.optString("prompt");

        Logger.log(LoginCommand.class, "pushNotificationUrl = ", pushNotificationUrl, " prompt = ", prompt);

        try {
            // A malformed url aborts the whole attempt with a RuntimeException.
            session.makeWebSocketConnection(new URI(pushNotificationUrl));
        } catch (URISyntaxException e) {
            Logger.log(getClass(), "Error creating URI for push notifications", e);
            throw new RuntimeException(e);
        }

        try {
            dnaLockHelper.getOnDevicePasscodeLock().lockInterruptibly();
            GlobalEventBus.sendEvent(new ShowDnaVerificationWindowEvent(prompt));
            // The thread is recorded while holding the lock and before the timer starts, so the
            // timeout interrupt targets this waiting thread.
            dnaLockHelper.setCurrentThreadForTwoFactorPasscode(Thread.currentThread());
            dnaLockHelper.startOnDevicePasscodeTimer();
            // The loop re-checks after each wakeup, so only a non-null passcode ends the wait. The
            // handler sets passcode before signalling.
            while (passcode == null) {
                Logger.log(LoginCommand.class, "Waiting for on-device passcode...");
                dnaLockHelper.getOnDevicePasscodeNotSet().await();
            }
            // Reached only when a passcode arrived, so the pending timeout is cancelled.
            dnaLockHelper.cancelOnDevicePasscodeTimer();
            if (StringUtil.isBlank(passcode)) {
                Logger.log(getClass(), "On-device (DNA) token is blank, user denied verification");
                dnaOutcome = DnaOutcome.Deny;
            } else {
                Logger.log(getClass(), "On-device (DNA) token received");
                dnaOutcome = DnaOutcome.ReceivedPasscode;
            }
        } catch (InterruptedException e) {
            // DnaLockHelper's timeout reaches this thread as an interrupt, and await reports it as
            // InterruptedException.
            Logger.log(getClass(), "Thread waiting for on-device passcode was interrupted (it probably timed out)");
            dnaOutcome = DnaOutcome.Timeout;
        } finally {
            dnaLockHelper.getOnDevicePasscodeLock().unlock();
        }

        // Here, we have 3 scenarios that matter here:
        //       Timeout (dnaOutcome = Timeout): fall back to the one-time passcode dialog
        //       Deny (dnaOutcome = Deny): sign out, show login panel
        //       ACK (dnaOutcome = ReceivedPasscode): return a token with the passcode
        if (dnaOutcome == DnaOutcome.Timeout) {
            // On timeout, the window is hidden first, and the dialog is then labelled with the
            // translated push-channel text; a null token from it means the user cancelled.
            GlobalEventBus.sendEvent(new HideDnaVerificationWindowEvent());

            twoFactorAuthenticationToken = getTwoFactorOneTimePasscode(
                    channel,
                    Translation.get("two_factor_channel_push")
            );

            if (twoFactorAuthenticationToken == null) {
                canceled = true;
            }
        } else if (dnaOutcome == DnaOutcome.Deny) {
            GlobalEventBus.sendEvent(new DnaVerificationDeniedEvent());
            try {
                //Wait for the fadeout animation to complete before hiding the dialog
                if(dnaLockHelper != null && dnaLockHelper.getFadeoutLatch() != null) {
                    // Blocks until dnaFadeoutComplete counts the latch down after the denial
                    // animation ends.
                    dnaLockHelper.getFadeoutLatch().await();
                }
            } catch (InterruptedException e) {
                Logger.log(getClass(), "Error while displaying verification failure error", e);
            }
            GlobalEventBus.sendEvent(new HideDnaVerificationWindowEvent());
            canceled = true;

            MainFrame.logoutAndShowLoginPanel(true);
        } else {
            GlobalEventBus.sendEvent(new HideDnaVerificationWindowEvent());
            // Success returns straight away with the received passcode typed as OnDevice.
            return new TwoFactorAuthenticationToken(passcode, TwoFactorAuthenticationType.OnDevice);
        }

        GlobalEventBus.unregister(this);
        return twoFactorAuthenticationToken;
    }

    @Subscribe
    public void dnaFadeoutComplete(DnaFadeoutEventComplete event){
        if(dnaLockHelper != null && dnaLockHelper.getFadeoutLatch() != null) {
                // Releases the Deny branch waiting on the latch.
                dnaLockHelper.getFadeoutLatch().countDown();
        }
            MainFrame.logoutAndShowLoginPanel(true);
    }

    @Subscribe
    public void signalOnDevicePasscodeReceived(OnDevicePasscodeReceivedEvent event) {
        Logger.log(getClass(), "OnDevicePasscodeReceivedEvent received");
        // Set before signalling so the woken thread sees a non-null value when it re-checks the
        // loop.
        passcode = event.getPasscode();
        if(dnaLockHelper != null) {
            Logger.log(getClass(), "Signalling awaiting thread");
            dnaLockHelper.signalOnDevicePasscodeReceived();
        }
    }

    @Override
    public void close() {
        // Stops the executor that runs the 45-second timeout.
        if(dnaLockHelper != null) {
            dnaLockHelper.shutdownExecutor();
        }
    }
}
