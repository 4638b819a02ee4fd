/*
 * Hands out ARGB_8888 bitmaps of a requested size and records each one in a fixed pool of 999
 * slots, stamped with its creation time. Before allocating, get() recycles the oldest pooled
 * bitmap when every slot is taken or free memory looks short. It then reserves the first empty
 * slot while holding _sync and creates the bitmap after releasing the lock. release() recycles a
 * bitmap and frees its slot, and it recycles the bitmap even when the pool does not hold it.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class BitmapManager {
    public static ArrayList<String> mBitmaps = new ArrayList<String>();
    private static final int _len = 999;
    private static final PoolItem[] _pool = new PoolItem[_len];
    private static final Object _sync = new Object();
    public static Bitmap get(final int width, final int height)
     {
        PoolItem item = null;
        synchronized (_sync)
        {
            int cnt = 0;
            for( PoolItem it:_pool) if(it!=null) cnt++;

            // pool full or low memory: recycle the oldest bitmap
            if( cnt> _len-1 || DBUtil.getAvailableMemory()<width*height*12 ){
                Date min_d = null;
                int min_num = -1;
                for(int i = 0; i<_len; i++)
                {
                    if( _pool[i] ==null ) continue;
                    if( min_d==null || _pool[i].date.before(min_d) )
                    {
                        min_d = _pool[i].date;
                        min_num = i;
                    }
                }
                // Reached only when memory looks short and the pool holds nothing, so null is
                // returned without allocating.
                if( min_num == -1) {
                    Log.d("pool","not rec");
                    return null;
                }
                Bitmap rec = _pool[min_num].bmp;
                _pool[min_num].bmp = null;
                _pool[min_num] = null;

                if(rec!=null) {
                    rec.recycle();

                }
                Log.d("pool","rec");
            }

            int num = -1;
            for( int i=0; i<_len; i++ )
            {
                if(_pool[i]==null)
                {
                    num = i;
                    break;
                }
            }
            if( num == -1)
            {
                Log.d("pool","null");
                return null;
            }
            item = new PoolItem();
            _pool[num]=item;
            item.date = new Date();

        }

        // The slot is already reserved under the lock, so allocating outside it cannot collide
        // with another caller's slot.
        try {
            item.bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError err) {

            // On OutOfMemoryError, garbage collection is requested on the UI thread, and
            // allocation is retried once after 3 seconds; if that also fails, null is returned and
            // the slot stays occupied with a null bitmap until it is evicted as the oldest.
            Game.Instance.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    System.gc();
                }
            });

            try {
                Thread.sleep(3000);
                item.bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError err2) {

            } catch (InterruptedException err3) {

            }
        }
        return item.bmp;

    }
    /**
     * Returns its argument unchanged.
     */
    public static Bitmap flush(Bitmap bmp)
    {
        return bmp;
    }
    public static void release(Bitmap bmp)
    {
        if(bmp==null) return;
        boolean rec = false;
        synchronized (_sync) {
        for(int i=0;i<_pool.length; i++)
        {

            // Matching is by reference, so only the exact bitmap object frees its slot.
            if(_pool[i] != null && _pool[i].bmp == bmp )
            {
                bmp.recycle();
                _pool[i].bmp = null;
                _pool[i] = null;
                Log.d("pool",i+" release");
                rec=true;
            }
        }
        }
        if( !rec) bmp.recycle();
    }
}
