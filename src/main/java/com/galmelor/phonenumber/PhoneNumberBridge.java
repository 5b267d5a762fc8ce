/*
 * Validates a phone number with libphonenumber and returns a PhoneNumberInfo carrying its E.164
 * form; the result starts invalid and becomes valid only when parsing and validation both succeed.
 */
package com.galmelor.phonenumber;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

class PhoneNumberBridge {

    public PhoneNumberInfo phoneNumberValidate(String inputNumber) {

        PhoneNumberInfo info = new PhoneNumberInfo();
        info.valid = false;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // With an empty region, input without a leading + country code fails to parse, which
            // leaves valid false.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(inputNumber, "");

            if (phoneUtil.isValidNumber(phoneNumber)) {
                info.e164Rep = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                info.valid = true;
            }
        } catch (NumberParseException e) { /* invalid number */ }

        return info;
    }
}
