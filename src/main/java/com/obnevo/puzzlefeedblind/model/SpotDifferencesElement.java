package com.obnevo.puzzlefeedblind.model;

/**
 * Spot-the-difference style. The first image uses the element bounds, the second x2, y2, width2
 * and height2; with no second size only one image is shown.
 */
public class SpotDifferencesElement extends PageObjectElement {
    public int x2;
    public int y2;
    public int width2;
    public int height2;

    public int cursor_size = 40;
    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor ellipse_color = new ElementColor("255,0,0");
    public boolean ellipse2_draw;
    public ElementColor ellipse2_color = new ElementColor("255,255,255");
    public ElementColor text_color = new ElementColor("255,0,0");
    public ElementColor border_color = new ElementColor("0,0,0");
    public float border_width = 1;

    /**
     * Sets alpha 0.3 on the tap marker, miss counter and border colors. The packed color values
     * keep their old alpha.
     */
    public void setTransparent() {
        select_color.setA(0.3f);
        text_color.setA(0.3f);
        border_color.setA(0.3f);
    }
}
