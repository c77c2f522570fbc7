package com.peldenia.keeperdesktop.classes;

import java.util.regex.Pattern;

/**
 * Checks of user input.
 */
public class Validator {

    // local@domain.tld: no spaces, one '@', and a domain of at least two non-empty labels
    private static final Pattern EMAIL = Pattern.compile("[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+");

    public static boolean isEmailAddress(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }
}
