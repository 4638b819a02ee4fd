/*
 * Holds seven float values, two textures and a wait animation; copy() takes the floats and HDTex
 * from another instance and leaves SDTex and Wait as they are.
 */
package com.obnevo.puzzlefeedblind;

public class PageInfo
{
	public float lpx;
	
	public float lpy;
	
    public float lsw;
    
    public float lsh;
    
    public float lch;
    
    public float lcw;
    
    public float lScale;
    
    public PuzzlePageTexture SDTex;
    public PuzzlePageTexture HDTex;
    public WaitAnimation Wait;

	public void copy(PageInfo other) 
	{
		HDTex = other.HDTex;
		lpx = other.lpx;
		lpy = other.lpy;
		lsw = other.lsw;
		lsh = other.lsh;
		lcw = other.lcw;
		lch = other.lch;
		lScale = other.lScale;
	}
}
