/*
 * Declares an empty class with no fields or methods.
 */
package com.obnevo.puzzlefeedblind.model;

public class Catalog {
}
