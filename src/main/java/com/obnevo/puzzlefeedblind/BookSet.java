package com.obnevo.puzzlefeedblind;

public class BookSet {
    public int vendor_id;
    public int id;
    public String name;

    /**
     * Argument order is id, name, vendor_id, unlike the field order.
     */
    public BookSet(int id, String name, int vendor_id) {
        this.id = id;
        this.name = name;
        this.vendor_id = vendor_id;

    }
}
