/*
 * Holds one puzzle's metadata and word list and builds a per-cell bit mask of special markings.
 * The constructor parses keyword cells from a string and then sets highlight bits on the answer
 * and header cells of every word whose specType is nonzero. release drops only the word array.
 */
package com.obnevo.puzzlefeedblind;

import java.util.Date;

public class ScanWordGrid {
    private boolean blocked;
    public boolean fake = false;
    public int mCols;
    public int mRows;
    public int[][] mSpecData;
    public ScanWordContainer[] mScanData;
    public String mName;
    public Date mUpated;
    public int percent;
    public int mState;
    public int mFolderId;
    public char[][] mInitData;
    public char[][] mExtendedData;
    public String[][] mKeywordChars;
    /**
     * The flags are separate bits combined with OR, so a keyword cell inside a highlighted word
     * holds 3.
     */
    public static final int SPEC_KEYWORD_CELL = 1;
    public static final int SPEC_HIGHLIGHT_CELL = 2;
    public static final int SPEC_HIGHLIGHT_HEADER = 4;
    public int ax;
    public int ay;
    public int aw;
    public int ah;
    public long start_time;
    public float rate;

    public enum ScanType {

        Classic(0),
        American(1),
        Keyword(2),
        Crossword(3);
        public int id = 0;

        ScanType(int id) {
            this.id = id;
        }
    }

    public ScanType type;
    public boolean drawDividers;

    public ScanWordGrid(int cols, int rows, String name, ScanWordContainer[] data, long updated, int _percent
            , int ax, int ay, int aw, int ah, long start_time, int folder, float rate, int type, char[][] gridData, char[][] extendedData, String keywordCharsData) {
        mCols = cols;
        mRows = rows;
        mFolderId = folder;
        // The int is used as an index into ScanType.values(), and the ids declared in the enum
        // equal those positions.
        this.type = ScanType.values()[type];
        mScanData = data;
        mName = name;
        mUpated = new Date(updated);
        percent = _percent;
        mInitData = gridData;
        mExtendedData = extendedData;
        // Dividers are turned on only for a grid named "estonian", in any letter case.
        drawDividers = "estonian".equalsIgnoreCase(name);
        this.ax = ax;
        this.ay = ay;
        this.aw = aw;
        this.ah = ah;
        this.start_time = start_time;
        this.rate = rate;
        mSpecData = new int[mCols][mRows];
        // Cells are given as "x,y" or "x,y,text", joined by ';'. Every listed cell gets
        // SPEC_KEYWORD_CELL, but only three-part entries set mKeywordChars; e.g. "2,3,A;4,1"
        // stores "A" at [2][3] and flags both cells. With no data, mKeywordChars stays null.
        if (keywordCharsData != null) {
            mKeywordChars = new String[mCols][mRows];
            String[] pieces = keywordCharsData.split(";");
            for (String piece: pieces) {
                String[] cords = piece.split(",");
                int x = Integer.parseInt(cords[0]);
                int y = Integer.parseInt(cords[1]);
                if (cords.length == 3) {
                    mKeywordChars[x][y] = cords[2];
                }
                mSpecData[x][y] |= SPEC_KEYWORD_CELL;
            }
        }
        for (ScanWordContainer container: mScanData) {
            if (container.specType == 0) continue;
            if (container.horizontal) {
                for (int i = container.x; i < container.x + container.word.length(); i++) {
                    mSpecData[i][container.y] |= SPEC_HIGHLIGHT_CELL;
                }
            } else {
                for (int i = container.y; i < container.y + container.word.length(); i++) {
                    mSpecData[container.x][i] |= SPEC_HIGHLIGHT_CELL;
                }
            }
            // Header bits are set only when the word has a header, that is, when hx and hy are not
            // negative.
            if (container.hy >= 0 && container.hx >= 0) {
                for (int i = container.hy; i < container.hy + container.hh; i++) {
                    for (int j = container.hx; j < container.hx + container.hw; j++) {
                        mSpecData[j][i] |= SPEC_HIGHLIGHT_HEADER;
                    }
                }
            }
        }
        System.out.println();
    }

    public void release() {
        mScanData = null;
    }
}
