package com.obnevo.puzzlefeedblind.model;

/**
 * Adds no members; only its type sets it apart from PageObjectElement.
 */
public class PageObjectPuzzleWrapperElement extends PageObjectElement {
}
