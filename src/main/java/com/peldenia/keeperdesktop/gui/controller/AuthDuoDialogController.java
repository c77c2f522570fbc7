/*
 * Runs a Duo second-factor dialog during login. show() fills the instructions from the login
 * response, builds the dialog, wires its buttons and makes it visible. Push and voice call send
 * the session's login command with a Duo mode and open a web socket to the URL from the login
 * response. They then block on the helper's lock condition until an event-bus handler stores the
 * passcode and signals it. SMS only sends the command with its mode, and Submit builds a token
 * from the typed text. The outcome is left in tokenValuePresent and twoFactorAuthenticationToken,
 * which the getters expose.
 */
package com.peldenia.keeperdesktop.gui.controller;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.event.OnDevicePasscodeReceivedEvent;
import com.peldenia.keeperdesktop.gui.view.AuthDuoDialog;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.server.clientencryption.LoginCommand;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationToken;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationType;
import com.peldenia.keeperdesktop.server.clientencryption.twofactor.DnaLockHelper;
import com.peldenia.keeperdesktop.server.clientencryption.twofactor.TwoFactorMode;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;

public class AuthDuoDialogController {

    /**
     * Set through setResponse and passed on by the button actions, together with commandResult.
     */
    private JSONObject response;
    private CommandResult commandResult;

    private final KeeperSession session;
    /**
     * Created together with the controller; show() sets it up and makes it visible.
     */
    private final AuthDuoDialog authDuoDialog = new AuthDuoDialog();
    /**
     * Supplies the lock, the condition and the timer used while waiting for the on-device
     * passcode.
     */
    private DnaLockHelper dnaLockHelper;

    private TwoFactorAuthenticationToken twoFactorAuthenticationToken;
    /**
     * Null means no passcode has arrived yet. The event-bus handler writes it and the thread
     * waiting in doWebSocketAuthentication reads it.
     */
    private String passCode;
    private boolean tokenValuePresent;


    public AuthDuoDialogController(KeeperSession session) {
        this.session = session;

        this.dnaLockHelper = new DnaLockHelper();

        this.tokenValuePresent = false;
    }

    /**
     * Order: the instruction text is set before setup(), and listeners are attached after it,
     * before the dialog becomes visible.
     */
    public void show() {
        setInstructionString();
        this.authDuoDialog.setup();
        addListeners();
        this.authDuoDialog.setVisible(true);
    }

    /**
     * True once a token was submitted or received; false when the device returned a blank passcode
     * or the wait was interrupted.
     */
    public boolean getTokenValuePresent() {
        return this.tokenValuePresent;
    }

    /**
     * Blocks the calling thread until a passcode arrives or the wait is interrupted, so the button
     * action calls it off the Swing thread.
     */
    public void initiatePush(JSONObject response, CommandResult commandResult) {
        doWebSocketAuthentication(response, commandResult, TwoFactorMode.Push);
    }

    public void initiateVoiceCall(JSONObject response, CommandResult commandResult) {
        doWebSocketAuthentication(response, commandResult, TwoFactorMode.Phone);
    }

    private void doWebSocketAuthentication(JSONObject response, CommandResult commandResult, TwoFactorMode twoFactorMode) {
        Logger.log(AuthDuoDialogController.class, "DUO Push was invoked.");
        // Registered before the command is sent, so a passcode that arrives before the wait starts
        // is still stored; the while check then skips the await.
        GlobalEventBus.register(this);
        String pushNotificationUrl = session.getLoginCommand().getResponse().optString("url");
        String prompt = session.getLoginCommand().getResponse().optString("prompt");

        Logger.log(AuthDuoDialogController.class, "pushNotificationUrl = ", pushNotificationUrl, " prompt = ", prompt);
        try {
            // A malformed URL is rethrown as a RuntimeException, and the login command is then
            // never sent.
            session.makeWebSocketConnection(new URI(pushNotificationUrl)); // start listening for web sockets
        } catch (URISyntaxException e) {
            Logger.log(getClass(), "Error creating URI for push notifications", e);
            throw new RuntimeException(e);
        }

        // The mode applies only to this one send; it is reset to None afterwards so later sends of
        // the same command carry no Duo mode. A passcode the server refused is dropped, or the
        // request would carry it instead of the mode.
        session.getLoginCommand().setTwoFactorMode(twoFactorMode);
        session.getLoginCommand().setTwoFactorAuthenticationToken(null);
        try {
            // A send failure is only logged; the method still goes on to wait for a passcode.
            session.getLoginCommand().send();
        } catch (JSONServiceException e) {
            Logger.log(AuthDuoDialogController.class, "login command failure: .", e);
        }
        session.getLoginCommand().setTwoFactorMode(TwoFactorMode.None);
        try {
            // The lock must be held to await its condition. The thread is recorded and the timer
            // started while it is held.
            dnaLockHelper.getOnDevicePasscodeLock().lockInterruptibly();
            dnaLockHelper.setCurrentThreadForTwoFactorPasscode(Thread.currentThread());
            dnaLockHelper.startOnDevicePasscodeTimer();

            // Looping on null guards against spurious wakeups, and skips waiting entirely if the
            // passcode was already set.
            while (passCode == null) {
                Logger.log(AuthDuoDialogController.class, "Waiting for on-device passcode...");
                dnaLockHelper.getOnDevicePasscodeNotSet().await();
            }

            dnaLockHelper.cancelOnDevicePasscodeTimer();

            // A blank passcode counts as a denial: the dialog is hidden and no token is built.
            // Anything else becomes a Duo-typed token.
            if (StringUtil.isBlank(passCode)) {
                Logger.log(getClass(), "On-device (DNA) token is blank, user denied verification");
                this.authDuoDialog.setVisible(false);
                this.tokenValuePresent = false;
            } else {
                Logger.log(getClass(), "On-device (DNA) token received");
                this.tokenValuePresent = true;
                twoFactorAuthenticationToken = new TwoFactorAuthenticationToken(passCode, TwoFactorAuthenticationType.Duo);
            }
        } catch (InterruptedException e) {
            Logger.log(getClass(), "Thread waiting for on-device passcode was interrupted (it probably timed out)");
            // An interrupt reports no token, as no token object is created on this path.
            this.tokenValuePresent = false;
        } finally {
            // Releases the lock on both the normal and the interrupted path.
            dnaLockHelper.getOnDevicePasscodeLock().unlock();
        }

        // Unregistering stops later passcode events from reaching this controller.
        GlobalEventBus.unregister(this);
    }

    @Subscribe
    public void signalOnDevicePasscodeReceived(OnDevicePasscodeReceivedEvent event) {
        Logger.log(getClass(), "OnDevicePasscodeReceivedEvent received");
        Logger.log(AuthDuoDialogController.class, "Setting passcode into LoginCommand");
        passCode = event.getPasscode();
        if (dnaLockHelper != null) {
            Logger.log(getClass(), "Signalling awaiting thread");
            dnaLockHelper.signalOnDevicePasscodeReceived();
        }
    }

    /**
     * Does not wait and does not produce a token; a token only comes later from text typed and
     * submitted. As with push, the mode applies to this one send, and any earlier token is cleared
     * first.
     */
    public void initiateSms(LoginCommand loginCommand, JSONObject response, CommandResult commandResult) {
        Logger.log(AuthDuoDialogController.class, "DUO SMS was invoked.");
        loginCommand.setTwoFactorMode(TwoFactorMode.Sms);
        loginCommand.setTwoFactorAuthenticationToken(null);
        try {
            loginCommand.send();
        } catch (JSONServiceException e) {
            Logger.log(AuthDuoDialogController.class, "error in login command", e);
        }
        loginCommand.setTwoFactorMode(TwoFactorMode.None);
    }

    public void setCommandResult(CommandResult commandResult) {
        this.commandResult = commandResult;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    /**
     * Replaces the placeholder XXX in the translated text with the phone from the login response.
     * Without a login command the phone stays empty, and optString also yields an empty string
     * when the key is absent.
     */
    private void setInstructionString() {
        String phone = "";
        if (session.getLoginCommand() != null) {
            phone = session.getLoginCommand().getResponse().optString("phone");
        }
        String stringInstructions = Translation.get("duo_instructions").replace("XXX", phone);
        authDuoDialog.setInstructionString(stringInstructions);
    }

    private void addListeners() {
        authDuoDialog.addDuoPushActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Logger.log(AuthDuoDialogController.class, "PUSH was pressed");
                // Push and voice call wait for the passcode off the Swing thread, and only then
                // hide the dialog.
                new Thread() {
                    @Override
                    public void run() {
                        initiatePush(response, commandResult);
                        authDuoDialog.setVisible(false);
                    }
                }.start();
            }
        });

        authDuoDialog.addTextMessageActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Logger.log(AuthDuoDialogController.class, "BUTTON_TEXT_MESSAGE was pressed");
                // Unlike push and voice call, SMS runs on the Swing event thread and leaves the
                // dialog open.
                initiateSms(session.getLoginCommand(), response, commandResult);
            }
        });

        authDuoDialog.addVoiceCallActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Logger.log(AuthDuoDialogController.class, "BUTTON_VOICE_CALL was pressed");
                new Thread() {
                    @Override
                    public void run() {
                        initiateVoiceCall(response, commandResult);
                        authDuoDialog.setVisible(false);
                    }
                }.start();
            }
        });

        authDuoDialog.addSubmitActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Logger.log(AuthDuoDialogController.class, "SUBMIT was pressed");
                // Takes whatever text is in the field and marks a token present before hiding the
                // dialog.
                twoFactorAuthenticationToken = new TwoFactorAuthenticationToken(authDuoDialog.getTextFieldTokenValue(), TwoFactorAuthenticationType.Duo);
                tokenValuePresent = true;
                authDuoDialog.setVisible(false);
            }
        });
    }

    /**
     * Stays null until Submit is pressed or a non-blank on-device passcode arrives.
     */
    public TwoFactorAuthenticationToken getTwoFactorAuthenticationToken() {
        return this.twoFactorAuthenticationToken;
    }
}
