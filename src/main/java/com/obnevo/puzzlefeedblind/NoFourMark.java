/*
 * Cell marks with their save characters, where O is written as the digit zero and unknown
 * characters read as Empty.
 */
package com.obnevo.puzzlefeedblind;

public enum NoFourMark
{
	Empty('.'),		
	X('X'),
	O('0');


	private char _c;

	private NoFourMark(char c)
	{
		_c=c;
	}

	public static NoFourMark fromChar(char c)
	{
		switch (c)
		{
			case '.': return Empty;
			case 'X': return X;
			case '0': return O;
		}
		return Empty;
	}
	
	public char getValue()
	{
		return _c;
	}
}
