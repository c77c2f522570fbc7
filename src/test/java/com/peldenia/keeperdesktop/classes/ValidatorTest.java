/*
 * Checks Validator.isEmailAddress on two valid addresses, one with dots, a plus tag and a
 * multi-part domain, and on ten malformed inputs, including null and empty.
 */
package com.peldenia.keeperdesktop.classes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidatorTest {

    // Registration and sharing accept only what passes isEmailAddress.
    @Test
    void isEmailAddressAcceptsAddressesAndRejectsTheRest() {
        assertTrue(Validator.isEmailAddress("user@example.com"));
        assertTrue(Validator.isEmailAddress("first.last+tag@mail.example.co.uk"));

        for (String bad : new String[]{null, "", "user", "user@", "@example.com", "user@example",
                "user name@example.com", "user@@example.com", "user@example..com", "user@example.com."}) {
            // The input is the failure message, so a failing case names itself; String.valueOf
            // prints null as "null".
            assertFalse(Validator.isEmailAddress(bad), String.valueOf(bad));
        }
    }
}
