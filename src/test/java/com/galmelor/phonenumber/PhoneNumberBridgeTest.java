/*
 * Checks PhoneNumberBridge.phoneNumberValidate: an international number is valid and comes back in
 * E.164 form, "+442079460958", while a national number or an empty string is invalid with an empty
 * E.164 string.
 */
package com.galmelor.phonenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneNumberBridgeTest {

    private final PhoneNumberBridge bridge = new PhoneNumberBridge();

    @Test
    public void numberWithCountryCodeIsValidWithItsE164() {
        PhoneNumberInfo info = bridge.phoneNumberValidate("+44 20 7946 0958");
        assertTrue(info.valid);
        assertEquals("+442079460958", info.e164Rep);
    }

    @Test
    public void numbersWithoutCountryCodeAreInvalid() {
        // The number is the assertion message, so a failure names the input that failed.
        for (String number : new String[] {"020 7946 0958", ""}) {
            PhoneNumberInfo info = bridge.phoneNumberValidate(number);
            assertFalse(number, info.valid);
            assertEquals(number, "", info.e164Rep);
        }
    }
}
