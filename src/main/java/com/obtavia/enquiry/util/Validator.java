package com.obtavia.enquiry.util;

import android.util.Patterns;

/**
 * Checks what the user types on the login screen: an email address or a phone number.
 */
public class Validator {

    public static boolean emailValidate(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Digits only, no "+": the number with its country code, which the login screen sends with a
     * "+" in front, e.g. "919876543210". International numbers have at most 15 digits.
     */
    public static boolean phoneNumberValidate(String phoneNumber) {
        return phoneNumber != null && phoneNumber.matches("[0-9]{8,15}");
    }
}
