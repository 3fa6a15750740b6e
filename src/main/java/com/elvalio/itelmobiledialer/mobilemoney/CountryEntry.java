package com.elvalio.itelmobiledialer.mobilemoney;

/** A country of the money service: its code and name. */
final class CountryEntry {
    private final int code;
    private final String name;

    CountryEntry(int code, String name) {
        this.code = code;
        this.name = name;
    }

    int getCode() {
        return code;
    }

    String getName() {
        return name;
    }
}
