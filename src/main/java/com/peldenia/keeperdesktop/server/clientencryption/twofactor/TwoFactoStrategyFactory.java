/*
 * Chooses a strategy: on-device only on the first attempt, Duo for Duo tokens, and the
 * passcode-dialog default for anything else. For example, an on-device type on attempt 2 gets the
 * default strategy.
 */
package com.peldenia.keeperdesktop.server.clientencryption.twofactor;

import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.TwoFactorAuthenticationType;

public class TwoFactoStrategyFactory {
    public static TwoFactorStrategy getStrategy(KeeperSession session, TwoFactorAuthenticationType twoFactorType, int attemptNum) {
        if(twoFactorType == TwoFactorAuthenticationType.OnDevice && attemptNum == 1) {
            return new OnDeviceTwoFactorStrategy(session);
        } else if (twoFactorType == TwoFactorAuthenticationType.Duo) {
            return new DuoTwoFactorStrategy(session);
        }
        return new DefaultTwoFactorStrategy(session);
    }
}
