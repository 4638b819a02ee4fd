/*
 * Maps a sign character to a condition, 'v' or '>' to Greater, '^' or '<' to Less, and anything
 * else to None.
 */
package com.obnevo.puzzlefeedblind;

public enum UnequalConditionType{
  None,
  Greater,
  Less;    
  
  public static UnequalConditionType fromChar(char sign){
    switch (sign){
      case 'v': return Greater;      		
      case '^': return Less;      		
      case '>': return Greater;      		
      case '<': return Less;      		
    }    
    return None;
  }
  
}
