package com.obnevo.puzzlefeedblind;

/**
 * Key rows of the on-screen keyboards that KeyboardView builds. rows_X holds each row's key codes:
 * letters and digits are the characters they type, codes below ' ' are KeyboardView's BTN_*
 * function keys. dim_X has the same shape and gives each key's relative width; KeyboardView
 * scales every row on its own to the full width. shift_X is each row's indent in key widths, as on
 * a physical keyboard. A key must not repeat in the same column of the next row, since
 * KeyboardView joins such keys into one double-height key.
 */
public class KeyboardLayout {
    private static final char BS = KeyboardView.BTN_BACKSPACE;
    private static final char SET = KeyboardView.BTN_SETTINGS;
    private static final char UNDO = KeyboardView.BTN_UNDO;
    private static final char REDO = KeyboardView.BTN_REDO;
    private static final char INVERT = KeyboardView.BTN_SUDOKU_INVERT;
    private static final char MODE = KeyboardView.BTN_SUDOKU_MODE;
    private static final char HELP = KeyboardView.BTN_HELP;
    private static final char RESET = KeyboardView.BTN_RESET;
    private static final char MIC = KeyboardView.BTN_MICROPHONE;
    private static final char FILL = KeyboardView.BTN_JAPAN_FILL;
    private static final char CROSS = KeyboardView.BTN_JAPAN_CROSS;
    private static final char ERASE = KeyboardView.BTN_JAPAN_ERASE;
    private static final char SWITCH = KeyboardView.BTN_JAPAN_SWITCH;
    private static final char SHIP = KeyboardView.BTN_BATTLESHIPS_SHIP;
    private static final char WATER = KeyboardView.BTN_BATTLESHIPS_WATER;
    private static final char SHIP_ERASE = KeyboardView.BTN_BATTLESHIPS_ERASE;
    private static final char SHIP_SWITCH = KeyboardView.BTN_BATTLESHIPS_SWITCH;

    private static char[] r(String keys, char... functionKeys) {
        char[] row = new char[keys.length() + functionKeys.length];
        keys.getChars(0, keys.length(), row, 0);
        System.arraycopy(functionKeys, 0, row, keys.length(), functionKeys.length);
        return row;
    }

    /** count keys of width 1, then keys of the given widths. */
    private static float[] d(int count, float... widths) {
        float[] row = new float[count + widths.length];
        java.util.Arrays.fill(row, 0, count, 1f);
        System.arraycopy(widths, 0, row, count, widths.length);
        return row;
    }

    // Rows shared by the text layouts
    private static final char[] DIGITS = r("1234567890");
    private static final float[] DIGITS_DIM = d(10);
    private static final char[] TEXT_FN = r("", SET, MIC, HELP, RESET);
    private static final float[] TEXT_FN_DIM = d(4);

    private static final char[] EN1 = r("QWERTYUIOP"), EN2 = r("ASDFGHJKL"), EN3 = r("ZXCVBNM", BS);
    private static final char[] RU1 = r("ЙЦУКЕНГШЩЗХЪ"), RU2 = r("ФЫВАПРОЛДЖЭ"), RU3 = r("ЯЧСМИТЬБЮЁ", BS);
    private static final char[] ABC1 = r("АБВГДЕЁЖЗИЙ"), ABC2 = r("КЛМНОПРСТУФ"), ABC3 = r("ХЦЧШЩЪЫЬЭЮЯ"),
            ABC_FN = r("", SET, MIC, HELP, RESET, BS);

    // English QWERTY (also used for pt)
    public static char[][] rows_en = {EN1, EN2, EN3, TEXT_FN};
    public static float[][] dim_en = {d(10), d(9), d(7, 3), TEXT_FN_DIM};
    public static float[] shift_en = {0, .5f, 1.5f, 0};

    // Russian ЙЦУКЕН
    public static char[][] rows_ru = {RU1, RU2, RU3, TEXT_FN};
    public static float[][] dim_ru = {d(12), d(11), d(10, 2), TEXT_FN_DIM};
    public static float[] shift_ru = {0, .5f, 1f, 0};

    // Russian in alphabetical order
    public static char[][] rows_ru_abc = {ABC1, ABC2, ABC3, ABC_FN};
    public static float[][] dim_ru_abc = {d(11), d(11), d(11), d(0, 2, 2, 2, 2, 3)};
    public static float[] shift_ru_abc = {0, 0, 0, 0};

    // French AZERTY (crossword letters carry no accents)
    public static char[][] rows_fr = {r("AZERTYUIOP"), r("QSDFGHJKLM"), r("WXCVBN", BS), TEXT_FN};
    public static float[][] dim_fr = {d(10), d(10), d(6, 2), TEXT_FN_DIM};
    public static float[] shift_fr = {0, .5f, 1.5f, 0};

    // German QWERTZ
    public static char[][] rows_de = {r("QWERTZUIOPÜ"), r("ASDFGHJKLÖÄ"), r("YXCVBNM", BS), TEXT_FN};
    public static float[][] dim_de = {d(11), d(11), d(7, 2), TEXT_FN_DIM};
    public static float[] shift_de = {0, .5f, 1.5f, 0};

    // Spanish QWERTY with Ñ (text and full keyboard)
    public static char[][] rows_es = {EN1, r("ASDFGHJKLÑ"), EN3, TEXT_FN};
    public static float[][] dim_es = {d(10), d(10), d(7, 3), TEXT_FN_DIM};
    public static float[] shift_es = {0, .5f, 1.5f, 0};

    // Full keyboards: a digit row above the text layout
    public static char[][] full_rows_en = {DIGITS, EN1, EN2, EN3, TEXT_FN};
    public static float[][] full_dim_en = {DIGITS_DIM, d(10), d(9), d(7, 3), TEXT_FN_DIM};
    public static float[] full_shift_en = {0, 0, .5f, 1.5f, 0};

    public static char[][] full_rows_ru = {DIGITS, RU1, RU2, RU3, TEXT_FN};
    public static float[][] full_dim_ru = {DIGITS_DIM, d(12), d(11), d(10, 2), TEXT_FN_DIM};
    public static float[] full_shift_ru = {0, 0, .5f, 1f, 0};

    public static char[][] full_rows_ru_abc = {DIGITS, ABC1, ABC2, ABC3, ABC_FN};
    public static float[][] full_dim_ru_abc = {DIGITS_DIM, d(11), d(11), d(11), d(0, 2, 2, 2, 2, 3)};
    public static float[] full_shift_ru_abc = {0, 0, 0, 0, 0};

    // Numbers (number answers; Answer disables the operator keys)
    public static char[][] rows_num = {DIGITS, r("+-*/?", BS), r("", SET, HELP, RESET)};
    public static float[][] dim_num = {DIGITS_DIM, d(5, 2), d(3)};
    public static float[] shift_num = {0, 0, 0};

    // Sudoku, Kakuro, Unequal, SudokuChain; with accessibility a phone-style digit pad with large
    // keys and no candidate mode keys
    public static char[][] rows_sudoku = {r("123", BS), r("456", UNDO), r("789", REDO), r("", HELP, RESET, SET)};
    public static float[][] dim_sudoku = {d(4), d(4), d(4), d(3)};
    public static float[] shift_sudoku = {0, 0, 0, 0};

    public static char[][] rows_sudoku_norm = {r("123456789"), r("", BS, MODE, INVERT, UNDO, REDO, HELP, RESET, SET)};
    public static float[][] dim_sudoku_norm = {d(9), d(8)};
    public static float[] shift_sudoku_norm = {0, 0};

    // Nonogram: fill, cross, erase, touch/keyboard switch (colour nonograms replace fill with
    // colour keys)
    public static char[][] rows_jap = {r("", FILL, CROSS, ERASE, SWITCH, UNDO, REDO, HELP, RESET, SET)};
    public static float[][] dim_jap = {d(9)};
    public static float[] shift_jap = {0};

    // Bridges and Hitori: play is by touch, the keys are history and tools
    public static char[][] rows_briges = {r("", UNDO, REDO, HELP, RESET, SET)};
    public static float[][] dim_briges = {d(5)};
    public static float[] shift_briges = {0};

    // Battleships: ship, water, erase, touch/keyboard switch
    public static char[][] rows_bts = {r("", SHIP, WATER, SHIP_ERASE, SHIP_SWITCH, UNDO, REDO, HELP, RESET, SET)};
    public static float[][] dim_bts = {d(9)};
    public static float[] shift_bts = {0};

    // Fill-a-pix: same keys as the nonogram
    public static char[][] rows_fap = rows_jap;
    public static float[][] dim_fap = dim_jap;
    public static float[] shift_fap = shift_jap;
}
