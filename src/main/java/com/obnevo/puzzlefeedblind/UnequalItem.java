/*
 * A grid cell holding its position, the conditions toward its right and bottom neighbours, a
 * value, an answer, task flags and nine candidate chars; clone produces an independent copy whose
 * candidate array is not shared.
 */
package com.obnevo.puzzlefeedblind;

public class UnequalItem implements Cloneable{
  public int id;
  public UnequalConditionType rightCondition;
  public UnequalConditionType bottomCondition;
  public char c = 0;
  public boolean isTask;
  public boolean isSubTask;
  public int x, y;
  public char answer;
  public char[] chars = new char[9];
  
  public UnequalItem(){
    bottomCondition = rightCondition = UnequalConditionType.None;
  }
  
  /**
   * A cell counts as empty when all nine candidate chars are zero; c and answer are not checked.
   */
  public boolean isEmpty(){
    for (char c: chars)
      if (c != 0)
        return false;
    return true;
  }
  
  /**
   * super.clone copies the fields shallowly, so the chars array would be shared; it is replaced
   * with a fresh copy. Looking conditions up by ordinal yields the same enum constants.
   */
  public UnequalItem clone(){
    try {
      UnequalItem ret = (UnequalItem) super.clone();
      ret.c = this.c;
      ret.chars = new char[9];
      for (int i = 0; i < chars.length; i++)
        ret.chars[i] = chars[i];
      ret.isTask = isTask;
      ret.isSubTask = isSubTask;        
      ret.answer = answer;
      ret.x = this.x;
      ret.y = this.y;
      ret.rightCondition = UnequalConditionType.values()[this.rightCondition.ordinal()];
      ret.bottomCondition = UnequalConditionType.values()[this.bottomCondition.ordinal()];      
      return ret;
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return null;
    } 
  } 
}
