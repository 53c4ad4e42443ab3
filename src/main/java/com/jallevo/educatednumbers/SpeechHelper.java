/*
 * Speaks text with the platform text-to-speech engine, keeping the latest request until the
 * engine's asynchronous start-up finishes. speak records the text as pending, and onInit speaks it
 * once the engine reports success. shutdown releases the engine, so a later speak builds a new
 * one.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

public class SpeechHelper implements TextToSpeech.OnInitListener {

    final Activity activity;
    TextToSpeech engine;
    boolean ready;
    String pending;

    public SpeechHelper(Activity activity) {
        this.activity = activity;
        engine = new TextToSpeech(activity, this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        // engine is checked because shutdown may have run before the start-up callback arrived.
        if (ready && engine != null) speak(pending);
    }

    public void speak(String text) {
        if (engine == null) engine = new TextToSpeech(activity, this);
        pending = text;
        // QUEUE_FLUSH drops whatever is still being spoken, so only the newest text is heard.
        if (ready && text != null) engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "column");
    }

    public void shutdown() {
        if (engine == null) return;
        engine.stop();
        engine.shutdown();
        engine = null;
        ready = false;
    }
}
