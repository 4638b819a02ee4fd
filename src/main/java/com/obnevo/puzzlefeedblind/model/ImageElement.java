/*
 * Page element carrying an image source string in src.
 */
package com.obnevo.puzzlefeedblind.model;

public class ImageElement extends PageElement{
    public String src;
}
