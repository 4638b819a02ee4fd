/*
 * Models one clue-and-answer entry of a grid puzzle and keeps it in step with the shared matrices
 * of its parent CrosswordBase. The constructor clears the answer cells, places a direction arrow,
 * records the item's index in the lookup matrix for its direction, marks header cells, lays out
 * the clue through setWordData and tags image cells in loadImages. Later calls read and write
 * letters through CharMatrix, move the parent cursor, toggle selection codes in TileMatrix and
 * refresh TileMatrixFixed when checkFinished sees the solved state change.
 */
package com.obnevo.puzzlefeedblind;

import java.util.ArrayList;
import java.util.Vector;

public class ScanItem {
    public int X;
    public int Y;
    public int HX;
    public int HY;
    public int HW;
    public int HH;
    public int WordLength = 0;
    public char Char = 0;
    public char CharPos = 0;
    public String ImagePath;
    public ScanWordContainer Data;
    public Arrow Arrow_2;
    public boolean Horizontal;
    public boolean IsFixed;
    /**
     * setWordData replaces this array, so its length is not fixed at 5.
     */
    public String[] Lines = new String[5];
    private String _word;
    private CrosswordBase _parent;
    private char[] _written;
    private String _folder = "";
    public static final int ALIGN_MID = 0;
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_BOTTOM = 2;
    public int textAlign = ALIGN_MID;
    public int ItemID = -1;

    public ScanItem(ScanWordContainer data, CrosswordBase parent, int index) {
        WordLength = data.word.length();
        _parent = parent;
        X = data.x;
        Y = data.y;
        HX = data.hx;
        HY = data.hy;
        // Header offset from the first answer cell; only -1, 0 or 1 on each axis, and not both 0,
        // picks an arrow below, so any other offset leaves Arrow_2 null.
        int dX = HX - X;
        int dY = HY - Y;
        Horizontal = data.horizontal;

        //i - horizontal
        //j - vertical
        for (int i = X; i < X + (data.horizontal ? WordLength : 1); ++i)
            for (int j = Y; j < Y + (data.horizontal ? 1 : WordLength); ++j) {
                _parent.TileMatrix[i][j] = 0;
            }

        // Each arrow goes one step from the header toward the word, which is the first answer
        // cell. Example: header (3,4) and word at (4,4) give dX=-1, dY=0, so a horizontal word
        // gets R_R at ArrowsMatrix[4][4].
        if (_parent.ArrowsMatrix != null && HX > -1 && HY > -1)
            switch (dX) {
                case -1:
                    switch (dY) {
                        case -1:
                            Arrow_2 = (data.horizontal ? Arrow.RB_R : Arrow.RB_B).clone();
                            _parent.ArrowsMatrix[HX + 1][HY + 1].add(Arrow_2);
                            break;
                        case 0:
                            Arrow_2 = (data.horizontal ? Arrow.R_R : Arrow.R_B).clone();
                            _parent.ArrowsMatrix[HX + 1][HY].add(Arrow_2);
                            break;
                        case 1:
                            Arrow_2 = (data.horizontal ? Arrow.RT_R : Arrow.RT_B).clone();
                            _parent.ArrowsMatrix[HX + 1][HY - 1].add(Arrow_2);
                            break;
                    }
                    break;
                case 0:
                    switch (dY) {
                        case -1:
                            Arrow_2 = (data.horizontal ? Arrow.B_R : Arrow.B_B).clone();
                            _parent.ArrowsMatrix[HX][HY + 1].add(Arrow_2);
                            break;
                        case 1:
                            Arrow_2 = Arrow.T_R.clone();
                            _parent.ArrowsMatrix[HX][HY - 1].add(Arrow_2);
                            break;
                    }
                    break;

                case 1:
                    switch (dY) {
                        case -1:
                            Arrow_2 = (data.horizontal ? Arrow.LB_R : Arrow.LB_B).clone();
                            _parent.ArrowsMatrix[HX - 1][HY + 1].add(Arrow_2);
                            break;
                        case 0:
                            Arrow_2 = Arrow.L_B.clone();
                            _parent.ArrowsMatrix[HX - 1][HY].add(Arrow_2);
                            break;
                        case 1:
                            Arrow_2 = (data.horizontal ? Arrow.LT_R : Arrow.LT_B).clone();
                            _parent.ArrowsMatrix[HX - 1][HY - 1].add(Arrow_2);
                            break;
                    }
                    break;

            }

        Data = data;
        // The stored answer is uppercased and normalized here, and checkFinished and match compare
        // against this form.
        Data.word = DBUtil.wordNormalize(Data.word.toUpperCase());
        HW = Data.hw;
        HH = Data.hh;

        // Every in-bounds cell of the header, of the image block (when it has rows and columns)
        // and of the answer gets this item's index, in the matrix for the word's direction, so
        // crossing words keep separate entries.
        if (data.horizontal) {
            for (int i = HX; i < HX + HW; ++i)
                for (int j = HY; j < HY + HH; ++j) {
                    if (i > -1 && i < _parent.Colls && j > -1 && j < _parent.Rows)
                        _parent.FindWordMatrixHor[i][j] = index;
                }

            // распределим и изображение
            if (data.iR > 0 && data.iC > 0)
                for (int i = data.iX; i < data.iX + data.iC; ++i)
                    for (int j = data.iY; j < data.iY + data.iR; ++j) {
                        if (i > -1 && i < _parent.Colls && j > -1 && j < _parent.Rows)
                            _parent.FindWordMatrixHor[i][j] = index;
                    }



            // распределим и само слово
            for (int i = X; i < X + WordLength; ++i)
                for (int j = Y; j < Y + 1; ++j) {
                    if (i > -1 && i < _parent.Colls && j > -1 && j < _parent.Rows)
                        _parent.FindWordMatrixHor[i][j] = index;
                }


        } else {
            for (int i = HX; i < HX + HW; ++i)
                for (int j = HY; j < HY + HH; ++j) {
                    if (i > -1 && i < _parent.Colls && j > -1 && j < _parent.Rows)
                        _parent.FindWordMatrixVer[i][j] = index;
                }

            // распределим и изображение
            if (data.iR > 0 && data.iC > 0)
                for (int i = data.iX; i < data.iX + data.iC; ++i)
                    for (int j = data.iY; j < data.iY + data.iR; ++j) {
                        if (i > -1 && i < _parent.Colls && j > -1 && j < _parent.Rows)
                            _parent.FindWordMatrixVer[i][j] = index;
                    }



            // распределим и само слово
            for (int i = X; i < X + 1; ++i)
                for (int j = Y; j < Y + WordLength; ++j) {
                    if (i > -1 && i < _parent.Colls && j > -1 && j < _parent.Rows)
                        _parent.FindWordMatrixVer[i][j] = index;
                }

        }

        // header cells: 1 = header, 10 = shared by two headers
        if (HX > -1 && HY > -1) {
            for (int j = HY; j < HY + HH; ++j)
                for (int i = HX; i < HX + HW; ++i) {
                    if (_parent.TileMatrix[i][j] == 1)
                        _parent.TileMatrix[i][j] = 10;
                    else
                        _parent.TileMatrix[i][j] = 1;
                }
        }
        // A null description makes setWordData return false, and that is logged only when there is
        // no image name.
        if (!setWordData(data.word_open, data.description))
            if (data.iName == null || data.iName.length() == 0) {
                Log.e(Game.TAG, "Invalid Scanword Header " + data.c_id + " " + data.word);
            }
        // The folder is "images" for dynamic sources and otherwise the path before the last slash;
        // with no slash, or one only at index 0, it stays empty.
        if (_parent.Element.src.contains("dynamic:")) {
            _folder = "images";
        } else {
            int lastSlash = _parent.Element.src.lastIndexOf("/");
            if (lastSlash > 0)
                _folder = _parent.Element.src.substring(0, lastSlash);
        }
        // This runs after the header cells are marked, so image cells set to 5 overwrite header
        // codes where the two overlap.
        loadImages();
    }

    /**
     * Empty cells read as spaces, so a partly filled word does not match a letter-only answer.
     * TileMatrixFixed is refreshed only when the solved state flips.
     */
    public boolean checkFinished() {
        boolean match = DBUtil.wordNormalize(Data.word.toUpperCase()).equalsIgnoreCase(DBUtil.wordNormalize(getWord().toUpperCase()));
        if (match != IsFixed) {
            IsFixed = match;
            updateFixMatrix();
        }
        return IsFixed;
    }

    /**
     * Skips null lines and joins a line ending in "-" to the next one without the hyphen or a
     * space; e.g. {"wa-", "ter"} gives "water". A hyphen on the last line is kept, since there is
     * nothing to join.
     */
    public String getDescription() {
        String result = "";
        for (int i = 0; i < Lines.length; i++) {
            if (Lines[i] == null)
                continue;
            if (Lines[i].endsWith("-") && i < Lines.length - 1)
                result += " " + Lines[i].substring(0, Lines[i].length() - 1).trim() + Lines[++i].trim();
            else
                result += " " + Lines[i];
        }
        return result.trim();
    }

    public String getDescriptionOriginal() {
        return Data.description;
    }

    /**
     * Reads the word's cells in reading order, turning 0 (empty) into a space; it returns null
     * while the parent has no CharMatrix.
     */
    public String getWord() {
        if (_parent.CharMatrix == null)
            return null;
        char[] restored = new char[WordLength];
        for (int i = 0; i < WordLength; ++i) {
            if (Horizontal) {
                restored[i] = _parent.CharMatrix[X + i][Y] == 0 ? ' ' : _parent.CharMatrix[X + i][Y];
            } else
                restored[i] = _parent.CharMatrix[X][Y + i] == 0 ? ' ' : _parent.CharMatrix[X][Y + i];
        }
        return new String(restored);
    }


    public void loadImages() {
        if (Data == null)
            return;
        if (Data.iName != null && Data.iName.length() > 0) {
            ImagePath = _parent._parent.Magazine._mi.getPuzzlePath() + "/" + Data.iName;
            // ImageNum is the parent's running counter: with ImageNum 3 this item shows '3' and
            // the counter becomes 4. From 10 on, items show '*' but still advance it.
            if (_parent.ImageNum <= 9)
                Char = (char) ((_parent.ImageNum++) + '0');
            else {
                Char = '*';
                _parent.ImageNum++;
            }
            // A header inside its own image block gets no number, so the digit is cleared and the
            // counter stepped back for the next item.
            if (Data.hx >= Data.iX && Data.hx < Data.iX + Data.iC && Data.hy >= Data.iY && Data.hy < Data.iY + Data.iR) {
                Char = 0;
                _parent.ImageNum--;
            }
            for (int m = 0; m < Data.iR; ++m) {
                for (int n = 0; n < Data.iC; ++n)
                    if ((n + Data.iX >= _parent.TileMatrix.length) || (m + Data.iY >= _parent.TileMatrix[0].length)) {
                        Log.e(Game.TAG, "Load error: loadImages: " + Data.iName + "," + Data.word);
                        continue;
                    } else
                        _parent.TileMatrix[n + Data.iX][m + Data.iY] = 5;
            }

        }
    }


    public boolean match(char[] newOne) {
        if (newOne.length != Data.word.length())
            return false;
        String convert = new String(newOne);
        return Data.word.equalsIgnoreCase(convert);
    }

    /**
     * Positions past the end are clamped to the last letter, so for a 5-letter word contPos 7
     * lands on index 4.
     */
    public void pointCursor(int contPos) {
        if (contPos >= Data.word.length())
            contPos = Data.word.length() - 1;
        if (Horizontal) {
            _parent.CursorX = X + contPos;
            _parent.CursorY = Y;
        } else {
            _parent.CursorX = X;
            _parent.CursorY = Y + contPos;
        }


    }

    /**
     * Writes chars in reading order and stores a space as 0 (empty). Extra chars are ignored, and
     * a shorter array leaves the remaining cells unchanged.
     */
    public void setChars(char[] chars) {
        _written = chars;
        int cnt = 0;
        for (int i = X; i < X + (Horizontal ? WordLength : 1); ++i)
            for (int j = Y; j < Y + (Horizontal ? 1 : WordLength); ++j) {
                if (cnt < _written.length)
                    _parent.CharMatrix[i][j] = _written[cnt] == ' ' ? 0 : _written[cnt];
                ++cnt;
            }
    }

    /**
     * Answer cells become 2 or 0, so deselecting also wipes any other code on them. Every selected
     * header (3) in the grid then reverts to 1, and this header becomes 3/1 if single or 30/10 if
     * shared; an image cell (5) is left alone.
     */
    public void setSelected(boolean selected) {
        if(_parent == null || _parent.TileMatrix == null)
            return;
        for (int i = X; i < X + (Horizontal ? WordLength : 1); ++i)
            for (int j = Y; j < Y + (Horizontal ? 1 : WordLength); ++j) {
                _parent.TileMatrix[i][j] = selected ? 2 : 0;
            }
        // clear any previously selected header
        for (int i = 0; i < _parent.Rows; ++i) {
            for (int j = 0; j < _parent.Colls; ++j) {
               if (_parent.TileMatrix[j][i] == 3) {
                   _parent.TileMatrix[j][i] = 1;
               }
            }
        }
        if (HX > -1 && HY > -1) {
            if (_parent.TileMatrix[HX][HY] == 5)
                return;
            if ((_parent.TileMatrix[HX][HY] == 10 ||
                    _parent.TileMatrix[HX][HY] == 30))
                _parent.TileMatrix[HX][HY] = selected ? 30 : 10;
            else
                _parent.TileMatrix[HX][HY] = selected ? 3 : 1;
        }

    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
        // Items without an arrow store only the field.
        if (Arrow_2 != null)
            Arrow_2.align = textAlign;
    }

    public boolean setWordData(String word, String info) {
        return setWordData(word, info, false);
    }

    /**
     * Each cell's flag comes from the parent's isCheckFixed, not from this item's IsFixed alone,
     * because a cell may also belong to a crossing word.
     */
    public void updateFixMatrix() {
        for (int i = X; i < X + (Horizontal ? WordLength : 1); ++i)
            for (int j = Y; j < Y + (Horizontal ? 1 : WordLength); ++j) {
                _parent.TileMatrixFixed[i][j] = _parent.isCheckFixed(i, j) ? 1 : 0;
            }
    }

    /**
     * Splits the clue on ';' into at most 6 lines. For Scanword, Scancross or forced, a single
     * piece over 10 chars is instead reflowed by spaces into lines of HW*12 chars (24 for HW 2),
     * hyphenating words that don't fit. It returns false, changing neither Lines nor the grid,
     * when info is null.
     */
    public boolean setWordData(String word, String info, boolean forced) {
        _word = word;
        if (info == null)
            return false;
        Lines = info.split(";", 6);
        if ((_parent instanceof Scanword || _parent instanceof Scancross || forced) && Lines.length == 1 && Lines[0].length() > 10) {
            String[] segments = info.split(" ");
            int len = HW * 12;
            ArrayList<String> newLines = new ArrayList<String>();
            String curStr = "";
            boolean b;

            for (int i = 0; i < segments.length; i++) {
                b = false;
                segments[i] = segments[i].trim();

                // A word that fits is appended with a space. Otherwise its hyphenation pieces are
                // added, and b records that the line has already been closed for this word.
                if (curStr.length() + segments[i].length() < len) {
                    curStr += segments[i] + " ";
                    continue;
                } else {
                    Vector<String> pieces = DBUtil.Hyphen.hyphenateWord(segments[i]);
                    for (int j = 0; j < pieces.size(); j++) {
                        String sub = pieces.elementAt(j);
                        if (sub.length() == 0 && segments[i].startsWith("-"))
                            sub = " ";
                        if (!b && curStr.length() + sub.length() <= len) {
                            curStr += sub;
                        } else {
                            if (!b) {
                                // The line gets a "-" when earlier pieces of this word already sit
                                // on it (j > 0).
                                newLines.add((curStr + (j > 0 && j < pieces.size() ? "-" : "")).trim());
                                b = true;
                                curStr = "";
                            }
                            if (curStr.length() + sub.length() > len) {
                                newLines.add((curStr + (j > 0 && j < pieces.size() && !curStr.endsWith("-") ? "-" : "")).trim());
                                curStr = "";
                            }
                            curStr += sub;

                        }
                    }
                    curStr += " ";
                }
            }
            if (curStr.length() > 0)
                newLines.add(curStr);
            Lines = newLines.toArray(new String[newLines.size()]);
        }
        // A sixth line over 9 chars loses its spaces and keeps 8 chars plus "...", e.g. "very long
        // tail" becomes "verylong...".
        if (Lines.length == 6 && Lines[5].length() > 9) {
            String compact = Lines[5].replace(" ", "");
            Lines[5] = compact.substring(0, Math.min(8, compact.length())) + "...";
        }
        if (Lines.length > 0 && Lines[0].length() > 0)
            Lines[0] = Lines[0].substring(0, 1).toUpperCase() + Lines[0].substring(1, Lines[0].length());
        // The letters are written only after Lines is set, and a null info returns before this
        // point, leaving the grid untouched.
        setChars(_word.toCharArray());
        return true;
    }

}
