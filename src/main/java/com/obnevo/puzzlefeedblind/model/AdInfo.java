/*
 * Parses a server string into an ad rotation and attaches it to a magazine: a list of keys, a
 * queue of indices into those keys and a list of delays. Callers step through keys with next and
 * through delays with nextDelay, each wrapping back to the start; previewNext peeks without
 * moving. build also writes the server clock into a static field shared by every instance.
 */
package com.obnevo.puzzlefeedblind.model;

import com.obnevo.puzzlefeedblind.DBUtil;

import java.io.File;

public class AdInfo {
    public static final int TYPE_SIMPLE = 0;
    public static final int TYPE_WATERFALL = 1;
    public AdKey[] mKeys;
    public int[] queue;
    public int[] delays;
    public int magazine_id;
    public int type = TYPE_SIMPLE;


    public int pointer;
    public int pdelay;

    /**
     * Static, so each build overwrites it for all instances; the device clock is used when the
     * fourth section is absent.
     */
    public static long server_time;

    public AdInfo(int magazine_id, AdKey[] mKeys, int[] queue, int[] delays, int type) {
        this.mKeys = mKeys;
        this.magazine_id = magazine_id;
        this.queue = queue;
        this.delays = delays;
        this.type = type;
    }

    /**
     * Expects "~"-separated sections: "type,pub_id" pairs joined by ";", comma-separated queue
     * indices, comma-separated delays, then optionally server time and ad type. Fewer than three
     * sections, or a non-numeric field, throws. Example: "1,abc;2,def~1,0,1~30,60" gives two keys
     * with index 0 and 1, queue [1,0,1], delays [30,60], server_time from the local clock and
     * TYPE_SIMPLE.
     */
    public static void build(String src, MagazineInfo magazine) {
        String[] sections = src.split("~");
        String[] keys = sections[0].split(";");

        AdKey[] mKeys = new AdKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String[] k = keys[i].split(",");
            mKeys[i] = new AdKey(Integer.parseInt(k[0]), i, k[1]);
        }

        String[] queue_s = sections[1].split(",");
        int[] queue = new int[queue_s.length];
        for (int i = 0; i < queue_s.length; i++) queue[i] = Integer.parseInt(queue_s[i]);

        String[] delays_s = sections[2].split(",");
        int[] delays = new int[delays_s.length];
        for (int i = 0; i < delays_s.length; i++) delays[i] = Integer.parseInt(delays_s[i]);

        if (sections.length >= 4) {
            AdInfo.server_time = Long.parseLong(sections[3]);
        } else {
            AdInfo.server_time = System.currentTimeMillis();
        }

        int adType = TYPE_SIMPLE;
        if (sections.length >= 5) {
            adType = Integer.parseInt(sections[4]);
        }

        magazine.ad_info = new AdInfo(magazine.id, mKeys, queue, delays, adType);
        magazine.ad_info.save();
    }

    private void save() {
        String path = DBUtil.DataPath;

    }

    public static void read(MagazineInfo magazine, File data) {

    }

    public boolean hasAdType(int type) {
        for (int i = 0; i < mKeys.length; i++) {
            if (mKeys[i].type == type) return true;
        }
        return false;
    }

    /**
     * Reads before advancing, then wraps: with queue [1,0] and pointer 1 it returns mKeys[0] and
     * sets pointer back to 0.
     */
    public AdKey next(){
        AdKey key = mKeys[queue[pointer++]];
        if (pointer >= queue.length) pointer = 0;
        return key;
    }

    /**
     * Wraps before reading, so with delays [30,60] successive calls return 30, 60, 30; an empty
     * delays array throws.
     */
    public int nextDelay(){
        if (pdelay >= delays.length) pdelay = 0;
        return delays[pdelay++];
    }

    public AdKey previewNext(){
        return mKeys[queue[pointer]];
    }

    /**
     * pdelay is not rewound, so the delay sequence carries on where it was.
     */
    public void reset() {
        pointer = 0;
    }

    public static class AdKey {
        public int type;
        public String pub_id;
        public int index;

        public AdKey(int type, int index, String pid) {
            this.type = type;
            this.pub_id = pid;
            this.index = index;
        }
    }
}
