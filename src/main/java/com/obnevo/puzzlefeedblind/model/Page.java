/*
 * Groups a page's elements in a Vector, in insertion order.
 */
package com.obnevo.puzzlefeedblind.model;

import java.util.Vector;

public class Page {
	public Vector<PageElement> elements = new Vector<PageElement>();
}
