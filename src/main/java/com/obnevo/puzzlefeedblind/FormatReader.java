package com.obnevo.puzzlefeedblind;

import android.graphics.Point;
import android.graphics.Rect;

import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageObjectSubType;
import com.obnevo.puzzlefeedblind.model.SudokuElement;
import com.obnevo.puzzlefeedblind.model.UnequalElement;
import com.obnevo.puzzlefeedblind.util.Pair;
import com.obnevo.puzzlefeedblind.util.Quartet;
import com.obnevo.puzzlefeedblind.util.Triplet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Readers of the puzzle data files (the src of a page object). The first argument is the folder
 * of the file: an absolute path (the puzzle folder of the feed) or a magazine id, which stands for
 * DBUtil.DataPath + id.
 *
 * All files are UTF-8 text. Every line starts with a keyword, its fields follow separated by
 * spaces. Blank lines and lines starting with '#' are skipped. Grid rows are consecutive lines of
 * one keyword, top row first, one char per cell (a cell is column x, row y, both from 0 at the top
 * left). Cells are "x,y". A '.' cell is an empty one.
 *
 * Word grids, readTSCN (scanword, keyword), readTCRS (crossword, fitword), readTCRSFrench,
 * readTSCN_KEYMIX:
 *   size COLS ROWS [NAME]        grid size; NAME "estonian" draws word dividers
 *   given ROW                    optional, ROWS lines: a letter shown from the start, '.' none
 *   mark ROW                     optional, ROWS lines (key mix): '1' marks the cell
 *   keyword X,Y[,TEXT];...       optional: keyword cells, TEXT drawn in their corner
 *   word X Y DIR HEADER WORD [CLUE]
 *       one line per word. DIR h (across) or v (down), H or V for a highlighted word. HEADER is
 *       the clue cell "HX,HY" or "HX,HY,HW,HH" (scanword; it touches the first letter, the arrow
 *       follows), or '-' for none. CLUE is the rest of the line, ';' breaks it into lines; a
 *       keyword clue is its cell codes "5,12,7[|text]".
 *   image X Y COLS ROWS FILE     optional, after a word: its picture clue on these cells
 * Letter grids, readTFIL (fillword, wordsearch) and readTRLET (letter remove):
 *   row LETTERS                  one line per grid row, '.' no cell
 *   word WORD                    one line per word to find (TFIL)
 *   mask DIGITS                  one line per grid row (TRLET): '0' a letter to remove
 * readSudoku:
 *   given ROW                    '1'-'9' given digit, '.' empty, '#' no cell (samurai)
 *   answer ROW                   optional: the solution; then a finished grid is checked
 *                                against it (needed where cells are missing)
 *   region ROW                   optional: box of each cell, '0'-'9' 'a'-'z'; 3x3 boxes if none
 *                                (the '#' cells then one region of their own, so no box lines)
 *   flags NAME...                optional: Diagonals AntiDiagonal Asterisk Girandola CenterDot
 *                                Disjoint Windoku Argyle AntiKnight AntiKing
 *   group ROW / special ROW      optional: group / special id char of each cell, '.' none
 *   define ID DIGITS IMAGE       a group or special: allowed digits "1,3,5", picture file
 *   septum X1 Y1 X2 Y2           optional: a wall between two neighbouring cells
 * readSudokuChain: given and answer as in readSudoku, and
 *   chain X,Y X,Y ...            one line per chain
 * readUnequal:
 *   given ROW / answer ROW       given digits ('.' empty) and the solution
 *   right ROW                    signs between a cell and the next: '>' greater, '<' less, '.'
 *   down ROW                     signs between a cell and the one below: 'v' greater, '^' less
 *   flags Diagonals              optional
 * readBattleships (solution, clues and ships are counted from it):
 *   row ROW                      '#' ship, '@' ship shown from the start, '.' water, '~' water
 *                                shown from the start, '0'-'8' number cell (sapper)
 * readBridges:
 *   row ROW                      '1'-'8' island, '-' '=' one or two bridges across, '|' 'H' one
 *                                or two bridges down, '.' water (a bridge's count is read
 *                                next to the island it reaches from the left or from above)
 * readNoFour:
 *   given ROW / answer ROW       'X' or 'O' ('0'), '.' empty, '#' no cell
 * readHitori:
 *   row N N ...                  the numbers of a row; N* is shaded in the solution
 * readNonogram (full file path), readColoredNonogram (clues are counted from the picture):
 *   row ROW                      '#' filled, '.' empty; coloured: '1'-'9' colour id
 *   color #RRGGBB                coloured: one line per colour, the first one (id 0) background
 * readFilipino:
 *   row CELL CELL ...            cells separated by spaces: '.', N or N:COLOR (colour id from 1)
 *   color #RRGGBB                optional: one line per colour, ids 1, 2 ...
 *   path X,Y X,Y ...             one line per path of the solution
 * readFillAPix:
 *   given ROW / answer ROW       '0'-'9' clue, '.' none / '#' filled, '.' empty
 * readPuzzleword:
 *   answer ROW                   the solved letters, '.' black cell
 *   piece LEFT TOP RIGHT BOTTOM TX TY   a piece cut from these cells (inclusive), shown in the
 *                                tray at column TX, row TY
 *   open X,Y X,Y ...             optional: cells shown from the start
 * readSudokuBlocks:
 *   answer ROW / region ROW      the solution and the region (box) of each cell
 *   piece TX TY X,Y X,Y ...      a piece made of these cells, shown in the tray at TX, TY
 *   open N ...                   optional: pieces (numbered from 1) placed from the start
 * readSpotDifferences:
 *   images FILE1 FILE2           the two pictures
 *   misses N                     misses allowed
 *   diff X Y W H                 one line per difference
 */
public class FormatReader {

    private static ArrayList<String[]> read(String folder, String src) {
        return read((folder.startsWith("/") ? folder : DBUtil.DataPath + folder) + "/" + src);
    }

    /**
     * Lines of the file as {keyword, rest}.
     */
    private static ArrayList<String[]> read(String path) {
        ArrayList<String[]> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                int sp = line.indexOf(' ');
                lines.add(sp < 0 ? new String[]{line, ""} : new String[]{line.substring(0, sp), line.substring(sp + 1).trim()});
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read puzzle " + path, e);
        }
        return lines;
    }

    private static ArrayList<String> values(ArrayList<String[]> lines, String key) {
        ArrayList<String> ret = new ArrayList<>();
        for (String[] l : lines)
            if (l[0].equals(key))
                ret.add(l[1]);
        return ret;
    }

    private static String[] tokens(String s) {
        return s.split("\\s+");
    }

    private static Point point(String s) {
        String[] p = s.split(",");
        return new Point(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
    }

    private static ArrayList<Point> points(String s) {
        ArrayList<Point> ret = new ArrayList<>();
        for (String t : tokens(s))
            ret.add(point(t));
        return ret;
    }

    // ---- word grids

    public static ScanWordGrid readTSCN(String folder, String id, String src) {
        return readScanGrid(folder, src, ScanWordGrid.ScanType.Classic);
    }

    public static ScanWordGrid readTSCN_KEYMIX(String folder, String id, String src) {
        return readScanGrid(folder, src, ScanWordGrid.ScanType.Keyword);
    }

    public static ScanWordGrid readTCRS(String folder, String id, String src) {
        return readScanGrid(folder, src, ScanWordGrid.ScanType.Crossword);
    }

    public static ScanWordGrid readTCRSFrench(String folder, String id, String src) {
        return readScanGrid(folder, src, ScanWordGrid.ScanType.Crossword);
    }

    private static ScanWordGrid readScanGrid(String folder, String src, ScanWordGrid.ScanType type) {
        ArrayList<String[]> lines = read(folder, src);
        String[] size = tokens(values(lines, "size").get(0));
        int cols = Integer.parseInt(size[0]), rows = Integer.parseInt(size[1]);
        ArrayList<String> given = values(lines, "given"), mark = values(lines, "mark");
        char[][] init = new char[cols][rows], marks = new char[cols][rows];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {
                if (y < given.size() && given.get(y).charAt(x) != '.')
                    init[x][y] = given.get(y).charAt(x);
                if (y < mark.size() && mark.get(y).charAt(x) == '1')
                    marks[x][y] = '\u0001';
            }
        String keyword = null;
        ArrayList<ScanWordContainer> words = new ArrayList<>();
        for (String[] l : lines) {
            if (l[0].equals("keyword")) {
                keyword = l[1];
            } else if (l[0].equals("word")) {
                String[] t = l[1].split("\\s+", 6);
                int x = Integer.parseInt(t[0]), y = Integer.parseInt(t[1]);
                boolean hor = t[2].equalsIgnoreCase("h");
                byte[] h = new byte[]{-1, -1, 1, 1};
                if (!t[3].equals("-")) {
                    String[] hs = t[3].split(",");
                    for (int i = 0; i < hs.length; i++)
                        h[i] = Byte.parseByte(hs[i]);
                }
                // the letters given in the grid are the word's opened letters
                char[] open = new char[t[4].length()];
                for (int i = 0; i < open.length; i++) {
                    char c = init[hor ? x + i : x][hor ? y : y + i];
                    open[i] = c == 0 ? ' ' : c;
                }
                words.add(new ScanWordContainer(words.size(), words.size(), (byte) x, (byte) y, h[0], h[1], h[2], h[3], hor,
                        t[4], new String(open), t.length > 5 ? t[5] : "", (byte) 0, (byte) 0, (byte) 0, (byte) 0, null,
                        Character.isUpperCase(t[2].charAt(0)) ? 1 : 0));
            } else if (l[0].equals("image")) {
                String[] t = tokens(l[1]);
                ScanWordContainer w = words.get(words.size() - 1);
                w.iX = Byte.parseByte(t[0]);
                w.iY = Byte.parseByte(t[1]);
                w.iC = Byte.parseByte(t[2]);
                w.iR = Byte.parseByte(t[3]);
                w.iName = t[4];
                w.img_name = w.description;
            }
        }
        return new ScanWordGrid(cols, rows, size.length > 2 ? size[2] : null, words.toArray(new ScanWordContainer[0]),
                0, 0, 0, 0, 0, 0, 0, 0, 0, type.id, init, marks, keyword);
    }

    // ---- letter grids

    private static char[][] letters(ArrayList<String> rows) {
        char[][] grid = new char[rows.get(0).length()][rows.size()];
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < grid.length; x++)
                grid[x][y] = rows.get(y).charAt(x);
        return grid;
    }

    public static FillWordGrid readTFIL(String folder, String id, String src) {
        ArrayList<String[]> lines = read(folder, src);
        return new FillWordGrid(id, src, letters(values(lines, "row")), values(lines, "word"));
    }

    public static FillWordGrid readTRLET(String folder, String id, String src) {
        ArrayList<String[]> lines = read(folder, src);
        char[][] mask = letters(values(lines, "mask"));
        for (char[] col : mask)
            for (int y = 0; y < col.length; y++)
                col[y] = (char) (col[y] == '0' ? 0 : 1);
        return new FillWordGrid(id, src, letters(values(lines, "row")), mask);
    }

    // ---- sudoku

    public static SudokuItem[][] readSudoku(String path, String src, SudokuElement settings) {
        return readSudoku(read(path, src), path, settings);
    }

    public static Pair readSudokuChain(String path, String src, SudokuElement settings) {
        ArrayList<String[]> lines = read(path, src);
        ArrayList<ArrayList<Point>> chains = new ArrayList<>();
        for (String chain : values(lines, "chain"))
            chains.add(points(chain));
        return new Pair<>(readSudoku(lines, path, settings), chains);
    }

    private static SudokuItem[][] readSudoku(ArrayList<String[]> lines, String path, SudokuElement settings) {
        ArrayList<String> given = values(lines, "given"), answer = values(lines, "answer"), region = values(lines, "region"),
                group = values(lines, "group"), special = values(lines, "special");
        int cols = given.get(0).length(), rows = given.size();
        settings.hasAnswers = answer.size() > 0;
        settings.Groups = group.size() > 0;
        settings.hasSpecial = special.size() > 0;
        SudokuItem[][] matrix = new SudokuItem[cols][rows];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {
                SudokuItem item = matrix[x][y] = new SudokuItem();
                item.x = x;
                item.y = y;
                char c = given.get(y).charAt(x);
                item.isHole = c == '#';
                item.isTask = c != '.' && c != '#';
                if (item.isTask)
                    item.c = c;
                if (settings.hasAnswers && !item.isHole)
                    item.answer = answer.get(y).charAt(x);
                item.region = region.size() > 0 ? Character.digit(region.get(y).charAt(x), 36) : item.isHole ? -1 : x / 3 + y / 3 * (cols / 3);
                if (settings.Groups && group.get(y).charAt(x) != '.')
                    item.group = String.valueOf(group.get(y).charAt(x));
                if (settings.hasSpecial && special.get(y).charAt(x) != '.')
                    item.special = String.valueOf(special.get(y).charAt(x));
            }
        for (String[] l : lines) {
            String[] t = tokens(l[1]);
            switch (l[0]) {
                case "flags":
                    for (String flag : t)
                        setFlag(settings, flag);
                    break;
                case "define":
                    String[] d = t[1].split(",");
                    int[] digits = new int[d.length];
                    for (int i = 0; i < d.length; i++)
                        digits[i] = Integer.parseInt(d[i]);
                    settings.GroupDefines.put(t[0], new Pair<>(digits, path + "/" + t[2]));
                    break;
                case "septum":
                    // Sudoku draws a septum from cell numbers counted from 1
                    settings.Septa.add(new int[]{Integer.parseInt(t[0]) + 1, Integer.parseInt(t[1]) + 1,
                            Integer.parseInt(t[2]) + 1, Integer.parseInt(t[3]) + 1});
                    break;
            }
        }
        return matrix;
    }

    private static void setFlag(SudokuElement settings, String flag) {
        switch (flag) {
            case "Diagonals": settings.Diagonals = true; break;
            case "AntiDiagonal": settings.AntiDiagonal = true; break;
            case "Asterisk": settings.Asterisk = true; break;
            case "Girandola": settings.Girandola = true; break;
            case "CenterDot": settings.CenterDot = true; break;
            case "Disjoint": settings.Disjoint = true; break;
            case "Windoku": settings.Windoku = true; break;
            case "Argyle": settings.Argyle = true; break;
            case "AntiKnight": settings.AntiKnight = true; break;
            case "AntiKing": settings.AntiKing = true; break;
        }
    }

    public static UnequalItem[][] readUnequal(String path, String src, UnequalElement settings) {
        ArrayList<String[]> lines = read(path, src);
        ArrayList<String> given = values(lines, "given"), answer = values(lines, "answer"),
                right = values(lines, "right"), down = values(lines, "down");
        settings.Diagonals = values(lines, "flags").contains("Diagonals");
        int cols = answer.get(0).length(), rows = answer.size();
        UnequalItem[][] matrix = new UnequalItem[cols][rows];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {
                UnequalItem item = matrix[x][y] = new UnequalItem();
                item.x = x;
                item.y = y;
                item.answer = answer.get(y).charAt(x);
                item.isTask = given.get(y).charAt(x) != '.';
                if (item.isTask)
                    item.c = item.answer;
                if (y < right.size() && x < right.get(y).length())
                    item.rightCondition = UnequalConditionType.fromChar(right.get(y).charAt(x));
                if (y < down.size())
                    item.bottomCondition = UnequalConditionType.fromChar(down.get(y).charAt(x));
            }
        return matrix;
    }

    // ---- logic grids

    private static boolean isShip(ArrayList<String> rows, int x, int y) {
        if (y < 0 || y >= rows.size() || x < 0 || x >= rows.get(y).length())
            return false;
        char c = rows.get(y).charAt(x);
        return c == '#' || c == '@';
    }

    public static Triplet<BattleshipsItem[][], ArrayList<int[]>, ArrayList<int[]>> readBattleships(String path, String src, PageObjectSubType subType) {
        ArrayList<String> rows = values(read(path, src), "row");
        int cols = rows.get(0).length();
        BattleshipsItem[][] matrix = new BattleshipsItem[cols][rows.size()];
        int[] colCount = new int[cols], rowCount = new int[rows.size()], ships = new int[Math.max(cols, rows.size()) + 1];
        int maxShip = 0;
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < cols; x++) {
                BattleshipsItem item = matrix[x][y] = new BattleshipsItem();
                item.x = x;
                item.y = y;
                char c = rows.get(y).charAt(x);
                if (isShip(rows, x, y)) {
                    boolean l = isShip(rows, x - 1, y), r = isShip(rows, x + 1, y), t = isShip(rows, x, y - 1), b = isShip(rows, x, y + 1);
                    item.answer = l && r || t && b ? BattleshipsItemType.Square : r ? BattleshipsItemType.Left
                            : l ? BattleshipsItemType.Right : b ? BattleshipsItemType.Top : t ? BattleshipsItemType.Bottom
                            : BattleshipsItemType.Dot;
                    if (c == '@')
                        item.task = item.answer;
                    colCount[x]++;
                    rowCount[y]++;
                    // a ship is counted at its first cell
                    if (!l && !t) {
                        int len = 1;
                        while (isShip(rows, r ? x + len : x, r ? y : y + len))
                            len++;
                        ships[len]++;
                        maxShip = Math.max(maxShip, len);
                    }
                } else if (c >= '0' && c <= '9') {
                    item.taskInt = c - '0';
                } else {
                    item.answer = BattleshipsItemType.Water;
                    if (c == '~')
                        item.task = BattleshipsItemType.Water;
                }
            }
        ArrayList<int[]> quest = new ArrayList<>();
        if (subType != PageObjectSubType.sapper) {
            quest.add(colCount);
            quest.add(rowCount);
        }
        ArrayList<int[]> shipList = new ArrayList<>();
        for (int size = 1; size <= maxShip; size++)
            shipList.add(new int[]{size, ships[size]});
        return new Triplet<>(matrix, quest, shipList);
    }

    private static int bridges(char c, char one, char two) {
        return c == one ? 1 : c == two ? 2 : 0;
    }

    public static BridgesItem[][] readBridges(String path, String src) {
        ArrayList<String> rows = values(read(path, src), "row");
        BridgesItem[][] matrix = new BridgesItem[rows.get(0).length()][rows.size()];
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < matrix.length; x++) {
                BridgesItem item = matrix[x][y] = new BridgesItem();
                item.x = x;
                item.y = y;
                char c = rows.get(y).charAt(x);
                if (c >= '1' && c <= '8') {
                    item.task = c - '0';
                    // the bridges of an island are kept on its left and top side
                    item.answerLeft = x > 0 ? bridges(rows.get(y).charAt(x - 1), '-', '=') : 0;
                    item.answerTop = y > 0 ? bridges(rows.get(y - 1).charAt(x), '|', 'H') : 0;
                }
            }
        return matrix;
    }

    public static NoFourItem[][] readNoFour(String path, String src) {
        ArrayList<String[]> lines = read(path, src);
        ArrayList<String> given = values(lines, "given"), answer = values(lines, "answer");
        NoFourItem[][] matrix = new NoFourItem[given.get(0).length()][given.size()];
        for (int y = 0; y < given.size(); y++)
            for (int x = 0; x < matrix.length; x++) {
                NoFourItem item = matrix[x][y] = new NoFourItem();
                item.x = x;
                item.y = y;
                char c = given.get(y).charAt(x);
                item.isHole = c == '#';
                item.isTask = c != '.' && c != '#';
                item.answer = NoFourMark.fromChar(answer.get(y).charAt(x) == 'O' ? '0' : answer.get(y).charAt(x));
                if (item.isTask)
                    item.mark = item.answer;
            }
        return matrix;
    }

    public static HitoriItem[][] readHitori(String path, String src) {
        ArrayList<String> rows = values(read(path, src), "row");
        HitoriItem[][] matrix = new HitoriItem[tokens(rows.get(0)).length][rows.size()];
        for (int y = 0; y < rows.size(); y++) {
            String[] t = tokens(rows.get(y));
            for (int x = 0; x < matrix.length; x++) {
                HitoriItem item = matrix[x][y] = new HitoriItem();
                item.x = x;
                item.y = y;
                item.answer = t[x].endsWith("*");
                item.task = Integer.parseInt(t[x].replace("*", ""));
            }
        }
        return matrix;
    }

    public static FillAPixItem[][] readFillAPix(String id, String src) {
        ArrayList<String[]> lines = read(id, src);
        ArrayList<String> given = values(lines, "given"), answer = values(lines, "answer");
        FillAPixItem[][] matrix = new FillAPixItem[given.get(0).length()][given.size()];
        for (int y = 0; y < given.size(); y++)
            for (int x = 0; x < matrix.length; x++) {
                FillAPixItem item = matrix[x][y] = new FillAPixItem();
                item.x = x;
                item.y = y;
                char c = given.get(y).charAt(x);
                if (c != '.')
                    item.task = c - '0';
                item.answer = answer.get(y).charAt(x) == '#';
            }
        return matrix;
    }

    // ---- nonograms

    /**
     * Runs of one colour along a row (dx 1) or column (dy 1) of the picture, as {length, colour}.
     */
    private static ArrayList<int[]> runs(int[][] picture, int x, int y, int dx, int dy) {
        ArrayList<int[]> ret = new ArrayList<>();
        int[] run = null;
        for (; x < picture.length && y < picture[0].length; x += dx, y += dy) {
            int c = picture[x][y];
            if (c == 0)
                run = null;
            else if (run != null && run[1] == c)
                run[0]++;
            else
                ret.add(run = new int[]{1, c});
        }
        return ret;
    }

    /**
     * The nonogram matrix: the clue strips (xQuest columns on the left, yQuest rows on top)
     * around the picture. A filled cell's answer is its colour id; a plain nonogram fills with
     * mark 2.
     */
    private static Triplet<NonogramItem[][], Integer, Integer> readNonogram(ArrayList<String> rows, boolean colored) {
        int w = rows.get(0).length(), h = rows.size();
        int[][] picture = new int[w][h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                char c = rows.get(y).charAt(x);
                picture[x][y] = c == '#' ? 1 : c == '.' ? 0 : c - '0';
            }
        ArrayList<ArrayList<int[]>> rowRuns = new ArrayList<>(), colRuns = new ArrayList<>();
        int xQuest = 0, yQuest = 0;
        for (int y = 0; y < h; y++) {
            rowRuns.add(runs(picture, 0, y, 1, 0));
            xQuest = Math.max(xQuest, rowRuns.get(y).size());
        }
        for (int x = 0; x < w; x++) {
            colRuns.add(runs(picture, x, 0, 0, 1));
            yQuest = Math.max(yQuest, colRuns.get(x).size());
        }
        NonogramItem[][] matrix = new NonogramItem[xQuest + w][yQuest + h];
        for (int x = 0; x < xQuest + w; x++)
            for (int y = 0; y < yQuest + h; y++) {
                NonogramItem item = matrix[x][y] = new NonogramItem();
                item.x = x;
                item.y = y;
                if (x >= xQuest && y >= yQuest) {
                    int c = picture[x - xQuest][y - yQuest];
                    item.answer = colored || c == 0 ? c : 2;
                }
            }
        for (int y = 0; y < h; y++) {
            ArrayList<int[]> r = rowRuns.get(y);
            for (int i = 0; i < r.size(); i++)
                clue(matrix[xQuest - r.size() + i][yQuest + y], r.get(i));
        }
        for (int x = 0; x < w; x++) {
            ArrayList<int[]> r = colRuns.get(x);
            for (int i = 0; i < r.size(); i++)
                clue(matrix[xQuest + x][yQuest - r.size() + i], r.get(i));
        }
        return new Triplet<>(matrix, xQuest, yQuest);
    }

    private static void clue(NonogramItem item, int[] run) {
        item.type = NonogramItemType.Task;
        item.value = run[0];
        item.colorId = run[1];
    }

    public static Triplet readNonogram(String file) {
        return readNonogram(values(read(file), "row"), false);
    }

    public static Quartet readColoredNonogram(String id, String src) {
        ArrayList<String[]> lines = read(id, src);
        ArrayList<ElementColor> colors = new ArrayList<>();
        for (String c : values(lines, "color"))
            colors.add(new ElementColor(c));
        Triplet<NonogramItem[][], Integer, Integer> t = readNonogram(values(lines, "row"), true);
        return new Quartet<>(t.A, t.B, t.C, colors);
    }

    // ---- path and piece puzzles

    public static Triplet<FilipinoItem[][], ArrayList<ArrayList<Point>>, ElementColor[]> readFilipino(String id, String src) {
        ArrayList<String[]> lines = read(id, src);
        ArrayList<String> rows = values(lines, "row"), colorLines = values(lines, "color");
        FilipinoItem[][] matrix = new FilipinoItem[tokens(rows.get(0)).length][rows.size()];
        for (int y = 0; y < rows.size(); y++) {
            String[] t = tokens(rows.get(y));
            for (int x = 0; x < matrix.length; x++) {
                FilipinoItem item = matrix[x][y] = new FilipinoItem();
                item.x = x;
                item.y = y;
                if (!t[x].equals(".")) {
                    String[] v = t[x].split(":");
                    item.isTask = true;
                    item.value = Integer.parseInt(v[0]);
                    item.color = v.length > 1 ? Integer.parseInt(v[1]) : 0;
                }
            }
        }
        ElementColor[] colors = null;
        if (colorLines.size() > 0) {
            colors = new ElementColor[colorLines.size()];
            for (int i = 0; i < colors.length; i++)
                colors[i] = new ElementColor(colorLines.get(i));
        }
        ArrayList<ArrayList<Point>> paths = new ArrayList<>();
        for (String path : values(lines, "path"))
            paths.add(points(path));
        return new Triplet<>(matrix, paths, colors);
    }

    public static Triplet readPuzzleword(String id, String src) {
        ArrayList<String[]> lines = read(id, src);
        ArrayList<String> answer = values(lines, "answer");
        Character[][] matrix = new Character[answer.size()][answer.get(0).length()];
        for (int y = 0; y < matrix.length; y++)
            for (int x = 0; x < matrix[y].length; x++)
                matrix[y][x] = answer.get(y).charAt(x);
        ArrayList<PuzzlewordShape> shapes = new ArrayList<>();
        for (String piece : values(lines, "piece")) {
            String[] t = tokens(piece);
            PuzzlewordShape shape = new PuzzlewordShape();
            shape.shapeId = shapes.size() + 1;
            shape.rect = new Rect(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]));
            shape.w = shape.rect.right - shape.rect.left + 1;
            shape.h = shape.rect.bottom - shape.rect.top + 1;
            for (int x = 0; x < shape.w; x++)
                for (int y = 0; y < shape.h; y++)
                    shape.chars[x][y] = matrix[shape.rect.top + y][shape.rect.left + x];
            shape.taskX = Integer.parseInt(t[4]);
            shape.taskY = Integer.parseInt(t[5]);
            shapes.add(shape);
        }
        ArrayList<Point> open = new ArrayList<>();
        for (String cells : values(lines, "open"))
            open.addAll(points(cells));
        return new Triplet<>(shapes.toArray(new PuzzlewordShape[0]), open.toArray(new Point[0]), matrix);
    }

    private static SudokuBlocksShape blocksShape(int id, ArrayList<Point> cells, char[][] letters) {
        SudokuBlocksShape shape = new SudokuBlocksShape();
        shape.shapeId = id;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
        for (Point p : cells) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        String form = "";
        for (Point p : cells) {
            SudokuBlocksShapeItem item = new SudokuBlocksShapeItem();
            item.x = p.x;
            item.y = p.y;
            item.c = letters[p.x][p.y];
            shape.items.add(item);
            form += (p.x - minX) + "," + (p.y - minY) + ";";
        }
        shape.x = minX;
        shape.y = minY;
        shape.w = maxX - minX + 1;
        shape.h = maxY - minY + 1;
        // pieces and slots of one form match
        shape.hash = form.hashCode();
        return shape;
    }

    public static Quartet readSudokuBlocks(String id, String src) {
        ArrayList<String[]> lines = read(id, src);
        char[][] letters = letters(values(lines, "answer")), regions = letters(values(lines, "region"));
        SudokuBlocksItem[][] matrix = new SudokuBlocksItem[letters.length][letters[0].length];
        for (int x = 0; x < matrix.length; x++)
            for (int y = 0; y < matrix[x].length; y++) {
                matrix[x][y] = new SudokuBlocksItem();
                matrix[x][y].c = letters[x][y];
                matrix[x][y].region = Character.digit(regions[x][y], 36);
            }
        ArrayList<SudokuBlocksShape> pieces = new ArrayList<>(), slots = new ArrayList<>();
        for (String piece : values(lines, "piece")) {
            String[] t = piece.split("\\s+", 3);
            ArrayList<Point> cells = points(t[2]);
            Collections.sort(cells, new Comparator<Point>() {
                @Override
                public int compare(Point a, Point b) {
                    return a.y != b.y ? a.y - b.y : a.x - b.x;
                }
            });
            SudokuBlocksShape slot = blocksShape(slots.size() + 1, cells, letters);
            SudokuBlocksShape shape = blocksShape(slots.size() + 1, cells, letters);
            shape.x = Integer.parseInt(t[0]);
            shape.y = Integer.parseInt(t[1]);
            slots.add(slot);
            pieces.add(shape);
        }
        ArrayList<int[]> open = new ArrayList<>();
        for (String numbers : values(lines, "open"))
            for (String n : tokens(numbers)) {
                SudokuBlocksShape slot = slots.get(Integer.parseInt(n) - 1);
                open.add(new int[]{slot.shapeId, slot.x, slot.y});
            }
        return new Quartet<>(pieces.toArray(new SudokuBlocksShape[0]), open.toArray(new int[0][]), matrix,
                slots.toArray(new SudokuBlocksShape[0]));
    }

    public static Quartet readSpotDifferences(String path, String src) {
        ArrayList<String[]> lines = read(path, src);
        String[] images = tokens(values(lines, "images").get(0));
        ArrayList<int[]> diffs = new ArrayList<>();
        for (String diff : values(lines, "diff")) {
            String[] t = tokens(diff);
            diffs.add(new int[]{Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])});
        }
        return new Quartet<>(path + "/" + images[0], path + "/" + images[1], Integer.parseInt(values(lines, "misses").get(0)), diffs);
    }
}
