/*
 * Mutable record for one Sudoku cell: a character, nine candidate slots, region and task flags,
 * and grid position, along with an emptiness test and a copy method.
 */
package com.obnevo.puzzlefeedblind;

public class SudokuItem implements Cloneable {
    public int id;
    public char c='\0';
    public char[] chars=new char[9];
    public boolean isTask;
    public int region;
    public boolean isSubTask;
    public int subRegion;
    public String group;
    public char answer;
    public String special;

    /**
     * True only when all nine candidate slots are '\0'; the main character c is not checked.
     */
    public boolean isEmpty(){
        for(char c:chars){
            if(c!='\0'){
                return false;
            }
        }
        return true;
    }
    public boolean isHole;
    public int x;
    public int y;

    /**
     * The copy gets its own nine-slot chars array, so changing its candidates leaves the source
     * unchanged, while the string fields point to the same objects. Returns null if cloning
     * throws.
     */
    @Override
    public SudokuItem clone() {
        SudokuItem ans = null;
        try {
            ans = (SudokuItem) super.clone();
            ans.c=c;
            ans.chars=new char[9];
            for(int i=0;i<chars.length;++i){
                ans.chars[i]=chars[i];
            }
            ans.isTask=isTask;
            ans.region=region;
            ans.isSubTask=isSubTask;
            ans.subRegion=subRegion;
            ans.group=group;
            ans.answer=answer;
            ans.special=special;
            ans.isHole=isHole;
            ans.x=x;
            ans.y=y;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return ans;
    }
}
