/*
 * Immutable holder of four values, set once by the constructor into public final fields A to D.
 */
package com.obnevo.puzzlefeedblind.util;

public final class Quartet<A,B,C,D> {
	public Quartet(A first,B second,C third, D fourth){
		this.A=first;
		this.B=second;
		this.C=third;
		this.D=fourth;
	}
	final public A A;
	final public B B;
	final public C C;
	final public D D;
	
}
