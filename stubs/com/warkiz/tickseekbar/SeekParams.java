// Stand-in for TickSeekBar (com.warkiz.tickseekbar): SeekParams, what onSeeking reports.
package com.warkiz.tickseekbar;

public class SeekParams {

    /** The progress of the tick the thumb is on (0 to 100). */
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
