/*
 * Plays the game's sound effects from one SoundPool held in static fields, so every caller shares
 * the same sounds and settings. getInstance with a non-null Pref must come first: it stores the
 * Pref and the Activity context and calls initSound, which loads the samples and fills the ID_*
 * fields. play checks the sound setting read by checkSoundEnabled or start, and whether a load has
 * completed, and loops the seven B samples. stop fades a stream out on a timer thread, and
 * clickOnTouch picks a click, undo or rewind sound for touched views.
 */
package com.nordenex.rubblemaker;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class SndFX {
    private static boolean mSoundEnabled = true;
    private static boolean mSoundsLoaded = false;
    private static Pref mPref;
    private static Context mContext;
    private static SoundPool mSoundPool;
    private static AudioManager mAudioManager;

    /**
     * Sample ids returned by SoundPool.load; each is -1 until initSound runs.
     */
    public static int ID_CLICK = -1;
    public static int ID_SLIDE_IN = -1;
    public static int ID_SLIDE_OUT = -1;
    public static int ID_DUST_CLOUD_1 = -1;
    public static int ID_DUST_CLOUD_2 = -1;
    public static int ID_FAIL = -1;
    public static int ID_SUCCESS = -1;
    public static int ID_REWIND = -1;
    public static int ID_UNDO = -1;
    public static int ID_B1 = -1;
    public static int ID_B2 = -1;
    public static int ID_B3 = -1;
    public static int ID_B4 = -1;
    public static int ID_B5 = -1;
    public static int ID_B6 = -1;
    public static int ID_B7 = -1;
    public static int ID_CALL_1 = -1;
    public static int ID_CALL_2 = -1;
    public static int ID_CALL_3 = -1;

    private SndFX() {}

    /**
     * Only the first call with a non-null pref initializes. Later calls with a pref, and calls
     * with null, just return the shared instance without loading again.
     */
    public static SndFX getInstance(Context context, Pref pref) {
        if (mPref != null && pref != null) {
            // already has instance
            return SndFXHolder.INSTANCE;
        } else if (pref != null) {
            mPref = pref;
            mContext = context;
            initSound();
            return SndFXHolder.INSTANCE;
        } else {
            return SndFXHolder.INSTANCE;
        }
    }

    /**
     * True until getInstance has stored a Pref, which means no sounds have been loaded.
     */
    public boolean isNull() {
        return mPref == null;
    }

    private static class SndFXHolder {
        public static final SndFX INSTANCE = new SndFX();
    }

    /**
     * Reads mPref, so getInstance with a Pref must have run first; a missing SOUND entry counts as
     * enabled.
     */
    public static void checkSoundEnabled() {
        mSoundEnabled = mPref.getBoolean(Pref.SOUND, true);
    }

    /**
     * stops given sound with fade out
     * @param soundStreamId stream id of sound
     */
    public static synchronized void stop(final int soundStreamId) {
        // The fade runs on a Timer thread so the caller is not blocked. Each call starts its own
        // Timer and cancels it once the stream has stopped, which ends its thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Volume halves every 8 ms from 0.8. The values 0.8, 0.4, 0.2, 0.1, 0.05, 0.025
                // and 0.0125 are set, then 0.00625 ends the loop, so the fade takes about 56 ms
                // before the stream stops.
                float v = 0.8f;
                mSoundPool.setPriority(soundStreamId, 0);    //set stream to lowest priority
                while (v > 0.012f) {
                    mSoundPool.setVolume(soundStreamId, v, v); //set stream volume
                    v = v / 2;
                    try {
                        Thread.sleep(8);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt stops the stream at once and sets v to 0 to leave the loop.
                        mSoundPool.stop(soundStreamId);
                        v = 0;
                    }
                }
                mSoundPool.stop(soundStreamId);
                timer.cancel();
            }
        }, 0);
    }

    public static void start() {
        checkSoundEnabled();
    }

    /***
     * play sound of given id
     * @param soundId sound ID to be played
     */
    public static int play(int soundId) {
        // Returns 0, which is not a stream id, when sound is off or no load has completed yet.
        if (!mSoundEnabled || !mSoundsLoaded) return 0;
        int loopVal = 0;
        // The seven B samples loop forever (-1), so they play until stop is called with the
        // returned stream id.
        if (soundId == ID_B1) loopVal =-1;
        else if (soundId == ID_B2) loopVal = -1;
        else if (soundId == ID_B3) loopVal = -1;
        else if (soundId == ID_B4) loopVal = -1;
        else if (soundId == ID_B5) loopVal = -1;
        else if (soundId == ID_B6) loopVal = -1;
        else if (soundId == ID_B7) loopVal = -1;

        // Plays at full left and right volume, priority 1 and normal rate; the returned stream id
        // is what stop needs.
        return mSoundPool.play(soundId, 1, 1, 1, loopVal, 1f);
    }

    /**
     * initializes SoundPool and loads necessary game sounds
     */
    private static void initSound() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // At most 12 streams play at once, on the music stream.
        mSoundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {   //when sound loading completed
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Any single completed load sets the flag, whatever its status, so play is silent
                // only until the first sample is ready.
                mSoundsLoaded = true;       //set flag to true statically
            }
        });

        ID_CLICK = mSoundPool.load(mContext, R.raw.click, 1);
        ID_SLIDE_IN = mSoundPool.load(mContext, R.raw.slide_in, 1);
        ID_SLIDE_OUT = mSoundPool.load(mContext, R.raw.slide_out, 1);
        ID_DUST_CLOUD_1 = mSoundPool.load(mContext, R.raw.bang_1, 1);
        ID_DUST_CLOUD_2 = mSoundPool.load(mContext, R.raw.bang_2, 1);
        ID_FAIL = mSoundPool.load(mContext, R.raw.fail, 1);
        ID_SUCCESS = mSoundPool.load(mContext, R.raw.success, 1);
        ID_REWIND = mSoundPool.load(mContext, R.raw.rewind, 1);
        ID_UNDO = mSoundPool.load(mContext, R.raw.undo, 1);
        ID_B1 = mSoundPool.load(mContext, R.raw.b1, 1);
        ID_B2 = mSoundPool.load(mContext, R.raw.b2, 1);
        ID_B3 = mSoundPool.load(mContext, R.raw.b3, 1);
        ID_B4 = mSoundPool.load(mContext, R.raw.b4, 1);
        ID_B5 = mSoundPool.load(mContext, R.raw.b5, 1);
        ID_B6 = mSoundPool.load(mContext, R.raw.b6, 1);
        ID_B7 = mSoundPool.load(mContext, R.raw.b7, 1);
        ID_CALL_1 = mSoundPool.load(mContext, R.raw.call_1, 1);
        ID_CALL_2 = mSoundPool.load(mContext, R.raw.call_2, 1);
        ID_CALL_3 = mSoundPool.load(mContext, R.raw.call_3, 1);
    }

    /**
     * Reacts only to ACTION_DOWN on clickable views. It chooses the undo sound for both undo
     * buttons, the rewind sound for try again and the click sound otherwise. Returning false
     * leaves the event to the view, so its click still fires.
     */
    public static View.OnTouchListener clickOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int act = event.getActionMasked();
            if (act != MotionEvent.ACTION_DOWN) return false;
            if (!v.isClickable()) return false;

            int vId = v.getId();
            int sId = SndFX.ID_CLICK;

            switch (vId) {
                case R.id.game_over_undo_last:
                case R.id.op_undo:
                    sId = SndFX.ID_UNDO;
                    break;
                case R.id.game_over_try_again:
                    sId = SndFX.ID_REWIND;
                    break;
            }
            if (v.isClickable()) {
                SndFX.play(sId);
            }
            return false;
        }
    };
}
