package com.obnevo.puzzlefeedblind.model;

/**
 * Rank table colours; the defaults are the shared palette instances themselves, not copies.
 */
public class PageObjectChampionRankElement extends PageObjectChampionElement {
    public ElementColor pos_tab_color = light_blue;
    public ElementColor border_color = dark_gray;
    public ElementColor text_color = dark_deep_blue;
    public ElementColor owner_color = light_yellow;
}
