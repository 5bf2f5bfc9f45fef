/*
 * Runs one round of a 4x4 demolition puzzle. Building a map raises the level of the 3x3 block
 * around each cell in a move list. Each tap lowers the tapped tile and its up to eight neighbours,
 * and the round is won when every tile's state is zero; hitting a kodama tile or pushing a state
 * below zero ends it. Touches go through fieldTouchListener, which maps raw screen coordinates to
 * a cell, shows the target and neighbourhood animations while the finger is down, and calls
 * bombsAway on release. bombsAway records the move, runs flip and fieldChange and checks
 * completion, then a DustCloudTask waits for the dust animation to end before gameOver picks the
 * result dialog; undo replays recorded moves in reverse with mUndoMode set.
 */
package com.nordenex.rubblemaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameActivity extends Activity {

    //--------------------------------------------------------------------------------------------
    // --- Static
    //--------------------------------------------------------------------------------------------
    private final static int FIELD_COUNT = 16;
    /**
     * Delay in milliseconds before the map title starts sliding back out; used as the start offset
     * of the move-out animation in setupDialogAnimation.
     */
    private final static int MAP_TITLE_DISPLAY_TIME = 2000;
    private final static int MUSIC_ID = R.raw.bgd_loop;
    private Context mContext;
    private SlideDialog mDialog;
    /**
     * These singletons are static, so every instance of this activity shares them; onCreate
     * fetches each one again only when it is null or reports isNull().
     */
    private static FieldSize mField;
    private static GraphicData mGraphic;
    private static Pref mPref;
    private static SndFX mSndFX;
    /**
     * Holds the cells flipped while the current map was built, in build order; buildCity clears
     * and refills it.
     */
    private static List<Integer> mMovesInitial = new ArrayList<>();

    // Common
    private final static Integer[][] FIELD_IDX_TO_ROW_COL_16 = {
            {0, 0}, {0, 1}, {0, 2}, {0, 3},
            {1, 0}, {1, 1}, {1, 2}, {1, 3},
            {2, 0}, {2, 1}, {2, 2}, {2, 3},
            {3, 0}, {3, 1}, {3, 2}, {3, 3},
    };
    /**
     * Row i lists cell i itself first, then every cell touching it horizontally, vertically or
     * diagonally, so a corner has 4 entries, an edge 6 and an inner cell 9; flip and animateStart
     * both walk a whole row.
     */
    private final static Integer[][] FIELD_LINK_16 = {
            {0, 1, 4, 5},
            {1, 0, 2, 4, 5, 6},
            {2, 1, 3, 5, 6, 7},
            {3, 2, 6, 7},
            {4, 0, 1, 5, 8, 9},
            {5, 0, 1, 2, 4, 6, 8, 9, 10},
            {6, 1, 2, 3, 5, 7, 9, 10, 11},
            {7, 2, 3, 6, 10, 11},
            {8, 4, 5, 9, 12, 13},
            {9, 4, 5, 6, 8, 10, 12, 13, 14},
            {10, 5, 6, 7, 9, 11, 13, 14, 15},
            {11, 6, 7, 10, 14, 15},
            {12, 8, 9, 13},
            {13, 8, 9, 10, 12, 14},
            {14, 9, 10, 11, 13, 15},
            {15, 10, 11, 14}
    };

    private View mViewMaster;
    /**
     * Sixteen tiles in row-major order; setFieldSize allocates the array and clearBoard fills it,
     * so both must run before any flip.
     */
    private FieldItemView[] mFieldItem;
    private AnimationSet mViewMoveInWaitMoveOut;
    private ImageView mTarget;
    private AnimationDrawable mTargetAnimate = new AnimationDrawable();
    private boolean mTargetShown = false;
    private ImageView mDustCloud;
    private AnimationDrawable mDustCloudAnimate = new AnimationDrawable();
    /**
     * Volatile because DustCloudTask reads it on its background thread while the UI thread clears
     * it when the cloud hides.
     */
    private volatile boolean mDustCloudShown = false;
    private DustCloudTask mDustCloudTask;
    /**
     * While true, fieldChange raises tile types instead of damaging them; buildCity sets it only
     * around the initial flips.
     */
    private boolean mBuildingMode = false;
    /**
     * While true, fieldChange restores a level instead of removing one; undo sets it only around
     * its single flip.
     */
    private boolean mUndoMode = false;
    private boolean mGameOver = false;
    private boolean mGameComplete = false;
    private boolean mRandomMap = false;
    private boolean mPlayingFinalMap = false;
    private boolean mPlayingEndOfDemoMap = false;
    private Music mMusic;
    /**
     * Cells bombed by the player since the board was built, oldest first; undo pops from the end.
     */
    private List<Integer> mMovesHistory = new ArrayList<>();
    private int mMovesMade = 0;
    /**
     * Total moves for the current map: the build length for a stored map, or the requested random
     * count clamped to at least 1.
     */
    private int mMoves = 0;
    /**
     * Last cell whose neighbourhood animation was started, or -1, so repeated ACTION_MOVE events
     * over the same cell don't restart animations and sounds.
     */
    private int mFieldItemLastIdx = -1;
    private boolean mBunnySoundPlaying = false;
    private View.OnTouchListener fieldTouchListener = new View.OnTouchListener() {
        // Kept between events so ACTION_UP knows which cell the finger was last over; it still
        // holds the previous gesture's value until a DOWN or MOVE updates it.
        private int fieldIdx = -1;

        public boolean onTouch(View view, MotionEvent event) {
            boolean r = false;

            // Input is ignored once the round is over or while the dust cloud plays, so no second
            // bomb can land before the first resolves.
            if (!mGameOver && !mDustCloudShown) {
                // While a dialog is open, any touch on the field only closes it and returns false.
                if (mDialog.isActive()) {
                    mDialog.close();
                } else {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // Each DOWN and MOVE re-resolves the cell, so dragging moves the
                            // target; leaving the grid gives -1, which hides the target and stops
                            // animations.
                            fieldIdx = getFieldClick(event.getRawX(), event.getRawY());
                            if (fieldIdx == -1) {
                                targetHide();
                                animateStop();
                            } else {
                                targetShow(fieldIdx);
                                animateStart(fieldIdx);
                            }
                            // Returning true for DOWN and MOVE keeps this view receiving the rest
                            // of the gesture, including the UP.
                            r = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            targetHide();
                            animateStop();
                            if (fieldIdx > -1) {
                                bombsAway(fieldIdx);
                            } else {
                                // Releasing outside the grid drops no bomb but must re-enable the
                                // options bar that targetShow disabled.
                                setOptions(true);
                            } // if fieldIdx
                            break;

                    } // switch

                } // if
            } // if

            return r;
        }

    };

    //--------------------------------------------------------------------------------------------
    // --- Events
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext = this;

        // Read preferences data
        if (mPref == null) {
            // Both branches build the same instance; the isNull() check covers a shared object
            // that survived but lost its data.
            mPref = Pref.getInstance(this.getSharedPreferences(Pref.PREF_FILE, MODE_PRIVATE));
        } else if (mPref.isNull()) {
            mPref = Pref.getInstance(this.getSharedPreferences(Pref.PREF_FILE, MODE_PRIVATE));
        } // if

        // Init game data object
        if (mGraphic == null) {
            mGraphic = GraphicData.getInstance();
        }

        // Init field size object
        if (mField == null) {
            // Field geometry is computed from the full display size in pixels, and every tile,
            // target and hit-test calculation below reads it.
            mField = FieldSize.getInstance(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        } else if (mField.isNull()) {
            mField = FieldSize.getInstance(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        } // if

        // Load sounds
        if (mSndFX == null) {
            mSndFX = SndFX.getInstance(mContext, mPref);
        } else if (mSndFX.isNull()) {
            mSndFX = SndFX.getInstance(mContext, mPref);
        } // if

        // Music is per instance, unlike the sound effects, and is started in onResume and released
        // in onPause, onStop and onDestroy.
        mMusic = new Music(mContext, mPref);

        // Init slide dialog object
        mDialog = new SlideDialog(mContext, mField.getMarginHeight(), mField.getTile());

        // Set game field size
        setFieldSize();

        // Play random map or load next map in sequence
        if (getIntent().getBooleanExtra("PLAY_RANDOM_MAP", false)) {
            mRandomMap = true;
            // A random game started from the intent always begins with a 7-move city.
            buildCity(7, -1);
        } else {
            loadMapData();
        } // if

    } // onCreate


    @Override
    protected void onResume() {
        super.onResume();

        // An activity that comes back to the foreground with its round already decided closes
        // instead of showing the finished board.
        if (mGameOver) {
            finish();
        } // if
        mMusic.play(MUSIC_ID);

    } // onResume


    @Override
    protected void onPause() {
        super.onPause();

        if (mDustCloudTask != null) {
            // Cancelling the task still runs onCancelled, which calls chkGameOver, so a decided
            // round still gets its dialog.
            mDustCloudTask.cancel(true);
        } // if

        if (mMusic.isPlaying()) {
            mMusic.pause();
        } // if

        // Music is stopped outright only when leaving for good; a plain pause keeps it resumable,
        // and onStop stops it if it is still paused.
        if (this.isFinishing()) {
            mMusic.stop();
        } // if

    } // onPause


    @Override
    protected void onStop() {
        super.onStop();

        if (mMusic.isPaused()) {
            mMusic.stop();
        } // if

    } // onStop


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMusic.stop();

    } // onDestroy


    @Override
    public void onBackPressed() {
        // Back first closes a closable dialog; otherwise it acts as undo while moves exist and
        // leaves the activity when none do.
        if (mDialog.canBeClosed()) {
            mDialog.close();
        } else {
            if (mDustCloudShown) {
                // Hides the cloud early; mDustCloudShown is still cleared by the delayed runnable
                // in dustCloudShow.
                mDustCloud.setVisibility(View.GONE);
                if (mDustCloudAnimate != null) {
                    mDustCloudAnimate.stop();
                    mDustCloudAnimate.selectDrawable(0);
                }
            } // if

            if (mMovesHistory.size() > 0) {
                SndFX.play(SndFX.ID_UNDO);
                if (!mGameOver) {
                    // A null view is passed because fieldUndoClick ignores its argument.
                    fieldUndoClick(null);
                } else {
                    if (!mGameComplete) {
                        // After a loss, back removes the losing move and closes the game-over
                        // dialog; after a win it leaves the activity.
                        gameOverUndoLast(null);
                    } else {
                        super.onBackPressed();
                    } // if
                } // if
            } else {
                super.onBackPressed();
            } // if
        } // if

    } // onBackPressed


    //--------------------------------------------------------------------------------------------
    // --- General
    //--------------------------------------------------------------------------------------------
    private void loadMapData() {
        // Load map data
        int cMap = mPref.getInt("current_map", 0);
        boolean fullVer = mPref.getBoolean("full_version", false);

        // Without the full version play is capped at map index 47, which is also the one flagged
        // as the end-of-demo map.
        if (!fullVer && (cMap > 47)) {
            cMap = 47;
        } // if

        mRandomMap = false;
        mPlayingFinalMap = (cMap == MapData.MAP_FINAL);
        mPlayingEndOfDemoMap = (cMap == 47);

        // Rebuild city & stop animation
        buildCity(-1, cMap);
        // clearBoard replaced every tile view, so this resets mFieldItemLastIdx and makes sure no
        // new tile starts animating.
        animateStop();

    } // loadMapData


    /**
     * Steps run in order: record the move, update the counter, start the cloud (which sets
     * mDustCloudShown and blocks input), apply the damage, then test for a win.
     */
    private void bombsAway(int fieldIdx) {
        mMovesHistory.add(fieldIdx);
        mMovesMade++;
        adjustMoves();
        dustCloudShow(fieldIdx);
        flip(fieldIdx);
        mGameComplete = checkIfComplete();

        // mGameOver may have been set either by checkIfComplete or by fieldChange on a kodama hit
        // or overshoot; the task delays the dialog until the cloud hides.
        if (mGameOver) {
            mDustCloudTask = new DustCloudTask();
            mDustCloudTask.execute();
        } // if

    } // bombsAway


    //--------------------------------------------------------------------------------------------
    // --- Pop-Up Dialog Navigation
    //--------------------------------------------------------------------------------------------
    public void dialogShowMenu(View view) {
        if (mDialog.isActive()) {
            if (mDialog.canBeClosed()) {
                mDialog.close();
            } // if
        } else {
            // The menu won't open while a finger is aiming at the field.
            if (!mTargetShown) {
                mDialog.setDialogTo(SlideDialog.DIALOG_MENU_OPTIONS);
            } // if
        } // if
    } // dialogShowMenu


    public void dialogRandomMap(View view) {
        mDialog.setDialogTo(SlideDialog.DIALOG_RANDOM_MAP);
    } // dialogRandomMap


    public void dialogSelectMap(View view) {
        mDialog.close();
        Intent select = new Intent();
        select.setClass(this, SelectActivity.class);
        select.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        select.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(select);
    } // dialogSelectMap


    public void dialogHowToPlay(View view) {
        mDialog.close();
        Intent howto = new Intent();
        howto.setClass(this, HowToActivity.class);
        howto.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        howto.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(howto);
    } // dialogHowToPlay


    public void dialogToggleSounds(View view) {
        // Sound defaults to on when the preference was never saved, so the first toggle turns it
        // off.
        boolean b = mPref.getBoolean(Pref.SOUND, true);
        if (b) {
            b = false;
        } else {
            b = true;
        } // if
        TextView tv = findViewById(R.id.menu_sound_toggle);
        Drawable d;

        if (b) {
            tv.setText(R.string.menu_sound_on);
            d = mContext.getResources().getDrawable(R.drawable.sound);
        } else {
            tv.setText(R.string.menu_sound_off);
            d = mContext.getResources().getDrawable(R.drawable.sound_off);
        } // if

        // setCompoundDrawables uses the drawable's existing bounds, so they are set to half a tile
        // square first; without this the icon would not be sized.
        d.setBounds(0, 0, mField.getHalfTile(), mField.getHalfTile());
        tv.setCompoundDrawables(d, null, null, null);
        mPref.saveAndCommit(Pref.SOUND, b);
        // Both sound managers re-read the saved flag, so the preference must be committed before
        // these calls.
        SndFX.checkSoundEnabled();
        mMusic.checkMusicEnabled(MUSIC_ID);

    } // dialogToggleSounds


    public void dialogUnlockFullGame(View view) {
        mDialog.close();
        Intent unlock = new Intent();
        unlock.setClass(this, UnlockActivity.class);
        unlock.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        unlock.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(unlock);
    } // dialogUnlockFullGame


    //--------------------------------------------------------------------------------------------
    // --- GameOver Dialog Navigation
    //--------------------------------------------------------------------------------------------
    private boolean checkIfComplete() {
        // Starts true and turns false at the first tile whose state isn't zero; a kodama state
        // pushed away from zero also blocks completion.
        boolean r = true;

        for (FieldItemView f : mFieldItem) {
            if (f.getState() != 0) {
                r = false;
                break;
            } // if
        } // for

        if (r) {
            // Random maps never advance the stored map sequence.
            if (!mRandomMap) {
                bumpCompletedMap();
            } // if
            mGameOver = true;
        } // if

        return r;
    } // checkIfComplete


    private void bumpCompletedMap() {
        // Example: current 10 with max 10 becomes current 11 and max 11; replaying map 3 with max
        // 20 sets current 4 and leaves max at 20.
        int cMap = mPref.getInt("current_map", 0) + 1;
        int mMap = mPref.getInt("max_unlocked_map", 0);
        boolean fullVer = mPref.getBoolean("full_version", false);

        if (fullVer) {
            // On the final map the index stays at MAP_FINAL, so completing it again reloads the
            // same map.
            if (cMap > MapData.MAP_FINAL) {
                cMap = MapData.MAP_FINAL;
            } // if
        } else {
            if (cMap > 47) {
                cMap = 47;
            } // if
            // A demo install with a stored maximum above 47 has it pulled back to 47; cMap is at
            // most 47 here, so the save below won't raise it again.
            if (mMap > 47) {
                mPref.save("max_unlocked_map", 47);
            } // if
        } // if

        if (cMap > mMap) {
            mPref.save("max_unlocked_map", cMap);
        } // if
        mPref.save("current_map", cMap);
        // The save calls above are written out together by this single commit.
        mPref.commit();

    } // bumpCompletedMap


    /**
     * The final congratulations follow the final map, which also enables random maps. The end of
     * demo dialog follows the last demo map, plain congratulations a normal win, game over a loss.
     */
    private void gameOver() {
        if (mGameOver) {
            if (mGameComplete) {
                SndFX.play(SndFX.ID_SUCCESS);
                if (mPlayingFinalMap) {
                    // Saved at once, so random maps stay enabled even if the player leaves without
                    // touching the dialog.
                    mPref.saveAndCommit(Pref.RANDOM_MAPS_ENABLED, true);
                    mDialog.setDialogTo(SlideDialog.DIALOG_CONGRATULATIONS_FINAL);
                } else {
                    if (mPlayingEndOfDemoMap && !mPref.getBoolean("full_version", false)) {
                        mDialog.setDialogTo(SlideDialog.DIALOG_END_OF_DEMO);
                    } else {
                        mDialog.setDialogTo(SlideDialog.DIALOG_CONGRATULATIONS);
                    } // if
                } // if
            } else {
                SndFX.play(SndFX.ID_FAIL);
                mDialog.setDialogTo(SlideDialog.DIALOG_GAME_OVER);
            } // if
        } // if

    } // gameOver


    public void gameOverTryAgain(View view) {
        // undo does nothing on an empty history, so the do-while is harmless even when no move was
        // made; it unwinds the moves newest first back to the built city.
        do {
            undo();
        } while (mMovesHistory.size() != 0);

        mDialog.close();
        animateStop();

    } // gameOverTryAgain


    public void gameOverUndoLast(View view) {
        mDialog.close();
        // Removes only the last move, which also clears mGameOver so play can continue from there.
        undo();
        animateStop();

    } // gameOverUndoLast


    public void nextGame(View view) {
        if (mRandomMap) {
            // A new random city keeps the move count of the one just played; a stored map instead
            // reloads whatever bumpCompletedMap left as current_map.
            buildCity(mMoves, -1);
        } else {
            loadMapData();
        } // if

    } // nextGame


    //--------------------------------------------------------------------------------------------
    // --- Game Engine
    //--------------------------------------------------------------------------------------------
    private void setFieldSize() {
        // Remove old field buttons
        mFieldItem = new FieldItemView[FIELD_COUNT];
    } // setFieldSize


    private void clearBoard() {
        mGameOver = false;
        mMovesHistory.clear();

        // Inflating the layout again discards every view from the previous board, so views are
        // recreated instead of reset, and tweak offsets from buildingPosTweak never add up across
        // maps.
        setContentView(R.layout.game_layout);
        FieldSize.update();
        int row = 0;
        int col = 0;
        ViewGroup layout = findViewById(R.id.game_field);
        layout.setOnTouchListener(fieldTouchListener);

        // Load field grid
        ImageView gridView = new ImageView(mContext);
        gridView.setImageResource(R.drawable.game_field_grid);
        // The grid image spans the field width and sits below the top margin, behind every tile
        // added later.
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(mField.getWidth(), mField.getLayoutParamHeight());
        gridParams.setMargins(0, mField.getMarginHeight(), 0, 0);
        gridView.setLayoutParams(gridParams);
        layout.addView(gridView);

        // Setup field
        int i = 0;
        final int TILE = mField.getTile();
        final int HALF_TILE = mField.getHalfTile();
        final int TILE_PLUS_HALF_TILE = TILE + HALF_TILE;
        final int OFFSET = mField.getOffset();
        Random r = new Random();
        int kodamaIdxMax = mGraphic.sizeOf(GraphicData.TYPE_KODAMA);

        // Tiles are placed row-major, e.g. index 6 gets row 1, column 2, left margin
        // 2*TILE+HALF_TILE and top margin TILE+OFFSET; each starts as a kodama with a random
        // picture.
        do {
            int idx = r.nextInt(kodamaIdxMax);
            mFieldItem[i] = new FieldItemView(mContext, FieldItemView.TYPE_KODAMA, idx,
                    0, mGraphic.resourceBuildId(GraphicData.TYPE_KODAMA, idx));

            // Tiles are one and a half tiles tall, so each row overlaps the bottom half-tile of
            // the row above; rows added later are drawn over earlier ones.
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(TILE, TILE_PLUS_HALF_TILE);
            layoutParams.setMargins(
                    TILE * col + HALF_TILE,
                    TILE * row + OFFSET, 0, 0);
            mFieldItem[i].setLayoutParams(layoutParams);
            layout.addView(mFieldItem[i]);

            if (col == 3) {
                row++;
                col = 0;
            } else {
                col++;
            } // if
            i++;

        } while (i < FIELD_COUNT);

        // Load target
        mTarget = new ImageView(mContext);
        mTarget.setImageResource(R.drawable.target);
        mTargetAnimate = (AnimationDrawable) mTarget.getDrawable();
        RelativeLayout.LayoutParams targetParams =
                new RelativeLayout.LayoutParams(TILE * 3, TILE * 3);
        // Negative margins park the target outside the field until targetShow calls layout() on
        // it.
        targetParams.setMargins(TILE * -3, TILE * -3, 0, 0);
        mTarget.setLayoutParams(targetParams);
        mTarget.setVisibility(View.GONE);
        layout.addView(mTarget);

        // Load dust cloud
        mDustCloud = new ImageView(mContext);
        mDustCloud.setImageResource(R.drawable.dust_cloud);
        mDustCloudAnimate = (AnimationDrawable) mDustCloud.getDrawable();
        RelativeLayout.LayoutParams dustCloudParams =
                new RelativeLayout.LayoutParams(TILE * 3, TILE * 3);
        dustCloudParams.setMargins(TILE * -3, TILE * -3, 0, 0);
        mDustCloud.setLayoutParams(dustCloudParams);
        mDustCloud.setVisibility(View.GONE);
        layout.addView(mDustCloud);

        // Set position of options bar
        ImageView opMenu = findViewById(R.id.op_menu);
        RelativeLayout.LayoutParams opMenuParams = new RelativeLayout.LayoutParams(HALF_TILE, HALF_TILE);
        opMenuParams.setMargins(mField.getWidth() - HALF_TILE, 0, 0, 0);
        opMenu.setLayoutParams(opMenuParams);

        ImageView opUndo = findViewById(R.id.op_undo);
        RelativeLayout.LayoutParams opUndoParams = new RelativeLayout.LayoutParams(HALF_TILE, HALF_TILE);
        // The undo button sits half a tile left of the menu button, which is placed flush with the
        // right edge of the field.
        opUndoParams.setMargins(mField.getWidth() - TILE, 0, 0, 0);
        opUndo.setLayoutParams(opUndoParams);
        opUndo.setOnTouchListener(SndFX.clickOnTouch);

        // Set options bar
        ImageView moveCount = findViewById(R.id.movecount);
        // The move counter is two tiles wide, half a tile tall, and centred at the top.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(TILE * 2, HALF_TILE);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        moveCount.setLayoutParams(rl);

    } // clearBoard


    private void targetShow(final int fieldIdx) {
        setOptions(false);
        mTargetShown = true;

        final int[] offset = targetAndDustOffset(fieldIdx);
        // An out-of-range index gives -1 offsets and leaves the target unchanged.
        if (offset[0] != -1) {
            if (mTarget.getVisibility() == View.GONE) {
                // INVISIBLE rather than GONE keeps the view in layout, so the posted layout() call
                // can place it before it is shown.
                mTarget.setVisibility(View.INVISIBLE);
            } // if

            mTarget.post(new Runnable() {
                @Override
                public void run() {
                    mTarget.layout(offset[3], offset[0], offset[1], offset[2]);
                    // The finger may have lifted before the posted runnable runs; checking the
                    // flag keeps the target from reappearing after targetHide.
                    if (mTargetShown) {
                        mTarget.setVisibility(View.VISIBLE);
                        mTargetAnimate.start();
                    }
                } // run
            });
        } // if

    } // targetShow


    private void targetHide() {
        mTargetShown = false;
        mTarget.setVisibility(View.GONE);
        mTargetAnimate.stop();
        // Rewinding to frame 0 makes the next show start the animation from its first frame.
        mTargetAnimate.selectDrawable(0);

    } // targetHide


    private void dustCloudShow(int fieldIdx) {
        mDustCloudShown = true;
        setOptions(false);

        int soundId;
        Random r = new Random();
        // Each hit picks one of the two dust sounds with even odds.
        if (r.nextInt(2) == 1) {
            soundId = SndFX.ID_DUST_CLOUD_1;
        } else {
            soundId = SndFX.ID_DUST_CLOUD_2;
        } // if
        SndFX.play(soundId);

        final int[] offset = targetAndDustOffset(fieldIdx);
        if (offset[0] != -1) {
            if (mDustCloud.getVisibility() == View.GONE) {
                mDustCloud.setVisibility(View.INVISIBLE);
            } // if

            mDustCloud.post(new Runnable() {
                @Override
                public void run() {
                    // If back already hid the cloud before this runs, it isn't shown again.
                    if (mDustCloudShown) {
                        mDustCloud.layout(offset[3], offset[0], offset[1], offset[2]);
                        mDustCloud.setVisibility(View.VISIBLE);
                        mDustCloudAnimate.start();
                    } // if
                } // run
            });

            // Hide dust cloud after 500 ms
            mDustCloud.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDustCloud.setVisibility(View.GONE);
                    mDustCloudAnimate.stop();
                    mDustCloudAnimate.selectDrawable(0);
                    mDustCloudShown = false;

                    if (!mGameOver) {
                        setOptions(true);
                    } // if
                } //run

            }, 500);
        } // if

    } // dustCloudShow


    /**
     * Returns {top, right, bottom, left} of a 3x3-tile square centred on the cell's hit area, or
     * all -1 for an index of FIELD_COUNT or more.
     */
    private int[] targetAndDustOffset(int fieldIdx) {
        int[] r = {-1, -1, -1, -1};
        if (fieldIdx < FIELD_COUNT) {
            int row = FIELD_IDX_TO_ROW_COL_16[fieldIdx][0];
            int col = FIELD_IDX_TO_ROW_COL_16[fieldIdx][1];

            final int TILE = mField.getTile();
            final int HALF_TILE = mField.getHalfTile();
            // Simplifies to OFFSET + TILE*row - HALF_TILE; e.g. TILE 100, HALF_TILE 50, OFFSET
            // 200, row 1 gives top 250, bottom 550, centred at 400, the middle of that row's hit
            // band (350 to 450).
            r[0] = mField.getOffset() + (TILE * row + TILE) - (TILE + HALF_TILE);
            // Simplifies to TILE*col - HALF_TILE, so the square's centre TILE*col + TILE matches
            // the centre of the column, which starts HALF_TILE in from the left.
            r[3] = TILE * col + TILE - (TILE + HALF_TILE);
            r[1] = r[3] + (TILE * 3);
            r[2] = r[0] + (TILE * 3);

        } // if

        return r;

    } // targetAndDustOffset


    private void animateStart(int fieldIdx) {
        // Only a change of cell restarts anything; the previous neighbourhood is stopped first.
        if (fieldIdx != mFieldItemLastIdx) {
            animateStop();
            mFieldItemLastIdx = fieldIdx;

            // Start animate
            boolean k0Snd = false;
            boolean b1Snd = false;
            boolean b2Snd = false;
            boolean b3Snd = false;
            boolean b4Snd = false;
            boolean b5Snd = false;
            boolean b6Snd = false;
            boolean b7Snd = false;
            boolean startSndFX;

            // Every tile in the 3x3 block animates, but each building type plays its sound at most
            // once per call, so a block of four level-2 tiles plays one sound.
            for (int x : FIELD_LINK_16[fieldIdx]) {
                mFieldItem[x].startAnimate();
                startSndFX = false;

                switch (mFieldItem[x].getType()) {
                    case FieldItemView.TYPE_KODAMA:
                        k0Snd = true;
                        break;

                    case 1:
                        startSndFX = !b1Snd;
                        b1Snd = true;
                        break;

                    case 2:
                        startSndFX = !b2Snd;
                        b2Snd = true;
                        break;

                    case 3:
                        startSndFX = !b3Snd;
                        b3Snd = true;
                        break;

                    case 4:
                        startSndFX = !b4Snd;
                        b4Snd = true;
                        break;

                    case 5:
                        startSndFX = !b5Snd;
                        b5Snd = true;
                        break;

                    case 6:
                        startSndFX = !b6Snd;
                        b6Snd = true;
                        break;

                    case 7:
                        startSndFX = !b7Snd;
                        b7Snd = true;
                        break;

                } // switch

                if (startSndFX) {
                    mFieldItem[x].startSndFX();
                } // if
            } // for

            // Any kodama in the block gives one call sound, further throttled by bunnySound.
            if (k0Snd) {
                bunnySound();
            } // if

        } // if

    } // animateStart


    private void animateStop() {
        // Clearing the last index means the next animateStart on the same cell runs in full again.
        mFieldItemLastIdx = -1;
        int i = 0;
        do {
            mFieldItem[i].stopAnimate();
        } while (++i < FIELD_COUNT);

    } // animateStop


    private void bunnySound() {
        if (!mBunnySoundPlaying) {
            Random r = new Random();

            // Picks one of the three call sounds with equal chance.
            switch (r.nextInt(3)) {
                case 0:
                    SndFX.play(SndFX.ID_CALL_1);
                    break;

                case 1:
                    SndFX.play(SndFX.ID_CALL_2);
                    break;

                case 2:
                    SndFX.play(SndFX.ID_CALL_3);
                    break;

            } // switch

            mBunnySoundPlaying = true;

            Runnable bunnySoundFinished = new Runnable() {
                public void run() {
                    mBunnySoundPlaying = false;
                }
            };

            // The Handler is bound to the UI thread's looper, so the flag is cleared on the same
            // thread that reads it, 1500 ms later.
            new Handler().postDelayed(bunnySoundFinished, 1500);

        } // if

    } // bunnySound


    //--------------------------------------------------------------------------------------------
    // --- Field Navigation
    //--------------------------------------------------------------------------------------------
    private int getFieldClick(float x, float y) {
        // Maps raw screen pixels to a cell index 0 to 15, or -1 outside the 4x4 grid.
        int r = -1;
        int boundX = mField.getTile() * 4;
        float fieldX = x - mField.getHalfTile();
        // The hit band starts half a tile below each tile view's top, on the lower part of the
        // tall image; e.g. TILE 100, HALF_TILE 50, OFFSET 200 and touch (370, 420) gives (320,
        // 170), so column 3, row 1, cell 7.
        float fieldY = y - (mField.getHalfTile() + mField.getOffset());

        // Both axes are checked against the same four-tile bound because the grid is square.
        if (!((fieldX < 0) || (fieldY < 0) || (fieldX >= boundX) || (fieldY >= boundX))) {
            int fCol = (int) (fieldX / mField.getTile());
            int fRow = (int) (fieldY / mField.getTile());
            r = (fRow * 4) + fCol;
        } // if

        return r;

    } // getFieldClick


    public void shuffleBoard(View view) {
        // The button's tag holds the move count as a string; a non-numeric tag makes parseInt
        // throw NumberFormatException.
        int moves = Integer.parseInt((String) view.getTag());
        mRandomMap = true;
        mPlayingFinalMap = false;
        setFieldSize();

        // A count of zero or less builds nothing.
        if (moves > 0) {
            buildCity(moves, -1);
        } // if

    } // shuffleBoard


    private void buildCity(int numberOfMoves, int mapIndex) {
        clearBoard();

        // Set map info layout
        mViewMaster = findViewById(R.id.slide_dialog_layout);
        mDialog.setDialogLayoutView((ViewGroup) mViewMaster);

        // Building mode makes every flip raise the 3x3 block's type and state by one, so a tile
        // covered by n build moves needs n hits to reach zero.
        mBuildingMode = true;
        mMovesInitial.clear();
        String mapTitle;

        if (mapIndex < 0) {
            mMoves = numberOfMoves;

            if (mMoves < 1) {
                mMoves = 1;
            } // if

            int i = 0;
            Random r = new Random();
            do {
                // Random cells may repeat; a repeated cell stacks its block one level higher, and
                // the clamp above gives at least one flip.
                int idx = r.nextInt(FIELD_COUNT);
                flip(idx);
                mMovesInitial.add(idx);
                i++;
            } while (i < mMoves);

            mapTitle = "Random city (x" + mMoves + ")";

        } else {
            // A stored map is an array of cell indices, and its length is the exact number of
            // moves allowed.
            int[] lMapData = MapData.MAP[mapIndex];
            mMoves = lMapData.length;

            for (int x : lMapData) {
                flip(x);
                mMovesInitial.add(x);
            } // for

            mapTitle = getString(R.string.select_chapter) + " " +
                    MapData.mapIdxToChapter(mapIndex) + ", map " +
                    MapData.mapIdxToMapInChapter(mapIndex);

        } // if

        mMovesMade = 0;
        adjustMoves();
        // Building mode must be off before any player flip; buildingPosTweakSetup reads the final
        // types and pictures.
        mBuildingMode = false;
        buildingPosTweakSetup();

        // Set up map info animation
        if (mViewMoveInWaitMoveOut == null)
            setupDialogAnimation();

        // Show map info dialog
        TextView tv = findViewById(R.id.map_info_title);
        tv.setText(mapTitle);

        View v = findViewById(R.id.map_info_layout);
        v.startAnimation(mViewMoveInWaitMoveOut);

    } // buildCity


    private void buildingPosTweakSetup() {
        for (FieldItemView x : mFieldItem) {
            int type = x.getType();
            int building = x.getBuilding();

            double[] ds = mGraphic.getOffset(type, building);
            // Only pictures with a nonzero offset entry get moved.
            if ((ds[0] != 0) || (ds[1] != 0)) {
                buildingPosTweak(x, ds);
            } // if
        } // for

    } // buildingPosTweakSetup


    private void buildingPosTweak(FieldItemView view, double[] offset) {
        int offsetX = buildingRandomOffsetX(offset[0]);
        int offsetY = buildingRandomOffsetY(offset[1]);

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The vertical offset is subtracted, so buildings only shift up, never down into the row
        // below.
        lParams.setMargins(lParams.leftMargin + offsetX, lParams.topMargin - offsetY, 0, 0);
        view.setLayoutParams(lParams);

    } // buildingPosTweak


    private int buildingRandomOffsetX(double offsetX) {
        // The offset is a percentage of a tile; e.g. 10 with TILE 120 gives bound 12 and a shift
        // from -12 to 12 pixels.
        int bound = (int) ((offsetX / 100) * mField.getTile());
        Random r = new Random();
        return r.nextInt((bound * 2) + 1) - bound;

    } // buildingRandomOffsetX


    private int buildingRandomOffsetY(double offsetY) {
        // Unlike the horizontal shift this is one-sided: 0 to bound pixels inclusive.
        int bound = (int) ((offsetY / 100) * mField.getTile());
        Random r = new Random();
        return r.nextInt(bound + 1);
    } // buildingRandomOffsetY


    private void undo() {
        if (mMovesHistory.size() != 0) {
            mUndoMode = true;
            // Cleared before the flip so an undone losing move makes the board playable again;
            // fieldChange can still set it if a state stays below zero.
            mGameOver = false;
            flip(mMovesHistory.get(mMovesHistory.size() - 1));
            mMovesHistory.remove(mMovesHistory.size() - 1);
            mUndoMode = false;
            mMovesMade--;
            adjustMoves();
            // With no moves left setOptions(false) disables menu and undo and hides undo;
            // otherwise both are enabled.
            if (mMovesMade < 1) {
                setOptions(false);
            } else {
                setOptions(true);
            } // if
        } // if

    } // undo


    public void fieldUndoClick(View view) {
        // Undo is refused while aiming or while a bomb's cloud plays, so it can't interleave with
        // a pending move.
        if ((!mTargetShown) && (!mDustCloudShown)) {
            if (mDialog.isActive()) {
                mDialog.close();
            } // if
            undo();
        } // if

    } // fieldUndoClick


    private void adjustMoves() {
        ImageView moves = findViewById(R.id.movecount);
        // The counter image is chosen from both moves made and the map's total moves.
        moves.setImageResource(mGraphic.resourceMove(mMovesMade, mMoves));
    } // adjustMoves


    private void setOptions(boolean enabled) {
        ImageView menuView = findViewById(R.id.op_menu);
        menuView.setClickable(enabled);

        ImageView undoView = findViewById(R.id.op_undo);
        undoView.setClickable(enabled);

        // Undo visibility depends only on mMovesMade, not on the enabled flag.
        if (mMovesMade > 0) {
            undoView.setVisibility(View.VISIBLE);
        } else {
            undoView.setVisibility(View.GONE);
        } // if
    } // setOptions


    /**
     * Applies one level change to the cell and each neighbour listed in FIELD_LINK_16; the mode
     * flags decide which direction.
     */
    private void flip(int fieldIdx) {
        for (int x : FIELD_LINK_16[fieldIdx]) {
            fieldChange(x);
        } // for
    } // flip


    private void fieldChange(int idx) {
        int buildType = mFieldItem[idx].getType();
        int buildIdx = mFieldItem[idx].getBuilding();
        int buildState = mFieldItem[idx].getState();
        int bGraphic;

        if (mBuildingMode) {
            // Building raises the type by one and sets state to that new type, so the tile shows
            // intact and fully built.
            buildState = ++buildType;
            mFieldItem[idx].setState(buildState);
            mFieldItem[idx].setType(buildType);
        } else {
            if (mUndoMode) {
                // Undo restores one level but never above the tile's built type.
                if (++buildState > buildType) {
                    buildState = buildType;
                } // if
                mFieldItem[idx].setState(buildState);

            } else {
                // Normal play removes one level; a result below zero is handled below as a loss.
                mFieldItem[idx].setState(--buildState);
            } // if
        } // if

        if (mBuildingMode) {
            Random r = new Random();
            // A new random picture variant is picked each time the type grows, since variants are
            // counted per type.
            buildIdx = r.nextInt(mGraphic.sizeOf(buildType));
            bGraphic = mGraphic.resourceBuildId(buildType, buildIdx);
            mFieldItem[idx].setBuilding(buildIdx);
        } else {
            // An undone kodama gets its intact picture back.
            if ((buildType == FieldItemView.TYPE_KODAMA) && (mUndoMode)) {
                bGraphic = mGraphic.resourceBuildId(buildType, buildIdx);
            } else {
                // A building restored to full height shows its intact picture.
                if ((buildType > FieldItemView.TYPE_KODAMA) && (buildState == buildType)) {
                    bGraphic = mGraphic.resourceBuildId(buildType, buildIdx);
                } else {
                    // Hitting a tile already at zero pushes its state below zero, which ends the
                    // round.
                    if (buildState < 0) {
                        mGameOver = true;
                    } // if

                    // Any hit on a kodama ends the round and shows its destroyed picture.
                    if (buildType == FieldItemView.TYPE_KODAMA) {
                        mGameOver = true;
                        bGraphic = mGraphic.resourceDestoriedId(GraphicData.TYPE_KODAMA, buildIdx, 0);
                    } else {
                        bGraphic = mGraphic.resourceDestoriedId(buildType, buildIdx, buildState);
                    } // if
                } // if
            } // if
        } // if

        mFieldItem[idx].setImage(bGraphic);
        // Reaching zero on a real building plays the grow animation, whether it was hit or built
        // that way.
        if ((buildState == 0) && (buildType > FieldItemView.TYPE_KODAMA)) {
            mFieldItem[idx].growAnimate();
        } // if

    } // fieldChange


    /**
     * Waits off the UI thread until the dust cloud is hidden, then shows the result dialog back on
     * the UI thread, so the dialog never covers the cloud.
     */
    private class DustCloudTask extends AsyncTask<String, Integer, Boolean> {

        private void chkGameOver() {
            if (mGameOver) {
                gameOver();
            } // if

        } // chkGameOver


        @Override
        protected Boolean doInBackground(String... strings) {
            // Polls every 30 ms; an interrupt from cancel(true) is printed and the loop ends on
            // the isCancelled check.
            while (!isCancelled()) {
                try {
                    Thread.sleep(30);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } // try

                if (!mDustCloudShown) {
                    return true;
                } // if

            } // while

            return true;

        } // doInBackground


        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs on the UI thread, so a task cancelled in onPause still gets the dialog shown
            // when the round is over.
            chkGameOver();

        } // onCancelled


        @Override
        protected void onPostExecute(Boolean result) {
            chkGameOver();
            super.onPostExecute(result);

        } // onPostExecute

    } // DustCloudTask


    private void setupDialogAnimation() {
        TranslateAnimation taIn =
                (TranslateAnimation) AnimationUtils.loadAnimation(mContext, R.anim.view_move_in);
        TranslateAnimation taOut =
                (TranslateAnimation) AnimationUtils.loadAnimation(mContext, R.anim.view_move_out);
        // Both animations run as one set; this offset keeps the title still for 2000 ms after the
        // set starts before sliding out.
        taOut.setStartOffset(MAP_TITLE_DISPLAY_TIME);

        taIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            } // onAnimationEnd


            public void onAnimationRepeat(Animation animation) {
            } // onAnimationRepeat


            public void onAnimationStart(Animation animation) {
                View v = findViewById(R.id.map_info_layout);
                // The title layout is made visible only as it starts sliding in, and the move-out
                // listener hides it again at the end.
                v.setVisibility(View.VISIBLE);
            } // onAnimationStart

        });

        taOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                View v = findViewById(R.id.map_info_layout);
                v.setVisibility(View.GONE);
            } // onAnimationEnd


            public void onAnimationRepeat(Animation animation) {
            } // onAnimationRepeat


            public void onAnimationStart(Animation animation) {
            } // onAnimationStart

        });

        // Passing true makes both animations share the set's interpolator.
        mViewMoveInWaitMoveOut = new AnimationSet(true);
        mViewMoveInWaitMoveOut.addAnimation(taIn);
        mViewMoveInWaitMoveOut.addAnimation(taOut);

    } // setupDialogAnimation

} // class
