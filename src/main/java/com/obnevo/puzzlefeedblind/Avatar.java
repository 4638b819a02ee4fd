/*
 * Draws a user's avatar inside a circle on a caller's canvas. When user/<uid>.jpg exists under the
 * app path, it uses that picture; otherwise it draws a filled dark-blue disc. Either way it then
 * strokes the circle's outline in strokeColor. Each picture is decoded and cut to a circle once
 * and then cached per uid in a static map. Later draws reuse the cached copy until release()
 * recycles and clears it.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnevo.puzzlefeedblind.model.PageObjectChampionElement;

import java.io.File;
import java.util.HashMap;

public class Avatar {
    /**
     * Keyed by uid; a bitmap found recycled is treated as absent and rebuilt from the file.
     */
    private static HashMap<String, Bitmap> _avatars = new HashMap<String, Bitmap>();
    public static void drawCircleAvatar(String uid, Canvas canvas, float cx, float cy, float radius, float strokeWidth, int strokeColor)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The width only takes effect at the end, after the style switches to STROKE; until then
        // the same paint fills the mask and the placeholder disc.
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
        boolean have_pic = new File(DBUtil.getAppPath("user/" + uid + ".jpg")).exists();
        if( have_pic)
        {
            Bitmap source = _avatars.get(uid);
            if( source==null || source.isRecycled())
            {
                Bitmap src = BitmapFactory.decodeFile(DBUtil.getAppPath("user/"+uid+".jpg"));
                // An unreadable file ends the call with nothing drawn, not even the outline.
                if(src==null) return;

                // circular mask applied to the picture with DST_IN
                Bitmap alphaMask = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(alphaMask);
                // Mask radius is half the shorter side, centred on the image: a 100x120 picture keeps y
                // 10..110 only.
                mCanvas.drawCircle(src.getWidth() / 2, src.getHeight() / 2, Math.min(src.getWidth(), src.getHeight()) / 2.0f, paint);
                Bitmap result = Bitmap.createBitmap(alphaMask.getWidth(), alphaMask.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas ncanvas = new Canvas(result);
                Paint alphaPain = new Paint(Paint.ANTI_ALIAS_FLAG);
                alphaPain.setXfermode(new PorterDuffXfermode(
                        PorterDuff.Mode.DST_IN));
                // Under DST_IN only the alpha of the mask matters, so the picture's pixels survive
                // inside the disc and become transparent outside it.
                ncanvas.drawBitmap(src, 0, 0, null);
                ncanvas.drawBitmap(alphaMask, 0, 0, alphaPain);
                alphaPain.setXfermode(null);
                alphaMask.recycle();
                src.recycle();
                source = result;

                if( _avatars.containsKey(uid)) _avatars.remove(uid);
                _avatars.put(uid, source);
            }
            // The source rectangle is the centred square of the bitmap, so stretching it into the
            // 2r by 2r target keeps the aspect; a 200x150 bitmap gives side 150, left 25, top 0,
            // rect (25,0,175,150).
            int side = Math.min(source.getWidth(), source.getHeight());
            int left = (source.getWidth() - side) / 2;
            int top = (source.getHeight() - side) / 2;
            Rect rect = new Rect(left, top, left + side, top + side);
            RectF dst = new RectF(cx-radius, cy-radius, cx+radius, cy+radius);
            canvas.drawBitmap(source,rect,dst,paint);
        }
        else
        {
            canvas.drawCircle(cx, cy, radius, paint);
        }
        // The outline is drawn last in both branches, so it sits on top of the picture or the
        // disc.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        canvas.drawCircle(cx, cy, radius, paint);
    }
    /**
     * After this call, every uid is decoded and masked again on its next draw.
     */
    public static void release()
    {
        for(String k:_avatars.keySet())
        {
            Bitmap b = _avatars.get(k);
            b.recycle();
        }
        _avatars.clear();
    }

}
