/*
 * Style defaults for a Bridges puzzle: island, bridge, text and selection colours plus island
 * border and bridge widths.
 */
package com.obnevo.puzzlefeedblind.model;

public class BridgesElement extends PageObjectElement {
    public ElementColor text_color = new ElementColor("0,0,0");
    public ElementColor island_color = new ElementColor("255,255,255");
    /**
     * Both island fill variants carry alpha 90, so they are semi-transparent.
     */
    public ElementColor island_color_eq = new ElementColor("0,255,0,90");
    public ElementColor island_color_more = new ElementColor("255,0,0,90");
    public ElementColor island_border_color = new ElementColor("0,0,0");
    public float island_border_width = 1;
    public ElementColor bridge_color = new ElementColor("0,0,0");
    public float bridge_width = 3;
    public ElementColor select_color = new ElementColor("0,0,0");
}
