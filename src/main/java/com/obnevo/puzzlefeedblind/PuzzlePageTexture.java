/*
 * Renders one magazine page's elements with Android's 2D canvas, either into a pooled bitmap
 * through the asynchronous AngleTexture create() path or straight onto a supplied canvas through
 * directDraw. Both scale element positions from a 1450 by 2048 page, shift them by the crop
 * origin, draw text, images, fills and page objects in list order, then draw final scores of
 * finished page objects over everything, and finally whiten pages the magazine reports
 * unavailable. Page objects come from the parent PageScreen, and a failure while drawing closes
 * that screen.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.angle.AngleTextureEngine;
import com.obnevo.puzzlefeedblind.model.FillElement;
import com.obnevo.puzzlefeedblind.model.ImageElement;
import com.obnevo.puzzlefeedblind.model.Page;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.util.Tools;

import java.util.Vector;

public class PuzzlePageTexture extends AngleTexture {

    private final PageScreen _parent;
    public int page_index = 0;
    private float _scale;
    private Page _page;
    /**
     * Crop as {left, top, width, height} in scaled pixels; left and top are subtracted from every
     * element position, width and height size the bitmap.
     */
    private int[] _crop;

    public PuzzlePageTexture(AngleTextureEngine engine, Page page, float scale, int[] crop, PageScreen parent) {
        super(engine);
        Log.d(Game.TAG, "New Puzzle Page Texture");
        isAsync = true;
        _page = page;
        _parent = parent;
        // Fits the page by the tighter ratio; on a 1080 by 1920 screen 1920/2048 is 0.9375 and
        // 1080/1450 about 0.745, so the width ratio is used, times scale.
        _scale = Math.min(AngleSurfaceView.roHeight / 2048f, AngleSurfaceView.roWidth / 1450f) * scale;
        _crop = crop;
    }

    @Override
    public Bitmap create() {
        long started = System.currentTimeMillis();
        int pageWidth = G.cpl2(_crop[2]);//scaled page width
        int pageHeight = G.cpl2(_crop[3]);//scaled page height
        // A zero-sized crop, or no bitmap from BitmapManager, yields null instead of a texture.
        if(pageWidth == 0 || pageHeight == 0) { return null; }
        Bitmap bmp = BitmapManager.get(pageWidth, pageHeight);
        if(bmp == null) { return null; }
        try {
            Canvas canvas = new Canvas(bmp);

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(true);
            p.setFakeBoldText(false);

            Vector<PageElement> elems = new Vector<PageElement>(_page.elements);//copy list for protect from iterated crashing
            for(PageElement e : elems) {
                if(!e.visible) { continue; }
                // Alpha is reset per element because one paint is shared by all of them.
                p.setAlpha(255);
                float x = e.x * _scale - _crop[0];
                float y = e.y * _scale - _crop[1];
                float w = e.width * _scale;
                float h = e.height * _scale;
                // Skips elements wholly outside the crop unless they may extend; the right and
                // bottom tests compare the unshifted scaled start with the crop's far edge.
                if((e.x * _scale > (_crop[0] + _crop[2]) && !e.canExtends) || (e.y * _scale > (_crop[1] + _crop[3]) && !e.canExtends) ||
                        (x + w < 0 && !e.canExtends) || (y + h < 0 && !e.canExtends)) { continue; }

                if (e instanceof TextElement) {
                    TextElement t = (TextElement)e;
                    if(t.language != null && !Game.lang.equals(t.language)) { continue; } //skip text written for another language
                    // The substitution is written back into the model text, so later renders find
                    // the number already in place.
                    t.text = t.text.replace("$page$", (_parent.Magazine.pages.indexOf(_page) + 1) + ""); //replace $page$ to page number text
                    TextObject to = new TextObject(t);
                    to.renderTex(p ,canvas, x, y, w, h, _scale);
                } else if (e instanceof ImageElement) {
                    ImageElement i = (ImageElement)e;
                    try {
                        Bitmap bitmap = null;
                        // The target size goes to the loader; the whole bitmap is stretched into
                        // the destination rectangle and recycled right after drawing.
                        bitmap = DBUtil.readMemoryFriendlyBitmap(i.src, false, (int)w, (int)h);
                        if(bitmap == null) {
                            // Logs the path relative to DataPath, and the page goes on without
                            // this image.
                            Log.e(Game.TAG, "Image not found: " + i.src.substring(DBUtil.DataPath.length(), i.src.length()));
                            continue;
                        }
                        r.set(x, y, x + w, y + h);
                        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        canvas.drawBitmap(bitmap, rect, r, p);
                        bitmap.recycle();
                    } catch (Exception e1) {
                        // A failing image is reported and skipped while the rest of the page still
                        // renders.
                        DBUtil.postError(e1, "Can't load image");
                    }
                } else if (e instanceof FillElement) {
                    FillElement fe = (FillElement) e;
                    // Without a colour the fill keeps whatever colour the shared paint last had.
                    if(fe.color != null) {
                        p.setColor(Color.rgb(fe.color.r, fe.color.g, fe.color.b));
                    }
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setStrokeJoin(Paint.Join.BEVEL);
                    p.setStrokeWidth(0f);
                    canvas.drawRect(x, y, x + w, y + h, p);
                } else if (e instanceof PageObjectElement) {
                    PageObjectElement poe = (PageObjectElement) e;
                    PageObject po = _parent.getPageObject(poe);
                    // Disposed page objects are left out of both passes.
                    if(!po.disposed) {
                        po.renderTex(p, canvas, x, y, w, h, _scale, _crop[0], _crop[1]);
                    }
                }
            }

            // Second pass draws final scores of finished page objects above every element,
            // including those listed after them.
            for(PageElement e : elems) {
                if(!e.visible) { continue; }
                if (e instanceof PageObjectElement) {
                    float x = e.x * _scale - _crop[0];
                    float y = e.y * _scale - _crop[1];
                    float w = e.width * _scale;
                    float h = e.height * _scale;

                    PageObjectElement poe = (PageObjectElement) e;
                    PageObject po = _parent.getPageObject(poe);
                    if (!po.disposed) {
                        if (po.isDone()) {
                            po.renderFinalScore(p, canvas, x, y, w, h, _scale, _crop[0], _crop[1]);
                        }
                    }
                }
            }

            elems.clear();
            elems = null;

            // Pages reported unavailable (by 1-based index) get a white wash at alpha 210 over the
            // whole 1450 by 2048 page, anchored at the negative crop origin.
            if(_parent.Magazine._mi != null && !_parent.Magazine._mi.isPageAvailable(_parent.Magazine.pages.indexOf(_page) + 1)) {
                p.setColor(Color.argb(210, 255, 255, 255));
                p.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(-_crop[0], -_crop[1], -_crop[0] + 1450 * _scale, -_crop[1] + 2048 * _scale, p);
            }

            // The texture bitmap is whatever BitmapManager.flush returns for bmp.
            Bitmap result = BitmapManager.flush(bmp);
                long took = System.currentTimeMillis() - started;
                Log.d(Game.TAG, "Create bitmap page took: " + (took));
            return result;
        } catch (Exception e) {
            // Any other failure reports the error, closes the page screen and yields no texture.
            DBUtil.postError(e);
            _parent.close();
            return null;
        }
    }

    /**
     * Scratch destination rectangle shared by create() and directDraw; it is set again before each
     * image is drawn.
     */
    public  static  RectF r = new RectF();

    /**
     * Draws a page straight onto canvas with its crop origin at (gx, gy), using the caller's scale
     * and culling nothing.
     */
    public  static void directDraw(Canvas canvas, float gx, float gy, float pw, float ph, float scale, Page _page, PageScreen _parent, int[] crop) {

        long started = System.currentTimeMillis();
        int pageWidth = G.cpl2(crop[2]);//scaled page width
        int pageHeight = G.cpl2(crop[3]);//scaled page height
        // Here the crop size only gates drawing; nothing is allocated from it.
        if(pageWidth == 0 || pageHeight == 0) { return; }

        try {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(true);
            p.setFakeBoldText(false);
            p.setStyle(Paint.Style.FILL);
            // Fills the whole canvas with the theme's main background colour first, so areas
            // without elements are covered.
            p.setColor(Tools.getAttributeColorValue(R.attr.mainBackgroundColor, _parent.mActivity));
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);

            Vector<PageElement> elems = new Vector<PageElement>(_page.elements);//copy list for protect from iterated crashing
            for(PageElement e : elems) {
                if(!e.visible) { continue; }
                p.setAlpha(255);
                float x = e.x * scale - crop[0] + gx;
                float y = e.y * scale - crop[1] + gy;
                float w = e.width * scale;
                float h = e.height * scale;

                if (e instanceof TextElement) {
                    TextElement t = (TextElement)e;
                    if(t.language != null && !Game.lang.equals(t.language)) { continue; } //skip text written for another language
                    t.text = t.text.replace("$page$", (_parent.Magazine.pages.indexOf(_page) + 1) + ""); //replace $page$ to page number text
                    TextObject to = new TextObject(t);
                    to.renderTex(p ,canvas, x, y, w, h, scale);
                } else if (e instanceof ImageElement) {
                    ImageElement i = (ImageElement)e;
                    try {
                        Bitmap bitmap = null;
                        bitmap = DBUtil.readMemoryFriendlyBitmap(i.src, true, (int)w, (int)h);
                        if(bitmap == null) {
                            Log.e(Game.TAG, "Image not found: " + i.src.substring(DBUtil.DataPath.length(), i.src.length()));
                            continue;
                        }
                        r.set(x, y, x + w, y + h);
                        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        try {
                            canvas.drawBitmap(bitmap, rect, r, p);
                        } catch (Exception e2) {
                            DBUtil.postError(e2, "Can't load image");
                        }
                    } catch (Exception e1) {
                        DBUtil.postError(e1, "Can't load image");
                    }
                } else if (e instanceof FillElement) {
                    FillElement fe = (FillElement) e;
                    int b = fe.width;
                    if(fe.color != null) {
                        p.setColor(Color.rgb(fe.color.r, fe.color.g, fe.color.b));
                    }
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setStrokeJoin(Paint.Join.BEVEL);
                    p.setStrokeWidth(0f);
                    canvas.drawRect(x, y, x + w, y + h, p);
                } else if (e instanceof PageObjectElement) {
                    PageObjectElement poe = (PageObjectElement) e;
                    PageObject po = _parent.getPageObject(poe);
                    if(!po.disposed) {
                        po.renderTex(p, canvas, x, y, w, h, scale, crop[0], crop[1]);
                    }
                }
            }

            for(PageElement e : elems) {
                if(!e.visible) { continue; }
                if (e instanceof PageObjectElement) {
                    float x = e.x * scale - crop[0] + gx;
                    float y = e.y * scale - crop[1] + gy;
                    float w = e.width * scale;
                    float h = e.height * scale;

                    PageObjectElement poe = (PageObjectElement) e;
                    PageObject po = _parent.getPageObject(poe);
                    if (!po.disposed) {
                        if (po.isDone()) {
                            po.renderFinalScore(p, canvas, x, y, w, h, scale, crop[0], crop[1]);
                        }
                    }
                }
            }

            elems.clear();
            elems = null;

            if(_parent.Magazine._mi != null && !_parent.Magazine._mi.isPageAvailable(_parent.Magazine.pages.indexOf(_page) + 1)) {
                p.setColor(Color.argb(210, 255, 255, 255));
                p.setStyle(Paint.Style.FILL_AND_STROKE);
                // The unavailable-page wash is shifted by the same gx and gy.
                canvas.drawRect(-crop[0] + gx, -crop[1] + gy, -crop[0] + gx + 1450 * scale, -crop[1] + gy + 2048 * scale, p);
            }

        } catch (Exception e) {
            // Failures are logged instead of posted, and the page screen is closed.
            Log.e(Game.TAG, e.getMessage(), e);
            _parent.close();

        }
    }
}
