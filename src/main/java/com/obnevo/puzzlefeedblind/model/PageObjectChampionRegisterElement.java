package com.obnevo.puzzlefeedblind.model;

/**
 * Adds no members; only its type sets it apart from PageObjectChampionElement.
 */
public class PageObjectChampionRegisterElement extends PageObjectChampionElement {
}
