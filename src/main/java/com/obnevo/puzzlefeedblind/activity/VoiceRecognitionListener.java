package com.obnevo.puzzlefeedblind.activity;

import java.util.ArrayList;

/**
 * Result of CanvasActivity.startVoiceRecognitionActivity: the recognised phrases, best first, or
 * an error text.
 */
public interface VoiceRecognitionListener {
    public void voiceRecognized(ArrayList<String> text);

    public void error(String error);
}
