/*
 * Draws a 30 by 30 grid of outlined 20-pixel squares, each labelled "column x row", shifted
 * diagonally by shift; every draw advances shift and calls invalidate, so the grid keeps sliding
 * and redrawing.
 */
package com.obnevo.puzzlefeedblind.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.obnevo.puzzlefeedblind.R;

public class CanvasView extends View {

    private RectF rect = new RectF(0, 0, 0, 0);
    public int shift;
    private final Paint pCell = new Paint();

    public CanvasView(Context context) {
        super(context);
        pCell.setColor(context.getResources().getColor(R.color.amber_700));
        pCell.setStrokeWidth(2);
        pCell.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {

        System.currentTimeMillis();
        if (canvas != null) {

            for (int y = 0; y < 30; y++)
                for (int x = 0; x < 30; x++) {
                    // Cells sit on a 30-pixel pitch with 20-pixel sides; for x=2 and shift=5 a
                    // cell spans 65 to 85.
                    rect.left = x * 30 + shift;
                    rect.right = x * 30 + 20 + shift;
                    rect.top = y * 30 + shift;
                    rect.bottom = y * 30 + 20 + shift;
                    canvas.drawRect(rect, pCell);
                    String coord = x + "x" + y;
                    canvas.drawText(coord, rect.left + 5, rect.top + 5, pCell);
                }
            // Shift takes values 0 to 100: reaching 101 wraps it back to 0.
            shift++;
            if (shift > 100) shift = 0;

        }
        invalidate();
    }
}
