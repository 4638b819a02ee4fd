/*
 * Builds and drives the on-screen puzzle keyboard drawn through the app's GL wrapper. It fills the
 * button list from layout tables picked by keyboard type and language, and it slides the panel in
 * and out. Touch and accessibility events are mapped to keys and passed to the parent screen's
 * keyEnter. initControls picks the rows, dims and shifts tables and empties the button list.
 * relayout then builds the buttons from those tables and places them, and step animates the
 * panel's y. Requests to disable or select keys that come before the buttons exist are queued and
 * applied when the buttons are created. All of this shared state is guarded by _sync.
 */
package com.obnevo.puzzlefeedblind;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.obnevo.puzzlefeedblind.activity.DialogHelper;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.util.Tools;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KeyboardView extends ScreenObject {

    /**
     * Chooses which layout tables initControls loads, and mCurrentType keeps the last one applied.
     */
    public enum KeyboardType {
        none,
        text,
        full,
        ru,
        en,
        sudoku,
        japan,
        numbers,
        briges,
        battleship,
        fillapix;

    }

    /**
     * Lock shared by initControls, relayout, step, draw and onTouchEvent, so rows, dims and the
     * button list are never read while another thread replaces them.
     */
    public final Object _sync = new Object();

    // IMAGES
    public int[] mTextureIV = new int[4];
    /**
     * Icon descriptors from Game.keyboardIcon; relayout reads element 2 as the icon width and the
     * negated element 3 as its height to keep the aspect ratio.
     */
    public int[] _cursor = Game.keyboardIcon(0);
    public int[] _back = Game.keyboardIcon(1);
    public int[] _bulb = Game.keyboardIcon(2);
    public int[] _close = Game.keyboardIcon(3);
    public int[] _invert = Game.keyboardIcon(4);
    public int[] _jap_cross = Game.keyboardIcon(5);
    public int[] _jap_empty = Game.keyboardIcon(6);
    public int[] _jap_fill = Game.keyboardIcon(7);
    public int[] _jap_switch = Game.keyboardIcon(8);
    public int[] _redo = Game.keyboardIcon(9);
    public int[] _undo = Game.keyboardIcon(10);
    public int[] _reset = Game.keyboardIcon(11);
    public int[] _type_1 = Game.keyboardIcon(12);
    public int[] _type_2 = Game.keyboardIcon(13);
    public int[] _ship_auto = Game.keyboardIcon(14);
    public int[] _ship = Game.keyboardIcon(15);
    public int[] _wave = Game.keyboardIcon(16);
    public int[] _mic = Game.keyboardIcon(17);
    public int[] _settings_icon = Game.keyboardIcon(18);
    public int[] _hint = Game.keyboardIcon(19);

    public PageScreen _parent;

    /**
     * Target y of the slide animation: _maxY when showing, the screen height when hiding.
     */
    private float _goToY;
    /**
     * Top of the fully shown keyboard, the screen height minus the keyboard height computed in
     * relayout.
     */
    private float _maxY;
    private boolean _doMove;
    public String _tipText = "";
    private  float _tipHeight;
    /**
     * Forces initControls to rebuild even when the type and language match the current ones.
     */
    private boolean _reInit;
    private PageObject _po;

    private String _hints;
    public PointF mHintsPos = new PointF();

    // Toptip moving
    private long _tipTime;
    private long _stopTipTime;
    private float _startTipPos;
    private float _tipOnClickX;
    private float _tipMX = -100000000;

    private final float _scale;
    private float _strokeH;

    private boolean _noTipMove;

    public final static int BTN_BACKSPACE = 1;
    public final static int BTN_SETTINGS = 2;
    public final static int BTN_UNDO = 3;
    public final static int BTN_REDO = 4;
    public final static int BTN_SUDOKU_INVERT = 5;
    public final static int BTN_SUDOKU_MODE = 6;
    public final static int BTN_HELP = 7;
    public final static int BTN_RESET = 8;
    public final static int BTN_JAPAN_FILL = 9;
    public final static int BTN_JAPAN_CROSS = 10;
    public final static int BTN_JAPAN_ERASE = 11;
    public final static int BTN_JAPAN_SWITCH = 12;
    public final static int BTN_BATTLESHIPS_SHIP = 13;
    public final static int BTN_BATTLESHIPS_WATER = 14;
    public final static int BTN_BATTLESHIPS_ERASE = 15;
    public final static int BTN_BATTLESHIPS_SWITCH = 16;
    public final static int BTN_MICROPHONE = 17;


    /**
     * Modifier bits passed with every key to keyEnter; bit 1 is flipped by the sudoku mode key and
     * by setFlags and removeFlags.
     */
    private int _mask = 1;
    /**
     * One key. The x/y/w/h cell is used for hit testing, while the bx/by/bw/bh body is inset by
     * the spacing and used for drawing and accessibility bounds. The char and icon boxes are
     * centred inside the body.
     */
    public class KButton {
        public char c;
        public String s;
        private String top_text;

        public boolean enabled = true;
        public boolean selected;
        public int row;
        // Buttons
        public float x;
        public float y;
        public float w;
        public float h;
        // button body
        public float bx;
        public float by;
        public float bw;
        public float bh;
        // char
        public float cx;
        public float cy;
        public float cw;
        public float ch;
        //icon
        public int[] icon;

        public float ix;
        public float iy;
        public float iw;
        public float ih;

        /**
         * Codes below the space character are command keys and get a matching icon. A code
         * strictly between the two range characters also gets the fill icon, and any other code
         * keeps a null icon and is drawn as text.
         */
        public KButton(char _c) {
            c = _c;
            s = c + "";
            //     Find icons for button
            if (c == BTN_BACKSPACE)         icon = _back;
            else if (c == BTN_SETTINGS)     icon = _settings_icon;
            else if (c == BTN_UNDO)         icon = _undo;
            else if (c == BTN_REDO)         icon = _redo;
            else if (c == BTN_SUDOKU_INVERT) icon = _invert;
            else if (c == BTN_SUDOKU_MODE)    icon = _type_1;
            else if (c == BTN_HELP)         icon = _hint;
            else if (c == BTN_RESET)        icon = _reset;
            else if (c == BTN_JAPAN_SWITCH)         icon = _jap_switch;
            else if (c == BTN_JAPAN_FILL || (c > '\u1388' && c < '\u139c'))   icon = _jap_fill;
            else if (c == BTN_JAPAN_CROSS)  icon = _jap_cross;
            else if (c == BTN_JAPAN_ERASE)  icon = _jap_empty;
            else if (c == BTN_BATTLESHIPS_SWITCH) icon = _ship_auto;
            else if (c == BTN_BATTLESHIPS_SHIP)   icon = _ship;
            else if (c == BTN_BATTLESHIPS_WATER)  icon = _wave;
            else if (c == BTN_BATTLESHIPS_ERASE)  icon = _jap_empty;
            else if (c == BTN_MICROPHONE)   icon = _mic;
        }

        public void setKeyTopText(String text) {
            top_text = text;
        }

        public void setEnabled(boolean value) {
            enabled = value;
        }

        /**
         * Printable codes above the space character are announced as their lower-case letter.
         * Command codes map to localised names, and any other code gives an empty string.
         */
        public String getContentName() {
            if (c > ' ') {
                return (c + "").toLowerCase();
            }
            Resources resources = _parent.mActivity.getResources();
            switch (c) {
                case BTN_BACKSPACE:
                    return resources.getString(R.string.keyboard_name_backspace);
                case BTN_SETTINGS:
                    return resources.getString(R.string.keyboard_name_hide);
                case BTN_UNDO:
                    return resources.getString(R.string.keyboard_name_undo);
                case BTN_REDO:
                    return resources.getString(R.string.keyboard_name_redo);
                case BTN_SUDOKU_INVERT:
                    return resources.getString(R.string.keyboard_name_sudoku_invert);
                case BTN_SUDOKU_MODE:
                    return resources.getString(R.string.keyboard_name_sudoku_mode);
                case BTN_HELP:
                    return resources.getString(R.string.keyboard_name_hint);
                case BTN_RESET:
                    return resources.getString(R.string.keyboard_name_reset);
                case BTN_JAPAN_FILL:
                    return resources.getString(R.string.keyboard_name_fill);
                case BTN_JAPAN_CROSS:
                    return resources.getString(R.string.keyboard_name_cross);
                case BTN_JAPAN_ERASE:
                    return resources.getString(R.string.keyboard_name_erase);
                case BTN_JAPAN_SWITCH:
                    return resources.getString(R.string.keyboard_name_switch);
                case BTN_BATTLESHIPS_SHIP:
                    return resources.getString(R.string.keyboard_name_battleship_ship);
                case BTN_BATTLESHIPS_WATER:
                    return resources.getString(R.string.keyboard_name_battleship_water);
                case BTN_BATTLESHIPS_ERASE:
                    return resources.getString(R.string.keyboard_name_battleship_erase);
                case BTN_BATTLESHIPS_SWITCH:
                    return resources.getString(R.string.keyboard_name_battleship_switch);
                case BTN_MICROPHONE:
                    return resources.getString(R.string.keyboard_name_microphone);
                default:
                    return "";
            }
        }
    }

    public List<KButton> _buttons;
    public List<Character> _disabledButtons;
    public List<Character> _selectedButtons;
    public KeyboardType mCurrentType = KeyboardType.none;

    public char[][] rows;
    public float[][] dims;
    public float[] shifts;
    public float b_space = 8;

    private String mCurrentLanguage;
    private ArrayList<ElementColor> _colors;

    private long last_key_speech;


    /**
     * The scale and the synchronized lists are set before initControls, which reads them. The
     * keyboard starts hidden with the text layout loaded.
     */
    public KeyboardView(PageScreen parent) {
        _parent = parent;
        _scale = AngleSurfaceView.rScaleInch;

        _buttons = Collections.synchronizedList(new ArrayList<>());
        _disabledButtons = Collections.synchronizedList(new ArrayList<>());
        _selectedButtons = Collections.synchronizedList(new ArrayList<>());

        this.setVisible(false);
        initControls(KeyboardType.text, null);
    }

    /**
     * Setting the type to none stops show from taking its same-type shortcut, so initControls
     * reloads the layout. relayout(true) then snaps the keyboard straight to _maxY without the
     * slide.
     */
    public void rebuild() {
        _reInit = true;
        KeyboardType temp = mCurrentType;
        mCurrentType = KeyboardType.none;
        show(true, temp, _po);
        relayout(true);
    }

    /**
     * Returns the first button whose cell contains the point, edges included; the point must be in
     * the same absolute coordinates as the button fields.
     */
    private KButton findButton(float x, float y) {
        for (KButton b : _buttons) {
            if (b.x <= x && b.x + b.w >= x && b.y <= y && b.y + b.h >= y )
                return b;
        }
        return null;
    }

    /**
     * Select buttons for draw
     */
    public void setCharsSelected(char[] chars){
        // Clearing first means a call replaces the previous selection rather than adding to it.
        for (KButton key : _buttons) {
            key.selected = false;
        }
        // With no buttons yet, the codes are queued and only applied when relayout creates the
        // buttons. Repeated calls before that add to the queue.
        if (_buttons.size() == 0 && chars != null) {
            for (char value : chars) {
                _selectedButtons.add(value);
            }
            return;
        }


        if (chars == null){
            doDraw = true;
            return;
        }

        // When every code is zero nothing is marked, so an all-zero array clears the selection
        // just as null does.
        int count = 0;
        for (char value : chars) {
            if (value > 0) {
                count++;
            }
        }

        if (count > 0) {
            for (KButton key : _buttons) {
                for (char value : chars) {
                    if (key.c == value) {
                        key.selected = true;
                        break;
                    }
                }
            }
        }
        doDraw = true;
    }

    /**
     * Compared by reference, so passing the same list object again does not trigger a rebuild even
     * if its contents changed.
     */
    public void setColors(ArrayList<ElementColor> colors) {
        if (_colors != colors) {
            _reInit = true;
            _colors = colors;
        }
    }

    /**
     * Enable or disable all keys with indicated code
     */
    public void setEnabledButton(char code, boolean enabled){
        // With no buttons yet, only disables are remembered; an enable request is dropped because
        // new buttons start enabled.
        if (_buttons.size() == 0) {
            if (!enabled)
                _disabledButtons.add(code);
            return;
        }
        for (KButton key : _buttons) {
            if (key.c == code) {
                key.setEnabled(enabled);
            }
        }
    }

    public void setTooltipText(String text) {
        // Skips the update when both old and new text are blank, or when they match ignoring case.
        if (!(Game.isNullOrWhitespace(_tipText) && Game.isNullOrWhitespace(text)) &&
                (_tipText == null || !_tipText.equalsIgnoreCase(text))) {
            if (text != null) {
                // Replaces the en dash with a plain hyphen before the text is measured and drawn.
                text = text.replace('\u2013','-');
            }
            _tipText = text;
            // Snaps to the new height only when the keyboard already rests at _maxY. A slide in
            // progress keeps its target and picks up the new height when it finishes.
            relayout(y == _maxY);
            _noTipMove = false;
            doDraw = true;
        }
    }

    public void setKeyTopText(char key, String text) {
        for (KButton k : _buttons) {
            if (k.c == key) {
                k.setKeyTopText(text);
            }
        }
    }

    public void resetKeyTopTexts() {
        for (KButton k : _buttons) {
            k.setKeyTopText(null);
        }
    }

    /**
     * Setting bit 1 also clears enterKeyboardFirst and removeFlags sets it again, so these two
     * calls keep the flag opposite to that bit.
     */
    public void setFlags(int flags) {
        _mask |= flags;
        if ((flags & 1) != 0) {
            enterKeyboardFirst = false;
            setModeIcon();
        }
    }

    public void removeFlags(int flags) {
        _mask &= ~flags;
        if ((flags & 1) != 0) {
            enterKeyboardFirst = true;
            setModeIcon();
        }
    }


    public int getMask() {
        return _mask;
    }

    public void setMask(int mask) {
        _mask = mask;
    }

    /**
     * Loads the rows, dims and shifts tables for the type and clears the buttons so relayout
     * recreates them. It returns early when type and language are unchanged and no rebuild is
     * forced. checkEnabled runs before that check, so help and reset state is refreshed either
     * way.
     */
    private void initControls(KeyboardType keyboardType, PageObject po) {
        synchronized (_sync) {
            checkEnabled(po);
            _po = po;

            // find current language
            String language = Game.lang;
            // A page object's own language overrides the global one for choosing the layout.
            if (po != null) language = po.Element.language;
            if (mCurrentType == keyboardType && !_reInit && language.equalsIgnoreCase(mCurrentLanguage)) return;

            mCurrentLanguage = language;
            mCurrentType = keyboardType;

            // The tooltip only survives on the text keyboard; every other type starts with an
            // empty tip.
            if (keyboardType != KeyboardType.text) {
                _tipText = "";
            }
            // For the full type, a language with no case here leaves the previously loaded tables
            // in place.
            if (keyboardType == KeyboardType.full) {
                switch (language) {
                    case "ru":
                        if (Settings.KEYBOARD_ORDER == 0) {
                            rows = KeyboardLayout.full_rows_ru;
                            dims = KeyboardLayout.full_dim_ru;
                            shifts = KeyboardLayout.full_shift_ru;
                        } else {
                            rows = KeyboardLayout.full_rows_ru_abc;
                            dims = KeyboardLayout.full_dim_ru_abc;
                            shifts = KeyboardLayout.full_shift_ru_abc;
                        }
                        break;
                    case "en":
                        rows = KeyboardLayout.full_rows_en;
                        dims = KeyboardLayout.full_dim_en;
                        shifts = KeyboardLayout.full_shift_en;
                        break;
                    case "es":
                        rows = KeyboardLayout.rows_es;
                        dims = KeyboardLayout.dim_es;
                        shifts = KeyboardLayout.shift_es;
                        break;
                    case "pt":
                        rows = KeyboardLayout.rows_en;
                        dims = KeyboardLayout.dim_en;
                        shifts = KeyboardLayout.shift_en;
                        break;
                    default:
                        break;
                }
            }

            // Portuguese reuses the English tables here and in the full layout, and the two
            // Russian table sets are chosen by Settings.KEYBOARD_ORDER.
            if (keyboardType == KeyboardType.text) {
                switch (language) {
                    case "ru":
                        if (Settings.KEYBOARD_ORDER == 0) {
                            rows = KeyboardLayout.rows_ru;
                            dims = KeyboardLayout.dim_ru;
                            shifts = KeyboardLayout.shift_ru;
                        } else {
                            rows = KeyboardLayout.rows_ru_abc;
                            dims = KeyboardLayout.dim_ru_abc;
                            shifts = KeyboardLayout.shift_ru_abc;
                        }
                        break;
                    case "en":
                        rows = KeyboardLayout.rows_en;
                        dims = KeyboardLayout.dim_en;
                        shifts = KeyboardLayout.shift_en;
                        break;
                    case "fr":
                        rows = KeyboardLayout.rows_fr;
                        dims = KeyboardLayout.dim_fr;
                        shifts = KeyboardLayout.shift_fr;
                        break;
                    case "de":
                        rows = KeyboardLayout.rows_de;
                        dims = KeyboardLayout.dim_de;
                        shifts = KeyboardLayout.shift_de;
                        break;
                    case "es":
                        rows = KeyboardLayout.rows_es;
                        dims = KeyboardLayout.dim_es;
                        shifts = KeyboardLayout.shift_es;
                        break;
                    case "pt":
                        rows = KeyboardLayout.rows_en;
                        dims = KeyboardLayout.dim_en;
                        shifts = KeyboardLayout.shift_en;
                        break;
                    default:
                        break;
                }
            }

            else if (keyboardType == KeyboardType.en) {
                rows = KeyboardLayout.rows_en;
                dims = KeyboardLayout.dim_en;
                shifts = KeyboardLayout.shift_en;
            }
            else if (keyboardType == KeyboardType.ru) {
                rows = KeyboardLayout.rows_ru;
                dims = KeyboardLayout.dim_ru;
                shifts = KeyboardLayout.shift_ru;
            }
            else if (keyboardType == KeyboardType.numbers) {
                rows = KeyboardLayout.rows_num;
                dims = KeyboardLayout.dim_num;
                shifts = KeyboardLayout.shift_num;
            }


            else if (keyboardType == KeyboardType.sudoku) {
                // The sudoku tables differ depending on whether accessibility is enabled.
                if (Settings.isAccessibilityEnabled()) {
                    rows = KeyboardLayout.rows_sudoku;
                    dims = KeyboardLayout.dim_sudoku;
                    shifts = KeyboardLayout.shift_sudoku;
                }
                else {
                    rows = KeyboardLayout.rows_sudoku_norm;
                    dims = KeyboardLayout.dim_sudoku_norm;
                    shifts = KeyboardLayout.shift_sudoku_norm;
                }
            }
            else if (keyboardType == KeyboardType.japan) {
                rows   = KeyboardLayout.rows_jap;
                dims   = KeyboardLayout.dim_jap;
                shifts = KeyboardLayout.shift_jap;
                if(_colors != null && _colors.size() > 1) {
                    // The colour layouts keep rows_jap's tool keys; its fill key gives way to the
                    // colour keys 5001 and up.
                    char[] tools = Arrays.copyOfRange(KeyboardLayout.rows_jap[0], 1, KeyboardLayout.rows_jap[0].length);
                    // With exactly two colours the single colour takes the fill key's place in the
                    // first row, and rows_jap's dims and shifts are kept.
                    if (_colors.size() == 2) {
                        char[] one = KeyboardLayout.rows_jap[0].clone();
                        one[0] = 5001;
                        rows = new char[][]{
                                one,
                        };
                    } else if (_colors.size() > 2 && _colors.size() < 10) {
                        // For three to nine colours, colour i gets code 5000 + i for i from 1, so
                        // four colours give keys 5001, 5002 and 5003 above the tool row. Index 0
                        // of the colour list gets no key.
                        char[] first = new char[_colors.size() -  1];
                        float[] firstD = new float[_colors.size() -  1];
                        for(int i = 1; i < _colors.size(); i++) {
                            first[i - 1] = (char) (i + 5000);
                            firstD[i -  1] = 1;
                        }
                        rows   = new char[][]{
                                first,
                                tools,
                        };
                        dims = new float[][]{
                                firstD,
                                {1,1,1,1,1,1,1,1},
                        };
                        shifts = new float[] {
                                0,0
                        };
                    }
                    else if (_colors.size() >= 10) {
                        // From ten colours the first nine go in one row. The rest, starting at
                        // code 5010, go in a row above it; twelve colours give a top row of 5010
                        // and 5011. draw maps each code back with code minus 5000 and only tints
                        // codes below 5020.
                        char[] first = new char[9];
                        float[] firstD = new float[9];
                        for(int i = 1; i < 10; i++) {
                            first[i - 1] = (char) (i + 5000);
                            firstD[i - 1] = 1;
                        }


                        char[] second = new char[_colors.size() - 10];
                        float[] secondD = new float[_colors.size() - 10];
                        for(int i = 0; i < second.length; i++) {
                            second[i] = (char) (i + 5010);
                            secondD[i] = 1;
                        }
                        rows   = new char[][]{
                                second,
                                first,
                                tools,
                        };
                        dims = new float[][]{
                                secondD,
                                firstD,
                                {1,1,1,1,1,1,1,1},
                        };
                        shifts = new float[] {
                                0,0,0
                        };
                    }
                }
            }
            else if (keyboardType == KeyboardType.briges) {
                rows = KeyboardLayout.rows_briges;
                dims = KeyboardLayout.dim_briges;
                shifts = KeyboardLayout.shift_briges;
            }
            else if (keyboardType == KeyboardType.battleship) {
                rows = KeyboardLayout.rows_bts;
                dims = KeyboardLayout.dim_bts;
                shifts = KeyboardLayout.shift_bts;
            }
            else if (keyboardType == KeyboardType.fillapix) {
                rows = KeyboardLayout.rows_fap;
                dims = KeyboardLayout.dim_fap;
                shifts = KeyboardLayout.shift_fap;
            }


            // Count symbols
            int count = 0;
            for (int i = 0; i < rows.length; i++) {
                count += rows[i].length;
            }

            // Set all symbols in line
            allChars = "";
            // Flattens all keys into one string; codes below the newline character are written as
            // a dot, and every other code is appended as is.
            for (int i = 0; i < rows.length; i++) {
                for (int j = 0; j < rows[i].length; j++) {
                    if (rows[i][j] < '\n')
                        allChars += ".";
                    else
                        allChars += rows[i][j];
                }
            }
            // An empty list is what tells relayout to create new buttons for the tables just
            // loaded.
            if (_buttons != null) _buttons.clear();

            if (po != null) {
                // The list is empty at this point, so a disable goes into the pending queue that
                // relayout applies.
                setEnabledButton((char) BTN_HELP, po.hasHelp() && !Game.isChampionatMode() && !Game.isChallengeMode());
                setEnabledButton((char) BTN_RESET, po.hasReset());
            }
        }
    }

    public boolean enterKeyboardFirst = true;

    public void show(boolean animate, PageObject po) {
        show(animate, KeyboardType.text, po);
    }

    public void checkEnabled(PageObject po) {
        if (po != null) {
            setEnabledButton((char) BTN_HELP, po.hasHelp() && !Game.isChampionatMode() && !Game.isChallengeMode());
            setEnabledButton((char) BTN_RESET, po.hasReset());
        }
    }

    /**
     * Animate true shows the keyboard and false hides it. Hiding an already hidden keyboard only
     * requests a redraw.
     */
    public void show(boolean animate, KeyboardType keyboardType, PageObject po) {
        doDraw = true;
        if (!animate && !isVisible()) return;

        // Already showing the same type: only the help and reset keys are refreshed, and no reload
        // or new slide happens.
        if (animate && isVisible() && getHeight() > 0 && keyboardType == mCurrentType) {
            if (po != null && po.hasHelp() != isKeyEnabled((char) BTN_HELP)) {
                setEnabledButton((char) BTN_HELP, po.hasHelp() && !Game.isOnlineMode());
            }
            if (po != null && po.hasReset() != isKeyEnabled((char) BTN_RESET)) {
                setEnabledButton((char) BTN_RESET, po.hasReset());
            }
            return;
        }

        // Showing starts at the screen bottom and slides to _maxY, which relayout(false) works out
        // first. Hiding slides to the screen height, and step hides the view when it gets there.
        if (animate) {
            initControls(keyboardType, po);
            y = _parent.ScreenHeight;
            setVisible(true);
            relayout(false);
            moveTo(_maxY);
        } else {
            moveTo(_parent.ScreenHeight);
        }
    }

    /**
     * Before the buttons exist, only the pending disable queue is checked. Otherwise the first
     * button with the code decides, and an unknown code counts as enabled.
     */
    private boolean isKeyEnabled(char code){
        if (_buttons.size() == 0)
            for (char c: _disabledButtons) {
                if (code == c)
                    return false;
            }
        for (KButton key : _buttons) {
            if (key.c == code)
                return key.enabled;
        }
        return true;
    }

    public void hide() {
    }

    /**
     * The start time is recorded because step measures the distance moved from the time elapsed
     * since this call.
     */
    private void moveTo(float newY) {
        _goToY = newY;
        _moveStart = System.currentTimeMillis();
        _doMove = true;
        doDraw = true;
    }

    private long _moveStart;

    @Override
    public void step(float timeDelta) {
        synchronized (_sync) {
            if (_doMove) {
                // The step size grows with the time since moveTo, half a pixel per millisecond
                // elapsed, so 40 ms in moves 20 px and 100 ms in moves 50 px, clamped at the
                // target.
                float mst = (System.currentTimeMillis() - _moveStart) / 2f;
                if (_goToY - y >= 0)
                    if (y + mst > _goToY)
                        y = _goToY;
                    else
                        y += mst;
                if (_goToY - y < 0)
                    if (y - mst < _goToY)
                        y = _goToY;
                    else
                        y -= mst;
                // On arrival a keyboard at or below the screen bottom is hidden. Otherwise
                // relayout(true) snaps it to the current _maxY in case the height changed during
                // the slide.
                if (y == _goToY) {
                    _doMove = false;
                    if (y >= _parent.ScreenHeight) {
                        setVisible(false);
                    } else {
                        relayout();
                    }
                }
                // Buttons are repositioned every frame so they move with y, and the parent is told
                // the new visible height.
                relayout(false);
                _parent.keyboardSizeChanged(getVisibleHeight());
                doDraw = true;
            }
        }
        super.step(timeDelta);
    }

    public void relayout() {
       relayout(true);
    }

    /**
     * Sizes and places every key from rows and dims. animateResize true cancels any slide and puts
     * the keyboard at _maxY right away, while false keeps the current y.
     */
    private void relayout(boolean animateResize) {
        synchronized (_sync) {
            // Get key count
            int kc = 0;
            for (float f: dims[0])
                kc += f;

            // At least three rows are assumed for key height, so short layouts do not get very
            // tall keys.
            float row_count = rows.length > 2 ? rows.length : 3;

            // Key height is the surface height divided by 4 and by that row count, times the size
            // setting; a height of 1600 with 4 rows and size 1 gives 100 px per row.
            float kh = AngleSurfaceView.roHeight / 2f / row_count / 2f * Settings.KEYBOARD_SIZE;
            Resources r = _parent.mActivity.getResources();
            // Spacing between keys is smaller when the first row has more than eight keys.
            float px = r.getDimension(rows[0].length > 8 ? R.dimen.spacing_small:R.dimen.spacing_medium);


            // Rounded to the nearest whole pixel and never below 1.
            _strokeH = (int) (3f * _scale + 0.5f);
            if (_strokeH < 1) _strokeH = 1;

            // Get tip height
            //
            _tipHeight = 0;
            // The tip height is measured by laying out the HTML tip text with the same font and
            // width that draw uses, plus 10 percent.
            if (!Game.isNullOrWhitespace(_tipText)) {
                _tipHeight = Tools.getAttributeDimension(R.attr.hintFontSize, _parent.mActivity);
                Spanned spanned = Html.fromHtml(_tipText);
                TextPaint p = G.getTextPaint(_tipHeight * 0.8f);
                StaticLayout stlt = new StaticLayout(spanned.subSequence(0, spanned.length()), p, (int)(getWidth() - _tipHeight / 2), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
                _tipHeight = stlt.getHeight() * 1.1f;
            }
            // Set Y axes
            //
            float m_h = (int) (rows.length * kh + px + _tipHeight + _strokeH);

            float l_w = _parent.ScreenWidth;
            _maxY = _parent.ScreenHeight - m_h;
            if (animateResize) {
                _doMove = false;
                y = _maxY;
                _parent.keyboardSizeChanged(getVisibleHeight());
            }
            setBounds(0, y, l_w, m_h);

            // Create buttons

            if (_buttons.size() == 0) {
                for (int i = 0; i < rows.length; i++) {
                    for (int j = 0; j < rows[i].length; j++) {
                        KButton b = new KButton(rows[i][j]);
                        b.row = i;
                        _buttons.add(b);
                        if (_disabledButtons.contains(b.c)) {
                            b.enabled = false;
                        }
                        if (_selectedButtons.contains(b.c)){
                            b.selected = true;
                        }
                    }
                }
                _disabledButtons.clear();
                _selectedButtons.clear();
            }

            // Buttons were added row by row in table order, so a running index matches each button
            // to its rows[i][j] entry.
            int btn_index = 0;
            for (int i = 0; i < rows.length; i++) {
                float sum_x = 0;
                for (int j = 0; j < rows[i].length; j++) {
                    sum_x += dims[i][j];
                }
                // Widths are shares of the free width; a 1080 px screen with 8 px spacing and a
                // row whose dims add to 10 gives 107.2 px per unit, so a 1.5 key is 160.8 px wide.
                float scale = (l_w - px) / sum_x;

                float dx = 0;

                for (int j = 0; j < rows[i].length; j++) {
                    KButton b = _buttons.get(btn_index++);
                    b.x = dx + x;
                    // Key tops sit below the tip area and the stroke strip.
                    b.y = kh * i + y + _tipHeight + _strokeH;

                    // Find if this is the lower part of a vertical button
                    if (i > 0 && j < rows[i - 1].length && rows[i][j] == rows[i - 1][j]) {
                        // A key with the same code as the key directly above it is the lower half
                        // of a tall key. It is moved off screen and disabled so that only the
                        // upper half, made two rows high below, is hit and drawn.
                        b.y = 10000f;
                        b.enabled = false;
                    }

                    // this is upper
                    if (i < rows.length - 1 && j < rows[i + 1].length && rows[i][j] == rows[i + 1][j]) {
                        b.w = dims[i][j] * scale;
                        b.h = kh * 2;
                    } else {
                        b.w = dims[i][j] * scale;
                        b.h = kh;
                    }

                    // The body is inset by the spacing on the left and top and shrunk by it,
                    // leaving a gap of that size between neighbouring keys.
                    b.bx = b.x + px;
                    b.by = b.y + px;
                    b.bw = b.w - px;
                    b.bh = b.h - px;

                    dx += b.w;
                    float ch = Tools.getAttributeDimension(R.attr.hintFontSize, _parent.mActivity);
                    b.ch = ch;
                    b.cw = ch;
                    b.cx = b.bx + b.bw / 2 - ch / 2;
                    b.cy = b.by + b.bh / 2 - ch / 2;

                    if (b.icon != null) {
                        // The icon height is set to the text size and its width follows the aspect
                        // ratio. If that is wider than 80 percent of the body, the width is capped
                        // and the height rescaled: a 64 by 32 icon with a 40 px text size would be
                        // 80 wide, so in a 90 px body it becomes 72 by 36.
                        int ibh = -b.icon[3];
                        int ibw = b.icon[2];
                        b.ih =  ch;
                        b.iw = b.ih / ibh * ibw;
                        if (b.iw > b.bw * .8f) {
                            b.iw = b.bw * .8f;
                            b.ih = b.iw / ibw * ibh;
                        }
                        b.ix = b.bx + b.bw / 2 - b.iw / 2;
                        b.iy = b.by + b.bh / 2 - b.ih / 2;
                        b.cy = b.by + b.bh / 2 - ch / 2;
                    }
                    // The hint key shows the stored hint count, or "$" when there are none, and
                    // its icon is nudged down by a tenth of its height.
                    if (b.c == BTN_HELP) {
                        _hints = "$";
                        int hints = Game.getHintsCount(_parent.mActivity);
                        if (hints > 0)
                            _hints = hints + "";
                        b.iy += b.ih * .1f;
                    }
                }
            }
            _doTipMove = false;
            _tipTime = System.currentTimeMillis();
            _stopTipTime = -1;
        }
    }

    public int getVisibleHeight() {
        // Distance from the keyboard top to the screen bottom, so it shrinks to 0 as the hide
        // slide ends.
        return (int) (_parent.ScreenHeight - y);
    }

    /**
     * Only codes above the space character are collected, in button order, so command keys are
     * left out.
     */
    public ArrayList<Character> getAlphabetChars(){
        ArrayList<Character> alphabet = new ArrayList<>();

        for (KButton b: _buttons)
            if (b.c > ' ') alphabet.add(b.c);
        return alphabet;
    }

    public String allChars;
    private boolean _doTipMove;

    public KButton mAccessibilitySelectedButton;

    /**
     * Virtual view ids are the key code plus 10000; disabled keys, including the hidden lower
     * halves of tall keys, are not reported.
     */
    public void accessibilityGetVisibleVirtualViews(List<Integer> virtualViewIds) {
        for (KButton button : _buttons) {
            if (virtualViewIds == null || button == null || !button.enabled) continue;
            virtualViewIds.add((int)button.c + 10000);
        }
    }

    private KButton keyByAccessibilityID(int key) {
        for (KButton button : _buttons) {
            if (button.c + 10000 == key) return button;
        }
        return null;
    }

    public void accessibilityonPopulateNodeForVirtualView(int virtualViewId, @NonNull AccessibilityNodeInfoCompat node) {
        KButton selected = keyByAccessibilityID(virtualViewId);
        if (selected != null && selected.enabled) {

            Rect bounds = new Rect((int)selected.bx, (int)selected.by, (int)(selected.bx + selected.bw), (int)(selected.by + selected.bh));
            node.setBoundsInParent(bounds);
            node.setContentDescription(selected.getContentName());
            node.setText(selected.getContentName());
            node.addAction(AccessibilityNodeInfoCompat.ACTION_SELECT);
        }
    }

    public void accessibilityonPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
        KButton selected = keyByAccessibilityID(virtualViewId);
        if (selected != null && selected.enabled) {
            String name = selected.getContentName();
            event.setContentDescription(name);
            event.getText().add(name);
        }
    }

    /**
     * Hit testing uses the key body, so touches on the gaps between keys find nothing and
     * Integer.MIN_VALUE is returned.
     */
    public int accessibilityGetVirtualViewAt(float x, float y) {
        for (KButton button : _buttons) {
            if (!button.enabled || x < button.bx || x > button.bx + button.bw || y < button.by || y > button.by + button.bh) continue;
            mAccessibilitySelectedButton = button;
            return button.c + 10000;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Replays a tap as a synthetic down and up pair through onTouchEvent. The keyboard's y is
     * subtracted because onTouchEvent adds it back to turn view coordinates into absolute ones.
     */
    public void accessibilityKeyboardClick(int virtualViewId) {
        KButton button = keyByAccessibilityID(virtualViewId);
        if (button != null && button.enabled) {
            MotionEvent down = MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, button.x + 1, button.y + 1 - this.y, 0);
            MotionEvent up = MotionEvent.obtain(100, 200, MotionEvent.ACTION_UP, button.x + 1, button.y + 1 - this.y, 0);
            onTouchEvent(down);
            onTouchEvent(up);
            down.recycle();
            up.recycle();
        }
    }

    private void showSettings() {
        DialogHelper.showSettingsDialog(_parent.mActivity,_parent._parent_feed.getExtendedSettingsLayoutId());
    }

    private void speechButton(KButton key) {
        // Announcements closer than 300 ms to the last one are dropped, which stops the release
        // from repeating what the press just said.
        if (System.currentTimeMillis() - last_key_speech < 300) return;

        if (key.c == BTN_BACKSPACE) {
            _parent.speech(_parent.mActivity.getResources().getString(R.string.delete), null);
        } else {
            _parent.speech(key.c + "", null);
        }
        last_key_speech = System.currentTimeMillis();
    }


    @Override
    public void draw(GL10 gl) {
        // The redraw request is cleared even when hidden, so a hidden keyboard does not keep
        // asking to be drawn.
        doDraw = false;
        if (!isVisible()) return;

        // Draw keyboard body
        synchronized (_sync) {
            G.bindTexture(Game.keyboardTexture, gl, GL10.GL_LINEAR);
             // Rects
            G.fillRect(gl, x, y, width, height, 0, Tools.getAttributeColorValue(R.attr.keyboardBackgroundColor, _parent.mActivity));
            // A thin strip in the title colour is drawn along the top edge only while a tip is
            // shown.
            if (_tipHeight > 0) {
                G.fillRect(gl, x, y, width, _strokeH,
                        0, Tools.getAttributeColorValue(R.attr.tittleBackgroundColor, _parent.mActivity));
            }

            // Vertical offset added to every key label, scaled from the stroke height.
            float text_y = _strokeH * 2.4f;

            for (KButton button : _buttons) {
                // The pressed key is skipped here and drawn in the last pass, so its enlarged
                // popup goes over the other keys and the tip.
                if (button == _pressedButton) continue;
                float alpha = 1;
                if (!button.enabled)
                    alpha = 0.2f;
                int tc;
                // Disabled wins over selected for the body colour, and disabled labels are drawn
                // at 20 percent alpha.
                int bc = button.selected?Tools.getAttributeColorValue(R.attr.colorSelectBackground, _parent.mActivity): Tools.getAttributeColorValue(R.attr.keyboardButtonColor, _parent.mActivity);
                if (!button.enabled)
                    bc = Tools.getAttributeColorValue(R.attr.keyboardDisabledButtonColor, _parent.mActivity);
                G.fillRect(gl, button.bx, button.by, button.bw, button.bh, AngleSurfaceView.rScaleX * 10, bc);
                tc = button.selected?Tools.getAttributeColorValue(R.attr.surfaceColor, _parent.mActivity, alpha):Tools.getAttributeColorValue(R.attr.keyboardTextColor, _parent.mActivity, alpha);
                if (button.icon != null) {
                    if (button.selected){
                        gl.setColor(Tools.getAttributeColorValue(R.attr.surfaceColor, _parent.mActivity));
                    }
                    else {
                        gl.setColor(Tools.getAttributeColorValue(R.attr.puzzleHeaderColor, _parent.mActivity));
                    }
                    // Colour keys replace the icon tint with their colour from the list, found at
                    // the code minus 5000.
                    if (_colors != null && button.c > 5000 && button.c < 5020){
                        ElementColor color = _colors.get((int)button.c - 5000);
                        gl.glColor4f(color.fr, color.fg, color.fb, alpha);
                    }
                    G.draw(gl, button.icon, button.ix, button.iy, button.iw, button.ih);
                    if (button.c == BTN_HELP) {
                        // The hint count is drawn over the hint icon, sized from the icon width.
                        float scale = button.iw * .65f;
                        G.drawText(gl, _hints, button.bx + button.bw / 2, button.by + button.bh / 2 - _strokeH, scale, Paint.Align.CENTER, tc, false);
                    }
                } else {
                    // Label size is 65 percent of the body's smaller side times the theme's text
                    // scale.
                    float scale = (button.bw > button.bh ? button.bh : button.bw) * .65f * Tools.getAttributeFloat(R.attr.keyboardTextScale, _parent.mActivity);
                    Rect r = G.textBounds("", scale);
                    G.drawText(gl, button.c + "", button.bx + button.bw / 2, button.by + button.bh / 2 - r.exactCenterY() + text_y,
                            scale, Paint.Align.CENTER, tc, false);
                    // Extra text, when set, sits small in the key's top-right corner.
                    if (button.top_text != null && button.top_text.length() > 0) {
                        G.drawText(gl, button.top_text,
                                button.bx + button.bw - _strokeH, button.by - r.exactCenterY() + _strokeH,
                                scale / 2f,
                                Paint.Align.RIGHT, tc, false);
                    }
                }
            }
            // The tip is laid out again here with the font and width relayout measured it with, so
            // the drawn text fills exactly the reserved height.
            if (!Game.isNullOrWhitespace(_tipText)) {
                Spanned spanned = Html.fromHtml(_tipText);
                float h = Tools.getAttributeDimension(R.attr.hintFontSize, _parent.mActivity);
                TextPaint textPaint = G.getTextPaint(h * 0.8f);
                textPaint.setColor(Tools.getAttributeColorValue(R.attr.keyboardHintTextColor, _parent.mActivity));
                StaticLayout stlt = new StaticLayout(spanned.subSequence(0, spanned.length()), textPaint, (int)(getWidth() - h / 2), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

                gl.c().save();
                gl.c().translate(h/4, h * 0.1f + (y + _strokeH));
                stlt.draw(gl.c());
                gl.c().restore();

            }

            for (KButton button : _buttons) {
                if (button != _pressedButton) continue;

                int tc;
                int bc = button.selected?Tools.getAttributeColorValue(R.attr.colorSelectBackground, _parent.mActivity):Tools.getAttributeColorValue(R.attr.keyboardButtonColorPress, _parent.mActivity);
                // The pressed key's popup covers its own body and one body height above it,
                // widened by the stroke on every side.
                G.fillRect(gl, button.bx - _strokeH, button.by - button.bh - _strokeH, button.bw + _strokeH * 2,
                        button.bh * 2 + _strokeH * 2, AngleSurfaceView.rScaleX * 10, bc);
                tc = button.selected? Tools.getAttributeColorValue(R.attr.surfaceColor, _parent.mActivity, 1f):Tools.getAttributeColorValue(R.attr.keyboardTextColor, _parent.mActivity, 1f);

                if (button.icon != null) {
                    if (button.selected) {
                        gl.setColor(Tools.getAttributeColorValue(R.attr.surfaceColor, _parent.mActivity));
                    }
                    else {
                        gl.setColor(Tools.getAttributeColorValue(R.attr.puzzleHeaderColor, _parent.mActivity));
                    }

                    if (_colors != null && button.c > 5000 && button.c < 5020){
                        ElementColor color = _colors.get((int)button.c - 5000);
                        gl.glColor4f(color.fr, color.fg, color.fb, 1);
                    }

                    // Icon and label move up by one body height so they show in the raised part of
                    // the popup.
                    G.draw(gl, button.icon, button.ix, button.iy - button.bh, button.iw, button.ih);
                    if (button.c == BTN_HELP) {
                        float scale = button.iw * .65f;
                        G.drawText(gl, _hints, button.bx + button.bw / 2, button.by + button.bh / 2 - button.bh - _strokeH, scale, Paint.Align.CENTER, tc, false);
                    }
                } else {
                    float scale = button.bw > button.bh ? button.bh * 0.9f : button.bw * 0.9f;
                    Rect r = G.textBounds("", scale);
                    scale = scale * Tools.getAttributeFloat(R.attr.keyboardTextScale, _parent.mActivity);
                    G.drawText(gl, button.c + "", button.bx + button.bw / 2, button.by + button.bh / 2 - r.exactCenterY() - button.bh + text_y,
                            scale, Paint.Align.CENTER, tc, false);
                }
            }
            // Resets the blending mode after the keyboard is drawn.
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        }
    }

    public KButton _pressedButton;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hidden keyboards do not consume touches; a visible one consumes all touches, even
        // between keys.
        if (!isVisible()) return false;
        synchronized (_sync) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Event y is relative to the keyboard's top, so y is added to compare with the
                // absolute button coordinates.
                KButton button = findButton(event.getX(), event.getY() + y);
                // Sliding onto a gap or a disabled key keeps the earlier key pressed, so releasing
                // there still fires that key.
                if (button == null || !button.enabled) return true;
                // Click sound and vibration happen only on the first touch, not while sliding
                // between keys.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _parent._parent_feed.playPool(AngleUI.sound_click);
                    Game.mVibrator.vibrate(10);
                }

                // Speaking on press happens only when the key changes and only with accessibility
                // off; with accessibility on the key is announced on release instead.
                if (_pressedButton == null || _pressedButton != button) {
                    if ((Settings.PLAY_SOUND_ON_KEYPRESS && !Settings.isAccessibilityEnabled())) {
                        speechButton(button);
                    }
                    _pressedButton = button;
                }
                doDraw = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The key is acted on only on release, and the pressed key is cleared afterwards
                // whether or not it fired.
                _tipMX = -100000000;
                if (_pressedButton != null && _parent != null) {
                    // Click button

                    if (_pressedButton.c == BTN_SETTINGS) {
                        showSettings();
                    } else if (_pressedButton.c == BTN_SUDOKU_MODE) {
                        // The mode key only flips mask bit 1 and the mode icon; it does not call
                        // keyEnter.
                        _mask ^= 1;
                    }
                    else {
                        if (Settings.isAccessibilityEnabled() || Settings.PLAY_SOUND_ON_KEYPRESS) {
                            speechButton(_pressedButton);
                        }
                        // Every other key is passed to the parent with the current modifier mask.
                        _parent.keyEnter(_mask, _pressedButton.c);
                    }
                    if (_pressedButton.c == BTN_SUDOKU_MODE) {
                        enterKeyboardFirst = !enterKeyboardFirst;
                        setModeIcon();
                    }
                    doDraw = true;
                }
                _pressedButton = null;
            }
        }
        return true;
    }

    /**
     * Only the first sudoku mode key found is updated; its icon shows enterKeyboardFirst.
     */
    private void setModeIcon() {
        for (KButton button: _buttons) {
            if (button.c == KeyboardView.BTN_SUDOKU_MODE) {
                button.icon = enterKeyboardFirst ? _type_1 : _type_2;
                doDraw = true;
                break;
            }
        }
    }

    @Override
    public void redraw() {
        // Repositions keys at the current y without snapping or stopping a slide in progress.
        relayout(false);
        doDraw = true;
    }

    @Override
    public void surfaceChanged() {
        // After a surface change a visible, attached keyboard is laid out again and snapped to its
        // resting position.
        if (isVisible()) {
            if (getParent() != null)
                relayout();
        }
        super.surfaceChanged();
    }

}
