/*
 * Holds a vendor's numeric id, its name and its book sets, kept sorted by integer key in a
 * TreeMap.
 */
package com.obnevo.puzzlefeedblind;

import java.util.TreeMap;

public class Vendor
{
    public int id;
    public String name;
    public TreeMap<Integer, BookSet> sets = new TreeMap<Integer, BookSet>();

    public Vendor(int id, String name)
    {
        super();
        this.id = id;
        this.name = name;
    }
}
