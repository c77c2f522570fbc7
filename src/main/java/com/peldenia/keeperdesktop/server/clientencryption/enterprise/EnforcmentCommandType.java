/*
 * Maps enterprise enforcement command strings to constants and back. toString returns the wire
 * value, so the lookup compares input against toString, and a null or unmatched string yields
 * None.
 */
package com.peldenia.keeperdesktop.server.clientencryption.enterprise;

public enum EnforcmentCommandType {

    None(""),
    AcceptEnterpriseInvite("accept_enterprise_invite"),
    ShareAccountTo("share_account");

    private String enforcementValue;

    private EnforcmentCommandType(String enforcementValue) {
        this.enforcementValue = enforcementValue;
    }

    /**
     * An empty string also matches None, because None's wire value is empty and it is checked
     * first.
     */
    public static EnforcmentCommandType getEnforcmentCommand(String enforcementValue) {
        if (enforcementValue == null) {
            return None;
        }

        for (EnforcmentCommandType enforcmentCommand : EnforcmentCommandType.values()) {
            if (enforcmentCommand.toString().equals(enforcementValue)) {
                return enforcmentCommand;
            }
        }

        return None;
    }

    @Override
    public String toString() {
        return this.enforcementValue;
    }
}
