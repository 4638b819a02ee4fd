/*
 * Maps each page object kind to its XML name and a numeric code. The enum has no lookup from a
 * name or code back to a constant.
 */
package com.obnevo.puzzlefeedblind.model;

/**
 * getStringValue() is the XML type name, which also builds the puzzle paths and keys (e.g.
 * "sudoku_jigsaw"). Codes follow PuzzleType where the puzzle has one; store and compare
 * getValue(), never ordinal().
 */
public enum PageObjectType {
    /**
     * Codes are not contiguous, so ordinal() and getValue() differ from AntiScanword on. For
     * example, AntiScanword has ordinal 31 but value 33.
     */
    None("none", 0),
    Scanword("scanword", 1),
    KeywordScanword("keywordscanword", 2),
    Scancross("scancross", 3),
    Crossword("crossword", 4),
    FrenchCrossword("frenchcross", 5),
    Fitword("fitword", 6),
    Fillword("fillword", 7),
    Letremove("letremove", 8),
    Wordsearch("wordsearch", 9),
    Advertise("advertise", 10),
    AmericanScanword("american", 11),
    Quiz("quiz", 12),
    Keyword("keyword", 13),
    Dual("dual", 14),
    Kakuro("kakuro", 15),
    Nonogram("nonogram", 16),
    Answer("answer", 17),
    SmsAnswer("smsanswer", 18),
    Checkbox("checkbox", 19),
    Button("button", 20),
    RankTable("ranktable", 21),
    ChampRegister("champregister", 22),
    ChampStatistic("champstats", 23),
    ChampGames("champgames", 24),
    PuzzleWrapper("puzzlewrapper", 25),
    ChallengeQueue("challengequeue", 26),
    ChallengeGames("challengegames", 27),
    Puzzleword("puzzleword", 28),
    Hexword("hexword", 29),
    SpotDifferences("spotdifferences", 30),
    /**
     * The codes skip 31, 32 and 36, so no constant carries those values.
     */
    AntiScanword("antiscanword", 33),
    Filipino("filipino", 34),
    Battleships("battleships", 35),
    NoFour("nofour", 37),
    Unequal("unequal", 38),
    Bridges("bridges", 39),
    Hitori("hitori", 40),
    FillAPix("fillapix", 41),
    /**
     * The sudoku kinds sit apart at 500 and up, with SudokuChain at 511 and SudokuBlocks at 512.
     */
    Sudoku("sudoku", 500),
    SudokuChain("sudokuchain", 511),
    SudokuBlocks("sudokublocks", 512);

    /**
     * Final fields are set once for each constant by the constructor and never change.
     */
    private final String _stringValue;
    private final int _value;

    PageObjectType(String stringValue, int value) {
        _stringValue = stringValue;
        _value = value;
    }

    public String getStringValue() {
        return _stringValue;
    }

    public int getValue() {
        return _value;
    }
}
