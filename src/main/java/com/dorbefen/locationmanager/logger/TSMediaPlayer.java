/*
 * Plays a short beep for each debug event while TSConfig's debug flag is on, after logging the
 * event at debug level. The single shared instance creates its ToneGenerator on the notification
 * stream the first time it is needed and reuses it afterwards; debug is synchronized, so two
 * threads cannot both create one.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Debug sounds: a short tone for each debug event while TSConfig's debug is on.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();
    /**
     * Tone length in milliseconds, passed to startTone.
     */
    private static final int TONE_MS = 150;

    private ToneGenerator toneGenerator;

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public synchronized void debug(Context context, String event) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        TSLog.logger.debug("Debug tone: " + event);
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_MS);
    }
}
