/*
 * Result holder: a validity flag and E.164 text, empty unless validation succeeded.
 */
package com.galmelor.phonenumber;

class PhoneNumberInfo {
    public String e164Rep = "";
    public boolean valid = false;
}
