package com.obnevo.puzzlefeedblind.model;

/**
 * Style of the crossword family (scanwords, crosswords, keyword, dual ...). quest is the clue
 * list box, unset until its bounds are given. The key panel is drawn only once key_x and key_y
 * are set. cell_margin and cell_radius are pixels worked out at layout time from the *_percent
 * values. divider_color and header_image stay null until set.
 */
public class PageObjectCrosswordElement extends PageObjectElement {
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public ElementColor border_color = new ElementColor("0,0,0");
    public ElementColor hole_color = new ElementColor("0,0,0");
    public ElementColor header_color = new ElementColor("220,220,220");
    public ElementColor header_text_color = new ElementColor("0,0,0");
    public ElementColor text_color = new ElementColor("0,0,0");
    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor cursor_color = new ElementColor("100,150,220,128");
    public ElementColor fixed_color = new ElementColor("50,100,200,30");
    public ElementColor fixed_text_color = new ElementColor("50,100,200");
    public ElementColor divider_color;

    public ElementColor spec_header_color = new ElementColor("200,200,200");
    public ElementColor spec_text_color = new ElementColor("50,100,200");
    public ElementColor spec_cell_color = new ElementColor("220,230,250");
    public ElementColor spec_digit_color = new ElementColor("0,0,0");
    public ElementColor spec_digit_background_color = new ElementColor("255,255,255");

    public float grid_stroke_size = 1;
    public float border_stroke_size = 2;
    public float keyword_stroke_size = 2;
    public int border_type = 0;
    public int fill_holes_type = 0;
    public String header_image;
    public boolean estonian_dividers;
    public boolean no_arrows;
    public boolean no_hints;
    public int open_letters = 0;

    public float cell_margin_percent = 0;
    public float cell_radius_percent = 0;
    public float cell_margin = 0;
    public float cell_radius = 0;
    public float text_scale = 1;
    public float scan_autoscale = 0;
    public float text_line_space = 0;

    public TextElement quest = new TextElement();
    public ElementColor quest_color_complete = new ElementColor("150,150,150");
    public ElementColor delimiter_color = new ElementColor("0,0,0");
    public String quest_hor_header;
    public String quest_ver_header;
    public String quest_wordlength_header;
    public int quest_text_type = 0;
    public String char_delim = ",";
    public boolean one_clue_per_row;
    public boolean hide_horizontal_numbers;
    public boolean hide_vertical_numbers;

    public int key_x = -1;
    public int key_y = -1;
    public int key_cols = 10;
    public int key_margin_bottom = 0;
    public float key_margin_right = 0;
    public float key_scale = 1;
    public boolean key_landscape;
    public boolean key_auto_scale;

    /**
     * Fades the solved grid: alpha 0.3 on the colours of the grid and the clue list. Only the
     * alpha fields change, not the packed colours.
     */
    public void setTransparent() {
        fixed_color.setA(0.3f);
        hole_color.setA(0.3f);
        select_color.setA(0.3f);
        text_color.setA(0.3f);
        border_color.setA(0.3f);
        cell_border_color.setA(0.3f);
        header_color.setA(0.3f);
        header_text_color.setA(0.3f);
        cell_color.setA(0.3f);
        quest_color_complete.setA(0.3f);
        quest.color.setA(0.3f);
        delimiter_color.setA(0.3f);
    }
}
