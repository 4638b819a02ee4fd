package com.obnevo.puzzlefeedblind.model;

/**
 * Checkbox with a label; a label starting with "#" names a string resource. _param1 and _param2
 * are free parameters for whoever reads the box.
 */
public class PageObjectCheckboxElement extends PageObjectElement {
    public String text = "";
    public boolean isChecked;
    public String _param1;
    public String _param2;

    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public ElementColor select_color = new ElementColor("0,0,0");
    public ElementColor text_color = new ElementColor("0,0,0");
    public float grid_stroke_size = 1.f;

    public int getParam1Int() {
        return Integer.parseInt(_param1);
    }
}
