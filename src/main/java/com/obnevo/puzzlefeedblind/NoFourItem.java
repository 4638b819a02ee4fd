/*
 * One grid cell: player mark, answer, task and hole flags, stored position, error flag.
 */
package com.obnevo.puzzlefeedblind;

public class NoFourItem
{
	public NoFourMark mark = NoFourMark.Empty;
	public NoFourMark answer = NoFourMark.Empty;
	public boolean isTask;
	public boolean isHole;
	public int x;
	public int y;
	public boolean isHighlight;
}
