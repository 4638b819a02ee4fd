package com.obnevo.puzzlefeedblind.activity;

/**
 * Called when text-to-speech has finished speaking.
 */
public interface SpeechListener {
    public void done();
}
