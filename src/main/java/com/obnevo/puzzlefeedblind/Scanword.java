/*
 * Implements a scanword grid element on top of CrosswordBase: clue text sits in header cells and
 * answers run across or down from them. The constructor builds one ScanItem per record in
 * Grid.mScanData, sets which side of a shared header each item's clue marker uses, and numbers the
 * items. Those numbers later serve as accessibility virtual view IDs. renderTex paints images,
 * cells, text, arrows and letters onto a Canvas in that order. Taps go through onTouchEvent into
 * doClick, which moves CursorX/CursorY and picks _selectedWord, and keyPress writes typed or
 * recognised letters into CharMatrix along that word. The accessibility helper and voice input
 * check answers through testWordByStream, which fills the word and advances to the next one.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.util.Tools;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Cursor, selected word, the matrices and mFindRet come from CrosswordBase; doClick, keyPress and
 * the accessibility callbacks all read and change the same _selectedWord and CursorX/CursorY, so
 * they must keep those values consistent with each other.
 */
public class Scanword extends CrosswordBase {

    /**
     * Set just before getVirtualViewAt calls doClick, and read and cleared by the next focus
     * event, so a cursor placed by that hit test is not reset to the word's first cell.
     */
    private boolean selectAccessibilittyByClick;
    /**
     * The item the last showTTSCompatibleTooltip call spoke for; a second call for the same item
     * shows the tooltip again without speech.
     */
    private ScanItem mLastSpeechItem;

    /**
     * Order matters here: the matrices are set up before Load, items are built before char
     * positions and ItemIDs are assigned, and accessibility is installed last on the UI thread.
     */
    public Scanword(AngleSurfaceView view, Context c, PageScreen parent, PageObjectElement element) {
        super(view, c, parent, element, false);

        // Makes every cell square: the height is the width of one column times the row count, so a
        // width of 640 with 10 columns and 12 rows gives 768.
        element.height = (int) ((float) (element.width / Colls) * Rows);
        // Indexed [column][row]; each cell gets its own list of arrows, which doClick reads to
        // decide the word direction.
        ArrowsMatrix = new ArrayList[Colls][Rows];
        for(int i = 0; i < Colls; i++)
            for(int j = 0; j < Rows; j++) {
                ArrowsMatrix[i][j] = new ArrayList<>();

                // Every tile starts as 6, the value renderCells draws nothing for and doClick will
                // not place the cursor on, so any cell the loaded data leaves alone stays inert.
                TileMatrix[i][j] = 6;
            }
        // Runs only after ArrowsMatrix holds a list per cell and TileMatrix has its defaults.
        Load();



        // i becomes each item's index, in Grid.mScanData order; r is the next ItemID to hand out,
        // starting at 1.
        int i = 0;
        Integer r = 1;
        for (ScanWordContainer d : Grid.mScanData) {
            // A null record ends the constructor at once, so char positions, ItemIDs, the header
            // colour and accessibility setup are all skipped for this element.
            if (d == null) {
                Log.e(Game.TAG, "Invalid container record. ");
                return;
            }
            _scanWords.add(new ScanItem(d, this, i));
            i++;
        }

        // pairs of words that share one header cell get opposite char positions
        HashMap<String, ScanItem> s = new HashMap<>();
        // Only the first item seen for a header cell is stored, so each later item with the same
        // header is paired with that first one. For two items headed at (2,3), one starting at Y 4
        // and one at Y 3, the lower one gets CharPos 1 and the upper one CharPos 3.
        for (ScanItem si : _scanWords) {
            // Items with Char of 0 or less take no part in the pairing and keep their CharPos.
            if (si.Char > 0) {
                ScanItem prev = s.get(si.HX + "," + si.HY);
                if (prev != null) {
                    if (si.Y > prev.Y) {
                        si.CharPos = 1;
                        prev.CharPos = 3;
                    } else if (si.Y < prev.Y) {
                        prev.CharPos = 1;
                        si.CharPos = 3;
                    } else if (((si.X == si.HX) || (si.X > si.HX)) && ((prev.X == prev.HX) || (prev.X < prev.HX))) {
                        prev.CharPos = 1;
                        si.CharPos = 3;
                    } else {
                        si.CharPos = 1;
                        prev.CharPos = 3;
                    }
                } else {
                    s.put(si.HX + "," + si.HY, si);
                }
            }
        }

        // Scans columns left to right and each column top to bottom; at each cell the horizontal
        // word in mFindRet[0] is numbered before the vertical one in mFindRet[1]. An item is
        // numbered the first time it is found, and only while its ItemID is still -1.
        for (int lx = 0; lx < Colls; lx++) {
            for (int ly = 0; ly < Rows; ly++) {
                findWords(lx, ly);

                if (mFindRet[0] != null && mFindRet[0].ItemID == -1) {
                    mFindRet[0].ItemID = r;
                    r++;
                }
                if (mFindRet[1] != null && mFindRet[1].ItemID == -1) {
                    mFindRet[1].ItemID = r;
                    r++;
                }
            }
        }
        recalcFinishedWords();
        // Shows the text keyboard for this element as soon as the grid is built.
        _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
        // The header colour index is the magazine id modulo one less than the array length. With 5
        // colours and id 13, 13 % 4 = 1 picks the second entry, and the last entry is never
        // picked. The id must parse as an integer, and the array needs at least two entries or the
        // modulo divides by zero.
        int[] headers = c.getResources().getIntArray(R.array.scanword_headers);
        int gidx = Integer.parseInt(_parent.Magazine.id) % (headers.length - 1);
        mSett.header_color = new ElementColor(headers[gidx]);

        // Posted to the UI thread because initAccessibility replaces the surface view's
        // accessibility delegate.
        _parent.mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                initAccessibility();
            }
        });
    }

    /**
     * Speaks the raw description as one fragment and shows it with every "- " removed.
     */
    public void showTTSCompatibleTooltipOld(ScanItem si) {
        ArrayList<String> speechList = new ArrayList<>();
        speechList.add(si.getDescription());
        _parent.showExtendedKeyboardTooltip(si.getDescription().replace("- ", ""), speechList);
    }

    /**
     * A first call for an item shows the cleaned clue and hands over the speech list, including
     * the open letters. With accessibility on, no list is passed, and the node and event text
     * built in initAccessibility carry the same fragments. A repeat call for the same item only
     * shows the tooltip.
     */
    @Override
    public void showTTSCompatibleTooltip(ScanItem si) {
        String tooltip = TextHelper.clear(si.getDescriptionOriginal());
        if (mLastSpeechItem == si) {
            _parent.showKeyboardTooltip(tooltip);
            return;
        } else {
            mLastSpeechItem = si;
            ArrayList<String> speechList = getTextSpeechData(si, true);

            if (Settings.isAccessibilityEnabled()) {
                _parent.showExtendedKeyboardTooltip(tooltip, null);
            } else {
                _parent.showExtendedKeyboardTooltip(tooltip, speechList);
            }
        }
    }

    /**
     * Builds the spoken fragments for an item: the clue with "..." turned into "_" gap markers,
     * then the direction, then either the length and open letters or the solved word. "...bird"
     * splits into "" and "bird" and is spoken as the skipped word then "bird". With "bird..."
     * String.split drops the trailing empty piece, so no skipped word is added.
     */
    private ArrayList<String> getTextSpeechData(ScanItem si, boolean isWithLetters) {
        String tooltip = TextHelper.clear(si.getDescriptionOriginal()).replace("...", "_");

        Resources r = _parent.mActivity.getResources();

        ArrayList<String> speech = new ArrayList<>();
        String task = r.getString(si.Horizontal ? R.string.across : R.string.down);
        if (tooltip.contains("_")) {
            for (String one : tooltip.split("_")) {
                if (one.trim().length() == 0) {
                    speech.add(r.getString(R.string.skipped));
                } else {
                    speech.add(one);
                }
            }
            speech.add(" " + task);
        } else {
            // Without gaps the clue and direction form a single fragment ending in a full stop.
            speech.add(tooltip + ". " + task + ". ");
        }
        if (!si.IsFixed) {
            // Unsolved items announce their length first, using the plural form
            // Tools.lettersString chooses for that count.
            speech.add(si.getWord().length() + " " + Tools.lettersString(si.getWord().length(), _parent.mActivity));
            if (isWithLetters) {
                // sx counts every position, including blanks, so letters[sx] names the position of
                // each letter actually spoken. word_open " a c" speaks position 1 "A" and position
                // 3 "C". speech_letters must have at least as many entries as the word has
                // characters.
                char[] codes = si.Data.word_open.toUpperCase().toCharArray();
                String[] letters = r.getStringArray(R.array.speech_letters);
                int sx = 0;
                for (char c : codes) {
                    if (c > ' ') {
                        speech.add(letters[sx] + ". ");
                        speech.add(c + ". ");
                        speech.add(" ");
                    }
                    sx++;
                }
            }

        } else {
            //если угаданно показыватьнескольк слов
            speech.add(r.getString(R.string.solved));
            // A solved item reads out its filled word after the solved marker instead of letters.
            speech.add(si.getWord());
        }
        return speech;
    }

    @Override
    public void step(float time) {
        super.step(time);
    }

    /**
     * Draws each item's picture over iC by iR cells starting at cell (iX, iY). With imageSide 32
     * and iX 2, iY 1, iC 3, iR 2 the target is 96 by 64 pixels at (x+64, y+32). Finished grids are
     * drawn at alpha 75.
     */
    private void renderImages(Paint paint, Canvas canvas, float x, float y, float imageSide, float scale) {
        if (disposed) {
            return;
        }
        for (ScanItem si : _scanWords) {
            if (si.ImagePath == null) continue;
            ScanWordContainer sc = si.Data;
            float l = (sc.iC) * imageSide;
            float h = (sc.iR) * imageSide;
            float dy = y + (sc.iY) * imageSide;
            float dx = x + (sc.iX) * imageSide;
            paint.setAlpha(isDone() ? 75 : 255);
            try {
                // The bitmap is decoded from its path on every call and recycled right after
                // drawing, so nothing is cached between frames.
                Bitmap b = DBUtil.readMemoryFriendlyBitmap(si.ImagePath);
                if (b != null && !b.isRecycled()) {
                    _rect.set(0, 0, b.getWidth(), b.getHeight());
                    _rectf.set(dx, dy, dx + l, dy + h);
                    canvas.drawBitmap(b, _rect, _rectf, paint);

                    b.recycle();
                }
            } catch (Exception e) {
                // A failed load is reported and the loop goes on with the next item, so one bad
                // image does not stop the rest.
                DBUtil.postError(e, "Can't load image: " + si.ImagePath);
            }

            // Items with a clue marker and a header get their linker drawn at the centre of the
            // image's first cell.
            if (si.Char > 0 && si.HX >= 0) {
                float hif = imageSide / 2;
                renderLinker(si, paint, canvas, dx + hif, dy + hif, scale, 1);
            }
            // Restores full opacity so the next item and the later render passes are not drawn
            // faded.
            paint.setAlpha(255);
        }
    }

    /**
     * With speech on, the next empty word is chosen only after "correct" and the answer have been
     * spoken; otherwise it is chosen at once. _selectedWord must be set when speech is on.
     */
    public void goToNextWord() {
        if (Settings.TTS_ENABLED) {
            _parent.speech(_parent.mActivity.getResources().getString(R.string.its_correct) + ". " + _selectedWord.Data.word + ".", new SpeechListener() {

                @Override
                public void done() {
                    goToNextEmptyWord();
                }
            });
        } else {
            goToNextEmptyWord();
        }
    }

    @Override
    public void draw(GL10 gl) {
        super.draw(gl);
    }

    /**
     * Draws each non-zero CharMatrix entry centred in its cell, in the fixed text colour where
     * TileMatrixFixed is set. Text is 0.6 of the cell size, and the baseline sits 0.3 of a cell
     * below the centre minus 4*scale: for size 64 and scale 1, row 0 lands at y + 47.2.
     */
    private void renderLetters(Paint paint, Canvas canvas, float x, float y, float size, float scale) {
        paint.setColor(mSett.text_color.getColor());
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextScaleX(1);
        paint.setTypeface(Game.mDefaultCrossFontTypeFace);
        paint.setTextSize(size * 0.6f);

        float tsy = 2.0f;
        for (int ly = 0; ly < Rows; ly++) {
            for (int lx = 0; lx < Colls; lx++) {
                char c = CharMatrix[lx][ly];
                if (c == 0) continue;

                float scr = x + size / 2 + (float) lx * size;
                float scrt = y + size / 2 + (float) ly * size;
                float ty = scrt + (size * 0.6f / tsy) - (4f * scale);
                float tx = scr;

                paint.setColor((TileMatrixFixed[lx][ly] > 0 ? mSett.fixed_text_color : mSett.text_color).getColor());
                String s = c + "";
                canvas.drawText(s, tx, ty, paint);
            }
        }
    }

    /**
     * Paints the grid layer by layer: cell fills by tile value, then headers that span several
     * cells, then borders, dividers and finally keyword marks, so each later layer covers the
     * earlier ones. pCell, pCellFill and pHeader are created once and reused; the keyword paints
     * are rebuilt on every call.
     */
    private void renderCells(Paint paint, Canvas canvas, float x, float y, float size, float scale) {
        if (pCell == null) {
            pCell = new Paint();
            pCell.setStyle(Paint.Style.STROKE);
            pCell.setAntiAlias(true);
        }

        // The grid line is rounded down to whole pixels but never thinner than 1; a size of 1.5 at
        // scale 0.5 floors to 0 and becomes 1.
        float stgl = (float) Math.floor(mSett.grid_stroke_size * scale);
        if (stgl < 1) stgl = 1;
        pCell.setStrokeWidth(stgl);
        pCell.setColor(mSett.cell_border_color.getColor());

        Paint keywordBorder = new Paint();
        keywordBorder.setStyle(Paint.Style.STROKE);
        keywordBorder.setColor(mSett.spec_digit_color.getColor());
        float keywordStroke = (float) Math.ceil(mSett.keyword_stroke_size * scale);
        // Half the keyword stroke, used to inset its rectangle so the stroke stays inside the
        // cell.
        float keywordAdj = keywordStroke / 2f;
        if (keywordStroke < 1) keywordStroke = 1;
        keywordBorder.setStrokeWidth(keywordStroke);

        Paint keywordText = new Paint();
        keywordText.setColor(mSett.spec_digit_color.getColor());
        keywordText.setStyle(Paint.Style.FILL);
        keywordText.setLinearText(true);
        keywordText.setAntiAlias(true);
        keywordText.setTextAlign(Paint.Align.RIGHT);
        keywordText.setTypeface(Typeface.DEFAULT_BOLD);
        keywordText.setTextSize(18f * scale);

        if (pCellFill == null) {
            pCellFill = new Paint();
            pCellFill.setStyle(Paint.Style.FILL);
            pCellFill.setAntiAlias(true);
        }
        pCellFill.setColor(mSett.cell_color.getColor());


        if (pHeader == null) {
            pHeader = new Paint();
        }
        // Only a starting value; each header branch below sets the colour again before drawing.
        pHeader.setColor(Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));

        for (int ly = 0; ly < Rows; ly++) {
            for (int lx = 0; lx < Colls; lx++) {
                float cy = y + (float) ly * size;
                float cx = x + (float) lx * size;
                boolean isEmpty = false;
                // Tiles 10 and 30 are header cells filled edge to edge, minus the cell margin,
                // with a grid line drawn across their middle that splits them into two halves.
                if ((TileMatrix[lx][ly] == 10) || (TileMatrix[lx][ly] == 30)) {
                    if ((Grid.mSpecData[lx][ly] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER) != 0) {
                        pHeader.setColor(mSett.spec_header_color.getColor());
                    } else {
                        pHeader.setColor(mSett.header_color.getColor());
                    }
                    // A fully transparent header colour marks the cell empty, and then the outer
                    // border below is not drawn for it.
                    isEmpty = Color.alpha(pHeader.getColor()) == 0;
                    _rectf.set(cx + stgl / 2f + mSett.cell_margin, cy + stgl / 2f + mSett.cell_margin, cx + size - stgl / 2f - mSett.cell_margin, cy + size - stgl / 2f - mSett.cell_margin);
                    canvas.drawRect(_rectf, pHeader);

                    float mid = size / 2f + (cy + stgl / 2f);
                    canvas.drawLine(cx + stgl / 2f, mid, cx + size - stgl / 2f, mid, pCell);
                } else if ((TileMatrix[lx][ly] == 1) || (TileMatrix[lx][ly] == 3)) {
                    if ((Grid.mSpecData[lx][ly] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER) != 0) {
                        pHeader.setColor(mSett.spec_header_color.getColor());
                    } else if (TileMatrix[lx][ly] == 3) {
                        pHeader.setColor(mSett.header_text_color.getColor());
                    } else {
                        pHeader.setColor(mSett.header_color.getColor());
                    }
                    isEmpty = Color.alpha(pHeader.getColor()) == 0;
                    _rectf.set(cx + stgl / 2f + mSett.cell_margin, cy + stgl / 2f + mSett.cell_margin, cx + size - stgl / 2f - mSett.cell_margin, cy + size - stgl / 2f - mSett.cell_margin);
                    if (mSett.cell_radius > 0) {
                        // The corner radius is cell_radius_percent of the inner side, so it scales
                        // with the margin and stroke; the border further down uses
                        // mSett.cell_radius as computed in renderTex.
                        float radius = mSett.cell_radius_percent / 100f * (size - stgl / 2f - mSett.cell_margin * 2f);
                        canvas.drawRoundRect(_rectf, radius, radius, pHeader);
                    } else {
                        canvas.drawRect(_rectf, pHeader);
                    }
                } else if ((TileMatrix[lx][ly] == 5) || (TileMatrix[lx][ly] == 6)) {
                    // Tiles 5 and 6 get no fill and no border, so a picture drawn there by
                    // renderImages stays visible.
                    continue;
                }

                if ((TileMatrix[lx][ly] != 10) && (TileMatrix[lx][ly] != 1) && (TileMatrix[lx][ly] != 30) && (TileMatrix[lx][ly] != 3)) {
                    // Letter cell fill priority: cursor (only while focused), then fixed cells,
                    // then tile 2 while focused, then keyword cells, then highlighted cells, then
                    // the plain cell colour.
                    if ((CursorX == lx) && (CursorY == ly) && this.focused) {
                        pCellFill.setColor(mSett.cursor_color.getColor());
                    } else if (TileMatrixFixed[lx][ly] > 0) {
                        pCellFill.setColor(mSett.fixed_color.getColor());
                    } else if ((TileMatrix[lx][ly] == 2) && this.focused) {
                        pCellFill.setColor(mSett.select_color.getColor());
                    } else if ((Grid.mKeywordChars != null) && (Grid.mKeywordChars[lx] != null) && (Grid.mKeywordChars[lx][ly] != null)) {
                        pCellFill.setColor(mSett.spec_digit_background_color.getColor());
                    } else if ((Grid.mSpecData[lx][ly] & ScanWordGrid.SPEC_HIGHLIGHT_CELL) != 0) {
                        pCellFill.setColor(mSett.spec_cell_color.getColor());
                    } else {
                        pCellFill.setColor(mSett.cell_color.getColor());
                    }
                    // Fills are inset by a quarter stroke instead of half, so they reach under the
                    // border line and leave no gap.
                    _rectf.set(cx + stgl / 4f + mSett.cell_margin, cy + stgl / 4f + mSett.cell_margin, cx + size - stgl / 4f - mSett.cell_margin, cy + size - stgl / 4f - mSett.cell_margin);
                    if (mSett.cell_radius > 0) {
                        float radius = mSett.cell_radius_percent / 100f * (size - stgl / 2f - mSett.cell_margin * 2f);
                        canvas.drawRoundRect(_rectf, radius, radius, pCellFill);
                    } else {
                        canvas.drawRect(_rectf, pCellFill);
                    }
                }
                if (!isEmpty) {
                    _rectf.set(cx + mSett.cell_margin, cy + mSett.cell_margin, cx + size - mSett.cell_margin, cy + size - mSett.cell_margin);
                    if (mSett.cell_radius > 0) {
                        canvas.drawRoundRect(_rectf, mSett.cell_radius, mSett.cell_radius, pCell);
                    } else {
                        canvas.drawRect(_rectf, pCell);
                    }
                }
            }
        }

        // A header covering more than one cell gets one rectangle across HW by HH cells, covering
        // the separate cell outlines under it. HX 2, HY 0, HW 2, HH 1 at size 64 spans x+128 to
        // x+256.
        for (ScanItem si : _scanWords) {
            if ((si == null) || (si.Lines == null)) continue;
            if (si.HX < 0) continue;
            if (si.HW <= 1 && si.HH <= 1) continue;
            if ((Grid.mSpecData[si.HX][si.HY] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER) != 0) {
                pHeader.setColor(mSett.spec_header_color.getColor());
            } else {
                pHeader.setColor(mSett.header_color.getColor());
            }
            float sx = x + (float) si.HX * size;
            float sy = y + (float) si.HY * size;
            _rectf.set(sx + stgl / 2f, sy + stgl / 2f, sx + si.HW * size - stgl / 2f, sy + si.HH * size - stgl / 2f);
            canvas.drawRect(_rectf, pHeader);
        }

        // Borders and dividers come after all fills so they are not covered by them.
        renderBorders(size, x, y, scale, canvas);

        renderDividers(size, x, y, scale, canvas, pCell);

        // Keyword marks are drawn last: an outline inset by half its stroke and the keyword label
        // right-aligned 5*scale in from the bottom-right corner.
        for (int ly = 0; ly < Rows; ly++) {
            for (int lx = 0; lx < Colls; lx++) {
                float cy = y + (float) ly * size;
                float cx = x + (float) lx * size;
                if (Grid.mKeywordChars != null && Grid.mKeywordChars[lx][ly] != null) {
                    canvas.drawRect(cx + keywordAdj, cy + keywordAdj, cx + size - keywordAdj, cy + size - keywordAdj, keywordBorder);
                    canvas.drawText(Grid.mKeywordChars[lx][ly], cx + size - keywordAdj - 5 * scale, cy + size - keywordAdj - 5 * scale, keywordText);
                }
            }
        }
    }

    /**
     * Simpler variant of renderCells with no cursor, selection or fixed colours, no margins or
     * rounded corners, and fresh paints on each call; renderTex calls renderCells, not this.
     */
    private void renderCells_old(Paint paint, Canvas canvas, float x, float y, float size, float scale) {
        Paint border = new Paint();
        border.setColor(mSett.cell_border_color.getColor());
        float stgl = (float) Math.floor(mSett.grid_stroke_size * scale);
        if (stgl < 1) stgl = 1;
        border.setStrokeWidth(stgl);
        border.setStyle(Paint.Style.STROKE);

        Paint keywordBorder = new Paint();
        keywordBorder.setColor(mSett.spec_digit_color.getColor());
        float keywordStroke = (float) Math.ceil(mSett.keyword_stroke_size * scale);
        float keywordAdj = keywordStroke / 2f;
        if (keywordStroke < 1) keywordStroke = 1;
        keywordBorder.setStrokeWidth(keywordStroke);
        keywordBorder.setStyle(Paint.Style.STROKE);

        Paint keywordText = new Paint();
        keywordText.setColor(mSett.spec_digit_color.getColor());
        keywordText.setStyle(Paint.Style.FILL);
        keywordText.setLinearText(true);
        keywordText.setAntiAlias(true);
        keywordText.setTextAlign(Paint.Align.RIGHT);
        keywordText.setTypeface(Typeface.DEFAULT_BOLD);
        keywordText.setTextSize(18f * scale);

        Paint fill = new Paint();
        fill.setColor(mSett.cell_color.getColor());
        fill.setStyle(Paint.Style.FILL);

        Paint header = new Paint();
        header.setColor(Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));

        for (int ly = 0; ly < Rows; ly++) {
            for (int lx = 0; lx < Colls; lx++) {
                float cy = y + (float) ly * size;
                float cx = x + (float) lx * size;
                boolean isEmpty = false;
                if ((TileMatrix[lx][ly] == 10) || (TileMatrix[lx][ly] == 30)) {
                    if ((Grid.mSpecData[lx][ly] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER) != 0) {
                        header.setColor(mSett.spec_header_color.getColor());
                    } else {
                        header.setColor(mSett.header_color.getColor());
                    }
                    isEmpty = Color.alpha(header.getColor()) == 0;
                    _rectf.set(cx + stgl / 2f, cy + stgl / 2f, cx + size - stgl / 2f, cy + size - stgl / 2f);
                    canvas.drawRect(_rectf, header);

                    float mid = size / 2f + (cy + stgl / 2f);
                    canvas.drawLine(cx + stgl / 2f, mid, cx + size - stgl / 2f, mid, border);
                } else if ((TileMatrix[lx][ly] == 1) || (TileMatrix[lx][ly] == 3)) {
                    if ((Grid.mSpecData[lx][ly] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER) != 0) {
                        header.setColor(mSett.spec_header_color.getColor());
                    } else {
                        header.setColor(mSett.header_color.getColor());
                    }
                    isEmpty = Color.alpha(header.getColor()) == 0;
                    _rectf.set(cx + stgl / 2f, cy + stgl / 2f, cx + size - stgl / 2f, cy + size - stgl / 2f);
                    canvas.drawRect(_rectf, header);
                } else if ((TileMatrix[lx][ly] == 5) || (TileMatrix[lx][ly] == 6)) {
                    continue;
                }

                if ((TileMatrix[lx][ly] != 1) && (TileMatrix[lx][ly] != 3) && (TileMatrix[lx][ly] != 10) && (TileMatrix[lx][ly] != 30)) {
                    if ((Grid.mKeywordChars != null) && (Grid.mKeywordChars[lx] != null) && (Grid.mKeywordChars[lx][ly] != null)) {
                        fill.setColor(mSett.spec_digit_background_color.getColor());
                    } else if ((Grid.mSpecData[lx][ly] & ScanWordGrid.SPEC_HIGHLIGHT_CELL) != 0) {
                        fill.setColor(mSett.spec_cell_color.getColor());
                    } else {
                        fill.setColor(mSett.cell_color.getColor());
                    }
                    canvas.drawRect(cx + stgl / 2f, cy + stgl / 2f, cx + size - stgl / 2f, cy + size - stgl / 2f, fill);
                }
                if (!isEmpty) {
                    canvas.drawRect(cx, cy, cx + size, cy + size, border);
                }
            }
        }

        for (ScanItem si : _scanWords) {
            if ((si == null) || (si.Lines == null)) continue;
            if (si.HX < 0) continue;
            if (si.HW <= 1 && si.HH <= 1) continue;
            if ((Grid.mSpecData[si.HX][si.HY] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER) != 0) {
                header.setColor(mSett.spec_header_color.getColor());
            } else {
                header.setColor(mSett.header_color.getColor());
            }
            float sx = x + (float) si.HX * size;
            float sy = y + (float) si.HY * size;
            _rectf.set(sx + stgl / 2f, sy + stgl / 2f, sx + si.HW * size - stgl / 2f, sy + si.HH * size - stgl / 2f);
            canvas.drawRect(_rectf, header);
        }

        renderBorders(size, x, y, scale, canvas);

        renderDividers(size, x, y, scale, canvas, border);

        for (int ly = 0; ly < Rows; ly++) {
            for (int lx = 0; lx < Colls; lx++) {
                float cy = y + (float) ly * size;
                float cx = x + (float) lx * size;
                if (Grid.mKeywordChars != null && Grid.mKeywordChars[lx][ly] != null) {
                    canvas.drawRect(cx + keywordAdj, cy + keywordAdj, cx + size - keywordAdj, cy + size - keywordAdj, keywordBorder);
                    canvas.drawText(Grid.mKeywordChars[lx][ly], cx + size - keywordAdj - 5 * scale, cy + size - keywordAdj - 5 * scale, keywordText);
                }
            }
        }
    }

    /**
     * side is matched to _w and side2 to _h, and the smaller ratio is taken so the whole grid
     * fits. With _w 640, _h 768, side 320 and side2 400, the ratios are 0.5 and 0.52, so each
     * 64-unit cell becomes 32 pixels. Margin and radius are recalculated from their percentages
     * each frame before any layer is drawn.
     */
    @Override
    public void renderTex(Paint paint, Canvas canvas, float x, float y, float side, float side2, float pageScale, float cropX, float cropY) {
        float scale1 = Math.min(side2 / _h, side / _w);
        float cellSide = scale1 * 64;
        mSett.cell_margin = mSett.cell_margin_percent / 100f * cellSide;
        mSett.cell_radius = mSett.cell_radius_percent / 100f * cellSide;

        renderImages(paint, canvas, x, y, cellSide, scale1);

        renderCells(paint, canvas, x, y, cellSide, scale1);

        renderText(paint, canvas, x, y, cellSide, scale1);

        renderArrows(paint, canvas, x, y, cellSide, scale1);

        renderLetters(paint, canvas, x, y, cellSide, scale1);
    }

    /**
     * A finished grid ignores touches. All paths return false, so the event is never reported as
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (isDone()) return false;

        // In accessibility mode, until a virtual view click has set isVirtualActionWork, a tap
        // shorter than 300 ms from down to up starts voice input for the selected word, and
        // nothing else is done.
        if (Settings.isAccessibilityEnabled() && !isVirtualActionWork) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mClickTime = System.currentTimeMillis();
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - mClickTime < 300) {
                    accesibilityItemClicked(_selectedWord);

                }
            }
            return false;
        }
        switch (e.getAction()) {
            // KeyEvent and MotionEvent share the values 0 for down and 1 for up, so these cases
            // match touch down and touch up.
            case KeyEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = e.getX();
                mClickPosition.mY = e.getY();
                break;
            case KeyEvent.ACTION_UP:
                // A touch counts as a tap only if the zoom did not change since touch down and the
                // finger moved less than 20 pixels.
                if (_mscale == _scale && mClickPosition.distance(e.getX(), e.getY()) < 20f) {
                    // Converts to unscaled grid units by removing the pan offset and dividing by
                    // the zoom: with _dx 10, scale 0.5 and touch x 138 the result is 256, column 4
                    // in doClick. Points outside the open ranges (0, _w) and (0, _h) drop focus
                    // instead.
                    int x = (int) ((e.getX() - _dx) / _scale);
                    int y = (int) ((e.getY() - _dy) / _scale);
                    if ((x > 0) && (x < _w) && (y > 0) && (y < _h)) {
                        _parent.focus(this);
                        doClick(x, y);
                        // In no_arrows mode a header tap shows the clue of the horizontal word
                        // found there, or the vertical one if there is none, and any other tap
                        // clears the tooltip.
                        if (mSett.no_arrows) {
                            if (this.isHeader()) {
                                String tooltip = "";
                                if (mFindRet[0] != null) {
                                    tooltip = mFindRet[0].getDescription();
                                } else if (mFindRet[1] != null) {
                                    tooltip = mFindRet[1].getDescription();
                                }
                                _parent.showKeyboardTooltip((tooltip).replace("- ", ""));
                            } else {
                                _parent.showKeyboardTooltip(null);
                            }
                        } else {
                            if (_selectedWord != null) {
                                showTTSCompatibleTooltip(_selectedWord);
                            }
                        }
                        _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
                    } else {
                        focused = false;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * x and y are in unscaled units, so dividing by 64 gives the cell, clamped to the grid. A tile
     * 6 cell restores the previous cursor and changes nothing else. Otherwise the word to select
     * is chosen from the candidates findWords reports for the cell, the arrows on it and the
     * previous selection.
     */
    private void doClick(int x, int y) {
        if ((TileMatrix == null) || (ArrowsMatrix == null)) return;

        _prevCursorX = CursorX;
        _prevCursorY = CursorY;

        CursorX = (int) ((float) x / 64f);
        CursorY = (int) ((float) y / 64f);

        CursorX = Math.max(CursorX, 0);
        CursorY = Math.max(CursorY, 0);

        CursorX = Math.min(CursorX, Colls - 1);
        CursorY = Math.min(CursorY, Rows - 1);

        if (TileMatrix[CursorX][CursorY] == 6) {
            CursorX = _prevCursorX;
            CursorY = _prevCursorY;
            return;
        }

        boolean haveHorizontal = false;
        boolean haveVertical = false;

        for (Arrow ai : ArrowsMatrix[CursorX][CursorY]) {
            // arrow ids that lead into a horizontal word
            if (ai.id == 1 || ai.id == 2 || ai.id == 4 || ai.id == 6 || ai.id == 8 || ai.id == 10 || ai.id == 14)
                haveHorizontal = true;
            else
                haveVertical = true;
        }
        // A cell with no arrows keeps the direction of the previous selection.
        if (ArrowsMatrix[CursorX][CursorY].size() == 0) {
            haveVertical = isPreviousVertical;
            haveHorizontal = !haveVertical;
        }

        findWords(CursorX, CursorY);

        ScanItem horizontal = mFindRet[0];
        ScanItem vertical = mFindRet[1];
        _selectedWordOpposite = null;

        // In no_arrows mode a header tap stops here, after the opposite word is cleared but before
        // the selection changes.
        if (mSett.no_arrows && this.isHeader()) return;

        ScanItem prevWord = _selectedWord;
        if (_selectedWord != null) _selectedWord.setSelected(false);
        _selectedWord = null;

        // a click inside a word's picture area is resolved by the image lookup below
        ScanItem first = (horizontal != null) ? horizontal : vertical;
        // If the cell lies inside the first candidate's picture, for example iX 2 with iC 3
        // covering columns 2 to 4, both candidates are dropped and the image lookup further down
        // picks the word.
        if ((first != null) && first.Data.iC > 0 && !(CursorX < first.Data.iX || CursorX >= first.Data.iX + first.Data.iC) && !(CursorY < first.Data.iY || CursorY >= first.Data.iY + first.Data.iR)) {
            horizontal = null;
            vertical = null;
        }

        // Tapping the same cell again switches direction when the other direction has a word; a
        // horizontal word tapped twice with a vertical word present becomes the vertical one.
        if ((prevWord != null) && (_prevCursorY == CursorY) && (_prevCursorX == CursorX)) {
            if (prevWord.Horizontal && (vertical != null)) _selectedWord = vertical;
            else if (!prevWord.Horizontal && (horizontal != null)) _selectedWord = horizontal;
            else _selectedWord = prevWord;
        } else if ((prevWord != null) && ((prevWord == horizontal) || (prevWord == vertical))) {
            _selectedWord = prevWord;
        } else if (((horizontal != null) && (vertical != null)) && haveHorizontal && !haveVertical) {
            _selectedWord = horizontal;
        } else if (((horizontal != null) && (vertical != null)) && !haveHorizontal && haveVertical) {
            _selectedWord = vertical;
        } else if ((horizontal != null) && (vertical != null)) {
            if (mFindRet[0] != null) _selectedWord = mFindRet[0];
            else _selectedWord = mFindRet[1];
        } else if (horizontal != null) _selectedWord = horizontal;
        else if (vertical != null) _selectedWord = vertical;

        // With no candidate left, the item whose picture covers the cell is taken and the cursor
        // moves to its first letter; with no break, the last matching item wins.
        if (_selectedWord == null)
            for (ScanItem si : _scanWords) {
                if (si.Data.iC > 0 && !(CursorX < si.Data.iX || CursorX >= si.Data.iX + si.Data.iC) && !(CursorY < si.Data.iY || CursorY >= si.Data.iY + si.Data.iR)) {
                    _selectedWord = si;
                    CursorX = _selectedWord.X;
                    CursorY = _selectedWord.Y;
                }
            }
        if (_selectedWord == null) return;
        _selectedWord.setSelected(true);
        // The other direction is remembered so keyPress can also test the typed stream against it.
        if (horizontal != null && vertical != null) _selectedWordOpposite = (_selectedWord == horizontal) ? vertical : horizontal;

        // The typed character stream is only cleared when the selection changes, so typing across
        // taps on one word keeps building it.
        if (prevWord != _selectedWord) mCharStream = "";

        // A cursor sitting in the selected word's header area is moved to the word's first letter.
        if (!((CursorX < _selectedWord.HX) || (CursorX >= (_selectedWord.HX + _selectedWord.HW)) || (CursorY < _selectedWord.HY) || (CursorY >= (_selectedWord.HY + _selectedWord.HH)))) {
            CursorX = _selectedWord.X;
            CursorY = _selectedWord.Y;
        }

        isPreviousVertical = !_selectedWord.Horizontal;

        ensureCursorVisible();
    }

    /**
     * Handles three kinds of input: a KeyEvent, a list of speech results, and an on-screen button
     * code. Headers take no input. Returning true reports the input as handled.
     */
    @Override
    public boolean keyPress(KeyEvent e, ArrayList<String> vresult, int modeFlags, int buttonCode) {
        if (isHeader()) return false;

        String result = null;
        String matched = null;
        // From the speech results, the exact answer ignoring case is preferred, then the first
        // result of the same length, then the first result. A result not matching word_regexp is
        // dropped, though still reported as handled.
        if (vresult != null) {
            if (_selectedWord != null) {
                for (String s : vresult)
                    if (s.equalsIgnoreCase(_selectedWord.Data.word)) {
                        matched = s;
                        break;
                    }
                if (matched == null)
                    for (String s : vresult)
                        if (s.length() == _selectedWord.Data.word.length()) {
                            matched = s;
                            break;
                        }
            }
            if (matched != null) {
                result = matched;
            } else result = vresult.get(0);


            if (result != null && !result.matches(Game.r.getString(R.string.word_regexp))) {
                return true;
            }
        }

        // Without a KeyEvent the input acts as a key-up carrying the chosen speech result. With
        // one, getCharacters is only non-null for multiple-character events, so ordinary keys
        // arrive through uniCode.
        int action = KeyEvent.ACTION_UP;
        int keyCode = 0;
        int scanCode = 0;
        String chars = result;
        int uniCode = 0;
        int flags = 0;
        if (e != null) {
            action = e.getAction();
            chars = e.getCharacters();
            keyCode = e.getKeyCode();
            scanCode = e.getScanCode();
            uniCode = e.getUnicodeChar();
            flags = e.getFlags();
        }

        // buttonCode -1 means no on-screen function key. 0, 3 and 4 are swallowed, 1 acts as delete,
        // 2 as space, 17 starts voice input, and any other value is used as a character code.
        if (buttonCode != -1) {
            switch (buttonCode) {
                case 0:
                    return true;
                case KeyboardView.BTN_BACKSPACE:
                    keyCode = KeyEvent.KEYCODE_DEL;
                    break;
                case 2:
                    keyCode = KeyEvent.KEYCODE_SPACE;
                    uniCode = ' ';
                    break;
                case KeyboardView.BTN_UNDO:
                case KeyboardView.BTN_REDO:
                    return true;
                case KeyboardView.BTN_MICROPHONE:
                    accesibilityItemClicked(_selectedWord);
                    return false;
                default:
                    // Any other button code is typed as that character, so 65 types "A".
                    chars = new String(new char[]{(char) (buttonCode)});
            }
        }

        // Only key-up is acted on, so each physical press is handled once.
        if (action == KeyEvent.ACTION_DOWN) return false;
        // Taken before any typing is worked out, so the Russian keycode mapping only applies when
        // the event brought no characters.
        boolean noChars = (chars == null);

        // no selected word.
        if (_selectedWord == null) {
            return false;
        }

        int offsetX = CursorX - _selectedWord.X;
        int offsetY = CursorY - _selectedWord.Y;
        // On a cell where isCheckFixed is true, delete only walks the cursor back to the nearest
        // earlier cell of the word where it is false, clears nothing and returns false; if there
        // is none, the cursor stays. Otherwise the cell is cleared and the cursor steps back
        // unless it is at the word's start: word X 3, cursor 5 clears (5, y) and moves to 4.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (isCheckFixed(CursorX, CursorY)) {
                int cx = CursorX;
                int cy = CursorY;
                if (_selectedWord.Horizontal) {
                    cx--;
                    while (cx >= _selectedWord.X) {
                        if (isCheckFixed(cx, CursorY)) {
                            cx--;
                        } else {
                            CursorX = cx;
                            break;
                        }
                    }
                } else {
                    cy--;
                    while (cy >= _selectedWord.Y) {
                        if (isCheckFixed(CursorX, cy)) {
                            cy--;
                        } else {
                            CursorY = cy;
                            break;
                        }
                    }
                }
            } else {
                CharMatrix[CursorX][CursorY] = 0;

                if (_selectedWord.Horizontal)
                    CursorX = (offsetX > 0) ? CursorX - 1 : CursorX;
                else
                    CursorY = (offsetY > 0) ? CursorY - 1 : CursorY;

                ensureCursorVisible();
                _selectedWord.checkFinished();
                changed();
                return true;
            }
            return false;
        }

        // Space becomes a one-element array holding 0, so typing it writes 0 into the cell, which
        // renderLetters does not draw.
        char[] typed = null;
        if (keyCode == KeyEvent.KEYCODE_SPACE)
            typed = new char[1];
        if (noChars && Game.isRu())
            typed = keyCodeCorrect(keyCode, typed);

        // With no characters and no mapped keys, the event's Unicode value is typed; a value of 0
        // or less means nothing to type.
        if ((chars == null || chars.length() == 0) && typed == null) {
            if (uniCode <= 0) {
                return false;
            }
            typed = new char[]{(char) (uniCode)};
        }
        char[] top = (typed == null) ? chars.toCharArray() : typed;
        String s = new String(top);
        char[] top2 = s.toUpperCase().toCharArray();

        // Only single characters extend mCharStream; longer inputs such as speech results are
        // handled by match below.
        if (top2.length == 1) mCharStream += top2[0];

        if (_selectedWord != null) {
            // If the stream now contains the whole answer of the selected word, or of the opposite
            // word, testWordByStream fills that word and handles completion, and nothing is
            // written cell by cell.
            if (testWordByStream(mCharStream, _selectedWord)) return true;
            else if (_selectedWordOpposite != null) {
                if (testWordByStream(mCharStream, _selectedWordOpposite)) return true;
            }
        }
        // Taken before writing so the completion feedback further down fires only when this input
        // finishes the word.
        boolean wasFinished = _selectedWord.checkFinished();
        // When match accepts the whole input, it is written over the full word and top2 is
        // emptied, so the per-cell loops below write nothing.
        if (_selectedWord.match(top2)) {
            for (int i = 0; i < _selectedWord.WordLength; i++)
                if (_selectedWord.Horizontal) CharMatrix[_selectedWord.X + i][_selectedWord.Y] = top2[i];
                else CharMatrix[_selectedWord.X][_selectedWord.Y + i] = top2[i];
            _selectedWord.pointCursor(100);
            top2 = new char[0];
        }

        // Types horizontally from the cursor for at most the cells left in the word. For word X 2
        // with length 4 and cursor 3, up to 3 characters are placed.
        if (_selectedWord.Horizontal && (offsetX < _selectedWord.WordLength)) {
            int cy = _selectedWord.WordLength - (CursorX - _selectedWord.X);
            for (int i = 0; (i < cy) && (i < top2.length); i++) {
                // Each written cell is marked with setCheckFixed. The cursor then jumps to the
                // first empty cell from here to the word's end; if none is empty and the next cell
                // is marked, it skips past filled, marked cells to the first one that is not.
                if (!isCheckFixed(CursorX, CursorY)) {

                    CharMatrix[CursorX][CursorY] = top2[i];
                    setCheckFixed(CursorX, CursorY);
                    boolean swap = false;
                    for (int q = CursorX; q < _selectedWord.X + _selectedWord.WordLength; q++) {
                        if (CharMatrix[q][CursorY] == 0) {
                            CursorX = q;
                            swap = true;
                            break;
                        }
                    }
                    if (!swap && isCheckFixed(CursorX + 1, CursorY)) {
                        for (int q = CursorX + 1; q < _selectedWord.X + _selectedWord.WordLength; q++) {
                            if ((CharMatrix[q][CursorY] != 0) && isCheckFixed(q, CursorY)) {
                                continue;
                            }
                            CursorX = q;
                            break;
                        }
                    }
                    CursorX = Math.max(CursorX, 0);
                    CursorX = Math.min(CursorX, Colls - 1);
                } else {
                    // On a marked cell the cursor only moves on when the typed character equals
                    // what is there, and never past the word's last cell.
                    if (CharMatrix[CursorX][CursorY] == top2[i])
                        CursorX += (CursorX == _selectedWord.X + _selectedWord.WordLength - 1) ? 0 : 1;
                }
            }
        }

        // Same as the horizontal branch, along rows.
        if (!_selectedWord.Horizontal && (offsetY < _selectedWord.WordLength)) {
            int cx = _selectedWord.WordLength - (CursorY - _selectedWord.Y);
            for (int i = 0; (i < cx) && (i < top2.length); i++) {
                if (!isCheckFixed(CursorX, CursorY)) {
                    CharMatrix[CursorX][CursorY] = top2[i];
                    setCheckFixed(CursorX, CursorY);
                    boolean swap = false;
                    for (int q = CursorY; q < _selectedWord.Y + _selectedWord.WordLength; q++) {
                        if (CharMatrix[CursorX][q] == 0) {
                            CursorY = q;
                            swap = true;
                            break;
                        }
                    }
                    if (!swap && isCheckFixed(CursorX, CursorY + 1)) {
                        for (int q = CursorY + 1; q < _selectedWord.Y + _selectedWord.WordLength; q++) {
                            if (CharMatrix[CursorX][q] != 0 && isCheckFixed(CursorX, q))
                                continue;
                            CursorY = q;
                            break;
                        }
                    }
                    CursorY = Math.max(CursorY, 0);
                    CursorY = Math.min(CursorY, Rows - 1);
                } else {
                    if (CharMatrix[CursorX][CursorY] == top2[i])
                        CursorY += (CursorY == _selectedWord.Y + _selectedWord.WordLength - 1) ? 0 : 1;
                }
            }
        }
        // Keeps the cursor within the word's span on both axes after typing.
        CursorX = CursorX < _selectedWord.X ? _selectedWord.X : (CursorX >= _selectedWord.X + _selectedWord.WordLength ? _selectedWord.X + _selectedWord.WordLength - 1 : CursorX);
        CursorY = CursorY < _selectedWord.Y ? _selectedWord.Y : (CursorY >= _selectedWord.Y + _selectedWord.WordLength ? _selectedWord.Y + _selectedWord.WordLength - 1 : CursorY);
        // Feedback is given only on the transition to finished: a 100 ms vibration and a sound,
        // each when its setting or accessibility is on, then the finished words are recounted and
        // the next word is chosen.
        if (!wasFinished && _selectedWord.checkFinished()) {
            if (Settings.SCAN_VIBRO_ON_CORRECT || Settings.isAccessibilityEnabled()) {
                Game.mVibrator.vibrate(100);
            }
            if (Settings.PLAY_SOUND_ON_CORRECT || Settings.isAccessibilityEnabled()) {
                _parent._parent_feed.playPool(AngleUI.sound_correct);
            }
            recalcFinishedWords();
            goToNextWord();
        }
        ensureCursorVisible();
        changed();
        return true;
    }


    /**
     * Uppercase single characters typed since the selection last changed; testWordByStream looks
     * for the answer anywhere inside it.
     */
    public String mCharStream;
    /**
     * The zoom at touch down; a different zoom at touch up means the gesture was a pinch, not a
     * tap.
     */
    private float _mscale;
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Direction of the last selection, used when a tapped cell has no arrows.
     */
    private boolean isPreviousVertical;
    public int _prevCursorY = 0;
    public int _prevCursorX = 0;

    /**
     * Slides a window the length of the answer over the stream and compares case-insensitively,
     * with Й and И treated as the same letter. For answer "CAT" and stream "XCAT", i=0 gives "XCA"
     * and i=1 matches. Only the first match is used, and the window's own characters are written
     * into the word. A stream shorter than the answer returns false.
     */
    private boolean testWordByStream(String stream, ScanItem selectedWord) {
        if (selectedWord == null) return false;
        if (stream.length() < selectedWord.Data.word.length()) return false;
        for (int i = 0; i <= stream.length() - selectedWord.Data.word.length(); i++) {
            String w = stream.substring(i, i + selectedWord.Data.word.length());
            if (w.replace('Й', 'И').equalsIgnoreCase(selectedWord.Data.word.replace('Й', 'И'))) {
                selectedWord.setChars(w.toCharArray());
                selectedWord.checkFinished();
                if (Settings.SCAN_VIBRO_ON_CORRECT || Settings.isAccessibilityEnabled()) {
                    Game.mVibrator.vibrate(100);
                }
                if (Settings.PLAY_SOUND_ON_CORRECT || Settings.isAccessibilityEnabled()) {
                    _parent._parent_feed.playPool(AngleUI.sound_correct);
                }
                if (Settings.TTS_ENABLED) {
                    _parent.speech(selectedWord.Data.word + ".", null);
                }
                // Progress is saved to the cloud at once on every word solved this way.
                CloudSaver.save(_parent.mActivity, _parent.Magazine, this);
                recalcFinishedWords();
                goToNextWord();
                _parent.redraw();
                return true;
            }
        }
        return false;

    }

    /**
     * Help needs a selected word and a puzzle that does not switch hints off.
     */
    @Override
    public boolean hasHelp() {
        if (_selectedWord == null) {
            return false;
        }
        if (mSett.no_hints) return false;
        return true;
    }

    /**
     * In no_arrows mode the preview is the word as filled so far with blanks shown as "*", so "C
     * T" gives "C*T"; otherwise it is the trimmed clue, or null without one.
     */
    @Override
    public String helpPreviewText() {
        if (_selectedWord == null) {
            return null;
        }
        if (mSett.no_arrows) {
            char[] cr = _selectedWord.getWord().toCharArray();
            String subc = "";
            for (int ix = 0; ix < cr.length; ix++) {
                subc += (' ' == cr[ix] ? "*" : cr[ix]);
            }
            return subc;
        }
        String caption = _selectedWord.Data.description;
        return (caption != null) ? caption.trim() : null;
    }

    /**
     * Set by an accessibility click on a virtual view; while false, short taps in accessibility
     * mode start voice input in onTouchEvent.
     */
    private boolean isVirtualActionWork;

    /**
     * Registers an ExploreByTouchHelper on the surface view that exposes each unsolved word as a
     * virtual view keyed by its ItemID. IDs under 10000 are treated as words and all others are
     * passed to the keyboard.
     */
    @Override
    public void initAccessibility() {
        super.initAccessibility();

        _parent.mGLSurfaceView.mExploreByTouchHelper = new ExploreByTouchHelper(_parent.mGLSurfaceView) {
            // The keyboard is hit-tested first. A grid hit is more than a lookup: it runs doClick,
            // focuses the element and redraws, so exploring by touch selects words.
            // Integer.MIN_VALUE is the helper's invalid ID, returned outside the grid, for no
            // selection or for a fixed word.
            @Override
            public int getVirtualViewAt(float x, float y) {
                int keyboardId = Game.mKeyboard.accessibilityGetVirtualViewAt(x, y);
                if (keyboardId != Integer.MIN_VALUE) {
                    return keyboardId;
                }
                x -= _dx;
                y -= _dy;
                x /= _scale;
                y /= _scale;
                ScanItem item;

                int ix = (int) (x / 64f);
                int iy = (int) (y / 64f);
                if ((ix < 0) || (ix >= Colls) || (iy < 0) || (iy >= Rows)) {
                    return Integer.MIN_VALUE;
                }
                findWords(ix, iy);
                selectAccessibilittyByClick = true;
                // x and y are already converted to unscaled units, which is what doClick expects.
                doClick((int) x, (int) y);
                focused = true;
                _parent.redraw();
                item = _selectedWord;
                if (item == null || item.IsFixed) {
                    return Integer.MIN_VALUE;
                }

                return item.ItemID;
            }

            @Override
            public void getVisibleVirtualViews(List<Integer> virtualViewIds) {
                // Only words that are not fixed are listed, followed by the keyboard's keys.
                for (ScanItem item : _scanWords) {
                    if (!item.IsFixed) {
                        virtualViewIds.add(item.ItemID);
                    }
                }
                if (Game.mKeyboard != null) {
                    Game.mKeyboard.accessibilityGetVisibleVirtualViews(virtualViewIds);
                }

            }

            @Override
            public boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
                Log.v(Game.TAG, "onPerformActionForVirtualView: " + virtualViewId + ", " + action);
                // A click on a word starts voice input and clears keyboard focus from it; an ID
                // that is not a word is passed on as a keyboard key click. Only clicks report
                // success.
                if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
                    isVirtualActionWork = true;
                    ScanItem item = findItemByID(virtualViewId);
                    if (item != null) {
                        accesibilityItemClicked(item);
                        _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
                        _parent.mGLSurfaceView.mExploreByTouchHelper.clearKeyboardFocusForVirtualView(virtualViewId);
                        return true;
                    } else {
                        _parent.mGLSurfaceView.mExploreByTouchHelper.invalidateVirtualView(virtualViewId);
                        _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
                        Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                        return true;
                    }
                } else if (action == AccessibilityNodeInfoCompat.ACTION_SELECT) {
                    Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                } else if (action == AccessibilityNodeInfoCompat.ACTION_SET_SELECTION) {
                    findItemByID(virtualViewId);
                }
                return false;
            }

            @Override
            public void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
                // Event text is the concatenated speech fragments. On accessibility focus the item
                // becomes the selection and the cursor moves to its start, unless the focus came
                // from the hit test's own doClick. The flag is then cleared and the keyboard and
                // tooltip are shown.
                if (virtualViewId < 10000) {
                    ScanItem item = findItemByID(virtualViewId);
                    String desc = "";
                    ArrayList<String> list = Scanword.this.getTextSpeechData(item, true);

                    for (String s : list) {
                        desc += s;
                    }
                    event.setContentDescription(desc);
                    if (event.getText().size() > 0) {
                        event.getText().set(0, desc);
                    } else {
                        event.getText().add(desc);
                    }
                    if (item != null) {
                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                            if (_selectedWord != null) {
                                _selectedWord.setSelected(false);
                            }
                            _selectedWord = item;
                            _selectedWord.setSelected(true);
                            if (!selectAccessibilittyByClick) {
                                CursorX = _selectedWord.X;
                                CursorY = _selectedWord.Y;
                            }

                            selectAccessibilittyByClick = false;
                            showKeyboard();
                            showTTSCompatibleTooltip(_selectedWord);
                        }
                    }
                } else {
                    Game.mKeyboard.accessibilityonPopulateEventForVirtualView(virtualViewId, event);
                }
            }

            // Bounds are worked out in screen pixels: the cell side uses the same min-ratio rule
            // as renderTex, and the page offset is added. Cell 30, item X 2, element x*scale 100
            // and Dx 20 give a left edge of 180; a horizontal word of 5 letters reaches 330. iw
            // and ih hold far edges, not sizes.
            @Override
            public void onPopulateNodeForVirtualView(int virtualViewId, @NonNull AccessibilityNodeInfoCompat node) {
                if (virtualViewId < 10000) {
                    ScanItem item = findItemByID(virtualViewId);
                    String desc = "";
                    ArrayList<String> list = Scanword.this.getTextSpeechData(item, true);
                    for (String s : list) {
                        desc += s;
                    }
                    float pw = Scanword.this.Element.width * _parent.getScale();
                    float ph = Scanword.this.Element.height * _parent.getScale();
                    float w = (64f * Math.min(ph / _h, pw / _w));
                    float x = item.X * w + Scanword.this.Element.x * _parent.getScale();

                    int ix = (int) (x + _parent.Dx);

                    float y = item.Y * w + Scanword.this.Element.y * _parent.getScale();

                    int iy = (int) (y + _parent.Dy);

                    int iw, ih;
                    if (item.Horizontal) {
                        iw = (int) (item.getWord().length() * w + ix);
                        ih = (int) (w + iy);
                    } else {
                        iw = (int) (w + ix);
                        ih = (int) (item.getWord().length() * w + iy);
                    }
                    node.setBoundsInParent(G.rect(ix, iy, iw, ih));
                    node.setContentDescription(desc);
                    node.setText(desc);


                    // Words advertise click, which starts voice input, and set-selection.
                    node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK | AccessibilityNodeInfoCompat.ACTION_SET_SELECTION);
                } else {
                    Game.mKeyboard.accessibilityonPopulateNodeForVirtualView(virtualViewId, node);
                }
            }
        };
        // Makes the helper the view's accessibility delegate so its virtual views take effect.
        ViewCompat.setAccessibilityDelegate(_parent.mGLSurfaceView, _parent.mGLSurfaceView.mExploreByTouchHelper);
    }

    /**
     * Time of the last touch down, used to detect short taps in accessibility mode.
     */
    private long mClickTime;

    /**
     * Announces the prompt, then starts voice recognition for the given item 200 ms later,
     * without blocking the calling thread.
     */
    private void accesibilityItemClicked(final ScanItem finalItem) {
        if (finalItem == null) {
            return;
        }

        // The prompt is spoken first, and recognition starts 200 ms later on the view's thread.
        _parent.speech(_parent.mActivity.getResources().getString(R.string.please_speak), null);

        _parent.mGLSurfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
        final ScanItem item = finalItem;
        _parent._parent_feed.voiceRecognition(new VoiceRecognitionListener() {
            @Override
            public void voiceRecognized(ArrayList<String> words) {
                // Each result is also tried without spaces, so "ICE CREAM" is tested as "ICECREAM"
                // too. Results are uppercased and the first success stops the search.
                ArrayList<String> rm = new ArrayList<String>(words);
                for (String word : words) {
                    if (word.contains(" ")) rm.add(word.replace(" ", ""));
                }
                boolean result = false;
                for (String s : rm) {
                    if (Scanword.this.testWordByStream(s.toUpperCase(), item)) {

                        result = true;
                        break;
                    }
                }
                if (!result) {
                    _parent.speech(_parent.mActivity.getResources().getString(R.string.its_incorrect), null);
                } else {
                    _parent.speech(_parent.mActivity.getResources().getString(R.string.its_correct), new SpeechListener() {
                        @Override
                        public void done() {
                            // With JUMP_NEXT_WORD on, once "correct" has been spoken a focus event
                            // is sent for whatever word is selected then, and its speech data is
                            // read when accessibility is on.
                            if (Settings.JUMP_NEXT_WORD) {
                                _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(_selectedWord.ItemID, AccessibilityEvent.TYPE_VIEW_FOCUSED);

                                if (Settings.isAccessibilityEnabled()) {
                                    _parent.speech(getTextSpeechData(_selectedWord, true), null);
                                }
                            }

                        }
                    });
                }
            }

            @Override
            public void error(String errorText) {
                // Recognition errors are spoken as the error prefix followed by the recogniser's
                // text.
                _parent.speech(_parent.mActivity.getResources().getString(R.string.error) + ". " + errorText, null);
            }
        });
            }
        }, 200);
    }

}
