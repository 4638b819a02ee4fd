/*
 * Describes a button: label, icon, rounding and colors. Its press and background defaults are the
 * palette objects themselves, not copies.
 */
package com.obnevo.puzzlefeedblind.model;

public class PageObjectButtonElement extends PageObjectElement {
    public String text = "";
    public ElementColor press_color = PageObjectChampionElement.light_magenta;
    public ElementColor background_color = PageObjectChampionElement.dark_magenta;
    public float round = 0.f;
    public ElementColor text_color = new ElementColor("255,255,255");
    public String icon;
}
