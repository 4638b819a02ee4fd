/*
 * Implements an interactive crossword element that draws its grid, clue numbers, clue list and
 * letters onto a Canvas and takes answers from touch, keyboard and voice. Touch, accessibility
 * hover and keys all act on the shared `_selectedWord` and the `CursorX`/`CursorY` cursor. Typed
 * single characters build up in `mCharStream`, and `testWordByStream` compares its tail with the
 * answer. A completed word triggers saving, `recalcFinishedWords` and a move to the next empty
 * word, and `setCheckFixed` marks the puzzle done once every word is fixed. The parsed clue layout
 * `tl` is cached under `mSync` and cleared on each key press or hint, so `renderQuest` rebuilds it
 * with current colours.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.obnevo.puzzlefeedblind.activity.SpeechListener;
import com.obnevo.puzzlefeedblind.activity.VoiceRecognitionListener;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ImposeItem;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.TextItem;
import com.obnevo.puzzlefeedblind.util.Tools;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Crossword built on `CrosswordBase`. It keeps one `ScanItem` per word in `_scanWords`, and uses
 * the `ItemID` of each unsolved word as its accessibility virtual view id.
 */
public class Crossword extends CrosswordBase {
    /**
     * Fills the tile matrix, wraps each grid container in a `ScanItem`, numbers the words for
     * accessibility and then installs the accessibility helper. A null container logs an error and
     * returns early, so no ids are assigned and no accessibility is set up for that element.
     */
    public Crossword(AngleSurfaceView glView, Context context, PageScreen parent, PageObjectElement element) {
        super(glView, context, parent, element, true);
        // Ids start at 1 and grow in cell scan order. `getVirtualViewAt` returns
        // `Integer.MIN_VALUE`, not an id, when there is no usable word.
        int item_id = 1;
        for (int i = 0; i < Colls; ++i)
            for (int j = 0; j < Rows; ++j)
                TileMatrix[i][j] = mSett.fill_holes_type == -1 ? 1 : 6;


        setClueNumbers();
        int i = 0;
        for (ScanWordContainer word : Grid.mScanData) {
            if (word == null) {
                Log.e(Game.TAG, "Invalid container record. ");
                return;
            }
            word.hx = word.hy = -1;
            _scanWords.add(new ScanItem(word, this, i++));
        }


        // The outer loop walks columns and the inner loop walks rows, so `findWords(column, row)`
        // visits cells down each column first. A word gets its id at the first cell where it is
        // found. For example, if cell (0,0) starts both an across and a down word, they get ids 1
        // and 2.
        for (int j = 0; j < Colls; ++j)
            for (i = 0; i < Rows; ++i) {

                findWords(j, i);
                if (mFindRet[0] != null)
                    if (mFindRet[0].ItemID == -1) mFindRet[0].ItemID = item_id++;
                if (mFindRet[1] != null)
                    if (mFindRet[1].ItemID == -1) mFindRet[1].ItemID = item_id++;

            }
        // Runs after every item exists, so finished state is computed over the complete word list.
        recalcFinishedWords();

        // Installing the accessibility delegate touches the surface view, and Android views must
        // be changed on the UI thread, so the call is posted there.
        _parent.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initAccessibility();
            }
        });
    }


    /**
     * Lock for `tl`, which is rebuilt and read while rendering and set to null from `keyPress` and
     * `applyHint`.
     */
    private final Object mSync = new Object();
    /**
     * Parsed clue text for `renderQuest`: across header, across clues, down header, down clues.
     * Null means it must be rebuilt on the next render.
     */
    private ArrayList<TextItem> tl;

    /**
     * Set to true once an accessibility click action has been performed. After that,
     * `onTouchEvent` stops treating short taps as voice triggers and handles touches normally.
     */
    private boolean isVirtualActionWork;
    /**
     * Time of the last `ACTION_DOWN` in accessibility mode. An `ACTION_UP` less than 300 ms later
     * counts as a tap.
     */
    private long mClickTime;
    /**
     * Asks the user to speak, then starts voice recognition and tests each recognized phrase
     * against the given word. A null item does nothing. Recognition errors are spoken together
     * with the recognizer's message.
     */
    private void accesibilityItemClicked(final ScanItem item){
        if(item == null){
            return;
        }
        _parent.speech(_parent.mActivity.getResources().getString(R.string.please_speak), null);
        // Gives the spoken prompt a one-second head start before recognition begins.
        _parent.mGLSurfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
        _parent._parent_feed.voiceRecognition(new VoiceRecognitionListener() {
            @Override
            public void error(String s) {
                _parent.speech(_parent.mActivity.getResources().getString(R.string.error)+ ". " + s, null);
            }

            @Override
            public void voiceRecognized(ArrayList<String> s) {
                boolean success = false;
                // Space-free variants are added to a copy while looping over the original, so the
                // list being iterated is never changed. For example, "SEA HORSE" adds "SEAHORSE"
                // as an extra candidate.
                ArrayList<String> s1 = new ArrayList<>(s);
                for (String val : s){
                    if(val.contains(" ")){
                        s1.add(val.replace(" ",""));
                    }
                }
                for (String val : s1){
                    // Upper-cased because `testWordByStream` stores the matched characters into
                    // the grid as given. The comparison itself ignores case.
                    success = testWordByStream(val.toUpperCase(), item);
                    if(success){
                        _parent.speech(_parent.mActivity.getResources().getString(R.string.its_correct), new SpeechListener() {
                            @Override
                            public void done() {
                                // By the time this runs, `testWordByStream` has already called
                                // `goToNextWord`, so `_selectedWord` may now be the next word.
                                // That is the word that gets focus and is read out.
                                if(Settings.JUMP_NEXT_WORD){
                                    _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(
                                            _selectedWord.ItemID,
                                            AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                    if(Settings.isAccessibilityEnabled()){
                                        _parent.speech(
                                                getTextSpeechData(_selectedWord, true),
                                                null);
                                    }
                                }
                            }
                        });
                        // Stops at the first matching phrase so only one success is announced and
                        // the word is filled once.
                        break;
                    }
                }
                if(!success){
                    _parent.speech(_parent.mActivity.getResources().getString(R.string.its_incorrect), null);                }
            }
        });
            }
        }, 1000);

    }
    /**
     * `_scale` captured at touch down. A touch only counts as a tap if the scale is unchanged at
     * touch up, so pinch zooms do not select cells.
     */
    public float _mscale;
    public AngleVector mClickPosition = new AngleVector();
    /**
     * Converts a point in grid units to a cell, with 64 units per cell, and clamps it into the
     * grid. For example, x=130, y=10 gives column 2, row 0. It then moves the cursor there and
     * chooses the selected word.
     */
    private void doClick(int x, int y) {
        int i = (int) ((float) x / 64);
        int j = (int) ((float) y / 64);
        if (i < 0) i = 0;
        if (j < 0) j = 0;
        if (i >= Colls) i = Colls - 1;
        if (j >= Rows) j = Rows - 1;
        // Cells 0 and 2 are the writable ones. A tap on any other cell while the cursor is still
        // at (0,0) redirects to the first writable cell, scanning row by row. The inner `break`
        // only leaves the column loop, and `found` ends the row loop.
        if (TileMatrix != null && (TileMatrix[i][j] != 0 && TileMatrix[i][j] != 2)) {
            if (CursorX == 0 && CursorY == 0) {
                // jump to the first writable cell of the grid
                boolean found = false;
                for (int k = 0; k < Rows && !found; ++k) {
                    for (int l = 0; l < Colls; ++l)
                        if (TileMatrix[l][k] == 0 || TileMatrix[l][k] == 2) {
                            j = k;
                            i = l;
                            found = true;
                            break;
                        }
                }
            }
        }

        // Only a writable cell changes the cursor or the selection. Taps elsewhere leave
        // everything as it was.
        if (TileMatrix != null && (TileMatrix[i][j] == 0 || TileMatrix[i][j] == 2)) {

            // The previous position is kept so that a repeated tap on the same cell can be
            // detected below.
            _prevCursorX = CursorX;
            _prevCursorY = CursorY;
            CursorX = i;
            CursorY = j;


            findWords(i, j);
            ScanItem word_hor = mFindRet[0];
            ScanItem word_ver = mFindRet[1];

            if (_selectedWord != null)
                _selectedWord.setSelected(false);

            ScanItem prevWord = _selectedWord;

            if (_selectedWord != null && _prevCursorY == CursorY && _prevCursorX == CursorX) {
                // a second click on the same cell switches the direction
                if (_selectedWord.Horizontal && word_ver != null)
                    _selectedWord = word_ver;
                else if (!_selectedWord.Horizontal && word_hor != null)
                    _selectedWord = word_hor;
                _selectedWord.setSelected(true);
            } else if (_selectedWord != null && (_selectedWord == word_hor || _selectedWord == word_ver)) {
                _selectedWord.setSelected(true);
            } else {
                // When both directions exist, `mFindRet[0]` is non-null, so the across word is
                // preferred on a first tap.
                if (word_hor != null && word_ver != null)
                    _selectedWord = (mFindRet[0] != null) ? mFindRet[0] : mFindRet[1];
                else if (word_hor != null)
                    _selectedWord = word_hor;
                else
                    _selectedWord = word_ver;

                // Fallback by the iX/iC/iY/iR ranges; the last matching word
                // wins and the cursor goes to its start.
                if (_selectedWord == null) {
                    for (ScanItem data : _scanWords) {
                        if (data.Data.iC > 0 && CursorX >= data.Data.iX && CursorX < data.Data.iX + data.Data.iC && CursorY >= data.Data.iY && CursorY < data.Data.iY + data.Data.iR) {
                            _selectedWord = data;
                            CursorX = data.X;
                            CursorY = data.Y;
                        }
                    }
                }

                // No word covers the cell. The cursor has already moved, but nothing is selected.
                if (_selectedWord == null)
                    return;

                _selectedWord.setSelected(true);
            }

            if (_selectedWord != null) {
                // Switching words clears the typed stream so letters meant for the old word cannot
                // complete the new one.
                if (prevWord != _selectedWord) {
                    mCharStream = "";
                }
                // When the cursor lands on the word's `HX`, `HY` cell, it is moved to the word's
                // `X`, `Y` start.
                if (CursorX == _selectedWord.HX && CursorY == _selectedWord.HY) {
                    CursorX = _selectedWord.X;
                    CursorY = _selectedWord.Y;
                }
            }

        }
    }
    /**
     * Last item whose full tooltip was shown. Repeat requests for the same item show only the
     * short clue key.
     */
    private ScanItem mLastSpeechItem;

    /**
     * Builds the phrases read out for a word. If the cleaned clue has a '.' at index 1 to 3, the
     * part before it is the number: "12.Big cat" across gives "12. across. Big cat". Clues with
     * '_' are split at the blanks, and empty pieces become the "skipped" text. For example, "4._
     * of Troy" gives "4. across", "skipped", " of Troy". Unsolved words add the letter count, and
     * solved ones add "solved" plus the word.
     */
    private ArrayList<String> getTextSpeechData(ScanItem item, boolean isWordEnable) {
        String title = item.Lines[0];
        title = TextHelper.clear(title);
        int index = title.indexOf(".");
        Resources res = _parent.mActivity.getResources();
        ArrayList<String> speech_texts = new ArrayList<String>();
        if(index > 0 && index < 4){
            String[] tmp = title.split("\\.", 2);
            String hor_ver = item.Horizontal ? res.getString(R.string.across) : res.getString(R.string.down);
            if(tmp[1].contains("_")){
                 String[] taps = tmp[1].split("_");
                speech_texts.add(tmp[0] + ". " + hor_ver);
                for (String par : taps){
                    if(par.trim().length() == 0){
                        speech_texts.add(res.getString(R.string.skipped));
                    }else {
                        speech_texts.add(par);
                    }
                }
            }else {
                speech_texts.add(tmp[0] + ". " + hor_ver + ". " + tmp[1]);
            }
        }

        if(!item.IsFixed) {
            // When `isWordEnable` is set, each opened letter in `word_open` is read as the
            // `speech_letters` entry at its position followed by the letter. Blanks still advance
            // the position: "  T" adds entry 2 and then "T".
            speech_texts.add(item.getWord().length() + " " + Tools.lettersString(item.getWord().length(), _parent.mActivity));
            if (isWordEnable) {
                char[] w = item.Data.word_open.toCharArray();
                String[] alphabet =
                        res.getStringArray(R.array.speech_letters);

                int l = 0;
                for (char ch : w) {
                    if (ch > ' ') {
                        speech_texts.add(alphabet[l++]);
                        speech_texts.add(ch + "");
                    }else {
                        l++;
                    }
                }
            }
        }
        else {
            speech_texts.add(res.getString(R.string.solved));
            speech_texts.add(item.getWord());
        }
        return speech_texts;
    }
    private Paint pHole;
    /**
     * Draws holes, cell fills, cell borders, the optional header image, then borders and dividers.
     * The stroke width is the floor of `grid_stroke_size` times `scale`, but at least 1. For
     * example, 1.5 × 0.5 = 0.75 floors to 0 and becomes 1.
     */
    private void renderCells(Paint p, Canvas c, float x, float y, float w, float scale) {
        if (pCell == null) {
            pCell = new Paint();
            pCell.setStyle(Paint.Style.STROKE);
            pCell.setAntiAlias(true);
            pCell.setStrokeJoin(Paint.Join.MITER);
        }
        pCell.setColor(Color.argb(mSett.cell_border_color.a, mSett.cell_border_color.r, mSett.cell_border_color.g, mSett.cell_border_color.b));
        float sw = (float) Math.floor(mSett.grid_stroke_size * scale);
        if (sw < 1) sw = 1;
        pCell.setStrokeWidth(sw);
        if (pHole == null) {
            pHole = new Paint();
            pHole.setStyle(Paint.Style.FILL);
        }
        pHole.setColor(Color.argb(mSett.hole_color.a, mSett.hole_color.r, mSett.hole_color.g, mSett.hole_color.b));

        if (pCellFill == null) {
            pCellFill = new Paint();
            pCellFill.setStyle(Paint.Style.FILL);
            pCellFill.setAntiAlias(true);
        }


        // The header image is read from the magazine's data folder on every call. When it is null
        // or recycled, cells are drawn without it.
        String file_name = mSett.header_image;
        Bitmap bmp = null;
        if (file_name != null)
            bmp = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + file_name, true);
        float xx, yy;
        for (int j = 0; j < Rows; ++j) {
            yy = (float) j * w + y;
            for (int i = 0; i < Colls; ++i) {
                xx = (float) i * w + x;

                // A hole counts its in-grid neighbours that are not holes, and is filled only when
                // that count reaches `fill_holes_type`. For example, with `fill_holes_type` 2, a
                // corner hole next to two letter cells is filled.
                if (TileMatrix[i][j] == 6) {

                    int nei = 0;
                    if (i != 0 && TileMatrix[i - 1][j] != 6) ++nei;
                    if (i != Colls - 1 && TileMatrix[i + 1][j] != 6) ++nei;
                    if (j != 0 && TileMatrix[i][j - 1] != 6) ++nei;
                    if (j != Rows - 1 && TileMatrix[i][j + 1] != 6) ++nei;
                    if (nei >= mSett.fill_holes_type)
                        c.drawRect(G.rectf(xx, yy, xx + w, yy + w), pHole);

                }

            }
        }


        for (int j = 0; j < Rows; ++j) {
            yy = (float) j * w + y;
            for (int i = 0; i < Colls; ++i) {
                xx = (float) i * w + x;
                // Fill priority: the cursor cell when focused, then solved cells
                // (`TileMatrixFixed` > 0), then cells marked 2 when focused, then the plain cell
                // colour. The border stroke is drawn over the fill.
                if (TileMatrix[i][j] == 0 || TileMatrix[i][j] == 1 || TileMatrix[i][j] == 2) {
                    if (i == CursorX && j == CursorY && focused)
                        pCellFill.setColor(mSett.cursor_color.getColor());
                    else
                    if (TileMatrixFixed[i][j] > 0)
                        pCellFill.setColor(mSett.fixed_color.getColor());
                    else
                    if (TileMatrix[i][j] == 2 && focused)
                        pCellFill.setColor(mSett.select_color.getColor());
                    else
                        pCellFill.setColor(mSett.cell_color.getColor());
                    c.drawRect(G.rectf(xx, yy, xx + w, yy + w), pCellFill);
                    c.drawRect(G.rectf(xx, yy, xx + w, yy + w), pCell);
                    if (bmp != null && !bmp.isRecycled() && (TileMatrix[i][j] == 1 || TileMatrix[i][j] == 3 || TileMatrix[i][j] == 10 || TileMatrix[i][j] == 30))
                        c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(xx + sw / 2, yy + sw / 2, xx + w - sw / 2, yy + w - sw / 2), p);

                }
            }
        }

        // Borders and dividers come after all cells so that neighbouring fills cannot paint over
        // them.
        renderBorders(w, x, y, scale, c);
        renderDividers(w, x, y, scale, c, pCell);




    }


    /**
     * Draws each non-empty `CharMatrix` letter centred in its cell, in the fixed text colour for
     * solved cells. The font is 0.6 of the cell width, scaled by `text_scale`. For example, w=64
     * and scale=1 give a 38.4 base size and a baseline 47.2 below the row top (32 + 19.2 − 4).
     */
    private void renderLetters(Paint p, Canvas c, float x, float y, float w, float scale){
        p.setLinearText(true);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextScaleX(1);
        p.setTypeface(Game.mDefaultCrossFontTypeFace);


        float font_size = w * 0.6f;
        p.setTextSize(font_size * mSett.text_scale);

        for (int j = 0; j < Rows; ++j)
            for (int i = 0; i < Colls; ++i) {
                char ch = CharMatrix[i][j];
                // A 0 character marks an empty cell. Space input also writes 0, which clears a
                // cell.
                if (ch == 0) continue;
                float yy, xx;
                yy = ((float) j * w + w / 2) + font_size / 2 + y - 4 * scale;
                xx = (float) i * w + w / 2 + x;
                if(TileMatrixFixed[i][j] > 0)
                    p.setColor(mSett.fixed_text_color.getColor());
                else
                    p.setColor(mSett.text_color.getColor());
                c.drawText("" + ch, xx, yy, p);
            }
    }

    /**
     * Renders the clue list in the `quest` rectangle. It is skipped when any coordinate is -1 or
     * there are no columns. The position is the offset from the element origin, scaled. For
     * example, `quest.x` 120, `mSett.x` 100, scale 0.5 and x 10 give 20.
     */
    private void renderQuest(Paint p, Canvas c, float scale, float x, float y) {

        if (mSett.quest.x == -1 || mSett.quest.y == -1 || mSett.quest.width == -1 || mSett.quest.height == -1 || mSett.quest.cols_count < 1) return;


        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextScaleX(1);

        p.setFakeBoldText(false);
        p.setTypeface(Typeface.create(mSett.quest.font, Typeface.NORMAL));

        p.setColor(mSett.quest.color.getColor());
        p.setSubpixelText(true);
        p.setLinearText(true);
        p.setFlags(p.getFlags() | Paint.LINEAR_TEXT_FLAG);
        p.setTextSize(mSett.quest.size);

        float xx = ((float) (mSett.quest.x - mSett.x) * scale + x);
        float yy = ((float) (mSett.quest.y - mSett.y) * scale + y);


        synchronized (mSync) {
        if (tl == null) {

            String quest_hor = "";
            String quest_ver = "";
            // ARGB ints become hex for the `\c` colour markup. Opaque red, 0xFFFF0000, becomes
            // "ffff0000".
            String color = Integer.toHexString(mSett.quest.color.getColor());
            String quest_col = Integer.toHexString(mSett.quest_color_complete.getColor());
            String quest_del_col = Integer.toHexString(mSett.delimiter_color.getColor());

            ArrayList<ScanItem> scan_hor = new ArrayList<>();
            ArrayList<ScanItem> scan_ver = new ArrayList<>();

            for (ScanItem item : _scanWords) {

                // Words without a description are left out of the clue list.
                if (item == null || item.Data == null || item.Data.description == null) continue;
                if (item.Horizontal)
                    scan_hor.add(item);
                else
                    scan_ver.add(item);
            }

            // With numbers hidden, the across clues are ordered alphabetically by description
            // instead of grid order, and a delimiter is appended after each one.
            if(mSett.hide_horizontal_numbers){
                Collections.sort(scan_hor, new Comparator<ScanItem>() {
                    @Override
                    public int compare(ScanItem scanItem, ScanItem t1) {
                        if(scanItem == null || t1 == null){
                            return 0;
                        }
                        String desc1 = scanItem.Data.description;
                        return desc1.compareTo(t1.Data.description);
                    }
                });
            }

            for (ScanItem item : scan_hor) {
                quest_hor += ((quest_hor.equals("")) ? "" : " ");
                // Each clue is wrapped in colour switches: the normal colour while unsolved,
                // `quest_color_complete` once fixed. It is followed by an optional delimiter in
                // `delimiter_color` and a line break when `one_clue_per_row` is set.
                quest_hor += "\\c" + (!item.IsFixed ? color : quest_col) + item.Lines[0] + "\\c" + (mSett.hide_horizontal_numbers ?
                        "\\c" + quest_del_col + mSett.char_delim + "\\c" : "") + (mSett.one_clue_per_row ? "\\n" : "");
            }

            if(mSett.hide_vertical_numbers){
                Collections.sort(scan_ver, new Comparator<ScanItem>() {
                    @Override
                    public int compare(ScanItem scanItem, ScanItem t1) {
                        if(scanItem == null || t1 == null){
                            return 0;
                        }
                        String desc1 = scanItem.Data.description;
                        return desc1.compareTo(t1.Data.description);
                    }
                });
            }
            for (ScanItem item : scan_ver) {
                quest_ver += ((quest_ver.equals("")) ? "" : " ");
                quest_ver += "\\c" + (!item.IsFixed ? color : quest_col) + item.Lines[0] + "\\c" + (mSett.hide_vertical_numbers ?
                        "\\c" + quest_del_col + mSett.char_delim + "\\c" : "") + (mSett.one_clue_per_row ? "\\n" : "");
            }


            // The check, rebuild and use of tl all happen under the lock.
            synchronized (mSync){
                tl = new ArrayList<TextItem>();

                // Order matters: the across header and clues come before the down header and clues
                // in the laid-out text.
                tl.addAll(TextHelper.parse(mSett.quest_hor_header));
                tl.addAll(TextHelper.parse(quest_hor));

                tl.addAll(TextHelper.parse(mSett.quest_ver_header));
                tl.addAll(TextHelper.parse(quest_ver));
            }




        }

        // The canvas is scaled around the clue origin so the layout uses unscaled sizes. `restore`
        // undoes this after drawing.
        c.save();
        c.scale(scale, scale, xx, yy);
        // Layout and drawing use `tl` inside the lock, so a concurrent reset to null cannot happen
        // mid-render.
        ArrayList<ImposeItem> items = TextHelper.impose(mSett.quest, tl, p);
        TextHelper.render(mSett.quest, items, p, c, xx, yy);
        }
        c.restore();



    }


    /**
     * Characters typed one at a time for the selected word. It is cleared when a different word is
     * selected.
     */
    private String mCharStream;
    /**
     * Compares the last answer-length characters of `str` with the answer, ignoring case, and
     * treats 'Й' as 'И'. Stream "XCAT" matches "CAT". On a match it fills the word, gives
     * vibration and sound (always when accessibility is on), speaks the word if TTS is on, saves,
     * recalculates and moves to the next word. A null word or a shorter stream returns false.
     */
    private boolean testWordByStream(String str, ScanItem word) {
        if(word == null || str.length() < word.Data.word.length())
            return false;
        String word_cross = word.Data.word;
        String word_user = str.substring(str.length() - word_cross.length());
        if (word_user.replace('Й', 'И').equalsIgnoreCase(word_cross.replace('Й', 'И'))) {
            word.setChars(word_user.toCharArray());
            word.checkFinished();
            if (Settings.SCAN_VIBRO_ON_CORRECT || Settings.isAccessibilityEnabled())
                Game.mVibrator.vibrate(100);
            // Воспроизведение звука при верном ответе
            if (Settings.PLAY_SOUND_ON_CORRECT || Settings.isAccessibilityEnabled()) {
                _parent._parent_feed.playPool(AngleUI.sound_correct);
            }
            if (Settings.TTS_ENABLED)
                _parent.speech(word.Data.word + ".", null);
            CloudSaver.save(_parent.mActivity, _parent.Magazine, this);
            recalcFinishedWords();
            goToNextWord();
            _parent.redraw();
            return true;
        }
        return false;
    }
    /**
     * Set by `getVirtualViewAt` so that the focus event which follows keeps the tapped cell
     * instead of jumping to the word's start. It is cleared once that event is handled.
     */
    private boolean selectAccessibilittyByClick;
    public int _prevCursorY = 0, _prevCursorX = 0;
    /**
     * Text for the help preview. When numbers are hidden for the word's direction, it returns the
     * `getWord()` text with spaces shown as '*', so "C T" becomes "C*T". Otherwise it returns the
     * trimmed description with "\b" removed and "\s" turned into spaces, or null.
     */
    @Override
    public String helpPreviewText() {
        if (_selectedWord == null)
            return null;
        if ((mSett.hide_vertical_numbers && !_selectedWord.Horizontal) ||
                (mSett.hide_horizontal_numbers && _selectedWord.Horizontal)) {
            String result = "";
            char[] cc = _selectedWord.getWord().toCharArray();
            for (int i = 0; i < cc.length; i++)
                result = result + ((' ' == cc[i]) ?  "*" : cc[i] );
            return result;
        }
        String clue = _selectedWord.Data.description;
        if (clue == null)
            return null;
        return clue.trim().replace("\\b", "").replace("\\s", " ");
    }

    /**
     * Finished puzzles ignore touches. In accessibility mode, until a virtual click has been
     * performed, a tap shorter than 300 ms starts voice input for the selected word. Otherwise a
     * tap is a touch that moves less than 20 pixels with the scale unchanged. Every path returns
     * false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(isDone())
            return false;
        if(Settings.isAccessibilityEnabled()&&(!isVirtualActionWork)){
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mClickTime = System.currentTimeMillis();
            }
            else if(e.getAction() == MotionEvent.ACTION_UP){
                if(System.currentTimeMillis() - mClickTime < 300){
                    accesibilityItemClicked(_selectedWord);
                }
            }
            return false;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = e.getX();
                mClickPosition.mY = e.getY();
            break;
            case MotionEvent.ACTION_UP:
                if (_mscale == _scale && mClickPosition.distance(e.getX(), e.getY()) < 20) {
                    // Screen to grid units: subtract the pan offset and divide by the scale. For
                    // example, x 200, `_dx` 72 and `_scale` 2 give 64, which is column 1.
                    int x = (int) ((e.getX() - _dx) / _scale);
                    int y = (int) ((e.getY() - _dy) / _scale);
                    // A tap on the grid edge or outside it drops the selection and focus instead
                    // of picking a cell.
                    if (x <= 0 || x >= _w || y <= 0 || y >= _h) {
                        if (_selectedWord != null)
                            _selectedWord.setSelected(false);
                        focused = false;
                        return false;
                    }

                    _parent.focus(this);
                    doClick(x, y);
                    if(Game.mKeyboard != null && _selectedWord != null) {
                        // With numbers hidden for this direction, the tooltip is cleared rather
                        // than showing the clue.
                        boolean isHide = (mSett.hide_horizontal_numbers && _selectedWord.Horizontal) ||
                                (mSett.hide_vertical_numbers && !_selectedWord.Horizontal);
                        if (isHide) {
                            _parent.showKeyboardTooltip(null);
                        } else {
                            showTTSCompatibleTooltip(_selectedWord);
                        }
                    }
                    _parent.showKeyboard(KeyboardView.KeyboardType.text, this);

                    ensureCursorVisible();

                }
                break;
        }



        return false;
    }


    @Override
    public void initAccessibility() {
        super.initAccessibility();
        _parent.mGLSurfaceView.mExploreByTouchHelper = new ExploreByTouchHelper(_parent.mGLSurfaceView) {
            @Override
            public int getVirtualViewAt(float x, float y) {
                // Keyboard keys are hit-tested first, so a point over the keyboard never selects a
                // grid word.
                int clicked = Game.mKeyboard.accessibilityGetVirtualViewAt(x, y);
                if (clicked != ExploreByTouchHelper.INVALID_ID) {
                    return clicked;
                }
                x = x - Crossword.this._dx;
                x = x / Crossword.this._scale;
                y = y - Crossword.this._dy;
                y = y / Crossword.this._scale;
                // `j` is the column and `i` the row here, using the same 64-unit cells as
                // `doClick`.
                int j = (int) (x / 64);
                int i = (int) (y / 64);
                if (j < 0 || j >= Crossword.this.Colls || i < 0
                        || i >= Crossword.this.Rows) {
                    return ExploreByTouchHelper.INVALID_ID;
                } else {
                    Crossword.this.findWords(j, i);
                }
                selectAccessibilittyByClick = true;
                // Hovering selects like a tap, and focus is forced on so the cursor colour shows.
                // The result is the selected word's id, or `Integer.MIN_VALUE` when there is no
                // word or it is solved.
                doClick((int) x, (int) y);
                Crossword.this.focused = true;
                _parent.redraw();
                return _selectedWord == null ||
                        _selectedWord.IsFixed ?
                         Integer.MIN_VALUE : _selectedWord.ItemID;
            }

            @Override
            public void getVisibleVirtualViews(
                    List<Integer> virtualViewIds) {
                // Only unsolved words are listed, so solved words drop out of accessibility
                // navigation.
                for (ScanItem item : _scanWords) {
                    if(!item.IsFixed)
                        virtualViewIds.add(item.ItemID);
                }
                if(Game.mKeyboard != null) {
                    Game.mKeyboard.accessibilityGetVisibleVirtualViews(virtualViewIds);
                }
            }

            @Override
            public boolean onPerformActionForVirtualView(int virtualViewId,
                                                            int action, Bundle arguments) {

                Log.v(Game.TAG, "onPerformActionForVirtualView: " + virtualViewId+ ", " + action);
                // A click on a word starts voice input, sends a clicked event and clears its
                // keyboard focus. An id with no word is treated as a keyboard key. Only clicks
                // report the action as handled.
                if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
                    isVirtualActionWork = true;
                    ScanItem vW = findItemByID(virtualViewId);
                    if(vW != null){
                        accesibilityItemClicked(vW);
                        _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(
                                vW.ItemID,
                                AccessibilityEvent.TYPE_VIEW_CLICKED);
                        _parent.mGLSurfaceView.mExploreByTouchHelper.clearKeyboardFocusForVirtualView(
                                vW.ItemID);
                    } else{
                        _parent.mGLSurfaceView.mExploreByTouchHelper.invalidateVirtualView(
                                virtualViewId
                        );
                        _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(
                                virtualViewId,
                                AccessibilityEvent.TYPE_VIEW_CLICKED);
                        Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                    }
                    return true;
                }
                else
                if (action == AccessibilityNodeInfoCompat.ACTION_SELECT) {
                    Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                }
                else
                if(action == AccessibilityNodeInfoCompat.ACTION_SET_SELECTION){
                    // The lookup result is not used, and the action reports as not handled.
                    findItemByID(virtualViewId);
                }
                return false;
            }

            @Override
            public void onPopulateEventForVirtualView(
                    final int virtualViewId, final AccessibilityEvent event) {

                // ids from 10000 upwards belong to the keyboard
                if (virtualViewId < 10000) {
                    // The description is the speech phrases without letters, joined together. It
                    // replaces any first text entry already in the event.
                    final ScanItem vW = findItemByID(virtualViewId);
                    String descr = "";
                    for (String text : getTextSpeechData(vW, false)){
                        descr += text;
                    }
                    event.setContentDescription(descr);
                    if(event.getText().size() <= 0){
                        event.getText().add(descr);
                    }else {
                        event.getText().set(0, descr);
                    }
                    // Gaining accessibility focus selects the word. The cursor moves to the word's
                    // start unless the focus came from a hover tap, and the keyboard and tooltip
                    // are then shown.
                    if(vW != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        if (_selectedWord != null)
                            _selectedWord.setSelected(false);
                        _selectedWord = vW;
                        vW.setSelected(true);
                        if(!selectAccessibilittyByClick) {
                            CursorX = vW.X;
                            CursorY = vW.Y;
                        }
                        selectAccessibilittyByClick = false;
                        showKeyboard();
                        showTTSCompatibleTooltip(vW);
                    }
                }
                else {
                    Game.mKeyboard.accessibilityonPopulateEventForVirtualView(virtualViewId, event);

                }


            }

            @Override
            public void onPopulateNodeForVirtualView(
                    final int virtualViewId, @NonNull final AccessibilityNodeInfoCompat node) {
                if(virtualViewId >= 10000){
                    Game.mKeyboard.accessibilityonPopulateNodeForVirtualView(virtualViewId, node);
                    return;
                }
                final ScanItem vW = findItemByID(virtualViewId);
                String descr = "";
                for (String text : getTextSpeechData(vW, false)){
                    descr += text;
                }
                // Screen bounds use the same fit as `renderTex`: the smaller of height/`_h` and
                // width/`_w`, times the page scale. For example, a 640×320 element on a 640×640
                // grid gives 0.5, so cells are 32 pixels. A 4-letter across word at X=2 then spans
                // 128 pixels from 64 past the element's left edge.
                float cw = Element.width * _parent.getScale();
                float wh = Element.height * _parent.getScale();
                float min_s = wh / _h;
                if (cw / _w < min_s)
                    min_s = cw / _w;
                float ww = min_s * 64;

                int x = (int) (ww * vW.X + Element.x
                        * _parent.getScale() + _parent.Dx);
                int y = (int) (ww * vW.Y + Element.y
                        * _parent.getScale() + _parent.Dy);
                Rect rect;
                if(vW.Horizontal){
                    rect = G.rect(x, y,
                            (int) (x + vW.getWord().length() * ww), (int)( y + ww));
                }else {
                    rect = G.rect(x, y,
                            (int) (x + ww), (int)( y + vW.getWord().length() * ww));
                }
                node.setBoundsInParent(rect);
                node.setContentDescription(descr);
                node.setText(descr);
                // The two actions are combined into one bitmask.
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK | AccessibilityNodeInfoCompat.ACTION_SET_SELECTION);
            }
        };

        ViewCompat.setAccessibilityDelegate(_parent.mGLSurfaceView, _parent.mGLSurfaceView.mExploreByTouchHelper);
    }

    @Override
    public void renderTex(Paint p, Canvas c, float x, float y, float w, float h, float pageScale, float cropX, float cropY) {


        float cw = w;
        float wh = h;
        float min_s = wh / _h;
        if (cw / _w < min_s)
            min_s = cw / _w;
        float ww = min_s * 64;


        renderCells(p, c, x, y, ww, min_s);
        renderText(p, c, x, y, ww, min_s);
        renderQuest(p, c, min_s, x, y);
        renderLetters(p, c, x, y, ww, min_s);
    }


    @Override
    public void renderText(Paint p, Canvas c, float x, float y, float w, float scale) {
        p.setColor(mSett.header_text_color.getColor());
        if(isDone()){
            p.setAlpha(IsDoneAlphaValue);
        }
            p.setLinearText(true);
            p.setStyle(Paint.Style.FILL);
            p.setAntiAlias(true);
            p.setTextAlign(Paint.Align.LEFT);
            p.setTextScaleX(.75f);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setFakeBoldText(true);


            for (ScanItem d : _scanWords) {
                if (d == null || d.Lines == null) continue;

                String[] tt = TextHelper.clear(d.Lines[0]).split("\\.", 2);
                if (tt[0].trim().length() > 3) continue;
                tt = new String[]{tt[0]};
                p.setTextSize((int) (w / 3));

                // The colour follows whether the start cell is solved, which replaces the header
                // colour set above for each number.
                if(TileMatrixFixed[d.X][d.Y] > 0)
                    p.setColor(mSett.fixed_text_color.getColor());
                else
                    p.setColor(mSett.text_color.getColor());


                float yy = p.getTextSize() - 2f;
                if (tt[0] == null || tt[0] == "") continue;
                p.getTextBounds(tt[0], 0, tt[0].length(), G.rect);
                float x1 = (float) d.X * w + x + 4 * scale;
                float y1 = (float) d.Y * w + y + yy;
                c.drawText(tt[0], x1, y1, p);
            }
        }

    @Override
    public boolean hasHelp() {
        // Help is offered only while a word is selected.
        return _selectedWord != null;
    }

    @Override
    public boolean applyHint() {
        // Hints can solve words, so the clue list is dropped to be rebuilt with completed colours.
        synchronized (mSync) {
            tl = null;
        }
        return super.applyHint();
    }

    /**
     * With TTS on, moving to the next empty word waits until the "correct" announcement has been
     * spoken. Otherwise it moves at once.
     */
    public void goToNextWord() {
        if (Settings.TTS_ENABLED)
            _parent.speech(_parent.mActivity.getResources().getString(R.string.its_correct) + ". " + _selectedWord.Data.word + ".", new SpeechListener() {
                @Override
                public void done() {
                    goToNextEmptyWord();
                }
            });
        else
            goToNextEmptyWord();
    }

    

    @Override
    public boolean keyPress(KeyEvent keyEvent, ArrayList<String> candidates, int modeFlags, int buttonCode) {

        // Any key may change which words are solved, so the clue cache is dropped first.
        synchronized (mSync) {
            tl = null;
        }
        String codeText = null;
        // From recognition candidates it picks the one equal to the answer, else the first of the
        // right length, else the first candidate. A choice that fails the `word_regexp` pattern is
        // consumed without changing anything.
        if(candidates != null) {
            if (_selectedWord != null) {
                for (String w : candidates)
                    if (w.equalsIgnoreCase(_selectedWord.Data.word)) {
                        codeText = w;
                        break;
                    }

                if (codeText == null)
                    for (String w : candidates)
                        if (w.length() == _selectedWord.Data.word.length()) {
                            codeText = w;
                            break;
                        }
            }
            if (codeText == null)
                codeText = candidates.get(0);


            if (codeText != null && !codeText.matches(Game.r.getString(R.string.word_regexp)))
                return true;
        }
        // Without a `KeyEvent`, the action defaults to 1, which is `KeyEvent.ACTION_UP`, and the
        // characters come from the chosen candidate.
        int action = 1;
        String characters = codeText;
        int keyCode = 0, scancode = 0, unicode = 0, metaState = 0;

        if (keyEvent != null) {
            action = keyEvent.getAction();
            characters = keyEvent.getCharacters();
            keyCode = keyEvent.getKeyCode();
            scancode = keyEvent.getScanCode();
            unicode = keyEvent.getUnicodeChar();
            metaState = keyEvent.getFlags();

        }
        // buttonCode -1 means none; 0 is consumed, 1 deletes, 2 is a space, 17 starts voice input,
        // any other value is taken as a character code.
        if (buttonCode != -1) {
            switch (buttonCode) {
                case 0:
                    return true;
                case KeyboardView.BTN_BACKSPACE:
                    keyCode = KeyEvent.KEYCODE_DEL;
                    break;

                case 2:
                    unicode = ' ';
                    keyCode = KeyEvent.KEYCODE_SPACE;
                    break;
                case KeyboardView.BTN_MICROPHONE:
                    accesibilityItemClicked(_selectedWord);
                    return false;
                default:
                    characters = new String(new char[]{(char) buttonCode});
                    break;
            }

        }
        // Action 0 is `KeyEvent.ACTION_DOWN`, so a key is only applied once, on its release.
        if (action == 0)
            return false;



        boolean noCharacters = characters == null;
        if (_selectedWord == null) return false;
        // The cursor's offset inside the selected word, used to decide whether backspace may step
        // back.
        int di = CursorX - _selectedWord.X;
        int dj = CursorY - _selectedWord.Y;


        // Backspace clears the cursor cell and steps back one cell unless it is at the word's
        // start. With word X=3 and cursor 5, cell 5 is cleared and the cursor moves to 4. Solved
        // cells are never erased.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            int x = CursorX, y = CursorY;
            if (isCheckFixed(x, y)) {
                // a solved cell is not erased, the cursor moves back to the nearest free cell
                if (_selectedWord.Horizontal) {
                    int xx = x;
                    while (xx >= _selectedWord.X) {
                        if (isCheckFixed(xx, CursorY))
                            xx--;
                        else {
                            CursorX = xx;
                            break;
                        }
                    }
                } else {
                    int yy = y;
                    while (yy >= _selectedWord.Y) {
                        if (isCheckFixed(CursorX, yy))
                            yy--;
                        else {
                            CursorY = yy;
                            break;
                        }
                    }
                }
                return false;
            }
            CharMatrix[CursorX][CursorY] = 0;
            if (_selectedWord.Horizontal) CursorX = (di > 0) ? CursorX - 1 : CursorX;
            else CursorY = (dj > 0) ? CursorY - 1 : CursorY;
            ensureCursorVisible();
            _selectedWord.checkFinished();
            changed();
            return true;
        }

        char[] ui = null;


        int _di;
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            // Space becomes the 0 character, so writing it leaves the cell empty.
            ui = new char[]{0};
        }
        // With no characters and a Russian locale, `keyCodeCorrect` maps the key code to a
        // character.
        if (noCharacters && Game.isRu())
            ui = keyCodeCorrect(keyCode, ui);

        if ((characters == null || characters.length() == 0) && ui == null) {
            if (unicode <= 0)
                return false;

            ui = new char[]{(char) unicode};
        }
        if (ui == null)
            ui = characters.toCharArray();

        // Only single characters extend the stream. Multi-letter input such as a voice candidate
        // is handled by `match` or written across the word.
        ui = new String(ui).toUpperCase().toCharArray();
        if (ui.length == 1) {
            mCharStream += ui[0];
        }

        // The finished state is captured before this input so the completion effects below fire
        // only when the word becomes finished now.
        boolean preFinish = _selectedWord.checkFinished();
        if (testWordByStream(mCharStream, _selectedWord))
            return true;
        // If the whole input matches the word, it is written in one pass. `ui` is then emptied so
        // the letter loop below writes nothing more.
        if (_selectedWord.match(ui)) {
            for (int i = 0; i < _selectedWord.WordLength; ++i) {
                if (_selectedWord.Horizontal) CharMatrix[_selectedWord.X + i][_selectedWord.Y] = ui[i];
                else CharMatrix[_selectedWord.X][_selectedWord.Y + i] = ui[i];
            }
            _selectedWord.pointCursor(100);
            ui = new char[0];
        }

        if ((_selectedWord.Horizontal && di < _selectedWord.WordLength) ||
                (!_selectedWord.Horizontal && dj < _selectedWord.WordLength)) {

            // Cells left from the cursor to the word's end. For a 5-letter word with the cursor at
            // offset 2, it is 3, so "AB" fills two cells and longer input is cut off.
            int addCount = _selectedWord.WordLength - ((_selectedWord.Horizontal) ? (CursorX - _selectedWord.X) : (CursorY - _selectedWord.Y));


            for (int i = 0; i < addCount && i < ui.length; ++i) {

                if (!isCheckFixed(CursorX, CursorY)) {
                    CharMatrix[CursorX][CursorY] = ui[i];

                    // Checks the words through this cell. A finished word reloads the texture, and
                    // a fully solved grid ends the puzzle.
                    setCheckFixed(CursorX, CursorY);


                    if (_selectedWord.Horizontal) {
                        boolean foundEmpty = false;
                        // The cursor moves to the first empty cell from here to the word's end. If
                        // there is none and the next cell is solved, it skips ahead to the first
                        // empty or unsolved cell.
                        for (int _i = CursorX; _i < _selectedWord.X + _selectedWord.WordLength; ++_i)
                            if (CharMatrix[_i][CursorY] == 0) {
                                CursorX = _i;
                                foundEmpty = true;
                                break;
                            }

                        if (!foundEmpty && isCheckFixed(CursorX + 1, CursorY)) {
                            int __di = CursorX + 1;
                            while (__di < _selectedWord.X + _selectedWord.WordLength) {
                                if (CharMatrix[__di][CursorY] == 0 || !isCheckFixed(__di, CursorY)) {
                                    CursorX = __di;
                                    break;
                                }
                                __di++;
                            }
                        }


                        if (CursorX < 0) CursorX = 0;
                        if (CursorX >= Colls) CursorX = Colls - 1;

                    } else {

                        boolean foundEmpty = false;
                        for (int _j = CursorY; _j < _selectedWord.Y + _selectedWord.WordLength; ++_j)
                            if (CharMatrix[CursorX][_j] == 0) {
                                CursorY = _j;
                                foundEmpty = true;
                                break;
                            }

                        if (!foundEmpty && isCheckFixed(CursorX, CursorY + 1)) {
                            int __dj = CursorY + 1;
                            while (__dj < _selectedWord.Y + _selectedWord.WordLength) {
                                if (CharMatrix[CursorX][__dj] == 0 || !isCheckFixed(CursorX, __dj)) {
                                    CursorY = __dj;
                                    break;
                                }
                                __dj++;
                            }
                        }


                        if (CursorY < 0) CursorY = 0;
                        if (CursorY >= Rows) CursorY = Rows - 1;
                    }
                } else {
                    // On an already solved cell, typing the same letter just advances the cursor,
                    // without going past the last cell. A different letter is ignored.
                    if (CharMatrix[CursorX][CursorY] != ui[i])
                        continue;
                    _di = 0;
                    if (_selectedWord.Horizontal) {
                        _di = 1;
                        if (CursorX == _selectedWord.X + _selectedWord.WordLength - 1) _di = 0;
                        CursorX += (_di);
                    } else {
                        _di = 1;
                        if (CursorY == _selectedWord.Y + _selectedWord.WordLength - 1) _di = 0;
                        CursorY += _di;
                    }

                }
            }
        }
        // Keeps the cursor inside the selected word whatever the steps above did.
        if (CursorX < _selectedWord.X) CursorX = _selectedWord.X;
        else if (CursorX >= _selectedWord.X + _selectedWord.WordLength) CursorX = _selectedWord.X + _selectedWord.WordLength - 1;


        if (CursorY < _selectedWord.Y) CursorY = _selectedWord.Y;
        else if (CursorY >= _selectedWord.Y + _selectedWord.WordLength) CursorY = _selectedWord.Y + _selectedWord.WordLength - 1;


        // Completion effects match `testWordByStream`, but here they depend only on the settings
        // and not on accessibility.
        if (!preFinish) {
            if (_selectedWord.checkFinished()) {
                // Вибро оповещение при верном ответе
                if (Settings.SCAN_VIBRO_ON_CORRECT)
                    Game.mVibrator.vibrate(100);
                // Воспроизведение звука при верном ответе
                if (Settings.PLAY_SOUND_ON_CORRECT) {
                    _parent._parent_feed.playPool(AngleUI.sound_correct);
                }
                if (Settings.TTS_ENABLED)
                    _parent.speech(_selectedWord.Data.word + ".", null);
                CloudSaver.save(_parent.mActivity, _parent.Magazine, this);
                recalcFinishedWords();
                goToNextWord();
            }
        }
        ensureCursorVisible();
        changed();

        return true;
    }

    @Override
    public void loadGrid() {

        Grid = FormatReader.readTCRS(_parent.Magazine._mi.getPuzzlePath(),
                                       Element.id, Element.src);
        Load();
    }

    @Override
    public void setCheckFixed(int x, int y) {
        findWords(x, y);
        boolean all = true;
        for (ScanItem item :
                mFindRet) {
            if(item == null) continue;
            if(item.checkFinished()){
                _parent.reloadTexture();
            }
        }

        for (ScanItem item : _scanWords){
            if(!item.IsFixed)
                all = false;
        }

        if (all) {
            //Все слова кроссворда угадные
            setDone(true);
            changed();
            _parent.reloadTexture();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    @Override
    public void step(float dt){
        super.step(dt);
    }

    @Override
    public void draw(GL10 gl){
        super.draw(gl);
    }

    @Override
    public void showTTSCompatibleTooltip(ScanItem item) {
        String key =  TextHelper.clear(item.Lines[0]);
        if(mLastSpeechItem == item){
            _parent.showKeyboardTooltip(key);
            return;
        }
        mLastSpeechItem = item;
        ArrayList<String> speach = getTextSpeechData(item, true);
        if(Settings.isAccessibilityEnabled()){
            _parent.showExtendedKeyboardTooltip(key, null);
        }else {
            _parent.showExtendedKeyboardTooltip(key, speach);
        }
    }
}
