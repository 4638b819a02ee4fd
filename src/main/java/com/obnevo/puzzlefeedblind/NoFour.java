/*
 * Runs a grid puzzle in which the player fills cells with X or O so that no four equal marks stand
 * in a line. The grid and its answer are read once in the constructor. A tap cycles a cell's mark,
 * and a long press asks the page for a hint at the pressed cell. Every change goes through
 * onChange, which re-flags runs of four, checks for a win and redraws. renderTex paints cells and
 * marks onto a Canvas, while draw only adds the fading hint cursor with GL; GetSaveData and Load
 * keep progress as a text string.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleBitmapTexture;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.NoFourElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class NoFour extends PageObject
{
	/**
	 * Side of one cell in unscaled grid units; _w, _h and all touch-to-cell mapping multiply or
	 * divide by it.
	 */
	private float _tileSize = 64;

	private Bitmap _bmp=null;
	
	private final NoFourElement _settings;
	/**
	 * Indexed [column][row], so _colls is the first dimension and _rows the second.
	 */
	private final NoFourItem[][] _matrix;
	private final int _colls;
	private final int _rows;
	private final float _w, _h;

	private int _helpCursorX;
	private int _helpCursorY;	
	
	private float _scale;
	private float _dx;
	private float _dy;
	private float _dw;
	private float _dh;
	private float _mscale;
	/**
	 * Milliseconds left of the hint cursor fade; -1 means idle and 100000000 is a marker that step
	 * turns into a fresh fade.
	 */
	private float _hintTime;
	/**
	 * Set when a long press has used a hint, so the following ACTION_UP does not also toggle the
	 * cell.
	 */
	private boolean _skipClick;
	private boolean _isWin;	

	private AngleBitmapTexture _tex;	
	
	private AngleSurfaceView 				_view;
	private Context 						_context;	
	private final ProgressBarObject 		_progressBarObject;	
	
	private Paint pMark;
	private Paint pTask;
	
	private AngleVector mClickPosition = new AngleVector();
	
	/**
	 * Length of the hint cursor fade in milliseconds, and the time value at which its alpha is
	 * full.
	 */
	private final float _hintShowTime=300.0f;
	
	public int[] _cursor = new int[]{ 688,23,16,-16 };

	/**
	 * Source rectangles in the mark bitmap: O comes from the left 256-pixel square and X from the
	 * square to its right.
	 */
	public Rect _xBmp=new Rect(256,0,256+256,256);
	public Rect _oBmp=new Rect(0,0,256,256);	

	public int[] _xTex=new int[]{256,256,256,-256};
	public int[] _oTex=new int[]{0,256,256,-256};

	private Object _sync = new Object();
		
	public NoFour(AngleSurfaceView view,  Context context,  PageScreen parent, PageObjectElement po)
	{
		super(parent, po, false,context);		
		_settings = (NoFourElement)po;
		_view=view;
		_context=context;
		// Needs at least one column, since the row count is read from column 0.
		_matrix = FormatReader.readNoFour(_parent.Magazine._mi.getPuzzlePath(),po.src);
		_colls=_matrix.length;
		_rows=_matrix[0].length;	
		_w = _colls * _tileSize;
		_h = _rows * _tileSize;
		_progressBarObject=new ProgressBarObject();
		// Added to the page here and removed again in release.
		_parent.addObject(_progressBarObject);
		 
		// Load restores saved marks and flags their runs itself when a save exists, before the
		// first HighlightErrors runs.
		Load();
		HighlightErrors();				
	}

	// Highlights every run of four or more equal marks in rows, columns and diagonals
	private void HighlightErrors()
	{
		// Taken before the flags are cleared, so the error sound below plays only when errors
		// appear where there were none.
		boolean hasErrors=hasErrors();
		for(int y=0;y<_rows;y++)
			for(int x=0;x<_colls;x++)
					_matrix[x][y].isHighlight=false;
		
		for(int y=0;y<_rows;y++)
		{
			ArrayList<NoFourItem> items=new ArrayList<NoFourItem>();
			NoFourMark mark=NoFourMark.Empty;

			for(int x=0;x<_colls;x++)
			{
				NoFourItem ni=_matrix[x][y];
				// An empty cell always starts a new run, so empties never count toward four; a
				// different mark starts a run of one.
				if(ni.mark==NoFourMark.Empty || ni.mark!=mark)
				{
					items.clear();
					items.add(ni);
					mark=ni.mark;
				}
				else
				{
					items.add(ni);
				}
				// Flags the whole run once it reaches four, and again as it grows; for X X X X O
				// the first four cells are flagged at the fourth X.
				if(items.size()>3)
				{
					for(NoFourItem i:items)
						i.isHighlight=true;
				}
			}
		}

		for(int x=0;x<_colls;x++)
		{
			ArrayList<NoFourItem> items=new ArrayList<NoFourItem>();
			NoFourMark mark=NoFourMark.Empty;

			for(int y=0;y<_rows;y++)
			{
				NoFourItem ni=_matrix[x][y];
				if(ni.mark==NoFourMark.Empty || ni.mark!=mark)
				{
					items.clear();
					items.add(ni);
					mark=ni.mark;
				}
				else
				{
					items.add(ni);
				}
				if(items.size()>3)
				{
					for(NoFourItem i:items)
						i.isHighlight=true;
				}
			}
		}

		// Cells with x - y equal to offset form one down-right diagonal; the wide x range visits
		// every index, and the bounds check drops cells outside the grid.
		for(int offset=-_colls;offset<_colls*2;offset++)
		{
			ArrayList<NoFourItem> items=new ArrayList<NoFourItem>();
			NoFourMark mark=NoFourMark.Empty;

			for(int x=-_colls;x<_colls*2;x++)
			{
				int y=x-offset;
				if(x<0 || y<0 || x>=_colls || y>=_rows)
					continue;
				
				NoFourItem ni=_matrix[x][y];
				if(ni.mark==NoFourMark.Empty || ni.mark!=mark)
				{
					items.clear();
					items.add(ni);
					mark=ni.mark;
				}
				else
				{
					items.add(ni);
				}
				if(items.size()>3)
				{
					for(NoFourItem i:items)
						i.isHighlight=true;
				}
			}
		}		

		// Scans the same diagonal direction again, taking the offset range from the row count.
		for(int offset=-_rows;offset<_rows*2;offset++)
		{
			ArrayList<NoFourItem> items=new ArrayList<NoFourItem>();
			NoFourMark mark=NoFourMark.Empty;

			for(int x=-_colls;x<_colls*2;x++)
			{
				int y=x-offset;
				if(x<0 || y<0 || x>=_colls || y>=_rows)
					continue;

				NoFourItem ni=_matrix[x][y];
				if(ni.mark==NoFourMark.Empty || ni.mark!=mark)
				{
					items.clear();
					items.add(ni);
					mark=ni.mark;
				}
				else
				{
					items.add(ni);
				}
				if(items.size()>3)
				{
					for(NoFourItem i:items)
						i.isHighlight=true;
				}
			}
		}

		for(int offset=-_colls;offset<_colls*2;offset++)
		{
			ArrayList<NoFourItem> items=new ArrayList<NoFourItem>();
			NoFourMark mark=NoFourMark.Empty;

			for(int x=-_rows;x<_rows*2;x++)
			{
				// Mirrors the column index, so within one pass xx + y stays equal to _rows -
				// offset and the scan runs along the opposite diagonal direction.
				int xx=_rows-x;
				int y=x-offset;
				if(xx<0 || y<0 || xx>=_colls || y>=_rows)
					continue;

				NoFourItem ni=_matrix[xx][y];
				if(ni.mark==NoFourMark.Empty || ni.mark!=mark)
				{
					items.clear();
					items.add(ni);
					mark=ni.mark;
				}
				else
				{
					items.add(ni);
				}
				if(items.size()>3)
				{
					for(NoFourItem i:items)
						i.isHighlight=true;
				}
			}
		}
		
		if(!hasErrors && hasErrors()) 
			_parent._parent_feed.playPool(AngleUI.sound_error);
		
	}

	private void checkWin() 
	{
		if(isDone())
			return;
		
		for(int y=0;y<_rows;y++)
		{
			for(int x=0;x<_colls;x++)
			{
				NoFourItem ni=_matrix[x][y];
				// Skips task and hole cells; every other cell must hold exactly its answer, so a
				// cell whose answer is Empty must stay Empty.
				if(!ni.isTask && !ni.isHole && ni.answer!=ni.mark)
					return;				
			}
		}
		
		// A win fixes the done state, fades the grid colours and posts the score.
		_isWin=true;
		if(!isDone())
		{
			setDone(true);
			setTransparent();
			DBUtil.postScoreResult(_parent.Magazine, this);
		}
	}

	private void cleanTextures() 
	{
		if(_tex!=null)
		{
			_view.getTextureEngine().deleteTexture(_tex);
			_tex=null;
		}

		if(_bmp!=null)
		{
			_bmp.recycle();
			_bmp=null;
		}
	}

	private void doClick(int x, int y)
	{
		// Takes unscaled grid coordinates; with 64-unit tiles, x=130 and y=70 hit column 2, row 1.
		int xx=(int)(x / _tileSize);
		int yy=(int)(y / _tileSize);

		if(xx<0 || yy<0 || xx>=_colls || yy>=_rows)
			return;
		
		NoFourItem ni = _matrix[xx][yy];

		if(ni.isTask || ni.isHole)
			return;		

		// Cycles Empty, X, O, Empty; only the two steps that place a mark play the click sound.
		if(ni.mark==NoFourMark.Empty)
		{
			ni.mark=NoFourMark.X;
			_parent._parent_feed.playPool(AngleUI.sound_click);
		}
		else if (ni.mark==NoFourMark.X)
		{
			ni.mark=NoFourMark.O;
			_parent._parent_feed.playPool(AngleUI.sound_click);
		}
		else if (ni.mark==NoFourMark.O)
			ni.mark=NoFourMark.Empty;
		onChange();
	}

	/**
	 * Horizontal position comes from cx plus the column and vertical from cy plus the row; the
	 * locals x0 and y0 hold the vertical and horizontal offsets respectively.
	 */
	private void renderCells(Paint paint, Canvas canvas,	float cx, float cy, float uiTileSize, float newScale) 	
	{
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(_settings.cell_color.getColor());
		for(int y=0;y<_rows;y++)
		{
			float x0=cy + y*uiTileSize;
			for(int x=0;x<_colls;x++)
			{
				NoFourItem ni = _matrix[x][y];
							
				if(ni.isHole)
					continue;

				// Cells in a flagged run take the error colour only when the global highlight
				// setting is on.
				p.setColor((Settings.NO_FOUR_HIGHLIGHT && ni.isHighlight?_settings.error_color:_settings.cell_color).getColor());
				
				float y0=cx + x*uiTileSize;
				canvas.drawRect(new RectF(y0,x0,y0+uiTileSize,x0+uiTileSize), p);
			}
		}

		p = new Paint();
		p.setColor(_settings.cell_border_color.getColor());
		// Inner lines round down to whole pixels but never go below one.
		float cell_border_width=(float)Math.floor(_settings.cell_border_width*newScale);
		p.setStrokeWidth(cell_border_width<1?1:cell_border_width);
		p.setStyle(Paint.Style.STROKE);
		
		for(int y=0;y<_rows;y++)
		{
			float x0=cy + y*uiTileSize;
			for(int x=0;x<_colls;x++)
			{
				NoFourItem ni = _matrix[x][y];

				if(ni.isHole)
					continue;

				float y0=cx + x*uiTileSize;
				canvas.drawRect(new RectF(y0,x0,y0+uiTileSize,x0+uiTileSize), p);
			}
		}


		p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setColor(_settings.border_color.getColor());
		// The outer border rounds up instead, and each line is stretched by half its width so that
		// lines meet at the corners.
		float bw=(float)Math.ceil(_settings.border_stroke_size*newScale);
		if(bw<1) bw=1;
		float halfBW=bw/2;
		p.setStrokeWidth(bw);
		for(int y=0;y<_rows;y++)
		{
			float x0=cy + y*uiTileSize;
			for(int x=0;x<_colls;x++)
			{
				float y0=cx + x*uiTileSize;
				
				RectF cir=new RectF(y0,x0,y0+uiTileSize,x0+uiTileSize);
				if(!_matrix[x][y].isHole)
				{
					if(y==0)
						canvas.drawLine(cir.left-halfBW, cir.top, cir.right+halfBW, cir.top, p);
					
					if(y==_rows-1)
						canvas.drawLine(cir.left-halfBW, cir.bottom, cir.right+halfBW, cir.bottom, p);
					
					if(x==0)
						canvas.drawLine(cir.left, cir.top-halfBW, cir.left, cir.bottom+halfBW, p);
					
					if(x==_colls-1)
						canvas.drawLine(cir.right, cir.top-halfBW, cir.right, cir.bottom+halfBW, p);					
				}
				else
				{
					// A hole draws the border on each side that faces a non-hole cell, so gaps
					// inside the grid are outlined.
					if(y-1>=0 && !_matrix[x][y-1].isHole)
						canvas.drawLine(cir.left-halfBW, cir.top, cir.right+halfBW, cir.top, p);
					
					if(y+1<_rows && !_matrix[x][y+1].isHole)
						canvas.drawLine(cir.left-halfBW, cir.bottom, cir.right+halfBW, cir.bottom, p);
					
					if(x-1>=0 && !_matrix[x-1][y].isHole)
						canvas.drawLine(cir.left, cir.top-halfBW, cir.left, cir.bottom+halfBW, p);
					
					if(x+1<_colls && !_matrix[x+1][y].isHole)
						canvas.drawLine(cir.right, cir.top-halfBW, cir.right, cir.bottom+halfBW, p);					
				}
				
			}
		}
	}


	private void renderImg(Paint paint, Canvas canvas,	float cx, float cy, float uiTileSize, float newScale) 	
	{
		// Loads the bitmap lazily, and again after pause has recycled it: first the magazine's own
		// texture file if one is named, then the bundled default; a load error is reported and
		// nothing is drawn.
		if(_bmp==null || _bmp.isRecycled())
		{
			try
			{
				if(_settings.tex!=null && _settings.tex.length()>0)
					_bmp=DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath+_parent.Magazine.id+"/"+_settings.tex, false);			
				if(_bmp==null)
					_bmp = DBUtil.readMemoryFriendlyBitmapFromAssets( _context, R.drawable.nofour_texture); 
			}
			catch(Exception ex)
			{
				DBUtil.postError(ex, "Can't load image");
			}
		}

		if(_bmp==null)
			return;
		
		// Builds the GL texture from the same bitmap; draw shows the hint cursor only once this
		// exists.
		if(_tex==null)
			_tex=new AngleBitmapTexture( _parent.mGLSurfaceView.getTextureEngine(), _bmp);
		
		// Paints are made once; their colour filters multiply the mark image by the task or player
		// mark colour, and a solved grid uses the mark colour for both.
		if(pTask == null)
		{
			pTask = new Paint();
			pTask.setAntiAlias(true);
			pTask.setDither(true);
			pTask.setFilterBitmap(true);

			pMark = new Paint();
			pMark.setAntiAlias(true);
			pMark.setDither(true);
			pMark.setFilterBitmap(true);
			if(isDone())
			{
				PorterDuffColorFilter f=new PorterDuffColorFilter(_settings.mark_color.getColor(),PorterDuff.Mode.MULTIPLY);
				pTask.setColorFilter(f);
				pMark.setColorFilter(f);
			}
			else
			{
				pTask.setColorFilter(new PorterDuffColorFilter(_settings.task_mark_color.getColor(),PorterDuff.Mode.MULTIPLY));
				pMark.setColorFilter(new PorterDuffColorFilter(_settings.mark_color.getColor(),PorterDuff.Mode.MULTIPLY));
			}
		}

		for(int y=0;y<_rows;y++)
		{
			float x0=cy + y*uiTileSize;
			for(int x=0;x<_colls;x++)
			{
				float y0=cx + x*uiTileSize;
				NoFourItem ni = _matrix[x][y];
				if(ni.mark==NoFourMark.Empty)
					continue;
				
				// A solved grid shows each cell's answer in place of its mark, but only cells with
				// a non-empty mark reach this line.
				NoFourMark cm=isDone()?ni.answer:ni.mark;
				Rect t=null;				
				if(cm==NoFourMark.O)
					t=_oBmp;
				else if (cm==NoFourMark.X)
					t=_xBmp;
				
				if(canvas!=null && _bmp!=null && !_bmp.isRecycled())
					canvas.drawBitmap(_bmp, t, G.rectf(y0,x0,y0+uiTileSize,x0+uiTileSize),  ni.isTask?pTask:pMark);
			}
		}
	}

	private void setTransparent() 
	{
		// Fades all grid colours to 30 percent alpha; this happens on a win and when a save marks
		// the puzzle done.
		_settings.cell_color.setA(0.3f);
		_settings.cell_border_color.setA(0.3f);
		_settings.mark_color.setA(0.3f);
		_settings.border_color.setA(0.3f);
	}

	@Override  
	public ArrayList<String[]> GetSaveData() 
	{ 
		ArrayList<String[]> a=new ArrayList<String[]>();
		if(!isDone())
		{
			StringBuilder sb=new StringBuilder();
			// Format is "v1" followed by "x,y,mark;" for each player cell, for example
			// "v10,2,X;1,2,0;", where the O mark is written as the digit zero.
			sb.append("v1"); 
			
			// The outer index walks columns, so _matrix[y][x] here is column y, row x; the
			// coordinates written come from each item.
			for(int y=0;y<_colls;y++)
				for(int x=0;x<_rows;x++)
				{
					NoFourItem ni=_matrix[y][x];
					if(ni.isTask || ni.isHole)
						continue;
					sb.append(ni.x+","+ni.y+","+ni.mark.getValue()+";");					
				}
			a.add(new String[]{"s",sb.toString()});
		}
		else
			a.add(new String[]{"s",null});		
		
		a.add(new String[]{"isDone",isDone()?"1":"0"});
		return a;
	}

	@Override  
	public void Load() 
	{
		synchronized(_sync)
		{		
			// Serialised on _sync, so concurrent Load calls apply one save at a time.
			HashMap<String,String> s=CloudSaver.load(_context, _parent.Magazine, this);
			if(s==null || s.size()==0) return;
			// Done is true only for the string "1"; a missing key means not done.
			setDone(s.get("isDone")!=null && s.get("isDone").equals("1"), false);
			if(this.isDone())
				setTransparent();		
			String sv=s.get("s");
			if(sv==null)
				return;
	
			try
			{		
				// Drops the two-character version prefix, so a string of just "v1" restores no
				// marks; split ignores the empty entry after the last semicolon.
				if(sv.length()>2)
				{
					sv=sv.substring(2,sv.length());
					String[] split=sv.split(";");
					for(String ss:split)
					{
						String[] s1=ss.split(",");
						int x=Integer.parseInt(s1[0]);
						int y=Integer.parseInt(s1[1]);
						// Unknown mark characters become Empty; a malformed entry throws and stops
						// parsing, and marks already applied are kept.
						_matrix[x][y].mark=NoFourMark.fromChar(s1[2].charAt(0));
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(Game.TAG, ex.getMessage(), ex);
			}
			// Recomputes the flags and the win state from the restored marks.
			HighlightErrors();
		checkWin();		
		_parent.redraw();		
		}
	}

	@Override
	public boolean applyHint() 
	{
		// Uses the cell that was last long-pressed; if it already held its answer, the marker
		// below restarts the cursor fade so the hint still shows.
		NoFourMark m=_matrix[_helpCursorX][_helpCursorY].mark;
		_matrix[_helpCursorX][_helpCursorY].mark=_matrix[_helpCursorX][_helpCursorY].answer;
		onChange();
		if(m==_matrix[_helpCursorX][_helpCursorY].mark)
			_hintTime=100000000.0f;
		return true;
	}

	@Override
	public void draw(GL10 gl) 
	{
		// Draws nothing once the puzzle is solved, or while the texture is absent, for example
		// after pause.
		if(isDone())
			return;
		if(_tex==null) return;
		float _uiTileSize=_tileSize*_scale;
		if(_hintTime>0)
		{
			float x0 = (_helpCursorX) * _uiTileSize + _dx;
			float y0 = (_helpCursorY) * _uiTileSize + _dy;
			ElementColor c=_settings.mark_color;
			// Alpha falls linearly with the time left; at 150 of 300 ms the cursor is drawn at
			// half the mark colour's alpha.
			gl.glColor4f(c.fr,c.fg,c.fb,(_hintTime/_hintShowTime)*c.fa);		
			G.draw(gl, _cursor, x0, y0, _uiTileSize, _uiTileSize);
		}		
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
		if(isDone())
			return false;
		
		switch(e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				_mscale = _scale;
				mClickPosition.mX = e.getX();
				mClickPosition.mY = e.getY();
				// Maps screen to unscaled grid units; with _dx 100 and _scale 0.5, a touch at x
				// 164 gives 128, which is column 2 for 64-unit tiles.
				int x=  (int)((e.getX() - _dx) / _scale);
				int y=  (int)((e.getY() - _dy) / _scale);
				
				// Only single-finger presses strictly inside the grid start the hint timer, and
				// never on a hole.
				if(e.getPointerCount()==1 && x>0 && x<_w && y>0 && y<_h)
				{
					int xx=(int)(x / _tileSize);
					int yy=(int)(y /  _tileSize);
					if(xx>=0 && yy>=0 && xx<_colls && yy<_rows && !_matrix[xx][yy].isHole)
					{
						_helpCursorX=xx;
						_helpCursorY=yy;
		
						// If the press is held until the progress bar completes, the runnable
						// focuses this puzzle and asks the page to spend a hint here.
						_progressBarObject.show( mClickPosition.mX, mClickPosition.mY, new Runnable()
						{
							@Override
							public void run() 
							{
								_parent.focus(NoFour.this);
								_skipClick =true;
								_parent.useHint( NoFour.this);
							}
						});
					}
				}		
			}	
			break;

			case MotionEvent.ACTION_MOVE:
			{
				// Moving 20 pixels or more, or a zoom change while focused, cancels the pending
				// hint.
				if( (focused && _mscale != _scale)|| mClickPosition.distance(e.getX(), e.getY()) >= 20)
					_progressBarObject.hide();
			}
			break;
			
			case MotionEvent.ACTION_UP:
			{
				_progressBarObject.hide();
				// Counts as a tap only when no hint was used, the zoom has not changed since the
				// press, and the finger stayed within 20 pixels; a tap outside the grid drops
				// focus.
				if(!_skipClick && _mscale == _scale && mClickPosition.distance(e.getX(), e.getY()) < 20)
				{
					int x=  (int)((e.getX() - _dx) / _scale);
					int y=  (int)((e.getY() - _dy) / _scale);
					
					if(x>0 && x<_w && y>0 && y<_h)
					{
					_parent.focus(this);
					doClick(x,y);
					}
					else
						focused=false;
				}	
				// Reset on every release so the next gesture starts clear.
				_skipClick=false;
			}
			break;
		}
		_parent.redraw();
		return false;
	}

	@Override
	public void pause()
	{
		// Frees the texture and bitmap; renderImg rebuilds both on the next render.
		cleanTextures();
	}

	@Override
	public void release() 
	{
		disposed=true;
		cleanTextures();
		_parent.removeObject(_progressBarObject);
	}

	@Override
	public void renderTex(Paint paint, Canvas canvas, float cx, float cy, float width, float height, float pageScale, float cropX, float cropY)
	{
		// Fits the whole grid into the box with square cells; a 5 x 4 grid (320 x 256) in 640 x
		// 400 gives min(1.5625, 2) = 1.5625 and 100-pixel cells.
		float newScale = Math.min(height/_h, width/_w);
		float uiTileSize = newScale * _tileSize;
		
		renderCells(paint,  canvas, cx, cy, uiTileSize,newScale);
		// Paints marks after the cells so they sit on top of the fills and borders.
		renderImg(paint,  canvas, cx, cy, uiTileSize,newScale);
	}

	@Override
	public void step(float dt) 
	{
		// Counts the fade down in milliseconds while it is active, then settles at -1 and stops
		// asking for redraws; the starting value 0 becomes -1 on the first step.
		if(_hintTime!=-1.0f && _hintTime!=100000000.0f) 
		{
			if(_hintTime>0)
				_hintTime-=1000.0f*dt;
			else
				_hintTime=-1.0f;
			_parent.redraw();
		}
		
		// The marker set by applyHint becomes a full fade here, one step later.
		if(_hintTime==100000000.0f) 
			_hintTime=_hintShowTime;
		
		super.step(dt);
	}		
	
	@Override
	public void updatePageState(float pageX, float pageY, float pageScale) 
	{
		// Stores the screen offset and scale that both touch mapping and the hint cursor in draw
		// rely on.
		_dx=pageX+Element.x*pageScale;
		_dy=pageY+Element.y*pageScale;
		
		// Uses the same fit rule as renderTex, applied to the element's size on the page.
		float newDScale=Math.min((Element.height*pageScale)/_h,(Element.width*pageScale)/_w);
		_scale=newDScale;
		
		_dw=_w*_scale;
		_dh=_h*_scale;	
	}

	@Override
	public String helpPreviewText() 
	{
		return "";
	}

	@Override
	public void showKeyboard() 
	{		
	}

	/**
	 * True when any cell is flagged by the last HighlightErrors, meaning some line holds four or
	 * more equal marks.
	 */
	public boolean hasErrors() 
	{
		for(int y=0;y<_rows;y++)
			for(int x=0;x<_colls;x++)
				if(_matrix[x][y].isHighlight)
					return true;
		
		return false;
	}

	public void onChange()
	{
		// Flags are rebuilt before checkWin, and a win reloads the page texture so the faded,
		// answered grid is rendered.
		changed();
		HighlightErrors();		
		checkWin();
		if(_isWin)
			_parent.reloadTexture();
		_parent.redraw();
	}	
	
}
