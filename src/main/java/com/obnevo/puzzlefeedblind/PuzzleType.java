/*
 * Maps each puzzle kind to a fixed integer code and back. The codes have gaps (10, 12 and 18 to 27
 * are among those absent) and jump to 500 for the Sudoku variants, so they cannot serve as array
 * indexes.
 */
package com.obnevo.puzzlefeedblind;

public enum PuzzleType {
    Scanword(1),
    KeywordScanword(2),
    Scancross(3),
    Crossword(4),
    FrenchCrossword(5),
    Fitword(6),
    Fillword(7),
    Letremove(8),
    Wordsearch(9),
    AmericanScanword(11),
    Keyword(13),
    Dual(14),
    Kakuro(15),
    Nonogram(16),
    Answer(17),
    Puzzleword(28),
    Hexword(29),
    SpotDifferences(30),
    AntiScanword(33),
    Filipino(34),
    Battleships(35),
    BattleshipsMines(36),
    NoFour(37),
    Unequal(38),
    Bridges(39),
    Hitori(40),
    FillAPix(41),
    Sudoku(500),
    SudokuDiagonal(501),
    SudokuArgyle(502),
    SudokuAsterix(503),
    SudokuZhirandol(504),
    SudokuCenterDots(505),
    SudokuWindow(506),
    SudokuMosaic(507),
    SudokuAntidiagonal(508),
    SudokuSamurai(509),
    SudokuMill(510),
    SudokuChain(511),
    SudokuBlocks(512);

    /**
     * The code passed to the constructor, fixed per constant and returned by getValue.
     */
    private int _value;

    PuzzleType(int value){
        _value = value;
    }

    /**
     * Scans every constant in declaration order and returns the first whose code matches. A code
     * no constant carries, such as fromInt(10), yields null, so callers must check for it.
     */
    public static PuzzleType fromInt(int value){

        for(PuzzleType t : PuzzleType.values()){
            if(t.getValue() == value)
                return t;
        }

        return null;
    }

    public int getValue(){
        return _value;
    }

}
