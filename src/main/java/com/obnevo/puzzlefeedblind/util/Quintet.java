/*
 * Immutable holder of five values in public final fields A to E, each named after its type
 * parameter.
 */
package com.obnevo.puzzlefeedblind.util;

public final class Quintet<A,B,C,D,E> {
	public Quintet(A first,B second,C third, D fourth, E fifth){
		this.A=first;
		this.B=second;
		this.C=third;
		this.D=fourth;
		this.E=fifth;
	}
	final public A A;
	final public B B;
	final public C C;
	final public D D;
	final public E E;
}
