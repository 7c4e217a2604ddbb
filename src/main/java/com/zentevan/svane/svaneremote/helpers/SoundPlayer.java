package com.zentevan.svane.svaneremote.helpers;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one alarm sound at a time from the raw resources.
 */
public class SoundPlayer {

    private static final String TAG = "SoundPlayer";
    private static SoundPlayer instance;
    private MediaPlayer mediaPlayer;

    public static SoundPlayer getInstance() {
        if (instance == null)
            instance = new SoundPlayer();
        return instance;
    }

    /**
     * Stops what plays, then plays the raw resource rawId, again and again while loop is true.
     */
    public void playSound(Context context, int rawId, boolean loop) {
        stopSound();
        mediaPlayer = MediaPlayer.create(context, rawId);
        if (mediaPlayer == null) {
            Logger.e(TAG, "Could not play sound " + rawId);
            return;
        }
        mediaPlayer.setLooping(loop);
        mediaPlayer.start();
    }

    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
