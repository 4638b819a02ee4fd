package com.obnevo.puzzlefeedblind;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.activity.CanvasActivity;
import com.obnevo.puzzlefeedblind.activity.DialogHelper;
import com.obnevo.puzzlefeedblind.activity.FeedUI;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;
import com.obnevo.puzzlefeedblind.activity.SpeechListener;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ActiveComponentListener;
import com.obnevo.puzzlefeedblind.model.FillElement;
import com.obnevo.puzzlefeedblind.model.Magazine;
import com.obnevo.puzzlefeedblind.model.Page;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectAdvertiseElement;
import com.obnevo.puzzlefeedblind.model.PageObjectAnswerElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PageScreen extends ScreenObject {

    private static final Object mPagesSync = new Object();
    private static final Object sync = new Object();

    public FeedUI _parent_feed = null;
    public Magazine Magazine;
    private PageInfo[] _pages;
    private PageInfo[] _pagesToGen;
    private int _pagesCount;
    private boolean _doPreload = true;

    private ConcurrentHashMap<PageObjectElement, PageObject> _pageObjects = new ConcurrentHashMap<>();

    private float _sdscale = 1;

    public float Scale = 1;
    public float BScale;
    public float PageWidth;
    private float _pageHeight;
    public float ScreenWidth, ScreenHeight;
    public int _sow, _soh;
    private float _pageMargin = 100 * Game.inchScale;

    public float Dx, Dy;
    private float _mScrollSpeedX = 0, _mScrollSpeedY = 0;
    private boolean _doMove;

    private double _mStartDistance;
    private double _mBaseScale;
    private float _mDiffX, _mDiffY;
    private float _goToX, _goToY;
    private float[] _mNormBufferX = new float[5];
    private float[] _mNormBufferY = new float[5];
    private int _normIdx;
    private long mPageCooldown;

    public boolean IsScrolling;
    private long _moveStart;
    private boolean _isInert;
    private long _inertStart;
    private boolean _isHorisSwipe;
    private boolean _isLeftSwipe;
    private float _sScale;

    //reload textures
    private boolean _doReloadSD;
    private boolean _doReloadHD;

    private boolean _stopPreload = true;
    private PageScroller _pageScroller;

    public static boolean _npotCall = false;
    public int mHintsUsed;

    public float _index = 0;
    private float _downIndex;
    private boolean _toChagePage;
    public boolean newPage;

    private final float _inertSens = Game.inchScale * 3;
    private float _startY = -1;
    private final AngleUI _parent;
    private final AngleSurfaceView _view;
    public final Activity mActivity;
    private long _startTouch;
    private boolean minDistOutMove;
    private long _saveTimePeriod = 30000;
    private long _saveTimePeriodCloud = 300000;
    private long _lastSaveTimeCloud = System.currentTimeMillis() + _saveTimePeriodCloud;
    private long _lastSaveTime;
    public final Object mElementsSync = new Object();
    private SharedPreferences pref;
    public AngleSurfaceView mGLSurfaceView;
    private boolean _cloudSaveChanged;

    private float _startScreenY;

    public PageObject _hintObject = null;
    public ConcurrentHashMap<Integer, List<PageObject>> mPagesByIndex = new ConcurrentHashMap<>();
    public int redrawTries = 0;

    private void initPagesCache() {
        float distance = 1;
        int from = (int) (_index - distance);
        if (from < 0) {
            from = 0;
        }
        int to = (int) (_index + distance);
        if (to >= _pages.length){
            to = _pages.length - 1;
        }
        for (int i = from; i <= to; ++i) {
            if(!mPagesByIndex.containsKey(i) || mPagesByIndex.get(i).size() == 0){
                List<PageObject> list = Collections.synchronizedList(new ArrayList<PageObject>());
                synchronized (mElementsSync) {
                    for (PageElement el : Magazine.pages.get(i).elements) {
                        if (el instanceof PageObjectElement) {
                            PageObject po = getPageObject((PageObjectElement) el);
                            po.setScreenPageNumber(i);
                            list.add(po);
                        }
                    }
                }
                if (list.size() > 0) {
                    mPagesByIndex.put(i, list);
                }
            }
        }
    }

    public void rebuildPageIndex(int index){
        if(mPagesByIndex.containsKey(index)){
            mPagesByIndex.get(index).clear();
        }
        initPagesCache();
    }

    private int clean_count;
    private float _maxY = 0;

    private void cleanFarPages() {
        int dist = 2;
        int startIdx = (int)_index - dist;
        startIdx = startIdx < 0 ? 0 : startIdx;
        int stopIdx = ((int) _index) + dist;
        stopIdx = stopIdx >= _pages.length ? _pages.length - 1 : stopIdx;

        for (int i = 0; i < _pages.length; ++i) {
            if(i < startIdx || i > stopIdx){
                for (PageObject obj : getPageObjects(i)) {
                    obj.release();
                }
                if(mPagesByIndex.containsKey(i)){
                    mPagesByIndex.remove(i);
                }

                for (PageElement el : Magazine.pages.get(i).elements) {
                    if (_pageObjects.containsKey(el))
                        _pageObjects.remove(el);
                }

                releaseHDTex(_pages[i]);
                releaseSDTex(_pages[i]);
                _pages[i].lsw = 0;
            }
        }
        initPagesCache();
        clean_count++;
        if(clean_count >= 10) {
            System.gc();
            clean_count = 0;
        }
    }

    // keeps SD textures around the given page and drops textures of far pages
    private void manageTex(int i) {
        if (_pages[i].SDTex == null) {
            _pages[i].SDTex = new PuzzlePageTexture(mGLSurfaceView.getTextureEngine(), Magazine.pages.get(i), _sdscale,
                    new int[]{0, 0, _sow, _soh}, this);
        }
        if (i + 1 < _pagesCount && _pages[i + 1].SDTex == null) {
            _pages[i + 1].SDTex = new PuzzlePageTexture(mGLSurfaceView.getTextureEngine(), Magazine.pages.get(i + 1),
                    _sdscale, new int[]{0, 0, _sow, _soh}, this);
        }
        if (i - 1 >= 0 && _pages[i - 1].SDTex == null) {
            _pages[i - 1].SDTex = new PuzzlePageTexture(mGLSurfaceView.getTextureEngine(), Magazine.pages.get(i - 1),
                    _sdscale, new int[]{0, 0, _sow, _soh}, this);
        }
        for (int j = i - 4; j >= 0; j--) {
            if (_pages[j].SDTex != null) {
                _view.getTextureEngine().deleteTexture(_pages[j].SDTex);
                _pages[j].SDTex = null;
            }
            if (_pages[j].HDTex != null) {
                _view.getTextureEngine().deleteTexture(_pages[j].HDTex);
                _pages[j].HDTex = null;
            }
        }
        for (int j = i + 5; j < _pagesCount; j++) {
            if (_pages[j].SDTex != null) {
                _view.getTextureEngine().deleteTexture(_pages[j].SDTex);
                _pages[j].SDTex = null;
            }
            if (_pages[j].HDTex != null) {
                _view.getTextureEngine().deleteTexture(_pages[j].HDTex);
                _pages[j].HDTex = null;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        synchronized (sync) {
            doDraw = true;

            if(super.onTouchEvent(motionEvent))
                return true;

            float px = getPageX();
            List<PageObject> objects = getPageObjects((int) _index);

            for (PageObject obj : objects) {
                obj.updatePageState(px, Dy, BScale * Scale);
            }

            if(Magazine._mi.isPageAvailable((int)(_index+1)))
                for (int i=objects.size()-1; i >=0; --i) {
                    if(!objects.get(i).disposed && objects.get(i).onTouchEvent(motionEvent))
                        return true;
                }

            boolean unFocusAll = true;
            for (Map.Entry<PageObjectElement, PageObject> page_el : _pageObjects.entrySet()) {
                if (page_el.getValue().focused ) {
                    unFocusAll = false;
                }
            }

            if (unFocusAll) {
                hideKeyboard();
            }

            this._doPreload = false;

            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchDown(motionEvent);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = motionEvent.getX(0);
                    float y = motionEvent.getY(0);
                    if (motionEvent.getPointerCount() > 1) {
                        _onePointer = false;
                    }

                    if (motionEvent.getPointerCount() == 2) {
                        _doMove = false;
                        double dist =
                                Math.sqrt(Math.pow(x - motionEvent.getX(1), 2) + Math.pow(y - motionEvent.getY(1), 2));
                        setScale((float) ((dist / _mStartDistance) * _mBaseScale));
                        float centerX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2;
                        float centerY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2;

                        float offX = (_mDiffX - _pageMargin * _index) / _sScale * Scale;
                        float offY = _mDiffY / _sScale * Scale;

                        setPosition(
                                Dx - (_pageMargin * _index + offX - (centerX - Dx)),
                                Dy - (offY - (centerY - Dy)));

                        _startTouch = 0;
                    } else if (motionEvent.getPointerCount() == 1) {
                        float xx = -(Dx - (x - _mDiffX));
                        float yy = -(Dy - (y - _mDiffY));
                        if (minDistOutMove || (Math.abs(xx) > 16 || Math.abs(yy) > 16)) {
                            if (_startY == -1 ) {
                                _startY = motionEvent.getY();
                                _parent_feed.startMoveBar();
                            }
                            _parent_feed.setBarPosition((int) (motionEvent.getY() - _startY));
                            boolean needMove = !minDistOutMove;
                            minDistOutMove = true;

                            IsScrolling = true;

                            float _x = x - _mDiffX;
                            if (Settings.IS_PAGE_LOCKED) {
                                float swidth = PageWidth * Scale;
                                float width = ScreenWidth;
                                float minx = swidth > width ? width - swidth : (width - swidth) / 2;
                                float maxx = swidth > width ? 0f : (width - swidth) / 2;
                                minx += -_index * (_pageMargin + PageWidth * Scale);
                                maxx += -_index * (_pageMargin + PageWidth * Scale);
                                if (_x < minx)
                                    _x = minx;
                                else if (_x > maxx)
                                    _x = maxx;
                                xx = -(Dx - _x);
                            }

                            if (needMove) {
                                moveTo(_x, y - _mDiffY);
                            } else {
                                _doMove = false;
                                setPosition(_x, y - _mDiffY);
                            }
                            if (Math.abs(xx / Scale) > _inertSens || Math.abs(yy / Scale) > _inertSens) {
                                _isInert = true;
                                _inertStart = System.currentTimeMillis();
                                _isLeftSwipe = xx > 0;
                                _isHorisSwipe = Math.abs(xx) > Math.abs(yy) * 0.3;
                                _mScrollSpeedX = xx;
                                _mScrollSpeedY = yy;
                            } else {
                                _isInert = false;
                                _mScrollSpeedX = 0;
                                _mScrollSpeedY = 0;
                            }
                             _startTouch = 0;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_1_DOWN:
                    touchPointer2Down(motionEvent);
                    break;
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    touchPointer2Down(motionEvent);
                    break;
                case MotionEvent.ACTION_POINTER_1_UP:
                    _mDiffX = motionEvent.getX(1) - Dx;
                    _mDiffY = motionEvent.getY(1) - Dy;
                    break;
                case MotionEvent.ACTION_POINTER_2_UP:
                    touchDown(motionEvent);
                    break;
                case MotionEvent.ACTION_UP:
                    setPageIndex();
                    IsScrolling = false;

                    if (Settings.IS_PAGE_LOCKED || !_isInert || !_isHorisSwipe || _downIndex != _index) {
                        pageToCenter(false);
                    } else {

                        float width = getPageWidth();
                        float swidth = ScreenWidth;
                        swidth -= width;
                        float speed = 0.2f;
                        speed = speed * ScreenWidth;

                        if (_isLeftSwipe && _index > 0 && px >= speed) {
                            _isInert = false;
                            _mScrollSpeedX = 0;
                            _mScrollSpeedY = 0;
                            _toChagePage = true;
                            moveTo(-(_index - 1) * (_pageMargin + width)
                                            + (ScreenWidth < width ? ScreenWidth - width : 0f)
                                            + (swidth > 0f ? swidth / 2 : 0f),
                                    Dy);
                        } else if (!_isLeftSwipe && _index < _pagesCount - 1 && (px + width - ScreenWidth + speed <= 0)) {
                            _isInert = false;
                            _mScrollSpeedX = 0;
                            _mScrollSpeedY = 0;
                            _toChagePage = true;
                            moveTo(-(_index + 1) * (width + _pageMargin) + (swidth > 0f ? swidth / 2 : 0f),
                                    Dy);
                        }

                    }

                    if (!_doMove && !_isInert) {
                        _doPreload = true;
                    }

                    if(!_isInert && _startTouch > 500){
                        if(Game.mKeyboard!= null){
                            Game.mKeyboard.isVisible();
                        }
                    }

                    _startY = -1;
                    _startTouch = 0;
                    break;
            }
            doDraw = true;
            return true;
        }
    }

    public void touchDown(MotionEvent motionEvent) {
        minDistOutMove = false;
        _doMove = false;
        _downIndex = _index;
        _mScrollSpeedX = 0;
        _mScrollSpeedY = 0;
        _mDiffX = motionEvent.getX() - Dx;
        _mDiffY = motionEvent.getY() - Dy;
        _startTouch = System.currentTimeMillis();
        _startScreenY = motionEvent.getY();
        if(motionEvent.getPointerCount() == 1)
            _onePointer = true;
    }

    public void touchPointer2Down(MotionEvent motionEvent) {
        _mStartDistance =
                Math.sqrt(Math.pow(motionEvent.getY(0) - motionEvent.getY(1), 2)
                        + Math.pow(motionEvent.getX(0) - motionEvent.getX(1), 2));
        _mBaseScale = Scale;
        float centerX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2;
        float centerY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2;
        setPosition(Dx, Dy);
        _mDiffX = centerX - Dx;
        _mDiffY = centerY - Dy;
        _sScale = Scale;
    }


    public float getPageX(){
        return Dx + getOffset();
    }

    public PageScreen(AngleSurfaceView gl, final Activity activity, AngleUI parent, Magazine magazine, AngleSurfaceView surface) {
        _view = gl;
        mActivity = activity;
        _parent = parent;
        if(parent instanceof FeedUI){
            _parent_feed = (FeedUI) parent;
        }
        mGLSurfaceView = surface;
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
        Magazine = magazine;
        _pagesCount = magazine.pages.size();
        _pages = new PageInfo[_pagesCount];
        _pagesToGen = new PageInfo[_pagesCount];
        for(int i=0; i<_pagesCount; ++i) {
            _pages[i] = new PageInfo();
            _pages[i].Wait = new WaitAnimation(0, 0);
            _pagesToGen[i] = new PageInfo();
        }
        this._preloadAction = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (_stopPreload || Thread.currentThread() != _preloadThread)
                        return;

                    if(_index>=_pages.length && _pages.length > 0){
                        _index = _pages.length - 1;
                    }
                    if (_index < 0 || _index >= _pages.length) {
                        continue;
                    }
                    AngleTexture tex;
                    tex = _pages[(int)_index].SDTex;
                    if (tex != null && !tex.isPreloading && !tex.isPreloaded) {
                        tex.preLoad();
                        doDraw = true;
                    }
                    for (int i = 0; i < _pages.length; ++i) {
                        tex = _pages[i].SDTex;
                        if (tex != null && !tex.isPreloading && !tex.isPreloaded) {
                            if (Math.abs(_index - i) > 2) {
                                _pages[i].SDTex = null;
                            } else {
                                _pages[i].SDTex.preLoad();
                                doDraw = true;
                            }
                        }
                    }

                    for (int i = 0; i < _pagesToGen.length; ++i) {
                        if (_doPreload) {
                            tex = _pagesToGen[i].HDTex;
                            if (tex != null && !tex.isPreloading && !tex.isPreloaded) {
                                if (Math.abs(_index - i) > 2) {
                                    _pagesToGen[i].HDTex = null;
                                    continue;
                                }
                                _pagesToGen[i].HDTex.preLoad();
                                doDraw = true;
                            }
                        }
                        tex = _pagesToGen[i].SDTex;
                        if (tex != null && !tex.isPreloading && !tex.isPreloaded) {
                            if (Math.abs(_index - i) > 2){
                                _pagesToGen[i].SDTex = null;
                            } else {
                                _pagesToGen[i].SDTex.preLoad();
                                doDraw = true;
                            }
                        }
                    }
                }}
        };
        loadPageIndex();
        KeyboardView mKeyboard;
        addObject(Game.mKeyboard = mKeyboard = new KeyboardView(this));

        if(Settings.isAccessibilityEnabled()){
            mKeyboard.setEnabledButton((char) KeyboardView.BTN_SUDOKU_MODE, false);
            mKeyboard.setEnabledButton((char) KeyboardView.BTN_SUDOKU_INVERT, false);
        }

        final PageObject po = getFirstObject();
        if(po!= null) {
            po.showKeyboard();
        }
        doDraw = true;
    }

    public PageScreen(AngleSurfaceView gl, Activity activity, MagazineUI parent, Magazine magazine){
        this(gl, activity, parent, magazine, Game.Instance.mGLSurfaceView);
    }

    public List<PageObject> empty_list = Collections.synchronizedList(new ArrayList<PageObject>());

    private List<PageObject> getPageObjects(int i){
        if(mPagesByIndex.containsKey(i))
            return mPagesByIndex.get(i);
        return empty_list;
    }

    public List<Checkbox> enumerateCheckboxes(){
        ArrayList<Checkbox> checkboxes = new ArrayList<>();
        List<PageObject> objects = getPageObjects((int)_index);
        for (PageObject object : objects){
            if(object instanceof Checkbox){
                checkboxes.add((Checkbox) object);
            }
        }
        return  checkboxes;
    }

    public List<Button> enumerateButtons(){
        ArrayList<Button> buttons = new ArrayList<>();
        List<PageObject> objects = getPageObjects((int)_index);
        for (PageObject object : objects){
            if(object instanceof Button){
                buttons.add((Button) object);
            }
        }
        return  buttons;
    }

    public void buttonAction(Button button){
        for (int i = 0; i< mComponentListeners.size(); i++) {
            mComponentListeners.get(i).buttonPressed(button);
        }
    }

    public void checkboxAction(Checkbox checkbox){
        for (int i = 0; i< mComponentListeners.size(); i++) {
            mComponentListeners.get(i).checkboxPressed(checkbox);
        }
    }

    public void addActiveComponentListener(ActiveComponentListener activeComponentListener){
        if(!mComponentListeners.contains(activeComponentListener))
            mComponentListeners.add(activeComponentListener);
    }

    public void remopveActiveComponentListener(ActiveComponentListener activeComponentListener){
        if(mComponentListeners.contains(activeComponentListener))
            mComponentListeners.remove(activeComponentListener);
    }

    public ArrayList<ActiveComponentListener> mComponentListeners = new ArrayList<>();
    private boolean _onePointer;
    public void keyboardSizeChanged(int newKeyboardHeight) {
        setPosition(Dx, Dy);
        List<PageObject> objects = getPageObjects((int)_index);
        for (PageObject object : objects) {
            if (object.focused) {
                object.keyboardSizeChanged(newKeyboardHeight);
            }
        }
    }

    public void applyHint(){

        if(Game.isOnlineMode()){
            return;
        }

        int c = Game.getHintsCount(mActivity);
        if(c <= 0){
            Game.bill.purchase("hints_30");
            return;
        }

        if(_hintObject!= null && _hintObject.applyHint()){
            _hintObject.changed();
            if(pref.getString("zhint", null)!= null){
                SharedPreferences.Editor editor = pref.edit();
                c--;
                editor.putString("zhint", DBUtil.encrypt(c + "," +((int)(Math.random()*100))));
                editor.apply();
                Game.mKeyboard.redraw();
                mHintsUsed++;
            }
        }
    }

    public void useHint(final PageObject current_object){
        if(Game.isOnlineMode()){
            return;
        }

        final Resources res = mActivity.getResources();

        int c = Game.getHintsCount(mActivity);
        if(c <= 0){
            PuzzleFeedActivity.sendTrackEvent("show_dialog", "out_of_hints_ask_buy_30_hints", 1, "");
            DialogHelper.showAlertYesNoDialog(mActivity, res.getString(R.string.info),
                    res.getString(R.string.help_buy),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE && _parent_feed.mainActivity().bill != null) {
                                _parent_feed.mainActivity().bill.purchase("hints_30");
                            }
                        }
                    });
            return;
        }

        String preview = current_object.helpPreviewText();
        _hintObject = current_object;
        if (preview != null) {
            if(preview.trim().length() > 0)
                preview = String.format(res.getString(R.string.help_preview), preview);
            else {
                preview = res.getString(R.string.help_preview_empty);
            }
        }

        if (preview != null) {
            DialogHelper.showAlertYesNoDialog(mActivity, res.getString(R.string.info),
                    preview,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                applyHint();
                            }
                        }
                    });
        }

    }

    public void speech(final String text, final SpeechListener listener){
        speech(new ArrayList<String>(Collections.singletonList(text)), listener);
    }

    public void speech(final ArrayList<String> text, final SpeechListener speechListener){
        ((CanvasActivity) mActivity).speak(text, speechListener);
    }

    private Timer mSpeechTimer;
    public void showExtendedKeyboardTooltip(final String s, final ArrayList<String> speechData){
        if (Game.mKeyboard != null) {
            Game.mKeyboard.setTooltipText(s);
            if(speechData != null && (Settings.TTS_ENABLED || Settings.isAccessibilityEnabled()) && mActivity instanceof CanvasActivity){
                if(mSpeechTimer!= null){
                    mSpeechTimer.cancel();
                }
                mSpeechTimer = new Timer();
                mSpeechTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ((CanvasActivity) mActivity).speak(speechData, null);
                    }
                }, 500);
            }
        }
    }

    private void checkUnlockDialog(){
        if(!Magazine._mi.isPageAvailable((int)(_index+1))){
            UnlockDialog.show();
        } else
            UnlockDialog.hide();
    }

    public void showKeyboardTooltip(final String s){
        if (Game.mKeyboard != null) {
            Game.mKeyboard.setTooltipText(s);
        }
    }

    public void showKeyboard(KeyboardView.KeyboardType keyboard_type, PageObject object){
        if(Game.mKeyboard != null  &&
                (!Game.mKeyboard.isVisible()
                        || Game.mKeyboard.mCurrentType != keyboard_type)) {
            Game.mKeyboard.show(true, keyboard_type, object);
        }

        if(Game.mKeyboard != null  && Game.mKeyboard.isVisible()){
            Game.mKeyboard.checkEnabled(object);
        }
    }

    public void keyEnter(int modfirers, int k) {
        for (Map.Entry<PageObjectElement, PageObject> page_el : _pageObjects.entrySet()) {
            PageObject object = page_el.getValue();
            if (object.focused || _pageObjects.size() == 1) {
                _hintObject = null;
                if (k == KeyboardView.BTN_HELP) {
                    useHint(object);
                } else if(k == KeyboardView.BTN_RESET){
                    _hintObject = object;
                    final Resources res = mActivity.getResources();

                    DialogHelper.showAlertYesNoDialog(mActivity, res.getString(R.string.info),
                            res.getString(R.string.reset_warning),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        resetPuzzle();
                                    }
                                }
                            });

                } else {
                    object.keyPress(null, null, modfirers, k);
                    object.afterKeyPress(null, null, modfirers, k);
                }
            }
        }
        redraw();
    }

    public void resetPuzzle(){
        if(_hintObject!= null){
            _hintObject.resetPuzzle();
        }
    }

    @Override
    public void redraw() {
        redrawTries = 10;
        doDraw = true;
    }

    public void close() {
        if (_parent != null && _parent instanceof MagazineUI) {
            ((MagazineUI) _parent).closeMag();
        }
    }

    public AngleUI getParentUI() {
        return _parent;
    }

    @Override
    public void  draw(GL10 gl){
        if (!_npotCall) {
            _npotCall = true;
            G.isNPOTSupported = G.isNPOTSupported(gl);
        }
        if ((PageWidth != 0) && (_pageHeight != 0)) {
            synchronized (sync) {
                doDraw = false;
                if (redrawTries > 0) {
                    --redrawTries;
                    doDraw = true;
                }
                setPosition(Dx, Dy);
                float width = getPageWidth();
                for (int i = 0; i < _pagesCount; ++i) {
                    float swidth = ScreenWidth;

                    float pageX = Dx;
                    if (pageX > -width * (i + 1) - _pageMargin * i && pageX < swidth - (width + _pageMargin) * i) {
                        drawPage(gl, pageX, i, (width + _pageMargin) * i);
                    } else {
                        PageInfo page = _pages[i];
                        if (page.Wait.isVisible())
                            page.Wait.setVisible(false);
                    }
                }
                super.draw(gl);
            }
        }
    }

    public float getOffset(){
        return (getPageWidth() + _pageMargin)*_index;
    }

    public void drawPage(GL10 gl, float pageX, int i, float offX) {
        gl.glColor4f(1, 1, 1, 1);
        PageInfo page = _pages[i];

        float px = page.lpx < 0 ? pageX - page.lpx / page.lScale * Scale : pageX + offX;
        float py = page.lpy < 0 ? Dy - page.lpy / page.lScale * Scale : Dy;

        PuzzlePageTexture.directDraw(gl.c(), px, py, page.lcw / page.lScale * Scale, page.lch / page.lScale * Scale,
                BScale * Scale, Magazine.pages.get(i), this, new int[]{0, 0, _sow, _soh});

        ArrayList<PageObject> objects = new ArrayList<>(getPageObjects(i));
        for (PageObject obj : objects) {
            if(!obj.disposed && pageX < AngleSurfaceView.roWidth) {
                obj.updatePageState(pageX + offX, Dy, BScale * Scale);
                obj.draw(gl);
            }
        }
        objects.clear();
        doDraw = redrawTries > 0;

        super.draw(gl);
    }

    public void drawPageOld(GL10 gl, float pageX, int i, float offX) {
        gl.glColor4f(1, 1, 1, 1);
        PageInfo page = _pages[i];
        PageInfo page_gen = _pagesToGen[i];

        float px = pageX + offX;
        float width = getPageWidth();
        float height = _pageHeight * Scale;

        if(_doReloadSD){
            _doReloadSD = false;
            page_gen.SDTex = new PuzzlePageTexture(mGLSurfaceView.getTextureEngine(), Magazine.pages.get(i), _sdscale, new int[]{0, 0, _sow, _soh}, this);
        }


        if (page_gen.SDTex != null && page_gen.SDTex.isPreloaded) {
            releaseSDTex(page);
            page.SDTex = page_gen.SDTex;
            page_gen.SDTex = null;
        }

        AngleTexture tex = page.SDTex;


        if (tex != null && tex.isPreloaded) {
            if (page.Wait.isVisible()) {
                page.Wait.setVisible(false);
                doDraw = true;
            }
            G.bindTexture(tex, gl, GL10.GL_LINEAR);
            G.draw(gl, new int[]{0, _soh, _sow, -_soh}, px, Dy, width, height);

            if(page.SDTex!= null && !page.SDTex.isCreated) {
                page.SDTex = null;
                return;
            }
        } else {
            if(!page.Wait.isVisible())
                doDraw = true;
            float waitWidth = page.Wait.getWidth();
            float waitHeight = page.Wait.getHeight();
            page.Wait.setPosition(px + width / 2 - waitWidth / 2, ScreenHeight / 2 - waitHeight / 2);
            page.Wait.draw(gl);
        }

        gl.glColor4f(1, 1, 1, 1);

        if ((i + 1 < _pagesCount) && (_pages[i + 1].SDTex != null && _pages[i + 1].SDTex.isPreloaded && !_pages[i + 1].SDTex.isCreated)) {
            G.bindTexture(_pages[i + 1].SDTex, gl, GL10.GL_LINEAR);
        }
        if ((i - 1 >= 0) && (_pages[i - 1].SDTex != null && _pages[i - 1].SDTex.isPreloaded && !_pages[i - 1].SDTex.isCreated)) {
            G.bindTexture(_pages[i - 1].SDTex, gl, GL10.GL_LINEAR);
        }

        float coffx = px < 0 ? Math.abs(px) : 0;
        float coffy = Dy < 0 ? Math.abs(Dy) : 0;

        // visible part of the page
        width = getPageWidth();
        if (px < 0){
            float l = width + px;
            if(l > ScreenWidth)
                l = ScreenWidth;
            width = l;
        } else if (px + width > ScreenWidth) {
            width = ScreenWidth - px;
        }

        height =  _pageHeight * Scale;
        if (Dy < 0){
            float l = height + Dy;
            if(l > ScreenHeight)
                l = ScreenHeight;
            height = l;
        } else if (Dy + height > ScreenHeight) {
            height = ScreenHeight - Dy;
        }

        if ( _doPreload && width > 0 && height > 0 &&
                ( page_gen.lScale != Scale || px != page_gen.lpx ||
                Dy != page_gen.lpy || getPageWidth() != page_gen.lsw ||
                (_pageHeight * Scale) != page_gen.lsh ||
                (_doReloadHD))){
            page_gen.lScale = Scale;
            page_gen.lpx = px;
            page_gen.lpy = Dy;
            page_gen.lsw = getPageWidth();
            page_gen.lsh = _pageHeight * Scale;
            page_gen.lcw = width;
            page_gen.lch = height;

            _doReloadHD = false;
            page_gen.HDTex = new PuzzlePageTexture(mGLSurfaceView.getTextureEngine(), Magazine.pages.get(i), Scale, new int[]{(int) coffx,(int) coffy,(int) width,(int) height}, this);
        }

        tex = page_gen.HDTex;
        if (tex != null && tex.isPreloaded) {
            releaseHDTex(page);
            page.copy(page_gen);
            page_gen.HDTex = null;
        }

        tex = page.HDTex;

        if (tex != null && tex.isPreloaded) {
            G.bindTexture(tex, gl, GL10.GL_LINEAR);
            float _px = px;
            float _py = Dy;

            if(page.lpx < 0){
                _px -= page.lpx / page.lScale * Scale;
            }
            if(page.lpy < 0) {
                _py -= page.lpy / page.lScale * Scale;
            }
            G.draw(gl, new int[]{0,(int) page.lch, (int) page.lcw, -(int)page.lch}, _px, _py,
                    page.lcw / page.lScale * Scale, page.lch / page.lScale * Scale);
        }

        tex = page.SDTex;

        if (tex != null && tex.isPreloaded) {
            ArrayList<PageObject> objects = new ArrayList<>(getPageObjects(i));
            for (PageObject obj : objects) {
                if(!obj.disposed && px < AngleSurfaceView.roWidth) {
                    obj.updatePageState(px, Dy, BScale * Scale);
                    obj.draw(gl);
                }
            }
            objects.clear();
        }

        super.draw(gl);
    }

    private void pageToCenter(boolean smooth) {
        _doMove = false;
        float px = getPageX();
        float width = getPageWidth();
        float swidth = ScreenWidth;
        swidth -= width;
        if (px > 0f) {
            float x = -getOffset() + (swidth > 0f ? swidth / 2 : 0);

            if(smooth)
                setPosition(x, Dy);
            else
                moveTo(x, Dy);
        } else if ((px + width - ScreenWidth) < 0f) {
            float x = -getOffset() + (ScreenWidth < width ? ScreenWidth - width : 0f)
                    + (swidth > 0f ? swidth / 2 : 0);

            if(smooth)
                setPosition(x, Dy);
            else
                moveTo(x, Dy);
        }
    }

    // picks the page that shows the widest part on screen
    private void setPageIndex() {

        float oldIndex = _index;
        int newIndex = 0;
        int bestIndex = 0;
        float fw = getPageWidth();
        float _last_w = 0;
        boolean _f = false;
        for(int i=0; i<_pagesCount; ++i) {
            float swidth =  ScreenWidth;
            float _x = Dx;
            if (_x >= -(i + 1) * (PageWidth * Scale + _pageMargin) && _x < swidth - i * (fw + _pageMargin)) {
                float off = (i) * (PageWidth * Scale + _pageMargin);
                _x += off;
                float tmp_w = _x > 0 ? swidth - _x :
                        (_x + fw) - swidth < 0f ? _x + fw : swidth;
                newIndex = i;
                if(_last_w < tmp_w){
                    _last_w = tmp_w;
                    bestIndex = i;
                    _f = true;
                }
            }
        }
        if(_f){
            newIndex = bestIndex;
        }
        _index = newIndex;

        if(_index < 0){
            _index = 0;
        }
        if(_index >= _pagesCount){
            _index = _pagesCount - 1;
        }
        cleanFarPages();
        savePageIndex();
        if(oldIndex != _index) {
            checkUnlockDialog();
            setParentColor();
            int lastIndex = (int) oldIndex;
            for (PageObject obj : getPageObjects(lastIndex)) {
                obj.focused = false;
                obj.lostFocus();
            }
            hideKeyboard();

            AngleTexture tmp = _pages[lastIndex].SDTex;
            if (tmp != null)
                tmp.releasePreload();

            tmp = _pages[lastIndex].HDTex;
            if (tmp != null)
                tmp.releasePreload();
        }
    }

    private void setParentColor(){
        try{
            for(PageElement el : Magazine.pages.get((int)_index).elements){
                if(el instanceof FillElement && el.width == 1450 && el.height == 2048){
                    _parent.changeBackground(((FillElement)el).color.getColor());
                    break;
                }
            }
        }catch (Exception e){
        }
    }

    private void savePageIndex() {
        SharedPreferences pref = mActivity.getSharedPreferences(mActivity.getPackageName() + "_page_index", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(Magazine.id, Float.toString(_index));
        ed.apply();
    }

    private void loadPageIndex(){
        long time = System.currentTimeMillis();
        SharedPreferences pref = mActivity.getSharedPreferences(mActivity.getPackageName() + "_page_index", Activity.MODE_PRIVATE);
        _index = Float.parseFloat(pref.getString(Magazine.id, "0"));
        _index = _index >= _pages.length ? _pages.length - 1 : _index;
        cleanFarPages();
        Log.d(Game.TAG, "Load Page Index took: " + (System.currentTimeMillis() - time));

        setParentColor();
    }

    public void setPageIndex(int index){
        float oldIndex = _index;
        boolean isAnim = Math.abs(oldIndex - index) > 1;
        _index = index;
        cleanFarPages();
        pageToCenter(isAnim);
        savePageIndex();
        checkUnlockDialog();
    }


    public void moveTo(float x, float y) {
        if ((x != Dx) || (y != Dy)) {
            _goToX = x;
            _goToY = y;
            _moveStart = System.currentTimeMillis();
            _doMove = true;
            _doPreload = false;
            doDraw = true;
        }
    }

    public void pause() {
        _stopPreload = true;
        for(Map.Entry<PageObjectElement, PageObject> page_el : _pageObjects.entrySet()) {
            page_el.getValue().pause();
        }
        removeTex();
        saveMagazine();
    }

    public void resume() {
        if (_stopPreload) {
            _stopPreload = false;
            _preloadThread = new Thread(_preloadAction);
            _preloadThread.start();
        }
    }

    public void saveMagazine() {
        for(Map.Entry<PageObjectElement, PageObject> page_el : _pageObjects.entrySet()) {
            PageObject object = page_el.getValue();
            if(object.hasChanged()){
                CloudSaver.save(mActivity, Magazine, object);
                _cloudSaveChanged = true;
             }
        }
        if(_cloudSaveChanged) {
            _cloudSaveChanged = false;
            CloudSaver.saveMagazine(Magazine);
        }
    }

    public void reload(){
        for(int i=0; i<_pages.length; ++i) {
            ArrayList<PageObject> objects = new ArrayList<>(getPageObjects(i));
            for (PageObject obj : objects) {
                if(!obj.disposed && !obj.hasModified()){
                    obj.Load();
                }
            }
            objects.clear();
        }
        reloadTexture();
    }

    public void reloadTexture() {
        _doReloadHD = true;
        _doReloadSD = true;
        _doPreload = true;
        doDraw = true;
    }

    private void removeTex() {
        for (PageInfo page : _pages) {
            releaseHDTex(page);
            releaseSDTex(page);
            page.lsw = 0;
        }
        for (PageInfo page : _pagesToGen) {
            releaseHDTex(page);
            releaseSDTex(page);
            page.lsw = 0;
        }

    }

    private void releaseSDTex(PageInfo page) {
        if (page.SDTex != null) {
            _view.getTextureEngine().deleteTexture(page.SDTex);
            page.SDTex.releasePreload();
            page.SDTex = null;
        }
    }

    private void releaseHDTex(PageInfo page) {
        if (page.HDTex != null) {
            _view.getTextureEngine().deleteTexture(page.HDTex);
            page.HDTex.releasePreload();
            page.HDTex = null;
        }
    }

    public float getPageWidth() {
        return PageWidth * Scale;
    }

    public float getScale() {
        return BScale * Scale;
    }

    // scrolls (and shrinks if needed) so the first object fits between the toolbar and the keyboard
    public boolean bestFitPageObject() {
        PageObject first = getFirstObject();
        if (first != null && !(first instanceof Quiz) && !(first instanceof Answer)) {
            if (BScale != 0) {
                RectF bounds = first.getBounds(Dx, Dy, getScale());
                int keyboardHeight = Game.mKeyboard.getVisibleHeight();
                int toolbarHeight = _parent_feed.getToolbarHeight();
                int available = AngleSurfaceView.roHeight - toolbarHeight - keyboardHeight;
                if (bounds.height() > available) {
                    float k = available / bounds.height() * 0.98f;
                    scaleManual(Scale * k);
                    RectF newBounds = first.getBounds(Dx, Dy, getScale());
                    setPosition(Dx, AngleSurfaceView.roHeight * 0.01f + (toolbarHeight - newBounds.top + Dy));
                } else {
                    float top = bounds.top;
                    if (top < toolbarHeight) {
                        setPosition(Dx, AngleSurfaceView.roHeight * 0.01f + (toolbarHeight - top + Dy));
                    }
                }
                doDraw = true;
                return true;
            }
            return false;
        }
        float minTop = Float.MAX_VALUE;
        for (PageElement element : Magazine.pages.get((int) _index).elements) {
            float top = PageObject.getBounds(Dx, Dy, getScale(), element).top;
            if (top < minTop) {
                minTop = top;
            }
        }
        if (minTop < Float.MAX_VALUE) {
            float toolbarHeight = _parent_feed.getToolbarHeight();
            if (minTop < toolbarHeight) {
                setPosition(Dx, AngleSurfaceView.roHeight * 0.01f + (toolbarHeight - minTop + Dy));
            }
        }
        return true;
    }

    public PageElement getElementById(String id){
        for (Page page : Magazine.pages) {
            for (PageElement element : page.elements) {
                if(id.equalsIgnoreCase(element.id)){
                    return element;
                }
            }
        }
        return null;
    }

    public PageElement getElementById(String id, int pageIdx){
        for (PageElement element : Magazine.pages.get(pageIdx).elements) {
            if(id.equalsIgnoreCase(element.id)){
                return element;
            }
        }
        return null;
    }

    public void scaleManual(float f) {
        synchronized (sync) {
            _doMove = false;
            float oldPageX = getPageX();
            float oldSWidth = getPageWidth();
            float oldSHeight = _pageHeight * Scale;
            setScale(f);
            float dx = ScreenWidth / 2;
            float dy = ScreenHeight / 2;

            float cx = Dx - (getPageWidth() * _index - oldSWidth * _index) -
                (dx - oldPageX) / oldSWidth * (getPageWidth() - oldSWidth);
            float cy = Dy - ((dy - Dy) / oldSHeight * ((_pageHeight * Scale) - oldSHeight));
            setPosition(cx, cy);
            pageToCenter(true);
            _startTouch = 0;
        }
    }

    public PageObject getPageObjectById(String id) {
        PageElement _el = getElementById(id, (int)_index);
        if( _el != null)
            return  getPageObject((PageObjectElement) _el);

        return null;
    }

    public PageObject getPageObjectNoCreate(PageObjectElement element) {
        if (!_pageObjects.containsKey(element)) {
            return null;
        }
        return _pageObjects.get(element);

    }

    public PageObject getPageObject(PageObjectElement element) {
        synchronized (mPagesSync){
            if (!_pageObjects.containsKey(element)) {
                PageObject obj = PageObject.Create(_view, mActivity, this, element);
                obj.scoreCheck();
                _pageObjects.put(element, obj);
                return obj;
            }
            return _pageObjects.get(element);
        }
    }

    public void release() {
        pause();
        if (mSpeechTimer != null) {
            mSpeechTimer.cancel();
        }
        for(Map.Entry<PageObjectElement, PageObject> page_el : _pageObjects.entrySet()) {
            page_el.getValue().release();
        }
        if (Magazine.shouldArchive) {
            Magazine.archiveMagazine();
        }
        if(Magazine.customArrows){
            Game.cleanArrowBitmap();
        }
        for (List<PageObject> list : mPagesByIndex.values()) {
            list.clear();
        }
        mPagesByIndex.clear();
        removeObject(Game.mKeyboard);
        Game.mKeyboard = null;
        UnlockDialog.hide();
        mComponentListeners.clear();
        DBUtil.clearBitmapCache();
        Avatar.release();
        System.gc();
    }

    public void hideKeyboard() {
        if (Game.mKeyboard != null)
        {
            Game.mKeyboard.hide();
        }
        setPosition(Dx, Dy);
    }

    public int countPuzzles() {
        int count =0;
        Hashtable<String, String> map = new Hashtable<>();

        for (Page page : Magazine.pages) {
            for (PageElement element : page.elements) {
                if (!(element instanceof PageObjectElement)) {
                    continue;
                }
                PageObjectElement el = (PageObjectElement) element;
                if(!el.isScoreCount)
                    continue;

                if(element instanceof PageObjectAnswerElement){
                    PageObjectAnswerElement answerElement = (PageObjectAnswerElement)element;
                    if(answerElement.group_id != null && map.containsKey(answerElement.group_id)){
                        continue;
                    }

                    if(answerElement.group_id != null){
                        map.put(answerElement.group_id, answerElement.group_id);
                    }
                }

                if(el instanceof PageObjectAdvertiseElement)
                    continue;

                count++;
            }
        }

        map.clear();
        return count;
    }

    public boolean checkAllPuzzlesSolved(){
        for (Page page : Magazine.pages) {
            for (PageElement element : page.elements) {
                if (!(element instanceof PageObjectElement)) {
                    continue;
                }
                PageObjectElement el = (PageObjectElement) element;
                if(!el.isScoreCount || el instanceof PageObjectAdvertiseElement)
                    continue;

                PageObject objectNoCreate = getPageObjectNoCreate(el);

                boolean isDone = objectNoCreate != null && objectNoCreate.isDone();
                if(isDone){
                    continue;
                }

                if("1".equals(Magazine.pref.getString(element.id + "_isDone", "0"))){
                    continue;
                }

                if(Magazine.pref.getInt(element.id + "_score", 0) > 0){
                    continue;
                }

                return false;
            }
        }
        return true;
    }

    public ArrayList<Answer> getAnswersByGroup(String _group){
        ArrayList<Answer> list = new ArrayList<>();
        for (Page page : Magazine.pages) {
            for (PageElement element : page.elements) {
                if (!(element instanceof PageObjectAnswerElement))
                    continue;

                Answer answer = (Answer) _pageObjects.get(element);
                if(answer == null)
                    continue;

                if(_group.equalsIgnoreCase(answer.mSett.group_id))
                    list.add(answer);
            }
        }
        return list;
    }

    public void focus(PageObject object) {
        for(Map.Entry<PageObjectElement, PageObject> page_el : _pageObjects.entrySet()) {
            PageObject obj = page_el.getValue();

            if(object == obj){
                obj.focused = true;
            } else {
                obj.focused = false;
                obj.lostFocus();
            }
        }
    }

    public void setMaxY(float maxY){
        if(_maxY == maxY)
            return;
        _maxY = maxY;
        setPosition(Dx, Dy + maxY);
        doDraw = true;
    }

    @Override
    public void setPosition(float x, float y) {
        if(Float.isNaN(x))
            x = 0;
        if(Float.isNaN(y))
            y = 0;
        float ss = _pageHeight * Scale;
        float maxY = ScreenHeight;
        float minY = ss > maxY ? maxY - ss : (maxY - ss) / 2;
        maxY = (ss > maxY - _maxY ? _maxY : (maxY - ss) / 2) + _parent_feed.getToolbarHeight();
        if(_maxY > maxY)
            maxY = _maxY;

        if(Game.mKeyboard != null && Game.mKeyboard.isVisible()){
            minY = ScreenHeight - Game.mKeyboard.getVisibleHeight() * 2 - ss;
            minY =  ss > ScreenHeight - Game.mKeyboard.getVisibleHeight() * 2 ? minY : minY / 2;
        }

        minY = minY > 0f ? 0f : minY;
        if(maxY < ScreenHeight - ss)
            maxY = ScreenHeight - ss;

        if (y < minY)
        {
            y = minY;
        }
        else if (y > maxY)
        {
            y = maxY;
        }

        if(Dx!= x || Dy!=y) {
            redraw();
        }

        Dx = x;
        Dy = y;
    }

    public void setScale(float scale) {

        if (Float.isNaN(scale)) {
            scale = 1;
        } else {
            if (scale < 0.7) {
                scale = 0.7f;
            } else if (scale > 6) {
                scale = 6;
            }
        }

        Scale = scale;
        doDraw = true;
    }

    @Override
    public void step(float time) {

        if (!IsScrolling && ((Math.abs(_mScrollSpeedX) > 0.2f) || (Math.abs(_mScrollSpeedY) > 0.2f))
                && (_inertStart == 0 || (System.currentTimeMillis() - _inertStart < 200))) {
            _inertStart = 0;
            _doPreload = false;
            _mScrollSpeedX *= 0.94f;
            _mScrollSpeedY *= 0.94f;
            setPosition(Dx + _mScrollSpeedX, Dy + _mScrollSpeedY);

            float px = getPageX();
            float width = getPageWidth();
            if (px > 0f) {
                _mScrollSpeedX *= 0.4f;
                _mScrollSpeedY *= 0.4f;
            } else if ((px + width - ScreenWidth) < 0f) {
                _mScrollSpeedX *= 0.4f;
                _mScrollSpeedY *= 0.4f;
            }
            doDraw = true;
        } else if(!IsScrolling && _isInert) {

            _isInert=false;
            _doPreload = true;
            pageToCenter(false);
            doDraw = true;
        }

        // relayout when the surface size changes
        if( ((ScreenWidth == 0) || ScreenWidth != AngleSurfaceView.roWidth || ScreenHeight != AngleSurfaceView.roHeight) &&
                AngleSurfaceView.roWidth != 0 && AngleSurfaceView.roHeight != 0) {

            boolean allowRemoveTex = ScreenWidth != 0;
            this.ScreenWidth = AngleSurfaceView.roWidth;
            this.ScreenHeight = AngleSurfaceView.roHeight;
            float scaleToFit = ScreenHeight / 2048;
            scaleToFit = Math.min(scaleToFit, ScreenWidth / 1450);
            this.BScale = scaleToFit;
            PageWidth = 1450 * BScale;
            _pageHeight = 2048 * BScale;
            _pageMargin = Math.max((ScreenWidth - PageWidth) / 2, 10);
            _sow = (int)(PageWidth * _sdscale);
            _soh = (int)(_pageHeight * _sdscale);

            Scale = ScreenHeight < ScreenWidth ? ScreenWidth / PageWidth : 1f;
            if(allowRemoveTex)
                removeTex();
            Game.mKeyboard.relayout();
            pageToCenter(true);
            checkUnlockDialog();
            doDraw = true;

        }

        int lastIndex = (int) _index;
        if(_doMove) {
            float _mSpeed = System.currentTimeMillis() - _moveStart;

            if (_goToX - Dx >= 0.0F) {
                if (Dx + _mSpeed > _goToX)
                    Dx = _goToX;
                else
                    Dx += _mSpeed;
            }
            if (_goToX - Dx < 0.0F) {
                if (Dx - _mSpeed < _goToX)
                    Dx = _goToX;
                else
                    Dx -= _mSpeed;
            }

            if (_goToY - Dy >= 0) {
                if (Dy + _mSpeed > _goToY)
                    Dy = _goToY;
                else
                    Dy += _mSpeed;
            }

            if (_goToY - Dy < 0) {
                if (Dy - _mSpeed < _goToY)
                    Dy = _goToY;
                else
                    Dy -= _mSpeed;
            }
            if (Dx == _goToX && Dy == _goToY) {

                if(_toChagePage){
                    _toChagePage = false;
                    newPage = true;
                    if(_cloudSaveChanged){
                        saveMagazine();
                    }
                    setPageIndex();
                }

                _doMove = false;
                _doPreload = true;
            }
            doDraw = true;
        }

        if(lastIndex != (int) _index){
            for (Object obj : getPageObjects(lastIndex).toArray()) {
                  ((PageObject) obj).step(time);
            }
        }

        for (Object obj : getPageObjects((int)_index).toArray()) {
                ((PageObject) obj).step(time);
        }
        for (PageInfo page : _pages) {
            if (page.Wait.isVisible) {
                page.Wait.step(time);
                doDraw = true;
            }
        }


        if(_lastSaveTime < System.currentTimeMillis()){
            for (PageObject obj :getPageObjects((int)_index)) {
                if(obj.hasChanged()) {
                    CloudSaver.save(mActivity, Magazine , obj);
                    _cloudSaveChanged = true;
                }
            }
            _lastSaveTime = System.currentTimeMillis() + _saveTimePeriod;
        }

        super.step(time);
    }

    public boolean textureDone() {
        boolean isHD = !_doReloadHD && (_pagesToGen[(int) _index].HDTex != null &&
            _pagesToGen[(int) _index].HDTex.isPreloaded);
        boolean isSD = !_doReloadSD && (_pagesToGen[(int) _index].SDTex != null &&
            _pagesToGen[(int) _index].SDTex.isPreloaded);

        return isHD || isSD;
    }

    private Runnable _preloadAction;
    private volatile Thread _preloadThread;

    public PageObject getFirstObject() {
        Object[] objects = getPageObjects((int) _index).toArray();
        if(objects.length > 0)
            return (PageObject) objects[0];
        return null;
    }

}
