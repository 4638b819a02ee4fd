/*
 * Pairs a list of points with one element colour.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Point;

import com.obnevo.puzzlefeedblind.model.ElementColor;

import java.util.ArrayList;

class Chain {
	public ArrayList<Point> items;
	public ElementColor color;
}
