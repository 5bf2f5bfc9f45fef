/*
 * Plays one looping background track at a fixed volume through a single MediaPlayer, gated by the
 * sound setting read from Pref. play replaces any current player, stop releases it, pause halts it
 * in place, and checkMusicEnabled chooses between play and stop from the current setting.
 */
package com.nordenex.rubblemaker;

import android.content.Context;
import android.media.MediaPlayer;

public class Music {
    private static final float MUSIC_VOL = 0.6f;

    private Context mContext;
    private Pref mPref;
    private MediaPlayer mPlayer = null;
    /**
     * Set only after a successful pause; play and stop clear it.
     */
    private boolean mPaused = false;

    public Music(Context context, Pref pref) {
        mContext = context;
        mPref = pref;
    }

    public boolean isPlaying() {
        return (mPlayer == null) ? false : mPlayer.isPlaying();
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void play(int musicRes) {
        if (mPref.getBoolean(Pref.SOUND, true)) {
            if (mPlayer!=null) {
                mPlayer.stop();
                mPlayer.release();
            }
            // create returns null on failure, leaving no player and mPaused unchanged.
            mPlayer = MediaPlayer.create(mContext, musicRes);
            if (mPlayer != null) {
                mPlayer.setLooping(true);
                mPlayer.setVolume(MUSIC_VOL, MUSIC_VOL);
                mPlayer.start();
                mPaused = false;
            }
        }
    }

    public void stop() {
        if (mPlayer!=null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            // Released even when paused or finished, so the player is always freed.
            mPlayer.release();
            mPlayer = null;
            mPaused = false;
        }
    }

    public void pause() {
        if (mPlayer!=null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPaused = true;
        }
    }

    public void checkMusicEnabled(int musicRes) {
        if (mPref.getBoolean(Pref.SOUND, true)) {
            // Restarts the track from the beginning even if it is already playing.
            play(musicRes);
        } else {
            stop();
        }
    }
}
