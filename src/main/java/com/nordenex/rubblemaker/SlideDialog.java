/*
 * Shows one of six in-game dialogs inside a caller-supplied ViewGroup and slides it in and out
 * with translate animations loaded from resources. setDialogLayoutView must run first, because it
 * stores the container, positions it and loads the animations; until then setDialogTo does
 * nothing. setDialogTo replaces the container's content with a freshly inflated layout chosen by a
 * DIALOG_* index. It fills titles, messages and icons from preferences and random string picks,
 * then starts the slide-in. The animation listeners keep mAnimationRunning current and play the
 * slide sounds through SndFX, and the slide-out hides the container, which isActive and
 * canBeClosed read.
 */
package com.nordenex.rubblemaker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

public class SlideDialog {
    /**
     * These values index both DIALOG_ID_LIST and DIALOG_LAYOUT, so the order of those arrays must
     * match them, 0 to 5.
     */
    public static final int DIALOG_CONGRATULATIONS = 0;
    public static final int DIALOG_CONGRATULATIONS_FINAL = 1;
    public static final int DIALOG_GAME_OVER = 2;
    public static final int DIALOG_MENU_OPTIONS = 3;
    public static final int DIALOG_RANDOM_MAP = 4;
    public static final int DIALOG_END_OF_DEMO = 5;

    /**
     * setDialogTo looks for these view ids in the container and removes whatever it finds,
     * clearing the dialog shown before.
     */
    private static final int[] DIALOG_ID_LIST = {
            R.id.layout_congratulations,
            R.id.layout_congratulations_final,
            R.id.layout_game_over,
            R.id.layout_menu_options,
            R.id.layout_random_map,
            R.id.layout_end_of_demo
    };

    /**
     * These are the layouts that setDialogTo inflates, one per DIALOG_* constant and in the same
     * order.
     */
    private static final int[] DIALOG_LAYOUT = {
            R.layout.dialog_congratulations,
            R.layout.dialog_congratulations_final,
            R.layout.dialog_game_over,
            R.layout.dialog_menu_options,
            R.layout.dialog_random_map,
            R.layout.dialog_end_of_demo
    };
    private Context mContext;
    private ViewGroup mSlideView;
    /**
     * Top margin in pixels that setDialogLayoutView gives the container.
     */
    private int mDialogTop;
    private int mTileSize;
    /**
     * Icon edge length in pixels, half the tile size by integer division: a 75 px tile gives 37 px
     * icons.
     */
    private int mIconSize;
    private TranslateAnimation mMoveIn, mMoveOut;
    private Pref mPref;
    private SndFX mSndFX;

    /**
     * True only while the menu options dialog is set; canBeClosed reports it.
     */
    private boolean mCloseable = false;
    /**
     * True from the start to the end of either slide animation; close does nothing while it is
     * set.
     */
    private boolean mAnimationRunning = false;

    /**
     * Obtains the shared Pref and SndFX. SndFX.getInstance loads the sounds on its first call with
     * a non-null Pref, and that load needs the context to be an Activity.
     */
    public SlideDialog(Context context, int dialogTop, int tileSize) {
        mContext = context;
        mDialogTop = dialogTop;
        mTileSize = tileSize;
        mIconSize = mTileSize / 2;
        if (mPref == null) {
            mPref = Pref.getInstance(mContext.getSharedPreferences(Pref.PREF_FILE, Context.MODE_PRIVATE));
        } else if (mPref.isNull()) {
            mPref = Pref.getInstance(mContext.getSharedPreferences(Pref.PREF_FILE, Context.MODE_PRIVATE));
        }
        if (mSndFX == null) {
            mSndFX = SndFX.getInstance(mContext, mPref);
        }
        else if (mSndFX.isNull()) {
            mSndFX = SndFX.getInstance(mContext, mPref);
        }
        
    }

    /**
     * Must be called before setDialogTo or close, which use mSlideView without further setup. The
     * container gets full width, wrapped height and horizontal centering inside its RelativeLayout
     * parent.
     */
    public void setDialogLayoutView(ViewGroup slideDialogView) {
        mSlideView = slideDialogView;
        // The top margin places the dialog mDialogTop pixels down.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(0, mDialogTop, 0, 0);
        lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mSlideView.setLayoutParams(lParams);
        initAnimation();
    }

    /**
     * Loads both animations only once. Calling setDialogLayoutView again keeps the same animation
     * objects and listeners, which reach the current container through the mSlideView field.
     */
    private void initAnimation() {
        if (mMoveIn == null) {
            mMoveIn = (TranslateAnimation) AnimationUtils.loadAnimation(mContext, R.anim.view_move_in);
            mMoveOut = (TranslateAnimation) AnimationUtils.loadAnimation(mContext, R.anim.view_move_out);
            mMoveIn.setAnimationListener(new TranslateAnimation.AnimationListener() {
                //This listener for move in
                @Override
                public void onAnimationEnd(Animation animation) { //animation ended
                    mAnimationRunning = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) { //animation started
                    mAnimationRunning = true;
                    SndFX.play(SndFX.ID_SLIDE_IN); //call sound when it is moved in
                }
            });

            mMoveOut.setAnimationListener(new TranslateAnimation.AnimationListener() {
                //This listener for move out
                @Override
                public void onAnimationEnd(Animation animation) { //animation ended
                    // Hiding the container after it slides out makes isActive false and takes it
                    // out of the layout.
                    mSlideView.setVisibility(View.GONE);
                    mAnimationRunning = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) { //animation started
                    mAnimationRunning = true;
                    SndFX.play(SndFX.ID_SLIDE_OUT); //call sound when it is moved out
                }
            });
        }
    }

    /**
     * Only GONE counts as inactive, so a VISIBLE or INVISIBLE container is active.
     */
    public boolean isActive() {
        return (mSlideView != null && mSlideView.getVisibility() != View.GONE);
    }

    /**
     * A dialog can be closed only while it is shown and only if it is the menu options dialog.
     */
    public boolean canBeClosed() {
        if (!isActive()) return false;
        return mCloseable;
    }

    /**
     * nextInt(24) yields 0 to 23. Zero matches no case and keeps congrats_00, so each of the 24
     * titles has a 1 in 24 chance; for example, x = 7 picks congrats_07.
     */
    private int randomCongratulationTitle() {
        int r = R.string.congrats_00;
        int x = new Random().nextInt(24);
        switch (x) {
            case 1:
                r = R.string.congrats_01;
                break;
            case 2:
                r = R.string.congrats_02;
                break;
            case 3:
                r = R.string.congrats_03;
                break;
            case 4:
                r = R.string.congrats_04;
                break;
            case 5:
                r = R.string.congrats_05;
                break;
            case 6:
                r = R.string.congrats_06;
                break;
            case 7:
                r = R.string.congrats_07;
                break;
            case 8:
                r = R.string.congrats_08;
                break;
            case 9:
                r = R.string.congrats_09;
                break;
            case 10:
                r = R.string.congrats_10;
                break;
            case 11:
                r = R.string.congrats_11;
                break;
            case 12:
                r = R.string.congrats_12;
                break;
            case 13:
                r = R.string.congrats_13;
                break;
            case 14:
                r = R.string.congrats_14;
                break;
            case 15:
                r = R.string.congrats_15;
                break;
            case 16:
                r = R.string.congrats_16;
                break;
            case 17:
                r = R.string.congrats_17;
                break;
            case 18:
                r = R.string.congrats_18;
                break;
            case 19:
                r = R.string.congrats_19;
                break;
            case 20:
                r = R.string.congrats_20;
                break;
            case 21:
                r = R.string.congrats_21;
                break;
            case 22:
                r = R.string.congrats_22;
                break;
            case 23:
                r = R.string.congrats_23;
                break;
        }
        return r;
    }

    /**
     * Same scheme with nextInt(9): 0 keeps game_over_00, and 1 to 8 pick the matching title.
     */
    private int randomFailTitle() {
        int r = R.string.game_over_00;
        int x = new Random().nextInt(9);
        switch(x) {
            case 1:
                r = R.string.game_over_01;
                break;
            case 2:
                r = R.string.game_over_02;
                break;
            case 3:
                r = R.string.game_over_03;
                break;
            case 4:
                r = R.string.game_over_04;
                break;
            case 5:
                r = R.string.game_over_05;
                break;
            case 6:
                r = R.string.game_over_06;
                break;
            case 7:
                r = R.string.game_over_07;
                break;
            case 8:
                r = R.string.game_over_08;
                break;
        }
        return r;
    }

    /**
     * slideDialogId must be one of the DIALOG_* values, because it indexes DIALOG_LAYOUT directly.
     */
    public void setDialogTo(int slideDialogId) {
        if (mSlideView != null) {
            // -1 means the layout's own text is kept; only ids above -1 are written into the title
            // and message views further down.
            int msgId = -1;
            int titleId = -1;
            boolean randomMapsEnabled = mPref.getBoolean(Pref.RANDOM_MAPS_ENABLED, false);
            boolean fullVersionEnabled = mPref.getBoolean(Pref.FULL_VERSION, false);

            // Clears the previous dialog so that only one is inside the container at a time.
            for (int d : DIALOG_ID_LIST) {
                View dlg = mSlideView.findViewById(d);
                if (dlg != null) {
                    mSlideView.removeView(dlg);
                }
            }

            // Reset on every call, so only the menu options dialog reports itself as closeable.
            mCloseable = false;
            switch (slideDialogId) {
                case DIALOG_MENU_OPTIONS:
                    mCloseable = true;
                    break;
                case DIALOG_GAME_OVER:
                    titleId = randomFailTitle();
                    break;
                case DIALOG_CONGRATULATIONS:
                    titleId = randomCongratulationTitle();
                    break;
                case DIALOG_RANDOM_MAP:
                    // When random maps are not enabled, the message explains the locked state, and
                    // the map rows are hidden further down.
                    if (randomMapsEnabled) {
                        msgId = R.string.random_map_text;
                    } else {
                        msgId = R.string.random_map_locked_info;
                    }
                    break;
            }
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The layout is inflated without a parent, so the params set next decide its size and
            // centering. Every lookup below runs after addView because it finds views inside this
            // new dialog.
            View dialog = LayoutInflater.from(mContext).inflate(DIALOG_LAYOUT[slideDialogId], null);
            dialog.setLayoutParams(lParams);
            mSlideView.addView(dialog);

            if (slideDialogId == DIALOG_MENU_OPTIONS) {
                boolean sound = mPref.getBoolean(Pref.SOUND, true);
                setTextViewIcon(R.id.menu_unlock_all, R.drawable.cart);
                setTextViewIcon(R.id.menu_select_map, R.drawable.select);
                setTextViewIcon(R.id.menu_random_map, R.drawable.random);
                setTextViewIcon(R.id.menu_how_to_play, R.drawable.help);

                TextView tv = mSlideView.findViewById(R.id.menu_sound_toggle);
                if (sound) {
                    tv.setText(R.string.menu_sound_on);
                    setTextViewIcon(R.id.menu_sound_toggle, R.drawable.sound);
                } else {
                    tv.setText(R.string.menu_sound_off);
                    setTextViewIcon(R.id.menu_sound_toggle, R.drawable.sound_off);
                }
                // The unlock entry is hidden once the full version is enabled.
                mSlideView.findViewById(R.id.menu_unlock_all).setVisibility(fullVersionEnabled ? View.GONE : View.VISIBLE);
            }

            if (slideDialogId == DIALOG_GAME_OVER) {
                // For game over the message view is hidden, and msgId stays -1, so it is never
                // filled.
                mSlideView.findViewById(R.id.dialog_message).setVisibility(View.GONE);
                setTextViewIcon(R.id.game_over_undo_last, R.drawable.undo);
                setTextViewIcon(R.id.game_over_try_again, R.drawable.retry);
            }

            // Both congratulation dialogs get the next icon, but only the regular one hides its
            // message.
            if ((slideDialogId == DIALOG_CONGRATULATIONS) || (slideDialogId == DIALOG_CONGRATULATIONS_FINAL)) {
                if (slideDialogId == DIALOG_CONGRATULATIONS) {
                    mSlideView.findViewById(R.id.dialog_message).setVisibility(View.GONE);
                }
                setTextViewIcon(R.id.congrats_next, R.drawable.next);
            }

            if (slideDialogId == DIALOG_END_OF_DEMO) {
                setTextViewIcon(R.id.end_of_demo, R.drawable.cart);
                setTextViewIcon(R.id.end_of_demo_select_map, R.drawable.select);
            }

            if (titleId > -1) {
                TextView tv = mSlideView.findViewById(R.id.dialog_title);
                tv.setText(titleId);
            }
            if (msgId > -1) {
                TextView tv = mSlideView.findViewById(R.id.dialog_message);
                tv.setText(msgId);
            }

            // When random maps are locked, both rows of map choices are hidden and only the locked
            // info message remains.
            if (slideDialogId == DIALOG_RANDOM_MAP) {
                if (!randomMapsEnabled) {
                    mSlideView.findViewById(R.id.random_row_1).setVisibility(View.GONE);
                    mSlideView.findViewById(R.id.random_row_2).setVisibility(View.GONE);
                }
                setImageViewIcon(R.id.random_map_2, R.drawable.selector_random_2);
                setImageViewIcon(R.id.random_map_3, R.drawable.selector_random_3);
                setImageViewIcon(R.id.random_map_4, R.drawable.selector_random_4);
                setImageViewIcon(R.id.random_map_5, R.drawable.selector_random_5);
                setImageViewIcon(R.id.random_map_6, R.drawable.selector_random_6);
                setImageViewIcon(R.id.random_map_7, R.drawable.selector_random_7);
            }

            // The container is made visible before the slide-in starts; the move-in listener then
            // sets mAnimationRunning and plays the slide-in sound.
            mSlideView.setVisibility(View.VISIBLE);
            mSlideView.startAnimation(mMoveIn);
        }
    }

    /**
     * Puts the drawable to the left of the text at mIconSize square. setCompoundDrawables draws
     * with the bounds set here, not the drawable's intrinsic size. The touch listener plays a
     * click sound and returns false, so the view's own click handling still runs.
     */
    private void setTextViewIcon(int textViewId, int drawableId) {
        TextView tv = mSlideView.findViewById(textViewId);
        Drawable d = mContext.getResources().getDrawable(drawableId);
        d.setBounds(0, 0, mIconSize, mIconSize);
        tv.setCompoundDrawables(d, null, null, null);
        tv.setOnTouchListener(SndFX.clickOnTouch);
    }

    /**
     * Sizes the image mIconSize square with LinearLayout params, which are meant for a
     * LinearLayout parent, and adds the same click-sound listener.
     */
    private void setImageViewIcon(int imageViewId, int drawableId) {
        ImageView img = mSlideView.findViewById(imageViewId);
        img.setImageResource(drawableId);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mIconSize, mIconSize);
        img.setLayoutParams(lp);
        img.setAdjustViewBounds(true);
        img.setOnTouchListener(SndFX.clickOnTouch);
    }

    /**
     * Starts the slide-out only when no slide animation is running, so a close during the slide-in
     * is ignored; the listener hides the container when the slide-out ends. setDialogLayoutView
     * must have run first.
     */
    public void close() {
        if (!mAnimationRunning) {
            mSlideView.startAnimation(mMoveOut); //animate slide out
        }
    }
}
