/*
 * A grid cell holding three BattleshipsItemType states (task, input, answer), an int taskInt that
 * starts at -1, and its x, y position; clone() copies every field, and because enum constants and
 * ints need no deep copy, the result is independent of the original.
 */
package com.obnevo.puzzlefeedblind;

public class BattleshipsItem implements Cloneable  {
	public BattleshipsItemType task =  BattleshipsItemType.Empty;
    public BattleshipsItemType input = BattleshipsItemType.Empty;
    public BattleshipsItemType answer = BattleshipsItemType.Empty;

    public int taskInt = -1;

	public int x;
	public int y;
	@Override
    public BattleshipsItem clone()  {
        BattleshipsItem clone = null;
		try {
			clone = (BattleshipsItem) super.clone();
            clone.task = this.task;
            clone.input = this.input;
            clone.answer = this.answer;
            clone.taskInt = this.taskInt;
            clone.x = this.x;
            clone.y = this.y;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
        return clone;
    }
};
