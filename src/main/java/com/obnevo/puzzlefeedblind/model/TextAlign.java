/*
 * Horizontal alignment of text blocks; TextElement defaults to left.
 */
package com.obnevo.puzzlefeedblind.model;

public enum TextAlign {
    left,
    center,
    right,
    justify
}
