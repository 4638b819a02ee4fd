/*
 * One grid cell: shown number, player mark, solution mark and column/row position; clone makes
 * history snapshots.
 */
package com.obnevo.puzzlefeedblind;

public class HitoriItem implements Cloneable
{
	public int task;
	public boolean isMarked;
	public boolean answer;
	public int x;
	public int y;
	
	@Override
	public HitoriItem clone()
	{
		HitoriItem e=null;;
		try
		{
			e = (HitoriItem) super.clone();
			e.task=task;
			e.isMarked = isMarked;
			e.x = x;
			e.y = y;
		} 
		catch(CloneNotSupportedException  ex){ex.printStackTrace();}
		return  e;
	}

}
