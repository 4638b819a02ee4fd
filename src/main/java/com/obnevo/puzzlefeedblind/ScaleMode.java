/*
 * Three scaling modes, each carrying a fixed numeric id.
 */
package com.obnevo.puzzlefeedblind;

public enum ScaleMode {
	Default(0),
	NoScale(1),
	Magnetic(2);
	public int id = 0;
	private ScaleMode(int setId){
		id = setId;
	}
}
