// Stand-in for TickSeekBar (com.warkiz.tickseekbar): SeekParams, what onSeeking reports.
package com.warkiz.tickseekbar;

public class SeekParams {

    /** The tick the thumb is on, from 0. */
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
