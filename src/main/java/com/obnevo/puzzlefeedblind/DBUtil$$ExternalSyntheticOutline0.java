/*
 * Static helpers, all named m and told apart only by their parameter lists, each folding a short
 * chain of calls into one call. They cover parsing an XML attribute as a float, logging through a
 * zzgi, filling a HashMap with two entries, joining four strings, a compare-and-swap retry loop
 * and drawing a canvas line with a computed end point.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.measurement.internal.zzgi;
import com.google.android.play.core.internal.zzag;
import com.google.android.play.core.tasks.zzi;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import sun.misc.Unsafe;

public final /* synthetic */ class DBUtil$$ExternalSyntheticOutline0 {
    public static /* synthetic */ void m(zzgi source, String message) {
        // The chain runs zzaz() then zzj() then zza(message) on the given source; the result is
        // discarded.
        source.zzaz().zzj().zza(message);
    }

    /**
     * getAttributeValue returns null for an absent attribute, which makes replace throw a
     * NullPointerException, and text that is not a number after the replacement throws
     * NumberFormatException.
     */
    public static float m(XmlPullParser xmlPullParser, String namespace, String name, String oldText, String newText) {
        return Float.parseFloat(xmlPullParser.getAttributeValue(namespace, name).replace(oldText, newText));
    }

    public static /* synthetic */ zzi m(zzag target, String message, Object[] args) {
        target.zzd(message, args);
        return new zzi();
    }

    /**
     * Stores key→value and nextKey→nextValue, in that order, and returns the boxed nextKey so the
     * caller can chain a further put with it.
     */
    public static /* synthetic */ Integer m(HashMap hashMap, Integer key, String value, int nextKey, String nextValue) {
        hashMap.put(key, value);
        Integer boxedKey = Integer.valueOf(nextKey);
        hashMap.put(boxedKey, nextValue);
        return boxedKey;
    }

    public static /* synthetic */ String m(int capacity, String first, String second, String third, String fourth) {
        // capacity only presizes the builder; a longer result still grows it.
        return new StringBuilder(capacity).append(first).append(second).append(third).append(fourth).toString();
    }

    /**
     * A failed swap is retried only while the field still holds expected, so a spurious failure is
     * absorbed; once another thread has stored a different object the method gives up and returns
     * false.
     */
    public static /* synthetic */ boolean m(Unsafe unsafe, Object target, long offset, Object expected, Object update) {
        do {
            if (unsafe.compareAndSwapObject(target, offset, expected, update)) {
                return true;
            }
        } while (unsafe.getObject(target, offset) == expected);
        return false;
    }

    public static /* synthetic */ void m(float scale, float factor, float offset, Canvas canvas, float startX, float startY, float stopX, Paint paint) {
        // The end point's y is scale * factor + offset, for example 2, 10 and 5 give 25, while
        // stopX is used as given.
        canvas.drawLine(startX, startY, stopX, scale * factor + offset, paint);
    }
}
