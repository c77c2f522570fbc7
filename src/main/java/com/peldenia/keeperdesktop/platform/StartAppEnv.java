package com.peldenia.keeperdesktop.platform;

/**
 * Reads launch settings from the environment once, at construction; the twin of StartAppArgs.
 */
public class StartAppEnv {
    private final String pixelUrlValue;

    public StartAppEnv() {
        super();
        // Same name as the launch argument and the setting; null when it is not set.
        pixelUrlValue = System.getenv("pixel_url");
    }

    /**
     * This returns the value read at construction. It is never read again.
     */
    public String getPixelUrlValue() {
        return pixelUrlValue;
    }
}
