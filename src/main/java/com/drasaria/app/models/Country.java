package com.drasaria.app.models;

import java.util.regex.Pattern;

public class Country {

    public final String isoCode;
    public final String displayName;
    public final String dialCode;
    public final String nationalPrefix;
    public final Pattern nationalPattern;
    public final String numberHint;
    public final String flagEmoji;
    public final String[] languageCodes;

    public Country(String isoCode, String displayName, String dialCode,
                   String nationalPrefix, String nationalPatternRegex,
                   String numberHint, String flagEmoji, String[] languageCodes) {
        this.isoCode        = isoCode;
        this.displayName    = displayName;
        this.dialCode       = dialCode;
        this.nationalPrefix = nationalPrefix;
        // The regex is compiled once here, so a malformed pattern throws PatternSyntaxException
        // when the Country is built, not on first validation.
        this.nationalPattern = Pattern.compile(nationalPatternRegex);
        this.numberHint     = numberHint;
        this.flagEmoji      = flagEmoji;
        this.languageCodes  = languageCodes;
    }

    public boolean isValidLocalNumber(String localNumber) {
        if (localNumber == null) return false;
        // Surrounding whitespace is trimmed, and matches() requires the whole number to fit the
        // pattern, not just part of it.
        return nationalPattern.matcher(localNumber.trim()).matches();
    }

    public String toInternationalDigitsOnly(String localNumber) {
        String clean = localNumber.trim();
        // At most one leading national prefix is removed before the dial code is prepended: with
        // prefix "0" and dial code "61", "0412345678" becomes "61412345678". A null input throws
        // at trim().
        if (clean.startsWith(nationalPrefix)) clean = clean.substring(nationalPrefix.length());
        return dialCode + clean;
    }

    /**
     * Normalize a stored contact number to LOCAL format.
     * Strips the international dial code (with or without "+") if found and prepends nationalPrefix.
     * Returns null when result is not valid local format.
     */
    public String normalizeContactNumber(String contactNumber) {
        if (contactNumber == null) return null;
        // Everything except digits and '+' is dropped, so spaces, dashes and brackets do not block
        // matching.
        String clean = contactNumber.replaceAll("[^0-9+]", "");
        // Strip "+" followed by the dial code
        if (clean.startsWith("+" + dialCode)) {
            // A dial-code strip is kept only when the rebuilt local number validates; otherwise
            // checking falls through to the next form.
            String sub   = clean.substring(dialCode.length() + 1);
            String local = nationalPrefix + sub;
            if (isValidLocalNumber(local)) return local;
        }
        // Strip the dial code without "+"
        if (clean.startsWith(dialCode)) {
            String sub   = clean.substring(dialCode.length());
            String local = nationalPrefix + sub;
            if (isValidLocalNumber(local)) return local;
        }
        // One leading '+' is removed so the final check sees plain digits.
        if (clean.startsWith("+")) clean = clean.substring(1);
        // Already in local format? Accept it.
        return isValidLocalNumber(clean) ? clean : null;
    }
}
