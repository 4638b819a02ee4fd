/*
 * Kinds of markup token a TextItem can hold: words, spacing, breaks, styles.
 */
package com.obnevo.puzzlefeedblind.model;

public enum TextItemType {
    word,
    space,
    newLine,
    bold,
    newColumn,
    noBr,
    color,
    hr
}
