// Stand-in for TickSeekBar (com.warkiz.tickseekbar): OnSeekChangeListener.
package com.warkiz.tickseekbar;

public interface OnSeekChangeListener {

    /** The progress moved to another tick while the bar is touched. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(TickSeekBar seekBar);

    void onStopTrackingTouch(TickSeekBar seekBar);
}
