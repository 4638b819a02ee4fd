/*
 * Parses a comma-separated margin into four int sides using the one-to-four value shorthand: one
 * value sets every side, two set vertical then horizontal, three set top, horizontal and bottom.
 */
package com.obnevo.puzzlefeedblind.model;

public class ElementMargin {
    public int top;
    public int right;
    public int buttom;
    public int left;

    public ElementMargin(String margin_raw) {
        // Null leaves every side at 0; an empty string splits into one empty part, and parseInt
        // throws on it.
        if (margin_raw == null) {
            return;
        }
        String[] margins = margin_raw.split(",");
        if (margins.length == 1) {
            top = right = buttom = left = Integer.parseInt(margins[0]);
        } else if (margins.length == 2) {
            top = buttom = Integer.parseInt(margins[0]);
            right = left = Integer.parseInt(margins[1]);
        } else if (margins.length == 3) {
            top = Integer.parseInt(margins[0]);
            right = left = Integer.parseInt(margins[1]);
            buttom = Integer.parseInt(margins[2]);
        } else if (margins.length >= 4) {
            top = Integer.parseInt(margins[0]);
            right = Integer.parseInt(margins[1]);
            buttom = Integer.parseInt(margins[2]);
            left = Integer.parseInt(margins[3]);
        }
    }
}
