/*
 * Grid cell for a sum puzzle: isTask cells carry rowSum/colSum, and others hold an answer, an
 * entered char and nine candidate chars where '\0' means empty.
 */
package com.obnevo.puzzlefeedblind;

public class KakuroItem implements Cloneable
{
	public boolean isTask;
	public int rowSum;
	public int colSum;
	public char answer;
	public char c = '\0';
	public char ic = '\0';
	public char[] chars = new char[9];
	public int x;
	public int y;
	
	/**
	 * True only when all nine candidate slots are '\0'.
	 */
	public boolean isEmpty()
	{
		for (char b1 : chars) {
			if(b1!= '\0')
				return false;
		}
		return true;
	}
	/**
	 * The candidate array is copied into a new one so a snapshot shares no storage with the live
	 * cell.
	 */
	@Override
	public KakuroItem clone()
	{
		KakuroItem e=null;;
		try
		{
			e = (KakuroItem) super.clone();
			e.c=c;
			e.chars = new char[9];
			for (int i = 0; i < chars.length; i++)
				e.chars[i]=chars[i];
			e.isTask=this.isTask;
			e.rowSum=this.rowSum;
			e.colSum=this.colSum;
			e.x = x;		
			e.y = y;		
		} 
		catch(CloneNotSupportedException  ex){ex.printStackTrace();}
		return  e;
	}
	
	
	
}
