/*
 * Callback that receives the new integer value after a change.
 */
package com.obnevo.puzzlefeedblind.activity;

public interface OnValueChangeListener {
	public void valueChange(int newValue);
}
