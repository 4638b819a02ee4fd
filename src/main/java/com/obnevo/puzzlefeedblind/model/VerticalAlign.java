/*
 * Two vertical placements, top and middle, with lowercase constant names.
 */
package com.obnevo.puzzlefeedblind.model;

public enum VerticalAlign {
    top,
    middle
}
