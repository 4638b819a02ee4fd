/*
 * Page element filled with one colour; color is null until assigned.
 */
package com.obnevo.puzzlefeedblind.model;

public class FillElement extends PageElement {
    public ElementColor color;
}
