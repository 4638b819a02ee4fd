/*
 * Holds fourteen shared Arrow instances, each with a name, a numeric id and x/y offsets in
 * multiples of 256. w and align keep their defaults until changed. clone gives an independent
 * copy, so w or align can be changed without touching the public static instances.
 */
package com.obnevo.puzzlefeedblind;

public class Arrow implements Cloneable{
    public static Arrow T_R = new Arrow("T_R",1,256*3,0);
    public static Arrow RT_R = new Arrow("RT_R",2,256*2,256);
    public static Arrow RT_B = new Arrow("RT_B",3,256*3,256);
    public static Arrow R_R = new Arrow("R_R",4,256*2,256*2);
    public static Arrow R_B = new Arrow("R_B",5,256*3,256*2);
    public static Arrow RB_R = new Arrow("RB_R",6,256*2,256*3);
    public static Arrow RB_B = new Arrow("RB_B",7,256*3,256*3);
    public static Arrow B_R = new Arrow("B_R",8,256,256*2);
    public static Arrow B_B = new Arrow("B_B",9,256,256*3);
    public static Arrow LB_R = new Arrow("LB_R",10,0,256*3);
    public static Arrow LB_B = new Arrow("LB_B",11,256*2,0);
    public static Arrow L_B = new Arrow("L_B",12,0,256*2);
    public static Arrow LT_R = new Arrow("LT_R",13,256,256);
    public static Arrow LT_B = new Arrow("LT_B",14,0,256);

    public int id = 0;
    public String name;
    public int x = 0;
    public int y = 0;
    public int w = 64;
    public int align = 0;
    public Arrow(String name,int id,int x,int y){
        this.name = name;
        this.id = id;
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the field, giving enum-like name() access.
     */
    public String name(){
        return name;
    }
    @Override
    public Arrow clone(){
        Arrow copy = new Arrow(name,id,x,y);
        copy.w = w;
        copy.align = align;
        return copy;
    }
}
