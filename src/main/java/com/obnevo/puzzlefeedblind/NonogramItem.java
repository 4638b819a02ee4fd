/*
 * Holds the state of one grid cell (type, value, mark, answer, x/y position and colour id), and
 * clone() returns a copy of every field, or null if cloning fails.
 */
package com.obnevo.puzzlefeedblind;

public class NonogramItem implements Cloneable
{
	public NonogramItemType type = NonogramItemType.Empty;
	public int value;
	public int mark = 0;
	public int answer = 0;
	public int x;
	public int y;
	public int colorId;
	
	@Override
	public NonogramItem clone()
	{
		NonogramItem other = null;
		try
		{
			other = (NonogramItem) super.clone();
			other.type = type;
			other.value = value;
			other.mark = mark;
			other.answer = answer;
			other.colorId = colorId;
			other.x = x;
			other.y = y;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		
		return other;
	}
}
