/*
 * Maps the channel strings used for two-factor login to constants, each carrying a flag for
 * whether its device token is saved to the database.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

public enum TwoFactorAuthenticationType {
    Duo("two_factor_channel_duo", true),
    Email("two_factor_channel_email", true),
    GoogleAuthenticator("two_factor_channel_google", true),
    /**
     * RSA and OnDevice are the only constants that do not save the device token.
     */
    RSA("two_factor_channel_rsa", false),
    SMS("two_factor_channel_sms", true),
    Voice("two_factor_channel_voice", true),
    OnDevice("two_factor_channel_push", false),
    /**
     * NONE has an empty channel, so an empty string also resolves to it; it is declared last,
     * after every real channel.
     */
    NONE("", true);

    private String channel;
    private boolean saveDeviceTokenToDatabase;

    TwoFactorAuthenticationType(String channel, boolean saveDeviceTokenToDatabase) {
        this.channel = channel;
        this.saveDeviceTokenToDatabase = saveDeviceTokenToDatabase;
    }

    /**
     * Scans the constants in declaration order and returns the first whose channel equals the
     * input exactly; null or any unmatched string gives NONE. Example: "two_factor_channel_sms"
     * gives SMS, while "SMS" gives NONE.
     */
    public static TwoFactorAuthenticationType getAuthenticationType(String userChannel) {
        if (userChannel == null) {
            return NONE;
        }
        for (TwoFactorAuthenticationType authType : TwoFactorAuthenticationType.values()) {
            if (authType.getChannel().equals(userChannel)) {
                return authType;
            }
        }
        return NONE;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isSaveDeviceTokenToDatabase() {
        return saveDeviceTokenToDatabase;
    }
}
