/*
 * Cell states with fixed integer codes 0 and 2 to 8 and 10, where 1 and 9 are unused. fromInt maps
 * a code back to its state and returns Empty for any unlisted value, such as 1, 9 or a negative
 * number, so fromInt(getValue()) gives back every constant. isShip is true for Dot, Square, Top,
 * Right, Bottom and Left and false for Empty, Island and Water.
 */
package com.obnevo.puzzlefeedblind;

public enum  BattleshipsItemType {
    Empty(0),
    Dot(2),
    Square(3),
    Top(4),
    Right(5),
    Bottom(6),
    Left(7),
    Island(8),
    Water(10);

    private final int value;

    private BattleshipsItemType(int value) {
        this.value = value;
    }
    public static BattleshipsItemType fromInt(int k){
        switch(k) {
            case 3:
                return BattleshipsItemType.Square;
            case 2:
                return BattleshipsItemType.Dot;
            case 4:
                return BattleshipsItemType.Top;
            case 5:
                return BattleshipsItemType.Right;
            case 6:
                return BattleshipsItemType.Bottom;
            case 7:
                return BattleshipsItemType.Left;
            case 8:
                return BattleshipsItemType.Island;
            case 10:
                return BattleshipsItemType.Water;
        }
        return BattleshipsItemType.Empty;
    }

    public int getValue() {
        return value;
    }
    public Boolean isShip()
    {
        return  this == Dot
                || this == Square
                || this == Top
                || this == Right
                || this == Bottom
                || this == Left;
    }
};
