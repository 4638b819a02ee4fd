/*
 * Runs a fill-word puzzle widget on a magazine page: a letter grid in which the player traces
 * lines through neighbouring cells to spell the listed words. The constructor reads the grid,
 * restores saved lines through Load, and fills the per-cell TileMatrix and CorrectMatrix. Taps and
 * drags move the cursor and extend, cut or replace mCurrentLine inside Grid, and each edit ends in
 * updateCorrectnessMatrix and then checkSolved, which marks the widget done once every word is
 * complete. While unsolved, draw overlays cell tints, line segments and the cursor with GL;
 * renderTex paints cells, letters and the word list onto a Canvas. onTouchEvent, draw and
 * GetSaveData share Grid and the cursor under mSync.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.PageObjectFillwordElement;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class Fillword extends PageObject {

	public  FillWordGrid	Grid;

	/**
	 * Size of one cell in grid units; _w and _h are cell counts times this, and touch points in
	 * grid units are divided by it to get cell indices.
	 */
	public final float _tileSize = 64;

	public PageObjectFillwordElement mSett;
	
	/**
	 * Размеры поля
	 */
	public float 
		_width = 0,
		_height = 0,
		/**
		 * Размеры сетки при размере клетки _tileSize
		 */
		_w,
		_h;


	/**
	 * Scale captured at ACTION_DOWN; a different _scale at ACTION_UP means the gesture zoomed, so
	 * it is not treated as a tap.
	 */
	private float 
		_mscale;

	/**
	 * Set at ACTION_DOWN when the finger lands on the cursor cell or a 4-neighbour (Manhattan
	 * distance at most 1), e.g. cursor (3,2) and touch (4,2) gives 1 and true, (4,3) gives 2 and
	 * false; it gates dragging and is onTouchEvent's default return value.
	 */
	private boolean my_handle;

	/**
	 * Координаты курсора внутри этого виджета
	 */
	public int 
		CursorY = 0, 
		CursorX = 0;

	/**
	 * Предыдущие координаты курсора внутри этого виджета
	 */
	public int
		prevCursorY = -1, 
		prevCursorX = -1;

	/**
	 * Область текстуры, которой рисуются заливки клеток и линии
	 */
	public int[] _cursor = { 688,23,16,-16 };

	
	/**
	 * Screen point of ACTION_DOWN; a release 20 pixels or more away from it counts as a drag, not
	 * a tap.
	 */
	private AngleVector  mClickPosition = new AngleVector();
	
	/**
	 * Тип каждой клетки: 6 - пустая, 1 - с буквой;
	 * CorrectMatrix - состояние линии, проходящей через клетку
	 */
	public byte[][] TileMatrix;
	/**
	 * Per-cell line state: 0 no line, 1 the line through the cell is correct, 2 it is not; draw
	 * tints cells from this.
	 */
	public byte[][] CorrectMatrix;
	
	/**
	 * Количество столбцов и строк сетки
	 */
	public int Colls, Rows;
	
	/**
	 * _dx and _dy are the widget's top-left on screen and _scale is screen pixels per grid unit,
	 * all set by updatePageState and used to map touches and drawing.
	 */
	public float _dx, _dy, _dw, _dh;
	public float _scale;

	/**
	 * Краткие ссылки на внешние ресурсы
	 */
	public final Context _context;
	public final AngleSurfaceView _view;	
	
	public Fillword(AngleSurfaceView view, Context context, PageScreen parent, 
			PageObjectElement elem) {
		super(parent, elem, true, context);
		
		mSett = (PageObjectFillwordElement)elem;
		
		_view = view;
		_context = context;
		
		// Grid must be read before Load, because Load writes restored lines into it.
		Grid = FormatReader.readTFIL(_parent.Magazine.id, mSett.id, elem.src);
		Load();

		// Matrices are indexed [column][row] like Grid.mGrid, so the first dimension must reach
		// Colls and the second Rows.
		TileMatrix = new byte[Grid.mGrid.length][Grid.mGrid[0].length];
		CorrectMatrix = new byte[Grid.mGrid.length][Grid.mGrid[0].length];
		
		Colls = Grid.mCols;
		Rows = Grid.mRows;

		_w = (float) Colls * _tileSize;
		_h = (float) Rows * _tileSize;
		
		_width = _w;
		_height = _h;
		
		// A '.' in the grid becomes 6, an empty cell that is neither drawn nor selectable; every
		// other character becomes 1, a letter cell.
		for(int i = 0; i < Rows; i++)
			for(int j = 0; j < Colls; j++) 
				TileMatrix[j][i] = (byte) (('.'==Grid.mGrid[j][i]) ? 6 : 1);
		
		// Builds the initial tints from the lines that Load restored; this also runs checkSolved,
		// so saved progress that covers every word completes the puzzle.
		updateCorrectnessMatrix();
		
		checkSolved();
	}
	
	/**
	 * Создает следующий найденый или новый выбранный сегмент
	 * ровно в той ячейке где курсор 
	 */
	private void newSolver() {
		// A line already passing through the cursor cell is reused and cut at that cell; otherwise
		// a new one starts there. Correctness is read before the cut so the texture is redrawn
		// when a finished word gets broken.
		mCurrentLine = Grid.findSolver(CursorX, CursorY);
		if(mCurrentLine == null) {
			mCurrentLine = Grid.createSolver(CursorX, CursorY);
		}
		else {
			boolean done = mCurrentLine.isCorrect();
			mCurrentLine.cut(CursorX, CursorY);
			if(done) 
				_parent.reloadTexture();
		}
	}
	
	/**
	 * Line being extended by taps and drags; null when none is active, and cleared as soon as it
	 * becomes correct and is fixed.
	 */
	public FillWordGrid.SolvedLine mCurrentLine;
	
	private void renderCells(Paint paint, Canvas canvas, float dx, float dy, float tileSize, float scale) {

		Paint p_border = new Paint();
		p_border.setColor(mSett.cell_border_color.getColor());
		// Stroke widths are rounded and kept at least 1 pixel, e.g. grid_stroke_size 1.5 at scale
		// 0.5 gives floor(0.75) = 0, raised to 1.
		float h = (float) Math.floor(mSett.grid_stroke_size * scale);
		if(h < 1) h = 1;
		p_border.setStrokeWidth(h);
		p_border.setStyle(Paint.Style.STROKE);
		
		Paint p_fill = new Paint();
		p_fill.setColor(mSett.cell_color.getColor());
		p_fill.setStyle(Paint.Style.FILL);
		
		Paint p_header = new Paint();
		p_header.setColor(Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));
		
		Paint pp_border = new Paint(); 
		pp_border.setStyle(Paint.Style.STROKE);
		pp_border.setColor(mSett.border_color.getColor());
		float hb = (float) Math.ceil(mSett.border_stroke_size * scale);
		if(hb < 1) hb = 1;
		pp_border.setStrokeWidth(hb);		
		
		
		// закрашиваем фон каждой клеточки
		for(int i = 0; i < Rows; i++) {
			float y = i * tileSize + dy;
			for(int j = 0; j < Colls; j++) {
				float x = j * tileSize + dx;
				
				if(6 == TileMatrix[j][i] ) 
					continue;
				
				// закрашиваем фон
				_rectf.set(x + h/2f, y + h/2f, x + tileSize - h/2f, y + tileSize - h/2f);
				if(1 == TileMatrix[j][i] ) {
					canvas.drawRect(_rectf, p_fill);
				}
				
				_rectf.set(x, y, x + tileSize, y + tileSize);
				canvas.drawRect(_rectf, p_border);
			}
		}
		
		// рисуем обводочку
		for(int i = 0; i < Rows; i++) {
			float y = i * tileSize + dy;
			for(int j = 0; j < Colls; j++) {
				float x = j * tileSize + dx;
				
				if(6 == TileMatrix[j][i] ) 
					continue;
				
				float xx, yy;
				// закрашиваем границу
				if(j == 0 || TileMatrix[j-1][i] == 6) {
					// A zero-width rectangle drawn with a stroke paint comes out as a line along
					// that cell edge.
					RectF r = new RectF(x, y, x, y + tileSize);
					canvas.drawRect(r, pp_border);
				}
				if(j == Colls - 1 || TileMatrix[j+1][i] == 6) {
					xx = x + tileSize;
					RectF r = new RectF(xx, y, xx, y + tileSize);
					canvas.drawRect(r, pp_border);
				}
				if(i == 0 || TileMatrix[j][i-1] == 6) {
					RectF r = new RectF(x, y, x + tileSize, y);
					canvas.drawRect(r, pp_border);
				}
				if(i == Rows - 1 || TileMatrix[j][i+1] == 6) {
					yy = y + tileSize;
					RectF r = new RectF(x, yy, x + tileSize, yy);
					canvas.drawRect(r, pp_border);
				}
			}	
		}
	}
	
	/**
	 * рендерит список искомых слов 
	 * @param paint краска, которой рисовать
	 * @param canvas холст, на котором рисовать
	 * @param scale масштаб страницы
	 * @param dx смещение по горизонтали
	 * @param dy смещение по вертикали
	 */
	private void renderQuest(Paint paint, Canvas canvas, float scale, float dx, float dy) {
		TextElement quest = mSett.quest;
		
		// Nothing is drawn while the list's box is unset (-1) or it has no columns.
		if(quest.x == -1 || 
				quest.y == -1 ||
				quest.width == -1 ||
				quest.height == -1 ||
				quest.cols_count < 1)
		return;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextScaleX(1);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setLinearText(true);

		
		// Quest position is in page units, so subtracting the widget's own position gives its
		// offset inside the widget.
		float xxx = dx + (quest.x - mSett.x) * scale,
		      yyy = dy + (quest.y - mSett.y) * scale,
		      hhh = quest.height * scale,
		      www = quest.width * scale;
		
		// Words fill columns top to bottom: with 7 words and 3 columns, as = ceil(7/3) = 3 rows,
		// so words 1–3 go in column 0, 4–6 in column 1 and 7 in column 2.
		int as = (int) Math.ceil((float)Grid.mWords.size() / mSett.quest.cols_count);
		float tr = hhh / as;
		float nw = www / quest.cols_count;
		
		paint.setTextSize(tr - mSett.text_line_space * scale);
		
		Rect bounds = new Rect();
		paint.getTextBounds("1", 0, 1, bounds);
		
		int o=0,p=1;
		for(String c : Grid.mWords) {
						
			// Completed words switch to the complete colour with strike-through; the flag is
			// cleared for others and after the loop, so the shared paint is not left striking
			// text.
			if(Grid.isWordComplete(c)) {
				paint.setColor(mSett.quest_color_complete.getColor());
				paint.setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else {
				paint.setFlags(paint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				paint.setColor(mSett.quest.color.getColor());
			}
			canvas.drawText(c, xxx + o*nw, p*tr + yyy - mSett.text_line_space * scale, paint);
			if(++p > as) {
				p = 1;
				o++;
			}
		}
		paint.setFlags(paint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	}
	
	private void renderText(Paint paint, Canvas canvas, float dx2, float dy2, float tileSize, float scale) {

		// Letters use valid_text_color once the puzzle is done and text_color before that.
		paint.setColor((isDone() ? mSett.valid_text_color : mSett.text_color).getColor());
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(0.7f * tileSize);
		paint.setTextScaleX(1);
		Rect bounds = new Rect();
		
		
		// Рисуется буквы
		for(int i = 0; i < Rows; i++) {
			for(int j = 0; j < Colls; j++) {

				if(TileMatrix[j][i] != 1) 
					continue;
				
				String cc = ""+Grid.mGrid[j][i];
				float xx = tileSize / 2 + j * tileSize + dx2,
				      yy = tileSize / 2 + i * tileSize + dy2 + paint.getTextSize() / 3;
				canvas.drawText(cc, xx, yy, paint);
			}
		}
		// Found lines go into this bitmap only once done; until then draw renders them with GL.
		if(!isDone()) return;
		
		// рисуются найденые линии
		float w = (float) Math.floor(mSett.select_stroke_size * scale);
		paint.setStrokeWidth(w);
		paint.setColor(mSett.select_line_color.getColor());
		for(FillWordGrid.SolvedLine line : Grid.mSolved) 
		{
			for(int i = 0; i < line.solved.size() ; i++) {
				Point 
					p1 = line.solved.get(i),
					p2 = (i < line.solved.size() - 1) ? line.solved.get(i + 1) : null;
				
				if(p2 == null) 
					continue;
				
				float 
					x1 = tileSize / 2 + p1.x * tileSize + dx2,
					y1 = (tileSize / 2 + p1.y * tileSize + dy2),
					x2 = tileSize / 2 + p2.x * tileSize + dx2,
					y2 = (tileSize / 2 + p2.y * tileSize + dy2);
				
				// Only horizontal or vertical steps between consecutive points are drawn, and a
				// diagonal pair is skipped; a horizontal bar reaches w/2 past both centres so
				// adjacent segments join at corners.
				if(p2.y == p1.y) {
					canvas.drawRect(Math.min(x1, x2) - w/2, y1 - w/2, 
							Math.abs(x1 - x2) + w/2 + Math.min(x1, x2), w/2 + y1, paint);
				}
				else if(p2.x == p1.x) {
					canvas.drawRect(x1 - w/2, Math.min(y1, y2), 
							x1 + w/2, Math.abs(y1 - y2) + Math.min(y1, y2), paint);
				}
			}
		}
	}

	private void setCursor(int x, int y) {
		// Takes grid units and truncates to a cell, e.g. x = 200 gives 200/64 = 3; the result is
		// clamped into 0..Colls-1 and 0..Rows-1.
		CursorX = (int) (x / _tileSize);
		CursorY = (int) (y / _tileSize);
		
		if(CursorX < 0) CursorX = 0;
		if(CursorY < 0) CursorY = 0;
		
		if(CursorX >= Colls) CursorX = Colls - 1;
		if(CursorY >= Rows) CursorY = Rows - 1;
	}

	private void setTransparent() {
		// Sets the alpha of each listed colour to 0.2; Load calls this when the restored state is
		// done.
		mSett.fixed_color.setA( 0.2f );
		mSett.hole_color.setA( 0.2f );		
		mSett.select_color.setA( 0.2f );		
		mSett.text_color.setA( 0.2f );		
		mSett.border_color.setA( 0.2f );		
		mSett.cell_border_color.setA( 0.2f );	
		mSett.header_color.setA( 0.2f );		
		mSett.header_text_color.setA( 0.2f );	
		mSett.cell_color.setA( 0.2f );		
		mSett.quest_color_complete.setA( 0.2f );	
		mSett.valid_text_color.setA( 0.2f );	
		mSett.invalid_text_color.setA( 0.2f );	
		mSett.select_line_color.setA( 0.2f );	
	}

	/**
	 * высчитывает значения в тайлах каждой линии расстановки перечеркивания найденых слов
	 */
	private void updateCorrectnessMatrix() {
		FillWordGrid.SolvedLine line;
		for(int i = 0; i < Rows; i++)
			for(int j = 0; j < Colls; j++) {
				// Looks up the line through every cell, Rows × Colls calls per update, then runs
				// checkSolved so each edit can complete the puzzle.
				line = Grid.findSolver(j, i);
				CorrectMatrix[j][i] = (byte) (
						(line == null) ?						0 : // нет линии
						(line.isCorrect() ) ? 1 : // правильные
						2); // неправильные
			}
		checkSolved();
	}
	
	/**
	 * Lock shared by onTouchEvent, draw and GetSaveData around Grid's lines and the cursor.
	 */
	private final Object mSync = new Object();
	
	/**	
	 * Подготавливает данные для сохранения
	 */
	@Override
	public ArrayList<String[]> GetSaveData() {
		ArrayList<String[]> lst = new ArrayList<>();
		String s = "";
		synchronized (mSync) {
			for(FillWordGrid.SolvedLine line : Grid.mSolved) {
				if(!line.isCorrect()) continue;
				s += line.toStringFSearch() + '\uffff';
			}
			lst.add(new String[]{"s", s});
			lst.add(new String[]{"isDone", (isDone() ? 1 : 0)+""});
		}
		return lst;
	}

	/**
	 * загружает сохраненные данные
	 */
	@Override
	public void Load() {
		HashMap<String, String> vars = CloudSaver.load(_context, _parent.Magazine, this);
		// With nothing saved or no "s" entry, Load returns and the grid keeps no restored lines.
		if(vars == null || vars.size() == 0) return;
		
		String s;
		
		if((s = vars.get("s")) == null) return;
		Grid.readSolvedFillword(s);
		
		// Done state is stored as "1" or "0" by GetSaveData; a done restore also makes the colours
		// transparent.
		setDone("1".equals(vars.get("isDone")), false);
		
		if(isDone()) setTransparent();
	}
	
	/**
	 * проверяет все ли искомые слова завершены и при удачном завершении квеста 
	 * генерирует событие и отправляет результат.
	 */
	public void checkSolved() {
		// Returns at once when already done, so completion is handled only once: mark done, flag
		// the change, redraw the texture and post the score.
		if(isDone())  return;
		boolean done = true;
		
		Grid.updateSolvedWords();
		for(String c : Grid.mWords) {
			if(!Grid.isWordComplete(c)) {
				done = false;
				break;
			}
		}
		if(done) {
			setDone(true);
			changed();
			_parent.reloadTexture();
			DBUtil.postScoreResult(_parent.Magazine, this);
		}
	}
	
	@Override
	public void draw(GL10 gl) 
	{
		// Once done, only the base drawing runs and no tints, lines or cursor are overlaid.
		if(isDone()) {
			super.draw(gl);
			return;
		}
		synchronized(mSync) {
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			
			float tileSize = _scale * _tileSize;
			float h = (float) Math.floor(mSett.grid_stroke_size * _scale);

			// Rows and columns entirely off screen are skipped before any cell is tinted.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_SRC_ALPHA);
			for (int i = 0; i < Rows; i++) {
				float y = i * tileSize + _dy;
				if(y+tileSize<0 || y > AngleSurfaceView.roHeight) continue;
				for (int j = 0; j < Colls; j++) {
					float x = j * tileSize + _dx;
					if(x+tileSize<0 || x > AngleSurfaceView.roWidth) continue;
					switch(CorrectMatrix[j][i]) {
					case 0: break;
					case 1: 
						gl.glColor4f(mSett.valid_text_color.fr, mSett.valid_text_color.fg, mSett.valid_text_color.fb, mSett.valid_text_color.fa); 
						// Tints are inset by the grid stroke width on every side so they stay
						// inside the cell borders.
						G.draw(gl, _cursor, x + h, y + h, tileSize - 2*h, tileSize - 2*h);
						break;
					case 2: 
						gl.glColor4f(mSett.invalid_text_color.fr, mSett.invalid_text_color.fg, mSett.invalid_text_color.fb, mSett.invalid_text_color.fa); 
						G.draw(gl, _cursor, x + h, y + h, tileSize - 2*h, tileSize - 2*h);
						break;
					}
				}
			}
			
			// рисуются найденые линии
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glColor4f(mSett.select_line_color.fr, mSett.select_line_color.fg, mSett.select_line_color.fb,mSett.select_line_color.fa);
			float w = (float) Math.floor(mSett.select_stroke_size * _scale);
			for(FillWordGrid.SolvedLine line : Grid.mSolved) 
			{
				for(int i = 0; i < line.solved.size() ; i++) {
					Point 
						p1 = line.solved.get(i),
						p2 = (i < line.solved.size() - 1) ? line.solved.get(i + 1) : null;
					
					if(p2 == null) 
						continue;
					
					float 
						x1 = tileSize / 2 + p1.x * tileSize + _dx,
						y1 = (tileSize / 2 + p1.y * tileSize + _dy),
						x2 = tileSize / 2 + p2.x * tileSize + _dx,
						y2 = (tileSize / 2 + p2.y * tileSize + _dy);
					
					if(p2.y == p1.y) {
						// Width |x1-x2|+w puts w/2 past each cell centre so consecutive segments
						// overlap at turns; vertical bars get no such extension.
						G.draw(gl, _cursor, Math.min(x1, x2) - w/2, y1 - w/2, Math.abs(x1 - x2) + w, w);
					}
					else if(p2.x == p1.x) {
						G.draw(gl, _cursor, x1 - w/2, Math.min(y1, y2), w, Math.abs(y1 - y2));
					}
				}
			}
			
			// рисуется курсор
			if(focused) {
				float 
				x = CursorX * tileSize + _dx,
				y = CursorY * tileSize + _dy;
				
				// Every channel of the select colour, alpha included, is divided by 1.5 for the
				// cursor.
				gl.glColor4f(mSett.select_color.fr / 1.5f, mSett.select_color.fg / 1.5f, mSett.select_color.fb / 1.5f, mSett.select_color.fa / 1.5f);
				G.draw(gl, _cursor, x + h, y + h, tileSize - 2*h, tileSize - 2*h);
			}
		}
		super.draw(gl);
	}
	
	public void ensureCursorVisible() {
		float tileSize = _scale * _tileSize;
		float x = CursorX * tileSize + _dx,
		      y = CursorY * tileSize + _dy,
		      dx = _dx, dy = _dy;
		

		// Usable height is the screen minus the visible keyboard height, so the cursor is kept
		// above the keyboard.
		float keyboard = _parent.ScreenHeight - ((Game.mKeyboard == null||!Game.mKeyboard.isVisible()) ? 0 : Game.mKeyboard.getVisibleHeight());
		
		if(x < 0) dx = _dx - x;		
		else { 
			if(x + tileSize > _parent.ScreenWidth) {
				dx = _dx - (x + tileSize - _parent.ScreenWidth);
			}
		}
		if(y < 0) dy = _dy - y;		
		else { 
			// E.g. a cursor bottom at 900 with the limit at 800 gives dy = _dy - 100.
			if(y + tileSize > keyboard) {
				dy = _dy - (y + tileSize - keyboard);
			}
		}
		
		// Shifts the parent offset by the same delta as the widget: Dx + (dx - _dx).
		_parent.moveTo(dx - (_dx - _parent.Dx), dy - (_dy - _parent.Dy));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(isDone()) {
			return super.onTouchEvent(event);
		}
		
		
		// Converts the touch to grid units and cell indices; the range checks below reject points
		// at or beyond the grid edges.
		int x = (int) ((event.getX() - _dx) / _scale);
		int y = (int) ((event.getY() - _dy) / _scale);
		
		int cellX = (int) (x / _tileSize);
		int cellY = (int) (y / _tileSize);

		synchronized(mSync) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN: {
				_mscale = _scale;
				mClickPosition.mX = event.getX();
				mClickPosition.mY = event.getY();
				my_handle = ((Math.abs(cellX - CursorX) + Math.abs(cellY - CursorY)) <= 1);
			} break;

			case MotionEvent.ACTION_UP: {
				Grid.updateSolvedWords();
				
				// A release after the line has just become correct only clears it.
				if(mCurrentLine != null && mCurrentLine.isCorrect()) {
					mCurrentLine = null;
					return true;
				}

				
				if(_mscale != _scale || mClickPosition.distance(event.getX(), event.getY()) >= 20 ) {
					break;
				}
				// A tap outside the grid drops focus.
				if(x <= 0 || x >= _w ||y <= 0 || y >=_h) {
					focused = false;
					break;
				}
				
				_parent.focus(this);
				setCursor(x, y);
				my_handle = false;
				
				
				
				// единожды выбрали клеточку
				if(1 != TileMatrix[CursorX][CursorY] ||
				   (prevCursorX == CursorX && prevCursorY == CursorY) ) {

					return true;
				}

				// An unfinished line followed by a tap that isn't next to the previous cursor
				// (distance over 1) is removed, and a line is found or started at the new cell;
				// otherwise the cell is added, and a refusal puts the cursor back and vibrates for
				// 50 ms.
				if(mCurrentLine != null) {
					if(!mCurrentLine.isCorrect() 
							&&
							 Math.abs(prevCursorX - CursorX) + Math.abs(prevCursorY - CursorY) > 1
							) {
						Grid.removeSolver(mCurrentLine);
						newSolver();
					}
					else {
						// точка не добавилась к линии
						if(!mCurrentLine.isCorrect() && !mCurrentLine.addPoint(CursorX, CursorY)) {
							CursorX = prevCursorX;
							CursorY = prevCursorY;
							Game.mVibrator.vibrate(50);
						}
						else if(mCurrentLine.isCorrect()) {
							// A line that became correct is fixed with the magazine id, the
							// texture is redrawn and the line stops being current.
							changed();
							mCurrentLine.fix(_parent.Magazine.id);
							_parent.reloadTexture();
							mCurrentLine = null;
						}
					}
				} else {
					newSolver();
				}

				// обновляем 
				updateCorrectnessMatrix();
				prevCursorX = CursorX;
				prevCursorY = CursorY;
				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				// Dragging acts only when the gesture started on or next to the cursor and stays
				// strictly inside the grid.
				if(!my_handle || x <= 0 || x >= _w ||y <= 0 || y >=_h) {
					break;
				}
				if(mCurrentLine == null) break;
				setCursor(x, y);
				
				if(mCurrentLine.isCorrect()) break;
				
				// единожды двигаем там где курсор уже стоит
				if(1 != TileMatrix[CursorX][CursorY] ||
				   (prevCursorX == CursorX && prevCursorY == CursorY) ) { 
					break;
				}
				
				
				if(mCurrentLine.isCorrect() || mCurrentLine.addPoint(CursorX, CursorY)) {
					if(mCurrentLine.isCorrect()) {
						changed();
						mCurrentLine.fix(_parent.Magazine.id);
						mCurrentLine = null;
						_parent.reloadTexture();
					}
				}
				else {
					// попытался поставить чтото в воздух
					CursorX = prevCursorX;
					CursorY = prevCursorY;
				}
				
				updateCorrectnessMatrix();
				prevCursorX = CursorX;
				prevCursorY = CursorY;
			} break;
			}
			
			// Returns my_handle so other handlers see the event unless the gesture began at the
			// cursor; the tap paths above return true earlier.
			return my_handle;
		}
	}

	@Override
	public void renderTex(Paint paint, Canvas canvas, float dx, float dy, float roWidth, float roHeight,
			float pageScale, float cropX, float cropY) {
		// Fits the grid into the given area keeping its aspect, e.g. 10×6 cells (640×384) in
		// 320×320 gives min(0.5, 0.833) = 0.5 and 32-pixel tiles; the word list uses pageScale
		// instead.
		float w = Math.min(roHeight / _h, roWidth / _w);
		float tileSize = w * _tileSize;
		renderCells(paint, canvas, dx, dy, tileSize, w);
		renderText(paint, canvas, dx, dy, tileSize, w);
		renderQuest(paint,canvas,pageScale,dx,dy);
	}

	@Override
	public void updatePageState(float pageX, float pageY, float pageScale) {
		_dx = (float) Element.x * pageScale + pageX;
		_dy = (float) Element.y * pageScale + pageY;
		_dw = _w * pageScale;
		_dh = _h * pageScale;
		// Same fit rule as renderTex: the smaller of the height and width ratios of the element
		// box to the grid.
		_scale = Math.min((float)Element.height * pageScale / _h, (float) Element.width * pageScale / _w);
	}
}
