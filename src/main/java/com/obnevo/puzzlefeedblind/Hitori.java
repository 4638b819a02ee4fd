/*
 * Holds a grid puzzle as a page element, where the player toggles a mark on each tapped cell until
 * every cell's mark matches its stored answer. The grid comes from FormatReader. Loading and
 * saving go through CloudSaver, with the marked cells stored as coordinate pairs. Each toggle,
 * hint or undo passes through onChange, which checks for a win, and each toggle or changing hint
 * also adds an undo/redo history entry. Cells, borders and numbers are painted to a Canvas in
 * renderTex, while draw only overlays the fading hint highlight that step counts down.
 * updatePageState supplies the screen offset and scale that touch handling and ensureCursorVisible
 * depend on.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.HitoriElement;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class Hitori extends PageObject
{
	
	/**
	 * Starting value of the _hintTime countdown; step subtracts 1000*dt each frame, so with
	 * dt=0.016 a full hint fades over about 19 frames.
	 */
	private final float _hintShowTime =  300;
	
    private final AngleSurfaceView _view;
    private final Context _context;
    
    /**
     * Indexed [column][row]: _colls is the first dimension's length, and saved x,y pairs index it
     * as _matrix[x][y].
     */
    private final HitoriItem[][] _matrix;
    
    /**
     * Logical tile size; _w and _h are the grid size in these units, e.g. 5 columns give _w=320.
     */
    private float _tileSize = 64;
    
    
    private final int _colls;
    private final int _rows;
    private final HitoriElement _settings;
    private final float _w;
    private final float _h; 


    /**
     * Screen pixels per logical unit, set by updatePageState; _dx/_dy are the screen position of
     * the grid's top-left corner.
     */
    private float _scale; // scale 
    private float _dx;
    private float _dy;
    private float _dw;
    private float _dh;
    
    private float _pageX; 
    private float _pageY; 
    private float _pageScale;

    
    /**
     * Captured on ACTION_DOWN so ACTION_UP can reject drags (moved 20 px or more) and pinches
     * (scale changed in between).
     */
    private AngleVector mClickPosition = new AngleVector();
    private float _mscale=0;

    
    /**
     * Sprite rectangle passed to G.draw for the hint highlight.
     */
    public int[] _cursor=new int[]{688,23,16,-16};
    
    private Object _sync=new Object();
    /**
     * -1 means nothing is selected; when it equals 7, the next tap applies a hint to the tapped
     * cell instead of toggling it.
     */
    private int _selectedKey=-1;

    /**
     * Top-left of the focused cell in logical units (cell index times _tileSize), used to scroll
     * the page.
     */
    public PointF finger = new PointF(); 
    
    /**
     * _historySeek counts the applied entries and is -1 before any history exists. Undo restores
     * entry seek-1, and redo reapplies entry seek. For example, after three toggles size=3 and
     * seek=3; an undo gives seek=2, and a redo then reapplies entry 2.
     */
    private Stack<HistoryItem<HitoriItem>> _history=new Stack<HistoryItem<HitoriItem>>();
    private int _historySeek=-1;
    
    private boolean _isWin;
    
	public Hitori(AngleSurfaceView view,Context context, PageScreen parent, PageObjectElement element)
    {
		super(parent,element,true,context);
		_settings = (HitoriElement) element;
        _view = view;
		_context = context;
        // Column and row counts are taken from the first dimension and from column 0, so the grid
        // needs at least one column.
        _matrix = FormatReader.readHitori(_parent.Magazine._mi.getPuzzlePath(), element.src);
        _colls = _matrix.length;
        _rows = _matrix[0].length;
        
        _w=_colls*_tileSize;
        _h=_rows*_tileSize;
        
        // Load indexes _matrix, so it has to run after the grid and its size fields are set.
        Load();
    }
    
    
    @Override
    public ArrayList<String[]> GetSaveData()
    {
        ArrayList<String[]> ret = new ArrayList<String[]>();
        if (!isDone()) {
	        // Format is "v1" followed by "x,y;" for each marked cell in column-major order, e.g.
	        // marks at (0,2) and (3,1) give "v10,2;3,1;". A finished puzzle stores a null grid.
	        StringBuilder sb = new StringBuilder("v1");
	        for(int i=0;i<_colls;++i)
	        	for(int j=0;j<_rows;++j)
			{
	        		HitoriItem item = _matrix[i][j];
	        		if(item.isMarked)
	        		{
	        			sb.append(item.x+","+item.y+";");
	        		}
			}
	        ret.add(new String[]{ "s", sb.toString()});	
        }else
        {
        	ret.add(new String[]{ "s", null});
        }
        ret.add(new String[]{ "isDone", isDone()?"1":"0" });
        
        return ret;
    }
    @Override
    public void Load()
    { 
        synchronized (_sync)
        {
            // A null or empty map means nothing was saved, so the grid keeps its unmarked state.
            final HashMap<String, String> map = CloudSaver.load(_context, _parent.Magazine, this);
            if (map == null || map.size() == 0)
            {
                return;
            }
     		setDone(map.get("isDone") != null && map.get("isDone").equals("1"), false);
     		if(isDone())
     			setTransparent();
     		
            String s = map.get("s");
            if(s==null)
            	return;

            // Skips the two-character prefix before splitting. A malformed pair is logged and ends
            // the loop, and marks set before it stay applied.
            try{if (s.length() > 2)
            {
                String[] ss = s.substring(2, s.length()).split(";");
                for (String item: ss)
                {
                	String[] t = item.split(",");
                    int x = Integer.parseInt(t[0]);
                    int y = Integer.parseInt(t[1]);
                    _matrix[x][y].isMarked=true;
                }
            }
            }catch (Exception e) {
            	Log.e(Game.TAG, e.getMessage(), e);
            }

            checkWin();
            _parent.redraw();
        }
    }
    
    /**
     * Undo is enabled while at least one entry is applied, and redo while seek points inside the
     * stack; right after a push seek equals size, so redo is off.
     */
    private void UpdateHistoryButton()
    {
    	Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, _historySeek>0);
    	Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, _historySeek>=0 && _historySeek<_history.size());
    }
    
    /**
     * Drops the undone tail before pushing, e.g. size 5 with seek 3 pops two entries, then the
     * push leaves size 4 and seek 4.
     */
    private void addHist(HitoriItem before,HitoriItem after) 
    {
    	if(_historySeek!=-1) // reset 
    	{
    		while(_historySeek<_history.size()) _history.pop();
    	}
    	_history.push(new HistoryItem<HitoriItem>(before, after));
    	_historySeek = _history.size();

    	Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
    	Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
    }	
    

    /**
     * Returns at the first cell whose mark differs from its answer. Only a full match marks the
     * puzzle done, fades its colours and posts the score.
     */
    private void checkWin() {
    	
    	if(isDone()) return;
        for(int i=0;i<_colls;++i)
        	for(int j=0;j<_rows;++j)
			{
        		HitoriItem item = _matrix[i][j];
        		if(item.answer!=item.isMarked)
        			return;
			}

        _isWin = true;
        if(!isDone())
        {
        	setDone(true);
        	
        	setTransparent();
        	DBUtil.postScoreResult(_parent.Magazine, this);
        }
               
    }
    
    private float _hintTime;
    @Override
    public void draw(GL10 gl)
    {
    	if(isDone()) return;
    	// Cells are painted through renderTex; this GL pass only draws the hint highlight at the
    	// help cell, with wt being one tile in screen pixels.
    	final float wt = _tileSize*_scale;
    	
    	if(_hintTime>0) 
    		{
    		float x = _helpCursorX*wt+_dx;
    		float y = _helpCursorY*wt+_dy;
            // Fades with the remaining time, e.g. _hintTime 150 of 300 gives half the select
            // colour's alpha.
            float alpha = (_hintTime/_hintShowTime)*_settings.select_color.fa;
            G.bindTexture(Game.mGameTexture,gl, GL10.GL_LINEAR); // linear filtering
            gl.glColor4f(_settings.select_color.fr, _settings.select_color.fg, _settings.select_color.fb,alpha);
            G.draw(gl, _cursor, x, y, wt, wt);
    		}
    }
    
    
    /**
     * Scrolls the parent page so the focused tile fits on screen above the keyboard. A tile at
     * screen x=-30 shifts dx right by 30, and one that overflows is shifted back by the overflow.
     * The horizontal shift is dropped if it would leave the page's right edge inside the screen.
     * The result is converted to parent coordinates by removing the grid's offset from the
     * parent's Dx/Dy.
     */
    public void ensureCursorVisible()
    {
    	float scale = _tileSize*_scale;
    	
    	
    	
    	float x = finger.x*_scale+_dx;
    	float y = finger.y*_scale+_dy;
    	float sh = _parent.ScreenHeight-((Game.mKeyboard!=null && Game.mKeyboard.isVisible())?Game.mKeyboard.getVisibleHeight():0);
    	float dx = _dx;
    	float dy = _dy;
    	if(x<0 )
    		dx=_dx-x;
    	else if(x+scale>_parent.ScreenWidth)
    		dx=_dx-(x+scale-_parent.ScreenWidth);

    	if(y<0 )
    		dy=_dy-y;
    	else if(y+scale>sh)
    		dy=_dy-(y+scale-sh);

    	float ddx = dx - _dx;
    	float dxx = _parent.getPageX() + ddx;
    	float tmp = dxx + _parent.getPageWidth();
    	_parent.moveTo((tmp - _parent.ScreenWidth < 0 ? _dx: dx) - (_dx - _parent.Dx),dy - (_dy - _parent.Dy));
    }
    
    
    
    @Override public void renderTex(Paint paint,Canvas canvas, float x, float y, float w, float h, float pageScale, float cropX, float cropY)
    {
    	// Fits the whole grid into w by h keeping its aspect, e.g. a 320x320 grid in 640x480 gives
    	// min(1.5, 2)=1.5 and 96 px tiles.
    	final float scale2 = Math.min(h/_h,w/_w);
    	final float wt = scale2*_tileSize;
    	renderCells(paint,canvas,x,y,wt,scale2);
    	renderText(paint,canvas,x,y,wt,scale2);
    }

	/**
	 * Changes the alpha of the colour objects held by the shared settings element itself.
	 */
	private void setTransparent()
	{
		_settings.cell_color.setA(0.1f);
		_settings.cell_border_color.setA(0.1f);
		_settings.outer_border_color.setA(0.1f);
		_settings.text_color.setA(0.1f);
	}

	/**
	 * scale2 is one tile in pixels and scale is the logical-to-pixel factor. Fills follow the
	 * player's marks while playing and the answers once done, then cell borders and the optional
	 * outer border are drawn on top.
	 */
	private void renderCells(Paint paint, Canvas canvas, float x, float y, float scale2, float scale)
	{
		Paint paintCell = new Paint();
		paintCell.setStyle(Paint.Style.FILL);

		for(int j=0;j<_rows;++j)
			{
				float yw = scale2*j+y;
				for(int i=0;i<_colls;++i)
				{
		    		paintCell.setColor(_matrix[i][j].isMarked ? _settings.select_color.getColor() : _settings.cell_color.getColor());
		    		if(isDone())
		    		{
		    			paintCell.setColor(_matrix[i][j].answer ? _settings.select_color.getColor() : _settings.cell_color.getColor());
		    			paintCell.setAlpha(IsDoneAlphaValue);
		    		}
	        		float xw = scale2*i+x;
					canvas.drawRect(G.rectf(xw, yw, xw+scale2, yw+scale2), paintCell);
				}
			}

		
		
		Paint paintBorder = new Paint();
		paintBorder.setColor(_settings.cell_border_color.getColor());
		if(isDone()) paintBorder.setAlpha(IsDoneAlphaValue);
		// Floored and then kept at a minimum of 1 px, so borders stay visible at small scales.
		final float bWidth = (float) Math.floor(_settings.cell_border_width*scale);
		paintBorder.setStrokeWidth(bWidth<1?1:bWidth);
		paintBorder.setStyle(Paint.Style.STROKE);
		
		for(int j=0;j<_rows;++j)
		{
			float yw = scale2*j+y;
			for(int i=0;i<_colls;++i)
			{
				float xw = scale2*i+x;
				canvas.drawRect(new RectF(xw, yw, xw+scale2, yw+scale2), paintBorder);
			}
		}
		
		
		
		if(_settings.outer_border_width!=0)
    	{
    		Paint borderPaint = new Paint();
            borderPaint.setColor(_settings.outer_border_color.getColor());
    		if(isDone()) borderPaint.setAlpha(IsDoneAlphaValue);
            final float bWidthOut = (float) Math.floor(_settings.outer_border_width*scale);
    	    borderPaint.setStrokeWidth(bWidthOut<1?1:bWidthOut);
            borderPaint.setStyle(Paint.Style.STROKE);

            canvas.drawLine(x, y, _w*scale + x, y, borderPaint);
            canvas.drawLine(x, _h*scale + y, _w*scale + x, _h*scale + y, borderPaint);
            canvas.drawLine(x, y, x, _h*scale + y, borderPaint);
            canvas.drawLine(_w*scale + x, y, _w*scale + x, _h*scale + y, borderPaint);
						
    	}
	}
	
	
	/**
	 * Text is sized to tile/1.5 and centred horizontally by half its measured width. With 96 px
	 * tiles, cs=64 and text_h=48-(53.3+64)=-69.3, so the baseline sits 69.3 px below the row top.
	 */
	private void renderText(Paint paint, Canvas canvas, float x,float y,float scale2,float scale )
	{
		paint.setLinearText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setFakeBoldText(false);
		
		paint.setTextSize((int) (scale2/1.5f));  
		float cs = paint.getTextSize();
		paint.setColor(_settings.text_color.getColor());
		if(isDone()) paint.setAlpha(IsDoneAlphaValue);

		for(int j=0;j<_rows;++j)
		{
			float yw = scale2*j+y;
			for(int i=0;i<_colls;++i)
			{
				HitoriItem item = _matrix[i][j];
				float text_w = scale2/2 - paint.measureText(item.task+"")/2;
				float text_h = scale2/2 - (cs/1.2f+cs);
				canvas.drawText(item.task+"", x+scale2*i+text_w, yw-text_h, paint);
			}
		}
	}
	
	/**
	 * Cell chosen by the last help tap; applyHint writes to it and draw highlights it.
	 */
	private int _helpCursorX;
	private int _helpCursorY;
	
	/**
	 * Sets the cell's mark to its answer. If it was already correct, no history is added and the
	 * sentinel 100000000 is stored, which step turns into a full _hintShowTime flash. Otherwise
	 * the change is recorded for undo and no flash starts.
	 */
	@Override
	public boolean applyHint()
	{
		HitoriItem item = _matrix[_helpCursorX][_helpCursorY];
		HitoriItem before = item.clone(); 
		Boolean isMarked = item.isMarked;
		item.isMarked=item.answer;  
		onChange();
		if(isMarked.booleanValue() == item.isMarked)
			_hintTime = 100000000;
		else
			addHist(before,item.clone());  
		
		
		return true;
	}

	@Override
	public String helpPreviewText()
	{
		// Selecting the help key makes the next tap in doClick pick the hint cell.
		selectKey(KeyboardView.BTN_HELP);
		return null;
	}
	
	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> input, int modeFlags, int keyCode)
    {
		if(isDone()) return false;
    	switch(keyCode)
    	{
    	case KeyboardView.BTN_REDO:
    		// Applies the entry's new state and focuses its cell, then advances seek and disables
    		// redo once seek reaches the stack size.
    		if(_historySeek>=0 && _historySeek<_history.size())
    		{
	    		HistoryItem<HitoriItem> item = _history.get(_historySeek);
	    		if(item!=null && item.current!=null)
	    		{ 
	    			_matrix[item.current.x][item.current.y].isMarked = item.current.isMarked;
	    			finger.set(item.current.x*_tileSize, item.current.y*_tileSize);
	    			ensureCursorVisible();
	    		}
	    		onChange();
	    		if(++_historySeek<0 || _historySeek>=_history.size())
	    			Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
	    		Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
    		}  
    		break;
    	case KeyboardView.BTN_UNDO:
    		// Steps seek back first, then restores that entry's previous state.
    		if(_historySeek<=0) return true;
    		HistoryItem<HitoriItem> item = _history.get(--_historySeek);
    		if(item!=null && item.last!=null)
    		{ 
    			_matrix[item.last.x][item.last.y].isMarked = item.last.isMarked;
    			finger.set(item.last.x*_tileSize, item.last.y*_tileSize);
    			ensureCursorVisible();
    		}
    		onChange();
    		if(_historySeek<=0)
    			Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, false);
    		Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, true);
       		break; 
    	}
    	return true;
    }
	@Override
	public boolean onTouchEvent(final MotionEvent event) 
	{
		if(isDone()) return false;
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_UP:
			// A scale change since ACTION_DOWN means a zoom, not a tap.
			if(_mscale!=_scale) break;
			if (mClickPosition.distance(event.getX(), event.getY()) < 20) 
			{ 
				// Converts screen pixels to logical units; a tap outside the grid drops focus and
				// cancels help mode.
				int x = (int) ((event.getX() - _dx) / _scale);
				int y = (int) ((event.getY() - _dy) / _scale);
				if(x>0 && x<_w && y>0 && y<_h)
				{
					_parent.focus(this);
					doClick(x,y);
				}else
				{
					if(_selectedKey==7) 
					{
						selectKey(-1);
					}
					focused=false;
				}
			}

			break;
		case MotionEvent.ACTION_DOWN:
			_mscale = _scale;
			mClickPosition.mX = event.getX();
			mClickPosition.mY = event.getY();
		}
		_parent.redraw();
		return false;
	}

	private void doClick(int x, int y)
	{
		// Integer division gives the cell index, e.g. logical x=130 with 64-unit tiles is column
		// 2.
		x/=_tileSize;
		y/=_tileSize;
		if(x<0 || y<0 || x>=_colls || y>=_rows) return;

		
		finger.set(x*_tileSize,y*_tileSize);
		showGameKeyboard();
		ensureCursorVisible();
		
		HitoriItem item = _matrix[x][y];
		// In help mode the tap only records the hint cell for the parent's applyHint and clears
		// the selection, without toggling.
		if(_selectedKey==7) 
		{
			_helpCursorX = x;
			_helpCursorY = y;
			_parent.applyHint();
			selectKey(-1);
			return;
		}
		
		
		// Clones are stored so history entries keep snapshots that do not change when the live
		// cell does.
		HitoriItem before = item.clone();
		item.isMarked = !item.isMarked; 
		addHist(before,item.clone());
		onChange();
		
	}


	/**
	 * -1 sends an empty selection to the keyboard; any other key is sent as the single selected
	 * char.
	 */
	private void selectKey(int key)
	{
		_selectedKey  = key;
        char[] selected  = new char[key==-1?0:1];
        if(selected.length==1) selected[0] = (char)key;
        Game.mKeyboard.setCharsSelected(selected);
	}


	
	/**
	 * Opens the keyboard only when it exists and is hidden or of another type, then refreshes
	 * undo/redo and clears the selection; returns whether it opened.
	 */
	private boolean showGameKeyboard()
	{
		if (Game.mKeyboard != null && (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.briges)) 
        {
        	_parent.showKeyboard(KeyboardView.KeyboardType.briges, this);
        	UpdateHistoryButton();
        	selectKey(-1);
        	return true;
        }
		return false;
	}
	@Override
	public void lostFocus()
	{
		if (_selectedKey==7) 
    	{
			selectKey(-1);
    	}
	}



	@Override
	public void keyboardSizeChanged(int sz)
	{
        ensureCursorVisible();
	}

	@Override
	public void showKeyboard()
	{
    	_parent.showKeyboard(KeyboardView.KeyboardType.briges, this);
    	UpdateHistoryButton();
    	selectKey(-1);
	}


	@Override
	public boolean hasHelp()
	{
		return true;
	}


	@Override
	public boolean hasReset()
	{
		return true;
	}


	@Override
	public void resetPuzzle()
	{
		// Clearing the history and returning seek to -1 disables both undo and redo.
		for(int i=0;i<_rows;++i)
			for(int j=0;j<_colls;++j)
			{
				_matrix[j][i].isMarked =false;
			}
		
    	_history.clear();
    	_historySeek = -1;
    	UpdateHistoryButton();

        onChange();
		_parent.redraw();		
	}


    /**
     * A win hides the keyboard and reloads the texture, so renderTex repaints with the answers in
     * faded colours.
     */
    public void onChange() {
        changed();
        
        checkWin();
        if(_isWin)
        {
        	_parent.hideKeyboard();
        	_parent.reloadTexture();
        }

        _parent.redraw();
    }
    
	@Override
	public void step(float dt)
	{
		//redraw if hint is active
		 if(_hintTime != -1 && _hintTime != 100000000)
		 {
			 if (_hintTime>0)
			 {
				 _hintTime-=1000.0f*dt;
			 }
			 else
			 {
				 _hintTime = -1;
			 }
			 _parent.redraw(); 
		 }
		
		if (_hintTime == 100000000)
         {
             _hintTime = _hintShowTime;
         }

		super.step(dt);
	} 

	@Override
    public void updatePageState(float pageX, float pageY, float pageScale)
    {
    	_pageX = pageX;
    	_pageY = pageY;
    	_pageScale = pageScale;
    	final PageElement p = Element;
    	// The grid's screen origin is the element position scaled by the page plus the page
    	// offset, and _scale fits the grid into the element box keeping its aspect.
    	_dx = p.x * pageScale+pageX;
    	_dy = p.y * pageScale+pageY;

    	_scale= Math.min(p.height*pageScale/_h,p.width*pageScale/_w);
    	_dw=_w*_scale;
    	_dh=_h*_scale;
    }

}
