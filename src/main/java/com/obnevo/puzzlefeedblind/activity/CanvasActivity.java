package com.obnevo.puzzlefeedblind.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.PageObject;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;
import com.obnevo.puzzlefeedblind.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The puzzle screen: the card given in the "object" extra, drawn by a FeedUI on the Game surface.
 * Being a Game, it sets Game.Instance and the statics the puzzles read.
 */
public class CanvasActivity extends Game implements PuzzleStatusInterface {
    private static final int RC_VOICE = 1234;

    public AppBarLayout lyt_appbar;

    private FeedUI mFeedUI;
    private CardPageElementItem mItem;

    private TextToSpeech TTS;
    private boolean ttsEnabled;
    private VoiceRecognitionListener mVoiceListener;

    /**
     * The layout keeps the app bar and puts the surface into main_content.
     */
    @Override
    protected View createContentView() {
        View layout = LayoutInflater.from(this).inflate(R.layout.activity_canvas, null);
        ((ViewGroup) layout.findViewById(R.id.main_content)).addView(mGLSurfaceView);
        lyt_appbar = layout.findViewById(R.id.lyt_appbar);
        return layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered again only if this process has not started the feed.
        PuzzleObject.initPuzzleTypes(this);
        mItem = CardPageElementItem.fromPuzzleObjectKey(this, getIntent().getStringExtra("object"));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mItem.getFullName());

        initTextToSpeech();

        mFeedUI = new FeedUI(this, this);
        mGLSurfaceView.setUI(mFeedUI);
        mFeedUI.loadMagazine(mItem);

        // The puzzle's description is shown the first time a card of its kind is opened.
        String descriptionKey = "description_" + mItem.getPuzzleObject().key();
        if (Tools.getIntProperty(this, descriptionKey, 0) == 0) {
            Tools.setIntProperty(this, descriptionKey, 1);
            DialogHelper.showTextDescriptionDialog(this, mItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFeedUI != null && mFeedUI.mPageView != null) {
            mFeedUI.mPageView.release();
        }
        if (TTS != null) {
            TTS.shutdown();
            TTS = null;
        }
    }

    /**
     * The card turns solved; the feed sees it in onStart and fetches the next puzzle. The text the
     * puzzle gives for its solution, if any, is shown.
     */
    @Override
    public void puzzleSolved(PageObject po, String extraTextOnDone) {
        mItem.solved(this);
        if (extraTextOnDone != null && extraTextOnDone.length() > 0) {
            DialogHelper.showAlertOKDialog(this, getResources().getString(R.string.card_status_solved),
                    extraTextOnDone, null);
        }
    }

    // ---- speech, as in PuzzleFeedActivity

    private void initTextToSpeech() {
        if (TTS == null && (Settings.TTS_ENABLED || Settings.isAccessibilityEnabled())) {
            TTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = TTS.isLanguageAvailable(new Locale(Locale.getDefault().getLanguage()));
                        if (result == TextToSpeech.LANG_AVAILABLE) {
                            TTS.setLanguage(new Locale(Locale.getDefault().getLanguage()));
                        } else {
                            TTS.setLanguage(Locale.US);
                        }
                        TTS.setPitch(1.0f);
                        TTS.setSpeechRate(1.1f);
                        ttsEnabled = true;
                    } else if (status == TextToSpeech.ERROR) {
                        Toast.makeText(CanvasActivity.this, R.string.tts_error, Toast.LENGTH_LONG).show();
                        ttsEnabled = false;
                    }
                }
            });
        }
    }

    public void speak(String text, final SpeechListener listener) {
        speak(new ArrayList<>(Collections.singletonList(text)), listener);
    }

    /** Counts the speak calls, so that each call's last text has an utterance id of its own. */
    private int mSpeakCalls;

    /** Speaks the texts; the listener (none for null) runs once, on the main thread, when the last text is done. */
    public void speak(ArrayList<String> text_list, final SpeechListener listener) {
        if (TTS == null) initTextToSpeech();
        if (!ttsEnabled) return;
        final String lastId = "MessageId" + (++mSpeakCalls);
        TTS.setOnUtteranceProgressListener(listener == null ? null : new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if (lastId.equals(utteranceId)) runOnUiThread(listener::done);
                }

                @Override
                public void onError(String utteranceId) {
                }
            });
        TTS.stop();
        for (int i = 0; i < text_list.size(); i++) {
            TTS.speak(text_list.get(i), TextToSpeech.QUEUE_ADD, null, i == text_list.size() - 1 ? lastId : "MessageId");
            TTS.playSilentUtterance(300, TextToSpeech.QUEUE_ADD, "MessageId");
        }
    }

    public void ttsStop() {
        if (TTS != null) TTS.stop();
    }

    // ---- voice input and announcements

    /**
     * Starts the system speech recogniser; its phrases or an error go to the listener.
     */
    public void startVoiceRecognitionActivity(VoiceRecognitionListener listener) {
        mVoiceListener = listener;
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.please_speak));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    startActivityForResult(intent, RC_VOICE);
                } catch (ActivityNotFoundException e) {
                    mVoiceListener.error(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_VOICE && mVoiceListener != null) {
            ArrayList<String> matches = data == null ? null
                    : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (resultCode == RESULT_OK && matches != null) {
                mVoiceListener.voiceRecognized(matches);
            } else {
                mVoiceListener.error("");
            }
        }
    }

    public void accessibilityTextEvent(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGLSurfaceView.announceForAccessibility(text);
            }
        });
    }
}
