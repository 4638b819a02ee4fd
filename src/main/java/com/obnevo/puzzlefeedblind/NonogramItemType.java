/*
 * Lists the three kinds a grid cell's type can take.
 */
package com.obnevo.puzzlefeedblind;

public enum NonogramItemType
{
	Empty,
	Input,
	Task
}
