/*
 * Pairs a previous value with its replacement for one change of type T.
 */
package com.obnevo.puzzlefeedblind;

public class HistoryItem<T>  {
	public T last;
	public T current;

	public HistoryItem(T old, T new_val) {
		super();
		this.last = old;
		this.current = new_val;
	}
}
