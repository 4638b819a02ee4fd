/*
 * Callback invoked with an index and the SButton that was pressed.
 */
package com.obnevo.puzzlefeedblind;

public interface IPressButton
{
	void itemPressed(int index,SButton button);
}
