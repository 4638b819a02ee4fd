/*
 * Draws a TextElement's text onto a Canvas: the given Paint is configured from the element's
 * settings, the canvas is scaled about (sx, sy), and TextHelper.parse, impose and render run in
 * that order before the canvas is restored.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obnevo.puzzlefeedblind.model.ImposeItem;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.model.TextItem;

import java.util.ArrayList;

public class TextObject {
    private final TextElement _settings;

    public TextObject(TextElement settings) {
        super();
        _settings = settings;
    }

    public void renderTex(Paint paint, Canvas canvas, float sx, float sy, float width, float height, float scale) {
        // Raises the count in the settings object itself, since impose lays out nothing with fewer
        // than one column.
        if(_settings.cols_count <1) _settings.cols_count = 1;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextScaleX(1.0f);
        paint.setFakeBoldText(false);
        Typeface tf = _settings.mTypefaceAsset;
        if(tf == null)
            tf = Typeface.create(_settings.font, _settings.typeface);
        paint.setTypeface(tf);
        paint.setSubpixelText(true);
        paint.setLinearText(true);
        paint.setTextSize(_settings.size);
        canvas.save();
        // Layout runs in unscaled units. Scaling about (sx, sy) keeps that point fixed, and save
        // and restore confine the scale to this call.
        canvas.scale(scale,scale,sx,sy);

        ArrayList<TextItem> txi = TextHelper.parse(_settings.text);
        ArrayList<ImposeItem> ii = TextHelper.impose(_settings, txi, paint);
        TextHelper.render(_settings,ii,paint,canvas,sx,sy);
        canvas.restore();
    }
}
