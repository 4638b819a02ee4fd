package com.obnevo.puzzlefeedblind.model;

/**
 * getStringValue() is the XML subtype name, which also builds the puzzle paths and keys (e.g.
 * "battleships_sapper").
 */
public enum PageObjectSubType {
    None("none", 0),
    antiScanwordBase("anti_base", 1),
    antiScanwordClassicGrid("anti_classic", 2),
    sapper("sapper", 3),
    colored("colored", 4);

    private final String _stringValue;
    private final int _value;

    PageObjectSubType(String stringValue, int value) {
        _stringValue = stringValue;
        _value = value;
    }

    public String getStringValue() {
        return _stringValue;
    }

    public int getValue() {
        return _value;
    }
}
