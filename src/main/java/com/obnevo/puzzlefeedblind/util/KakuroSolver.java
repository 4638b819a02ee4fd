/*
 * Declares a public class that has no fields or methods.
 */
package com.obnevo.puzzlefeedblind.util;

public class KakuroSolver {

}
