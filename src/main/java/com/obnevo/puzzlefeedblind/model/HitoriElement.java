/*
 * Style defaults for a Hitori grid: cell and outer borders, text colour and a selection colour.
 */
package com.obnevo.puzzlefeedblind.model;

public class HitoriElement extends PageObjectElement {
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float cell_border_width = 1;

    public ElementColor outer_border_color = new ElementColor("0,0,0");
    public float outer_border_width = 0;

    public ElementColor text_color = new ElementColor("0,0,0");
    /**
     * Black at alpha 126, about half opaque.
     */
    public ElementColor select_color = new ElementColor("0,0,0,126");

}
