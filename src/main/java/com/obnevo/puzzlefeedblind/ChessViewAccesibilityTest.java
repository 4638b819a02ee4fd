/*
 * Draws an 8 by 8 board as a square centred in the view, lets a touch select or deselect a cell,
 * and exposes every cell to accessibility services as a virtual view. onSizeChanged rebuilds the
 * Cell list in row-major order, so a cell's id, its list index and its virtual view id are the
 * same number. onTouchEvent and the ExploreByTouchHelper callbacks rely on that equality. The
 * selected id survives instance-state saving, and hover events go to the helper first.
 */
package com.obnevo.puzzlefeedblind;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.ArrayList;
import java.util.List;

public class ChessViewAccesibilityTest extends View
{
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String KEY_SUPER_STATE = "super";
    private static final String KEY_SELECTED_CELL = "selected_cell";

    public interface OnCellClickListener
    {
        void onCellClicked(Cell cell);
    }

    private Paint mBlackPaint;
    private Paint mWhitePaint;
    private Paint mSelectionPaint;
    private Paint mSelectionBorderPaint;
    private List<Cell> mCells;
    private int mSideSize = 0;
    private int mLeftOffset = 0;
    private int mTopOffset = 0;
    private int mCellSize;
    /**
     * Id of the selected cell, or -1 when no cell is selected.
     */
    private int mSelectedCellId = -1;
    private ExploreByTouchHelper mExploreByTouchHelper;
    private OnCellClickListener mOnCellClickListener = null;

    public ChessViewAccesibilityTest(Context context)
    {
        super(context);
        init();
    }

    public ChessViewAccesibilityTest(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ChessViewAccesibilityTest(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChessViewAccesibilityTest(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean dispatchHoverEvent(MotionEvent event)
    {
        // Hover events drive accessibility explore-by-touch; the helper consumes the ones it
        // handles.
        if (mExploreByTouchHelper.dispatchHoverEvent(event))
        {
            return true;
        }
        return super.dispatchHoverEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        for (Cell cell : mCells)
        {
            Paint paint = cell.isWhite() ? mWhitePaint : mBlackPaint;
            canvas.drawRect(cell.getBounds(), paint);
            // The selection is a translucent fill plus an opaque 2 px border, both drawn over the
            // cell colour.
            if (cell.mId == mSelectedCellId)
            {
                canvas.drawRect(cell.getBounds(), mSelectionPaint);
                canvas.drawRect(cell.getBounds(), mSelectionBorderPaint);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // Expects the Bundle built by onSaveInstanceState; the view's own state is unwrapped from
        // it and passed up.
        Bundle bundle = (Bundle) state;
        mSelectedCellId = bundle.getInt(KEY_SELECTED_CELL, -1);

        Parcelable superState = bundle.getParcelable(KEY_SUPER_STATE);
        super.onRestoreInstanceState(superState);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER_STATE, superState);
        bundle.putInt(KEY_SELECTED_CELL, mSelectedCellId);

        return bundle;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // The board is the largest square that fits, centred; e.g. 1000x800 gives side 800, left
        // offset 100, top offset 0 and cells of 100.
        mSideSize = Math.min(width, height);
        mLeftOffset = (width - mSideSize) / 2;
        mTopOffset = (height - mSideSize) / 2;

        // Cells are recreated from scratch on each resize.
        mCells.clear();

        // Integer division can leave up to 7 px unused on the right and bottom; the touch bounds
        // use 8*mCellSize, not mSideSize.
        mCellSize = mSideSize / 8;

        for (int y = 0; y < 8; ++y)
        {
            for (int x = 0; x < 8; ++x)
            {
                int left = mLeftOffset + x * mCellSize;
                int top = mTopOffset + y * mCellSize;
                int right = left + mCellSize;
                int bottom = top + mCellSize;

                Cell cell = new Cell(y, x, left, top, right, bottom);
                mCells.add(cell);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Touches outside the board are consumed without changing the selection.
            if (x < mLeftOffset)
                return true;
            if (x >= mLeftOffset + 8 * mCellSize)
                return true;
            if (y < mTopOffset || y >= mTopOffset + 8 * mCellSize)
                return true;

            int xIndex = (x - mLeftOffset) / mCellSize;
            int yIndex = (y - mTopOffset) / mCellSize;

            // Same row-major formula as the Cell ids, so the index finds the touched cell; e.g.
            // column 3, row 2 gives 3 + 16 = 19.
            int index = xIndex + yIndex * 8;
            Cell cell = mCells.get(index);
            // Tapping the selected cell again clears the selection.
            mSelectedCellId = mSelectedCellId != cell.mId ? cell.mId : -1;
            invalidate();

            fireOnCellClickEvent(cell);
        }

        return super.onTouchEvent(event);
    }

    private void fireOnCellClickEvent(Cell cell)
    {
        if (mOnCellClickListener != null)
        {
            mOnCellClickListener.onCellClicked(cell);
        }
    }

    private void init()
    {
        mBlackPaint = new Paint();
        mBlackPaint.setColor(Color.argb(255, 28, 15, 10));
        mBlackPaint.setStyle(Paint.Style.FILL);

        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.argb(255, 230, 205, 148));
        mWhitePaint.setStyle(Paint.Style.FILL);


        mSelectionPaint = new Paint();
        mSelectionPaint.setColor(Color.argb(168, 70, 154, 233));
        mSelectionPaint.setStyle(Paint.Style.FILL);
        mSelectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));


        mSelectionBorderPaint = new Paint();
        mSelectionBorderPaint.setColor(Color.argb(255, 70, 154, 233));
        mSelectionBorderPaint.setStyle(Paint.Style.STROKE);
        mSelectionBorderPaint.setStrokeWidth(2);
        mSelectionBorderPaint.setStrokeCap(Paint.Cap.ROUND);
        mSelectionBorderPaint.setStrokeJoin(Paint.Join.ROUND);

        // Capacity for the 64 cells; the list stays empty until the first onSizeChanged.
        mCells = new ArrayList<>(8*8);
        mExploreByTouchHelper = new ExploreByTouchHelper(this)
        {
            @Override
            public int getVirtualViewAt(float x, float y)
            {
                // Linear search over the cell bounds; a point outside every cell reports no
                // virtual view.
                for (Cell cell : mCells)
                {
                    if (cell.getBounds().contains((int) x, (int) y))
                    {
                        return cell.getId();
                    }
                }

                return ExploreByTouchHelper.INVALID_ID;
            }

            @Override
            public void getVisibleVirtualViews(List<Integer> virtualViewIds)
            {
                for (Cell cell : mCells)
                {
                    virtualViewIds.add(cell.getId());
                }
            }

            @Override
            public boolean onPerformActionForVirtualView(
                    int virtualViewId, int action, Bundle arguments)
            {
                switch (action)
                {
                    // A click refreshes the node and sends a click event; it leaves
                    // mSelectedCellId and the listener untouched.
                    case AccessibilityNodeInfoCompat.ACTION_CLICK:
                    {
                        mExploreByTouchHelper.invalidateVirtualView(virtualViewId);
                        mExploreByTouchHelper.sendEventForVirtualView(
                                virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED
                        );
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onPopulateEventForVirtualView(
                    int virtualViewId, AccessibilityEvent event)
            {
                // Indexing by virtual view id works because ids equal list positions.
                Cell cell = mCells.get(virtualViewId);
                event.setContentDescription(cell.getName());
                event.getText().add(cell.getName());
            }

            @Override
            public void onPopulateNodeForVirtualView(
                    int virtualViewId, @NonNull AccessibilityNodeInfoCompat node)
            {
                Cell cell = mCells.get(virtualViewId);
                node.setBoundsInParent(cell.getBounds());
                node.setContentDescription(cell.getName());
                node.setText(cell.getName());
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            }
        };

        ViewCompat.setAccessibilityDelegate(this, mExploreByTouchHelper);
    }

    public void setOnCellClickListener(OnCellClickListener listener)
    {
        mOnCellClickListener = listener;
    }

    /**
     * One board square; its id is x + y*8, and its name is the column letter followed by the rank,
     * with row 0 as rank 8.
     */
    public static class Cell
    {
        private int mId;
        private String mName;
        private Rect mBounds;
        private boolean mWhite;

        private Cell(int y, int x, int left, int top, int right, int bottom)
        {
            mId = x + y * 8;
            mName = createName(y, x);
            mBounds = new Rect(left, top, right, bottom);
            // A cell is white when x and y have the same parity, so the top-left cell (x 0, y 0)
            // is white and x 1, y 0 is black.
            mWhite = y % 2 == 0 ? x % 2 == 0 : x % 2 != 0;
        }

        private String createName(int y, int x)
        {
            String xPos = String.valueOf(Character.toChars(x + 'A'));
            // Ranks count down from '8' as y grows; e.g. x 0, y 0 is "A8" and x 7, y 7 is "H1".
            String yPos = String.valueOf(Character.toChars('8' - y));
            return xPos + yPos;
        }

        public Rect getBounds()
        {
            return mBounds;
        }

        public int getId()
        {
            return mId;
        }

        public String getName()
        {
            return mName;
        }

        public boolean isWhite()
        {
            return mWhite;
        }
    }
}
