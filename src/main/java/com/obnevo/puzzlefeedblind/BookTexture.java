/*
 * Renders one shop book tile into an asynchronously created texture: the cover picture, an
 * optional bmpArch or bmpNew badge, the title, the author, the price once purchased, and a
 * settings icon for high ids. create() downloads a missing or unreadable cover, decodes a
 * size-limited copy and draws onto a new bitmap. It then writes onto the Book the crop rectangles
 * of the whole tile and of the cover area. A static Paint and static badge bitmaps are shared by
 * all instances, and _book is dropped when create() ends.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.angle.AngleTextureEngine;

import java.io.File;

public class BookTexture extends AngleTexture {

    /**
     * Price colours: green for purchased books, blue otherwise.
     */
    public static int blue = Color.argb(255,0,168,255);
    public static int green = Color.argb(255,0,255,168);
    public static Bitmap bmpSetting = null;
    public float scale;
    private float w;
    private float h;
    private float ch;
    private float bw;
    private float bh;
    private static Paint paint;
    public ShopView.Book _book;
    public static Bitmap bmpArch = null;
    public static Bitmap bmpNew = null;
    private static final int space = 2;
    /**
     * w and h are truncated for layout, while bw keeps the raw width as a decode bound; ch is 84%
     * of the height and holds the cover, with text below it, so h = 300 gives ch = 252. The shared
     * paint is built once and its colour is reset on each construction.
     */
    public BookTexture(AngleTextureEngine engine, ShopView.Book b, float w, float h, float density) {
        super(engine);
        this.isAsync = true;
        this._book = b;
        scale = density;
        bw = w;
        bh = h;
        this.w = (int)w;
        this.h = (int)h;
        this.ch = h*0.84f;
        if( paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextScaleX(0.8f);
        }
        paint.setColor(Color.BLACK);
        preLoad();
    }

    /**
     * download() runs on the caller's thread and resets this flag on every exit path, including
     * exceptions.
     */
    private boolean download_in_progress = false;
    private void download()
    {
        download(5);
    }
    /**
     * Retries only when custom_cover_link is set, fetching link + "/" + cover into id/cover and
     * pausing 400 ms after each failure. Starting at 5, five failures make five attempts and five
     * pauses before attempt 0 gives up.
     */
    private void download(int attemp)
    {
        download_in_progress = true;
        String f = _book._mi.id+"/"+_book._mi.cover;
        try {
            if(attemp>0) {
                if (_book._mi.custom_cover_link != null) {
                    if (!DBUtil.downloadMagazineSource(_book._mi.custom_cover_link + "/" + _book._mi.cover,f, Game.Instance))
                    {
                        Thread.sleep(400);
                        download(attemp-1);
                    }
                    else
                    {
                        download_in_progress = false;
                    }
                }
                else
                {
                    download_in_progress = false;
                }
            }
            else
            {
                download_in_progress = false;
            }
        } catch (Exception err) {
            Log.e(Game.TAG, err.getMessage(), err);
            download_in_progress = false;
        }
    }

    @Override
    public Bitmap create() {
        Bitmap p = null;
        try {
            Bitmap pic=null;
            _book._crop = null;
            _book._crop_img = null;
            if (_book.path != null) {
                File pf = new File(_book.path);
                // A zero-length file counts as missing.
                if (!pf.exists()||pf.length()==0) {
                    download();

                    while(download_in_progress) Thread.sleep(50);
                }

                int[] readResult = new int[1];
                pic = DBUtil.readMemoryFriendlyBitmap(_book.path, false,
                        (int)bw, (int)ch, readResult);
                // When decoding returns null and reports code 1, the file is deleted, fetched
                // again and decoded a second time; no further retry follows.
                if(pic==null && readResult[0]==1){
                    if(pf.exists()) pf.delete();

                    download();
                    while(download_in_progress) Thread.sleep(50);
                    pic = DBUtil.readMemoryFriendlyBitmap(_book.path, false,
                            (int)bw, (int)ch, readResult);

                }
            } else if (_book.resource_id > 0) {
                // Used only when the book has no file path.
                pic = DBUtil.initResourceBitmap(_book.resource_id);
            }
            p = Bitmap.createBitmap(G.cpl2((int)w),
                    G.cpl2((int)h), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(p);
            // Example with w = 200 and ch = 252: an old cover is inset to (4,5,198,252), and
            // bmpArch covers the top-right area (100,0,200,100).
            if( _book._mi.isOld())
            {
                if( pic!=null)
                    c.drawBitmap(
                            pic,
                            new Rect(0, 0, pic.getWidth(), pic.getHeight()),
                            new RectF(0 + w / 50, 0 + w / 40, 0 + w - space, 0 + ch),
                            paint);
                if( bmpArch!=null && !bmpArch.isRecycled()) {
                    float heigth = w / 2;
                    c.drawBitmap(
                            bmpArch,
                            new Rect(0, 0, bmpArch.getWidth(), bmpArch.getHeight()),
                            new RectF(0 + w / 2, 0, 0 + w, 0 + heigth),
                            paint);
                }
            }else if(_book._mi.isNew())
            {
                if( pic != null && !pic.isRecycled()) {
                    c.drawBitmap(pic,
                            new Rect(0, 0, pic.getWidth(), pic.getHeight()),
                            new RectF(0, 0, w - space, ch), paint);
                }
                // With w = 200 the badge fills (0,0,64.7,66.7) at the top-left.
                if( bmpNew!=null && !bmpNew.isRecycled())
                {
                    c.drawBitmap(bmpNew,
                            new Rect(0, 0, bmpNew.getWidth(), bmpNew.getHeight()),
                            new RectF(0, 0, w / 3 - space, w/3),
                            paint);
                }
            }
            else
            {
                if( pic != null && !pic.isRecycled()) {
                    c.drawBitmap(pic,
                            new Rect(0, 0, pic.getWidth(), pic.getHeight()),
                            new RectF(0, 0, w - space, ch), paint);
                }
            }

            // Text baselines sit 34, 65 and 84 density-scaled pixels below the cover; fake bold is
            // switched on only for the title.
            paint.setTextSize(scale*24);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            c.drawText(_book._mi.name,0,ch + scale*34,paint);
            paint.setFakeBoldText(false);
            paint.setTextSize(scale*22);
            paint.setColor(Color.GRAY);
            c.drawText(_book._mi.author,0,ch + scale*65,paint);
            paint.setTextSize(scale*24);

            paint.setColor(_book._mi.purchased?green:blue);
            String tx = _book._mi.price;
            // Drawn only for purchased books, right-aligned by subtracting the measured text width
            // from w.
            if(_book._mi.purchased) c.drawText(tx,w-paint.measureText(tx),ch + scale*84,paint);
            paint.setColor(Color.GRAY);
            // Only for ids above 1999: a 32 dp square icon just below the cover's right edge.
            if( bmpSetting!=null && !bmpSetting.isRecycled() && _book.id>1999) {
                float sw = scale * 32;
                float stopX = 0 + w - space - scale * 33;
                float stopY = 0 + ch + scale * 32;
                c.drawBitmap(bmpSetting,
                        new Rect(0, 0, bmpSetting.getWidth(), bmpSetting.getHeight()),
                        new RectF(stopX, stopY, stopX + sw, stopY + sw),
                        paint);
            }

            // Each array holds left, bottom y, width and a negated height; with w = 200 and h =
            // 300 the tile gives {0,298,198,-298} and the cover gives {0,252,198,-252}.
            _book._crop = new int[4];
            _book._crop[0] = 0;
            _book._crop[1] = (int)(0 + h - space);
            _book._crop[2] = (int)w-space;
            _book._crop[3] = -(int)(h - space);
            _book._crop_img = new int[4];
            _book._crop_img[0] = 0;
            _book._crop_img[1] = (int)(0 + ch);
            _book._crop_img[2] = (int)w-space;
            _book._crop_img[3] = -(int)(ch);


            // On both success and failure _book is cleared; after an exception p is returned as
            // far as it was drawn, or null if allocation failed.
            _book = null;
            if (pic != null)
                pic.recycle();
        } catch (Exception ex) {
            _book = null;
            DBUtil.postError(ex, "Can't load book texture");
        }
        return p;
    }
}
