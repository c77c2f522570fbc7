package com.peldenia.keeperdesktop.gui.event;

/**
 * Event triggered when we have the on-device passcode from DNA.
 */
public class OnDevicePasscodeReceivedEvent {
    /**
     * A blank passcode means the user denied the request, as AuthDuoDialogController reads it.
     */
    private String passcode;

    public OnDevicePasscodeReceivedEvent(String passcode) {
        this.passcode = passcode;
    }

    public String getPasscode() {
        return passcode;
    }
}
