/*
 * Keeps a letter grid and the player's selected lines of cells, and matches the letters under each
 * line against a word list. Lines are SolvedLine objects held in the shared mSolved list. They are
 * built cell by cell through createSolver and addPoint, built whole through addSolved, or restored
 * from one of three string encodings, and each rebuilds its _word from mGrid after its cells
 * change. isCorrect and updateSolvedWords compare those words with mWordsPrepared, and
 * isWordComplete reflects the lines only as of the last updateSolvedWords call.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FillWordGrid {
    /**
     * mCols is the first array dimension of mGrid and mRows the second; cells are read as
     * mGrid[x][y] throughout.
     */
    public int mRows, mCols;
    public char[][] mGrid;

    /**
     * Words found by the last updateSolvedWords call; only the keys matter, since every value put
     * is true.
     */
    public ConcurrentHashMap<String, Boolean> mSolvedWords = new ConcurrentHashMap<>();

    public ArrayList<String> mWords;
    /**
     * Same order as mWords, with spaces, dots, hyphens and º removed, so "NEW-YORK" becomes
     * "NEWYORK"; only the word-list constructor fills it, and the word checks depend on it.
     */
    public ArrayList<String> mWordsPrepared;

    /**
     * Every registered line; readers iterate an array copy taken with toArray rather than the list
     * itself.
     */
    public List<SolvedLine> mSolved = Collections.synchronizedList(new ArrayList<SolvedLine>());
    public String    mID;
    public String    mName;

    public char[][] mGridMask;

    @SuppressWarnings("unused")
    public FillWordGrid(String id, String name, char[][] grid, char[][] mask) {
        mID         = id;
        mName       = name;
        mCols       = grid.length;
        mRows       = grid[0].length;
        mGrid       = grid;
        mWords      = null;
        mGridMask   = mask;
    }
    public FillWordGrid(String id, String name, char[][] grid, ArrayList<String> words) {
        mID         = id;
        mName       = name;
        mCols       = grid.length;
        mRows       = grid[0].length;
        mGrid       = grid;
        mWords      = words;

        mWordsPrepared = new ArrayList<>();
        for (int i = 0; i < mWords.size(); i++) {
            mWordsPrepared.add(mWords.get(i).replace(" ", "").replace(".", "").replace("-", "").replace("º", ""));
        }
    }

    /**
     * True when any given cell already belongs to a registered line; addSolved uses it to keep
     * lines from overlapping.
     */
    private boolean intersects(Point[] array) {
        for (SolvedLine o : mSolved.toArray(new SolvedLine[0]))
            for (Point p : array)
                if (o.contains(p)) return true;
        return false;
    }


    @SuppressWarnings("unused, unused field")
    public class SolvedLine {
        public ArrayList<Point>solved = new ArrayList<>();
        public int correct = -1;
        private boolean fixed;
        public String _word;

        /**
         * Returns false when the cell is in any registered line, this one included, or is not
         * orthogonally next to the last cell: from (2,3), the cell (2,4) is taken but (3,4) has
         * distance 2 and is refused. A cell equal to the last one returns true without adding,
         * which only arises while this line is not registered.
         */
        public boolean addPoint(int x, int y) {
            if (findSolver(x, y) != null) return false;
            Point p = null;
            if (solved.size() > 0) p = solved.get(solved.size() - 1);
            if (p != null) {
                if (p.x == x && p.y == y) return true;
                if (Math.abs(p.x - x) + Math.abs(p.y - y) > 1) return false;
            }
            solved.add(new Point(x, y));
            update();
            return true;
        }

        public boolean contains(Point p) {
            return contains(p.x, p.y);
        }
        public boolean contains(int x, int y) {
            for (Point s : solved) {
                if (s.equals(x, y)) return true;
            }
            return false;
        }

        /**
         * Trims the line to end at (x,y): with cells (0,0),(0,1),(0,2), cut(0,1) counts p = 2 and
         * drops (0,2). If (x,y) is absent, p ends equal to the size and nothing is removed.
         */
        public void cut(int x, int y) {
            int p = 0;
            for (Point ps : solved) {
                p++;
                if (ps.equals(x, y))  break;
            }
            while (solved.size() > p) {
                solved.remove(solved.size() - 1);
            }
            update();
        }

        public void fix(String correctWord) {
            fixed = true;
        }

        /**
         * Caches the result in correct: -1 unknown, 1 matched, 0 no match, and update resets it to
         * -1. A word that another registered line also spells returns false without caching, so it
         * is checked again on the next call.
         */
        public boolean isCorrect() {
            if (correct == -1) {
                for (String q : mWordsPrepared) {
                    if (q.equalsIgnoreCase(_word)) {
                        // We check for doubles
                        for (SolvedLine w : mSolved.toArray(new SolvedLine[0])) {
                            if (!w.equals(SolvedLine.this)) {
                                if (w._word.equalsIgnoreCase(_word)) return false;
                            }
                        }
                        correct = 1;
                        break;
                    }
                }
                if (correct == -1)
                    correct = 0;
            }
            return correct == 1;
        }

        public boolean isFixed() {
            return fixed;
        }

        /**
         * Parses the toString format, "x,y;" per cell; split drops the trailing empty piece, and
         * blank input adds nothing.
         */
        public void loadData(String data) {
            if (data.trim().length() == 0) return;
            String[] pending_solved_data = data.split(";");
            for (String ps : pending_solved_data) {
                String[] p = ps.split(",");
                solved.add(new Point(Integer.parseInt(p[0]), Integer.parseInt(p[1])));
            }
            update();
        }

        public void setPoints(Point[] aS) {
            for (Point s : aS) {
                solved.add(s);
            }
            update();
        }

        public String toString() {
            String ret = "";
            for (Point sl : solved) {
                ret += sl.x + "," + sl.y + ";";
            }
            return ret;
        }

        /**
         * Packs each cell into one char with x in the high byte and y in the low byte, so (3,5)
         * becomes 0x0305; readSolvedFillword reverses this.
         */
        public String toStringFSearch() {
            String ret = "";
            for (Point sl : solved) {
                ret += (char) (sl.x << 8 | sl.y);
            }
            return ret;
        }

        /**
         * Keeps only the first and last cells in the same packed form; readSolvedWordChar rebuilds
         * the straight line between them.
         */
        public String toStringWSearch() {
            Point s0 = solved.get(0);
            Point se = solved.get(solved.size() - 1);
            return "" + (char) ((s0.x << 8) | s0.y) + (char) ((se.x << 8) | se.y);
        }

        /**
         * Rebuilds _word from the grid letters under the cells in order and clears the cached
         * result, so every change to solved must be followed by this call.
         */
        public void update() {
            try {
                _word = "";
                for (Point s : solved) {
                    _word += mGrid[s.x][s.y];
                }
                correct = -1;
            } catch (Exception e) {
                Log.e(Game.TAG, e.getMessage(), e);
            }
        }
    }

    public boolean addSolved(Point[] aS) {
        if (intersects(aS)) return false;

        SolvedLine solved = new SolvedLine();
        solved.setPoints(aS);
        mSolved.add(solved);
        return true;
    }

    public void addSolver(SolvedLine solvedLine) {
        mSolved.add(solvedLine);
    }

    public SolvedLine createEmptySolver() {
        return new SolvedLine();
    }

    /**
     * addPoint runs before the line is registered, so a start cell already used by another line
     * leaves this line empty but still registered.
     */
    public SolvedLine createSolver(int c, int r) {
        SolvedLine solved = new SolvedLine();
        solved.addPoint(c, r);
        mSolved.add(solved);
        return solved;
    }

    public SolvedLine findSolver(int c, int r) {
        for (SolvedLine s : mSolved.toArray(new SolvedLine[mSolved.size()])) {
            if (s.contains(c, r))
                return s;
        }
        return null;
    }

    public boolean isWordComplete(String w) {
        if (w == null) return false;
        return mSolvedWords.containsKey(w);
    }

    /**
     * Restores lines saved as toString outputs joined by "~"; blank pieces are skipped.
     */
    public void readSolved(String solved) {
        if (solved == null) return;
        String[] pending_solveds = solved.split("~");
        for (String ps : pending_solveds) {
            if (ps.trim().length() > 0) {
                FillWordGrid.SolvedLine sl = new FillWordGrid.SolvedLine();
                sl.loadData(ps);
                mSolved.add(sl);
            }
        }
    }

    /**
     * Restores lines from toStringFSearch outputs split on the char 0xffff, unpacking each char
     * into x from the high byte and y from the low byte.
     */
    public void readSolvedFillword(String sl) {
        if (sl == null) return;
        String[] words = sl.split((char)0xffff + "");
        for (String s : words) {
            FillWordGrid.SolvedLine solver = new FillWordGrid.SolvedLine();
            for (int i = 0; i < s.length(); i++) {
                short cur = (short)s.charAt(i);
                int x = cur >> 8;
                int y = cur & 0xff;
                solver.solved.add(new Point(x, y));
            }
            mSolved.add(solver);
            solver.update();
        }
    }

    /**
     * Rebuilds each line from its two packed endpoints. The length is the x difference, or the y
     * difference when x is equal, and each step moves -1, 0 or 1 per axis: from (1,1) to (4,4) the
     * length is 3 with steps (1,1), giving the cells (1,1),(2,2),(3,3),(4,4).
     */
    public void readSolvedWordChar(String sl) {
        if (sl == null) return;
        try {
            String[] pending_solveds = sl.split((char) 0xffff + "");
            for (String ps : pending_solveds) {
                int sx, sy;

                short cur = (short) ps.charAt(0);
                sx = cur >> 8;
                sy = cur & 0xff;

                int ex, ey;
                cur = (short) ps.charAt(1);
                ex = cur >> 8;
                ey = cur & 0xff;

                int wordlentgh;
                if (sx != ex) wordlentgh = Math.abs(sx - ex);
                else wordlentgh = Math.abs(sy - ey);
                int incx = (sx == ex) ? 0 : (sx < ex) ? 1 : -1 ;
                int incy = (sy == ey) ? 0 : (sy < ey) ? 1 : -1 ;

                FillWordGrid.SolvedLine solver = new FillWordGrid.SolvedLine();
                for (int i = 0; i <= wordlentgh; i++) {
                    solver.solved.add(new Point(sx, sy));
                    sx += incx;
                    sy += incy;
                }
                mSolved.add(solver);
                solver.update();
            }
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }

    public void removeSolver(SolvedLine solvedLine) {
        if (mSolved.contains(solvedLine)) mSolved.remove(solvedLine);
    }

    /**
     * Recomputes the found-word map from scratch with a case-sensitive exact match of each line's
     * word against mWordsPrepared; unlike isCorrect, it does not reject a word that two lines
     * spell.
     */
    public void updateSolvedWords() {
        mSolvedWords.clear();
        for (FillWordGrid.SolvedLine s : mSolved.toArray(new FillWordGrid.SolvedLine[0])) {
            if (mWordsPrepared.contains(s._word) && (!mSolvedWords.containsKey(s._word)))
                mSolvedWords.put(s._word, true);
        }
    }
}
