/*
 * Immutable holder of six values, stored by the constructor into public final fields A through F,
 * each named after its own type parameter.
 */
package com.obnevo.puzzlefeedblind.util;

public final class Sextet<A, B, C, D, E, F> {

	public final A A;
	public final B B;
	public final C C;
	public final D D;
	public final E E;
	public final F F;

	public Sextet(A first, B second, C third, D fourth, E fifth, F sixth) {
		this.A = first;
		this.B = second;
		this.C = third;
		this.D = fourth;
		this.E = fifth;
		this.F = sixth;
	}

}
