package com.galmelor.phonenumber;

import org.junit.Test;

/**
 * The engine's part for the phone number check: each number given in -Dnumbers (comma-separated)
 * is validated, and valid and E.164 are printed for each.
 */
public class PhoneNumberExample {

    @Test
    public void validateNumbers() {
        PhoneNumberBridge bridge = new PhoneNumberBridge();
        for (String number : System.getProperty("numbers", "+44 20 7946 0958,020 7946 0958,").split(",", -1)) {
            PhoneNumberInfo info = bridge.phoneNumberValidate(number);
            System.out.println("'" + number + "': valid " + info.valid + ", E.164 '" + info.e164Rep + "'");
        }
    }
}
