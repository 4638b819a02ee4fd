/*
 * A grid cell with a task number, answer and current bridge counts toward the left and top, links
 * to its four neighbour cells, and its x, y position. clone() copies the neighbour references
 * rather than cloning them, so a cloned cell still points at the original neighbours until its
 * links are reassigned.
 */
package com.obnevo.puzzlefeedblind;

public class BridgesItem implements Cloneable  {
	public int task;
    public int answerLeft;
    public int answerTop;
    public int bridgesLeft;
    public int bridgesTop;
    public BridgesItem toTop;
    public BridgesItem toLeft;
    public BridgesItem toRight;
    public BridgesItem toBottom;
	public int x;
	public int y;
	@Override
	public BridgesItem clone(){
        BridgesItem clone = null;
        try {
            clone = (BridgesItem) super.clone();
            clone.task = this.task;
            clone.answerLeft = this.answerLeft;
            clone.answerTop = this.answerTop;
            clone.bridgesLeft = this.bridgesLeft;
            clone.bridgesTop = this.bridgesTop;
            clone.toTop = this.toTop;
            clone.toLeft = this.toLeft;
            clone.toRight = this.toRight;
            clone.toBottom = this.toBottom;
            clone.x = this.x;
            clone.y = this.y;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
};
