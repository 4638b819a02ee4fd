package com.obnevo.puzzlefeedblind.util;

/**
 * Immutable holder, but the objects it refers to may still change.
 */
public final class Triplet<A,B,C> {
	public Triplet(A first,B second,C third){
		this.A=first;
		this.B=second;
		this.C=third;
	}
	final public A A;
	final public B B;
	final public C C;
	
}
