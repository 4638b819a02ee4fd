/*
 * Immutable holder of two values in public final fields A and B.
 */
package com.obnevo.puzzlefeedblind.util;

public final class Pair<A,B> {
	public Pair(A first,B second){
		this.A=first;
		this.B=second;
	}
	final public A A;
	final public B B;
	
}
