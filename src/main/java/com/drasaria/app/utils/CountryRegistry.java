package com.drasaria.app.utils;

import com.drasaria.app.models.Country;

/** CountryRegistry — the countries the app knows, looked up by ISO code. */
public final class CountryRegistry {

    public static final Country PAKISTAN = new Country("PK", "Pakistan", "92", "0",
            "03[0-9]{9}", "03XXXXXXXXX", "🇵🇰", new String[]{"en", "ur"});
    public static final Country AUSTRALIA = new Country("AU", "Australia", "61", "0",
            "04[0-9]{8}", "04XXXXXXXX", "🇦🇺", new String[]{"en"});
    public static final Country UNITED_STATES = new Country("US", "United States", "1", "",
            "[2-9][0-9]{9}", "XXXXXXXXXX", "🇺🇸", new String[]{"en"});

    private static final Country[] ALL = {PAKISTAN, AUSTRALIA, UNITED_STATES};

    private CountryRegistry() {}

    /** The country with this ISO code; Pakistan for null or an unknown code. */
    public static Country findByIsoCode(String isoCode) {
        if (isoCode != null) {
            for (Country c : ALL) {
                if (c.isoCode.equalsIgnoreCase(isoCode.trim())) return c;
            }
        }
        return PAKISTAN;
    }
}
