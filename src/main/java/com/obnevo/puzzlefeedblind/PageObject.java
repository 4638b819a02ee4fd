/*
 * Base type for objects placed on a page. The factory Create picks a concrete subclass from the
 * element's type, and each instance keeps its PageObjectElement for layout and its parent
 * PageScreen for scale, scroll offset, preferences and the solve listener. Page coordinates become
 * screen coordinates by multiplying by the parent's scale and adding its Dx or Dy offset. Saving
 * is signalled through setChanged, and setDone records completion and notifies the feed's puzzle
 * listener. Most hooks here (drawing, input, hints, lifecycle) are empty or return neutral
 * defaults for subclasses to override, apart from a rotated final-score badge and a
 * key-code-to-Cyrillic mapping.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;

public class PageObject {
    /**
     * Ссылка на родительский экран
     */
    public final PageScreen _parent;
    /**
     * Объект данных
     */
    public PageObjectElement Element;
    /**
     * Вспомогательный Rect
     */
    public Rect _rect = new Rect();
    public RectF _rectf = new RectF();
    public RectF _rectf1 = new RectF();
    /**
     * Контекст приложения
     */
    public final Context _context;
    /**
     * Прозрачность завершеного пазла
     */
    public int IsDoneAlphaValue = 127;
    /**
     * Page number of the screen shown under this object; stays -1 until setScreenPageNumber
     * assigns one.
     */
    public int mScreenPageNumber = -1;
    /**
     * Passed to the puzzle listener by setDone when the object is marked solved; an empty string
     * unless a subclass sets it.
     */
    public String mExtraTextOnDone = "";
    /**
     * Private and written only in setDone, so isDone reflects the last setDone call and is false
     * before any.
     */
    private boolean IsDone;
    public boolean disposed;
    /**
     * Each setChanged call overwrites mShouldSave with its argument, but mWasModified only ever
     * becomes true in this class, so hasModified stays true after the first call even if saving is
     * later switched off.
     */
    private boolean mShouldSave;
    private boolean mWasModified;
    public boolean focused;

    /**
     * Режим ввода с цифровой клавиатуры
     */
    public final static int DIGIT_ENTER_MODE = 1;

    /**
     * Chooses the subclass from o.type and passes the same renderer, context, parent and element
     * through; AdvertiseObject is the one case built without the renderer and with its arguments
     * in a different order. A type with no case here yields null, so callers must check the
     * result, and a null o.type makes the enum switch throw a NullPointerException.
     */
    public static PageObject Create(AngleSurfaceView renderer, Context context, PageScreen parent, PageObjectElement o) {
        switch (o.type) {
            case Scanword:
                return new Scanword(renderer, context, parent, o);
            case KeywordScanword:
                return new KeywordScanword(renderer, context, parent, o);
            case SpotDifferences:
                return new SpotDifferences(renderer, context, parent, o);
            case Scancross:
                return new Scancross(renderer, context, parent, o);
            case Crossword:
                return new Crossword(renderer, context, parent, o);
            case Fitword:
                return new Fitword(renderer, context, parent, o);
            case FrenchCrossword:
                return new FrenchCrossword(renderer, context, parent, o);
            case Fillword:
                return new Fillword(renderer, context, parent, o);
            case Wordsearch:
                return new Wordsearch(renderer, context, parent, o);
            case Letremove:
                return new CrossLetterRemove(renderer, context, parent, o);
            case Advertise:
                return new AdvertiseObject(parent, o, context);
            case AmericanScanword:
                return new AmericanScanword(renderer, context, parent, o);
            case AntiScanword:
                return new AntiScanword(renderer, context, parent, o);
            case Sudoku:
                return new Sudoku(renderer, context, parent, o);
            case Answer:
                return new Answer(renderer, context, parent, o);
            case Quiz:
                return new Quiz(renderer, context, parent, o);
            case SmsAnswer:
                return new SmsAnswer(renderer, context, parent, o);
            case Checkbox:
                return new Checkbox(renderer, context, parent, o);
            case Button:
                return new Button(renderer, context, parent, o);
            case RankTable:
                return new ChampionatRankTable(renderer, context, parent, o);
            case ChampRegister:
                return new ChampionatRegister(renderer, context, parent, o);
            case ChampStatistic:
                return new ChampionatStatistic(renderer, context, parent, o);
            case ChampGames:
                return new ChampionatGames(renderer, context, parent, o);
            case PuzzleWrapper:
                return new PuzzleWrapper(renderer, context, parent, o);
            case ChallengeQueue:
                return new ChallengeQueue(renderer, context, parent, o);
            case ChallengeGames:
                return new ChallengeGames(renderer, context, parent, o);
            case Keyword:
                return new Keyword(renderer, context, parent, o);
            case Dual:
                return new Dual(renderer, context, parent, o);
            case Kakuro:
                return new Kakuro(renderer, context, parent, o);
            case Nonogram:
                return new Nonogram(renderer, context, parent, o);
            case Puzzleword:
                return new Puzzleword(renderer, context, parent, o);
            case Hexword:
                return new Hexword(renderer, context, parent, o);
            case SudokuChain:
                return new SudokuChain(renderer, context, parent, o);
            case SudokuBlocks:
                return new SudokuBlocks(renderer, context, parent, o);
            case Filipino:
                    return new Filipino(renderer, context, parent, o);
            case Bridges:
                    return new Bridges(renderer, context, parent, o);
            case FillAPix:
                return new FillAPix(renderer, context, parent, o);
            case Hitori:
                return new Hitori(renderer, context, parent, o);
            case Unequal:
                return new Unequal(renderer, context, parent, o);
            case NoFour:
                return new NoFour(renderer, context, parent, o);
            case Battleships:
                return new Battleships(renderer, context, parent, o);

        }
        return null;
    }

    /**
     * Writes canExtends onto the shared element object itself, so the flag is visible to anything
     * else holding that PageObjectElement.
     */
    public PageObject(PageScreen parent, PageObjectElement element, boolean canExtends, Context c) {
        _parent = parent;
        Element = element;
        _context = c;
        Element.canExtends = canExtends;
    }

    public void changed() {
        setChanged(true);
    }

    /**
     * Scales the element's page rectangle and shifts it by the given origin; for x=10, width=100,
     * scale=2, screenX=5 the result spans left 25 to right 225.
     */
    public RectF getBounds(float screenX, float screenY, float scale) {
        return new RectF(Element.x * scale + screenX, Element.y * scale + screenY,
                Element.x * scale + screenX + Element.width * scale, Element.y * scale + screenY + Element.height * scale);
    }

    /**
     * Each edge is computed in float and then truncated to int, so fractional positions round
     * toward zero rather than to the nearest pixel.
     */
    public Rect getScreenBounds() {
        return new Rect((int) getScreenX(), (int) getScreenY(), (int) (getScreenX() + getScreenWidth()), (int) (getScreenY() + getScreenHeight()));
    }

    public float getScreenHeight() {
        return Element.height * _parent.getScale();
    }

    public float getScreenWidth() {
        return Element.width * _parent.getScale();
    }

    /**
     * Uses the parent's current scale and Dx on every call, so the value changes whenever the page
     * is zoomed or scrolled.
     */
    public float getScreenX() {
        return Element.x * _parent.getScale() + _parent.Dx;
    }

    public float getScreenY() {
        return Element.y * _parent.getScale() + _parent.Dy;
    }

    /**
     * Сохранить данные пазла (Если требуется)
     */
    public ArrayList<String[]> GetSaveData() {
        // Null here means the object has nothing to persist; subclasses with state return their
        // rows instead.
        return null;
    }

    public boolean hasChanged() {
        return mShouldSave;
    }

    public boolean hasModified() {
        return mWasModified;
    }

    public boolean isDone() {
        return IsDone;
    }


    /**
     * Загружается ресурс
     */
    public void Load() {
        return;
    }

    /**
     * Returns the unscaled page-space rectangle, taken only from the element's position and size
     * regardless of the scale and scroll values passed in.
     */
    public RectF realBounds(float globalScale, float scrollX, float scrollY, float globalScroll, float screenHeight, float screenWidth, float scale) {
        return new RectF(Element.x, Element.y, Element.x + Element.width, Element.y + Element.height);
    }

    /**
     * Only marks the object as disposed; no resources are released here.
     */
    public void release() {
        disposed = true;
    }

    public void renderFinalScore(Paint paint, Canvas mCanvas, float ax, float ay, float awidth, float aheight,
                                 float pageScale, float cropX, float cropY) {

        // The score and its optional display text come from preferences keyed by the element id,
        // so nothing is drawn until something stores a score under that id.
        int fscore = _parent.Magazine.pref.getInt(Element.id + "_score", 0);
        String sz_scr = _parent.Magazine.pref.getString(Element.id + "_sz_scr", "");

        // Zero is both the stored default and "no score", so a missing key and a score of 0 both
        // draw nothing.
        if (fscore == 0)
            return;


        // The paint is static and created lazily on first use, so all instances share it and its
        // stroke width and colour are reset before each drawing below.
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setAntiAlias(true);
        }
        float score_font_size;
        // Text height is half the element's shorter side, capped at 150; for a 200x400 element it
        // is 100, and from 300 upward both branches give 150.
        if (Math.min(Element.width, Element.height) < 300) {
            score_font_size = 0.5f * Math.min(Element.width, Element.height);
        } else
            score_font_size = 150f;


        // p is a size factor relative to a 90-unit font, so strokes, padding and corner radii grow
        // with the text; a 100-unit font gives p of about 1.11.
        float p = score_font_size / 90f;
        // The badge tilts in degrees by a quarter of the score, so a score of 80 rotates it 20
        // degrees and -1 tilts it slightly the other way.
        float angle = fscore / 4f;

        // -1 shows "???", but any non-empty stored display text replaces the number in every case.
        String scr = fscore == -1 ? "???" : "" + fscore;
        if (sz_scr.length() > 0)
            scr = sz_scr;

        fillPaint.setStrokeWidth(16f * pageScale * p);
        paint.setTextSize(pageScale * score_font_size);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(true);

        paint.setColor(Color.WHITE);
        // Pads the text by 20p vertically and 40p horizontally in page-scaled units, giving the
        // size of the rounded frame.
        float txtH = pageScale * p * 20f + paint.getTextSize();
        float txtW = 40f * pageScale * p + paint.measureText(scr);

        fillPaint.setColor(cBlackShadow);

        float datHCentre = awidth / 2f + ax;
        float datVCentre = aheight / 2f + ay;

        // Rotation happens around the centre of the target area, and the matching negative
        // rotation at the end restores the canvas for later drawing.
        mCanvas.rotate(angle, datHCentre, datVCentre);
        // The half-transparent black frame is drawn first with a 16p stroke; the 12p coloured
        // frame drawn on top over the same rectangle leaves a 2p dark edge on each side as a
        // shadow.
        mCanvas.drawRoundRect(new RectF(datHCentre - txtW / 2f, datVCentre - txtH / 2f, datHCentre + txtW / 2f, datVCentre + txtH / 2f), p * 10f * pageScale, p * 10f * pageScale, fillPaint);

        // Above 75 is gold, above 50 silver, anything else bronze, including -1; for example 76 is
        // gold and 75 silver.
        if (fscore > 75)
            fillPaint.setColor(cGold);
        else if (fscore > 50)
            fillPaint.setColor(cSilver);
        else
            fillPaint.setColor(cBronze);
        fillPaint.setStrokeWidth(12f * p * pageScale);
        mCanvas.drawRoundRect(new RectF(datHCentre - txtW / 2f, datVCentre - txtH / 2f, datHCentre + txtW / 2f, datVCentre + txtH / 2f), p * 10f * pageScale, p * 10f * pageScale, fillPaint);


        if (fscore > 75)
            paint.setColor(cGold);
        else if (fscore > 50)
            paint.setColor(cSilver);
        else
            paint.setColor(cBronze);

        // The text is drawn first in the medal colour, offset 2 units right and down, then in
        // black at the centre, so the colour shows as a shadow; dividing the text size by 2.8
        // lowers the baseline to roughly centre the glyphs vertically.
        mCanvas.drawText(scr, 2f * pageScale + datHCentre, 2f * pageScale + datVCentre + paint.getTextSize() / 2.8f, paint);
        // Fake bold is switched off before the black pass, and the caller's paint is left with
        // black colour, centre alignment, bold typeface and the badge text size.
        paint.setFakeBoldText(false);

        paint.setColor(Color.BLACK);
        mCanvas.drawText(scr, datHCentre, datVCentre + paint.getTextSize() / 2.8f, paint);

        mCanvas.rotate(-angle, datHCentre, datVCentre);
    }



    public void renderTex(Paint paint, Canvas mCanvas, float ax, float ay, float awidth, float aheight,
                          float pageScale, float cropX, float cropY) {
    }

    /**
     * Заставить его закоммитить данные пазла (при сохранении, выходе из программы и т.д.)
     */
    public void setChanged(boolean shouldSave) {
        mShouldSave = shouldSave;
        mWasModified = true;
    }

    /**
     * Завершить данный элемент как решенный
     */
    public void setDone(boolean done) {
        // Shorthand that always allows the solved notification.
        setDone(done, true);
    }

    /**
     * Установить какой экран отображается под данным объектом
     */
    public void setScreenPageNumber(int value) {
        mScreenPageNumber = value;
    }

    public void showKeyboard() {
        // Asks the parent screen for the text keyboard and makes this object its input target.
        _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
    }

    /**
     * Converts a page-space x to screen space with the parent's current scale and Dx; toScreenY
     * does the same with Dy.
     */
    public float toScreenX(float x) {
        return x * _parent.getScale() + _parent.Dx;
    }

    public float toScreenY(float y) {
        return y * _parent.getScale() + _parent.Dy;
    }

    /**
     * Static form of getBounds for any PageElement, with the same arithmetic as the instance
     * version.
     */
    public static RectF getBounds(float screenX, float screenY, float scale, PageElement element) {
        return new RectF(element.x * scale + screenX, element.y * scale + screenY,
                element.x * scale + screenX + element.width * scale, element.y * scale + screenY + element.height * scale);
    }

    /*   Вспомогательные поля   */
    private static int cBlackShadow = Color.argb(128, 0, 0, 0);
    /**
     * Shared medal colours for the score badge, chosen in renderFinalScore by the thresholds 75
     * and 50.
     */
    private static int cGold = Color.argb(255, 254, 223, 97);
    private static int cSilver = Color.argb(255, 189, 189, 189);
    private static int cBronze = Color.argb(255, 157, 99, 31);
    private BitmapShader fillBMPshader;
    private static Paint fillPaint;
    private static PorterDuffColorFilter yellFilter;
    private static PorterDuffColorFilter blueFilter;

    public void resetPuzzle() {

    }

    /**
     * The flag is set first and the listener is called only when done and canSolved are both true;
     * clearing the flag, or passing canSolved false, changes the state silently.
     */
    public void setDone(boolean done, boolean canSolved) {
        IsDone = done;

        if (done && canSolved)
            _parent._parent_feed.mPuzzleListener.puzzleSolved(this, mExtraTextOnDone);

        if (done && canSolved) {
            boolean isScoreCount = Element.isScoreCount;
        }
    }

    public void draw(GL10 gl) {

    }

    /**
     * Вызывается если экран теряет фокус
     */
    public void lostFocus() {

    }

    /**
     * Вызывается если изменяется геометрия экрана
     */
    public void updatePageState(float pageX, float pageY, float pageScale) {

    }

    public void keyboardSizeChanged(int kbHeight) {

    }

    /**
     * Returning false reports the touch as not handled by this object.
     */
    public boolean onTouchEvent(MotionEvent msg) {
        return false;
    }

    /**
     * Что будет происходить перед обновлением дисплея
     */
    public void step(float timeDelta) {

    }

    /**
     * Пауза приложения
     */
    public void pause() {

    }

    /**
     * Определяет по номеру клавиши и символу, что ввёл пользователь
     *
     * @param what      Содержимое объекта KeyEvent.
     * @param allChars  Символы, если клавиша имеет более одного варианта
     * @param modeFlags Флаги режима ввода
     * @param keyCode   Код клавиши
     * @return Был ли заведён результат ввода
     */
    public boolean keyPress(KeyEvent what, ArrayList<String> allChars, int modeFlags, int keyCode) {
        // The base object accepts no input and reports false, meaning nothing was entered.
        return false;
    }

    /**
     * Вызывается после того, как произошел ввод с активацией режима ввода
     *
     * @param what Содержимое объекта KeyEvent.
     */
    public void afterKeyPress(KeyEvent what, ArrayList<String> allChars, int modeFlags, int keyCode) {

    }

    /**
     * Replaces the characters for a key with a single Cyrillic letter when its code is listed,
     * returning a new one-element array; for any other code the passed array, possibly null, comes
     * back unchanged.
     */
    public char[] keyCodeCorrect(int keyCode, char[] c) {

        // Codes 29 to 54 are Android's KEYCODE_A to KEYCODE_Z, and each maps to the letter on the
        // same key in the Russian layout; for example 29 (A) gives Ф and 54 (Z) gives Я.
        switch (keyCode) {
            case 29:     //Ф
                c = new char[1];
                c[0] = (char) ((int) 'Ф');
                break;
            case 30:
                c = new char[1];
                c[0] = (char) ((int) 'И');
                break;
            case 31:
                c = new char[1];
                c[0] = (char) ((int) 'С');
                break;
            case 32:
                c = new char[1];
                c[0] = (char) ((int) 'В');
                break;
            case 33:
                c = new char[1];
                c[0] = (char) ((int) 'У');
                break;
            case 34:
                c = new char[1];
                c[0] = (char) ((int) 'А');
                break;
            case 35:
                c = new char[1];
                c[0] = (char) ((int) 'П');
                break;
            case 36:
                c = new char[1];
                c[0] = (char) ((int) 'Р');
                break;
            case 37:
                c = new char[1];
                c[0] = (char) ((int) 'Ш');
                break;
            case 38:
                c = new char[1];
                c[0] = (char) ((int) 'О');
                break;
            case 39:
                c = new char[1];
                c[0] = (char) ((int) 'Л');
                break;
            case 40:
                c = new char[1];
                c[0] = (char) ((int) 'Д');
                break;
            case 41:
                c = new char[1];
                c[0] = (char) ((int) 'Ь');
                break;
            case 42:
                c = new char[1];
                c[0] = (char) ((int) 'Т');
                break;
            case 43:
                c = new char[1];
                c[0] = (char) ((int) 'Щ');
                break;
            case 44:
                c = new char[1];
                c[0] = (char) ((int) 'З');
                break;
            case 45:
                c = new char[1];
                c[0] = (char) ((int) 'Й');
                break;
            case 46:
                c = new char[1];
                c[0] = (char) ((int) 'К');
                break;
            case 47:
                c = new char[1];
                c[0] = (char) ((int) 'Ы');
                break;
            case 48:
                c = new char[1];
                c[0] = (char) ((int) 'Е');
                break;
            case 49:    //Г
                c = new char[1];
                c[0] = (char) ((int) 'Г');
                break;
            case 50:
                c = new char[1];
                c[0] = (char) ((int) 'М');
                break;
            case 51:
                c = new char[1];
                c[0] = (char) ((int) 'Ц');
                break;
            case 52:
                c = new char[1];
                c[0] = (char) ((int) 'Ч');
                break;
            case 53:
                c = new char[1];
                c[0] = (char) ((int) 'Н');
                break;
            case 54:
                c = new char[1];
                c[0] = (char) ((int) 'Я');
                break;
            case 55:
                c = new char[1];
                c[0] = (char) ((int) 'Б');
                break;
            case 56:
                c = new char[1];
                c[0] = (char) ((int) 'Ю');
                break;
            case 71:
                c = new char[1];
                c[0] = (char) ((int) 'Х');
                break;
            case 74:
                c = new char[1];
                c[0] = (char) ((int) 'Ю');
                break;
            case 75:
                c = new char[1];
                c[0] = (char) ((int) 'Э');
                break;
            case 72:
                c = new char[1];
                c[0] = (char) ((int) 'Ъ');
                break;
            // Several letters can be reached from more than one code: Б from 55 and 105, Ю from 56
            // and 74, Э from 75 and 97.
            case 105:
                c = new char[1];
                c[0] = (char) ((int) 'Б');
                break;
            case 17:
                c = new char[1];
                c[0] = (char) ((int) 'Ж');
                break;
            case 97:
                c = new char[1];
                c[0] = (char) ((int) 'Э');
                break;
            case 77:
                c = new char[1];
                c[0] = (char) ((int) 'Ё');
                break;
        }
        // Each listed case allocates its own array, so the caller's original array is never
        // written to.
        return c;
    }

    /**
     * Применить подсказку
     *
     * @return Была ли применена подсказка
     */
    public boolean applyHint() {
        // The base object has no hints, so it reports that none was applied.
        return false;
    }

    /**
     * Содержит ли экран функцию подсказки
     */
    public boolean hasHelp() {
        return false;
    }

    public String helpPreviewText() {
        return null;
    }

    /**
     * Содержит ли экран функцию сброса
     */
    public boolean hasReset() {
        return false;
    }

    public void scoreCheck() {

    }

    public int getExtendedSettingsLayoutId() {
        // Zero here means no extra settings layout is offered for this object.
        return 0;
    }
    public void initAccessibility() {}
}
