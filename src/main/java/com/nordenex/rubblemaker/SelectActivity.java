/*
 * Shows a 4x4 grid of FieldItemView cells that serves first as a chapter picker and then as a map
 * picker for the chosen chapter, with mChapters saying which mode is showing. onCreate fetches the
 * shared preference, graphic, size and sound singletons into static fields and builds the grid
 * once with setupBoard. After that, onResume and the touch handler refill the same sixteen cells
 * through loadChapters or loadMaps. One touch listener on the board turns raw coordinates into a
 * cell index with getFieldClick and animates the cell under the finger. On release it either opens
 * a chapter or saves the map id and starts GameActivity.
 */
package com.nordenex.rubblemaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

public class SelectActivity extends Activity {

	// Pointers to application classes.
	private Context mContext;
	/**
	 * These static references outlive a single activity instance, so onCreate fetches them again
	 * only when they are null or report isNull.
	 */
	private static Pref mPref;
	private static GraphicData mGraphic;
	private static FieldSize mField;
	private static SndFX mSndFX;

	/**
	 * Set in onResume and started by startMap, so startMap relies on onResume having run first.
	 */
	private AnimationDrawable mLoadImgAnimation;
	/**
	 * True while the chapter grid is showing. startMap sets it false so a later onResume reopens
	 * the map grid.
	 */
	private boolean mChapters = true;
	/**
	 * Cell index is col + row * 4, the same numbering that getFieldClick returns.
	 */
	private FieldItemView[] mFieldItem = new FieldItemView[16];
	/**
	 * Index of the cell now animating, or -1 for none. It lets animateStart ignore repeated
	 * ACTION_MOVE events over the same cell.
	 */
	private int mFieldItemLastIdx = -1;
	/**
	 * Zero-based highest unlocked chapter. Only cells with an index at or below it respond to
	 * touch.
	 */
	private int mChapterUnlocked = 0;
	/**
	 * Zero-based chapter index, -1 until one is chosen. startMap multiplies it by 16.
	 */
	private int mChapterSelected = -1;
	/**
	 * Number of maps drawn as finished. The cell whose index equals this count also stays
	 * selectable, so a value of 3 enables cells 0 to 3.
	 */
	private int mMapUnlocked = 0;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext = this;

		// Create or pull shared pointers.
		if (mPref == null) {
			mPref = Pref.getInstance(getSharedPreferences(Pref.PREF_FILE, MODE_PRIVATE));
		} else {
			if (mPref.isNull()) mPref = Pref.getInstance(getSharedPreferences(Pref.PREF_FILE, MODE_PRIVATE));
		}
		if (mGraphic == null) {
			mGraphic = GraphicData.getInstance();
		}
		if (mField == null) {
			// Field geometry is derived from the screen size in pixels.
			mField = FieldSize.getInstance(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		} else {
			if (mField.isNull()) mField = FieldSize.getInstance(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		}
		if (mSndFX == null) {
			mSndFX = SndFX.getInstance(mContext, mPref);
		} else {
			if (mSndFX.isNull()) mSndFX = SndFX.getInstance(mContext, mPref);
		}

		setContentView(R.layout.select_layout);
		// setupBoard must run before loadChapters or loadMaps, because both dereference every
		// mFieldItem entry.
		setupBoard();

	}

	@Override
	protected void onResume() {

		super.onResume();
		// Hides the loading overlay that startMap leaves visible.
		findViewById(R.id.select_loading).setVisibility(View.GONE);
		ImageView loadImg = findViewById(R.id.select_loading_image);
		mLoadImgAnimation = (AnimationDrawable) loadImg.getDrawable();
		// The loading image is two tiles wide and half a tile high.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mField.getTile() * 2, mField.getHalfTile());
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadImg.setLayoutParams(lp);
		mLoadImgAnimation.stop();

		if (mChapters) {
			loadChapters();
		} else {
			if (mChapterSelected == -1) {
				int maxUnlockedMap = mPref.getInt(Pref.MAX_UNLOCKED_MAP, 0);
				// With no chapter chosen, falls back to the chapter of the highest unlocked map,
				// shifted to zero-based.
				mChapterSelected = MapData.mapIdxToChapter(maxUnlockedMap) - 1;
			}
			loadMaps();
		}

	}

	// Set current variables and start intent.
	private void startMap(int fieldIdx) {

		findViewById(R.id.select_loading).setVisibility(View.VISIBLE);
		mLoadImgAnimation.start();

		mChapters = false;
		// Maps are numbered 16 per chapter; for example, chapter 2 and cell 5 give 2 * 16 + 5 =
		// 37.
		int mapId = mChapterSelected * 16 + fieldIdx;
		mPref.save(Pref.CURRENT_MAP, mapId);
		// Commits right away so the saved map is stored before the game activity starts.
		mPref.commit();

		Intent intent = new Intent();
		intent.setClass(this, GameActivity.class);
		intent.putExtra("LOAD_MAP_DATA", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	// Send user back up one level of the menu
	public void selectBack(View view) {

		// From the chapter grid this leaves the activity; from a map grid it returns to chapters.
		if (mChapters) {
			finish();
		} else {
			mChapters = true;
			loadChapters();
		}

	}

	// Prepare the drawing board.
	private void setupBoard() {

		FieldSize.update();
		ViewGroup layout = findViewById(R.id.game_field);
		layout.setOnTouchListener(selectTouchListener);

		// Game field background.
		ImageView imageview = new ImageView(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mField.getWidth(),
				mField.getLayoutParamHeight());
		layoutParams.setMargins(0, mField.getMarginHeight(), 0, 0);
		imageview.setLayoutParams(layoutParams);
		imageview.setImageResource(R.drawable.game_field);
		layout.addView(imageview);

		int row = 0;
		int col = 0;
		int colMax = 3;
		int i = 0;
		int tile = mField.getTile();
		int half = mField.getHalfTile();
		int offset = mField.getOffset();

		// Init field items.
		do {
			// Placeholder images and types, which loadChapters or loadMaps replace.
			mFieldItem[i] = new FieldItemView(mContext, 1, 0, 1, mGraphic.resourceBuildId(1, 0));
			layoutParams = new RelativeLayout.LayoutParams(tile, tile + half);
			// Cells are one tile wide and a tile and a half high, offset half a tile from the
			// left. For example, i = 5 sits at row 1, col 1, with margins tile + half and tile +
			// offset.
			layoutParams.setMargins(col * tile + half, row * tile + offset, 0, 0);
			mFieldItem[i].setLayoutParams(layoutParams);
			layout.addView(mFieldItem[i]);

			// Arrange position of next cell.
			if (col == colMax) {
				row++;
				col = 0;
			} else {
				col++;
			}
		} while (++i < 16);

	}

	// Setup back button title and graphics.
	private void setupBackButton(boolean setToChapters) {

		Drawable d = mContext.getResources().getDrawable(R.drawable.back);
		d.setBounds(0, 0, mField.getHalfTile(), mField.getHalfTile());
		TextView tv = findViewById(R.id.select_back);
		tv.setCompoundDrawables(d, null, null, null);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		// loadMaps passes true to label the button with the chapters text; loadChapters passes
		// false for the back text.
		if (setToChapters) {
			tv.setText(R.string.select_chapters);
		} else {
			tv.setText(R.string.back);
		}
		tv.setOnTouchListener(SndFX.clickOnTouch);

	}

	// Load the chapters of currently avaliable maps.
	private void loadChapters() {

		// Chapters available
		mChapterUnlocked = MapData.mapIdxToChapter(mPref.getInt(Pref.MAX_UNLOCKED_MAP, 0)) - 1;

		((TextView) findViewById(R.id.select_header)).setText(R.string.select_chapters);
		setupBackButton(false);

		// Chapter icons.
		mFieldItem[0].setImage(mGraphic.resourceBuildId(1, 0));
		mFieldItem[0].setType(1);
		mFieldItem[1].setImage(mGraphic.resourceBuildId(2, 0));
		mFieldItem[1].setType(2);
		mFieldItem[2].setImage(mGraphic.resourceDestoriedId(3, 0, 2));
		mFieldItem[2].setType(3);
		mFieldItem[3].setImage(mGraphic.resourceBuildId(3, 0));
		mFieldItem[3].setType(3);
		mFieldItem[4].setImage(mGraphic.resourceDestoriedId(4, 0, 1));
		mFieldItem[4].setType(4);
		mFieldItem[5].setImage(mGraphic.resourceDestoriedId(4, 0, 2));
		mFieldItem[5].setType(4);
		mFieldItem[6].setImage(mGraphic.resourceDestoriedId(4, 0, 3));
		mFieldItem[6].setType(4);
		mFieldItem[7].setImage(mGraphic.resourceBuildId(4, 0));
		mFieldItem[7].setType(4);
		mFieldItem[8].setImage(mGraphic.resourceDestoriedId(5, 0, 1));
		mFieldItem[8].setType(5);
		mFieldItem[9].setImage(mGraphic.resourceDestoriedId(5, 0, 2));
		mFieldItem[9].setType(5);
		mFieldItem[10].setImage(mGraphic.resourceDestoriedId(5, 0, 3));
		mFieldItem[10].setType(5);
		mFieldItem[11].setImage(mGraphic.resourceDestoriedId(5, 0, 4));
		mFieldItem[11].setType(5);
		int i = 0;
		do {
			// State 1 is set on the twelve chapter icons, the same state loadMaps gives to
			// unplayed maps.
			mFieldItem[i].setState(1);
		} while (++i < 12);

		// Remaining cells show random kodamas.
		i = 12;
		// sizeOf must be positive, since Random.nextInt rejects a bound of zero.
		int kodamaIdxMax = mGraphic.sizeOf(GraphicData.TYPE_KODAMA);
		Random random = new Random();
		do {

			// Select random kodama.
			int rIdx = random.nextInt(kodamaIdxMax);
			mFieldItem[i].setImage(mGraphic.resourceBuildId(GraphicData.TYPE_KODAMA, rIdx));

		} while (++i < 16);
		// Dims chapters past the unlocked one; enableDisableItems then restores cells 12 to 15
		// because mChapters is still true.
		enableDisableItems(mChapterUnlocked);

	}

	// Load maps from selected chapter.
	private void loadMaps() {

		// Graphics loading procedure.
		int gNew;
		int gDone;
		int gType;
		// Each chapter index picks the same icon loadChapters shows for it as the "new" image,
		// plus a "done" image and item type. Any other index falls to clear images with type 0.
		switch (mChapterSelected) {
			case 0:
				gNew = mGraphic.resourceBuildId(1, 0);
				gDone = mGraphic.resourceDestoriedId(1, 0, 0);
				gType = 1;		
				break;
				
			case 1:
				gNew = mGraphic.resourceBuildId(2, 0);
				gDone = mGraphic.resourceDestoriedId(2, 0, 0);
				gType = 2;		
				break;

			case 2:
				gNew = mGraphic.resourceDestoriedId(3, 0, 2);
				gDone = mGraphic.resourceDestoriedId(3, 0, 0);
				gType = 3;		
				break;

			case 3:
				gNew = mGraphic.resourceBuildId(3, 0);
				gDone = mGraphic.resourceDestoriedId(3, 0, 0);
				gType = 3;		
				break;

			case 4:
				gNew = mGraphic.resourceDestoriedId(4, 0, 1);
				gDone = mGraphic.resourceDestoriedId(4, 0, 0);
				gType = 4;
				break;
				
			case 5:
				gNew = mGraphic.resourceDestoriedId(4, 0, 2);
				gDone = mGraphic.resourceDestoriedId(4, 0, 0);
				gType = 4;
				break;
				
			case 6:
				gNew = mGraphic.resourceDestoriedId(4, 0, 3);
				gDone = mGraphic.resourceDestoriedId(4, 0, 0);
				gType = 4;
				break;
				
			case 7:
				gNew = mGraphic.resourceBuildId(4, 0);
				gDone = mGraphic.resourceDestoriedId(4, 0, 0);
				gType = 4;
				break;
				
			case 8:
				gNew = mGraphic.resourceDestoriedId(5, 0, 1);
				gDone = mGraphic.resourceDestoriedId(5, 0, 0);
				gType = 5;
				break;
				
			case 9:
				gNew = mGraphic.resourceDestoriedId(5, 0, 2);
				gDone = mGraphic.resourceDestoriedId(5, 0, 0);
				gType = 5;
				break;
				
			case 10:
				gNew = mGraphic.resourceDestoriedId(5, 0, 3);
				gDone = mGraphic.resourceDestoriedId(5, 0, 0);
				gType = 5;
				break;
				
			case 11:
				gNew = mGraphic.resourceDestoriedId(5, 0, 4);
				gDone = mGraphic.resourceDestoriedId(5, 0, 0);
				gType = 5;
				break;

			default:
				// Error condition.
				gNew = R.drawable.clear;
				gDone = R.drawable.clear;
				gType = 0;
		}

		int maxUnlockedMap = mPref.getInt(Pref.MAX_UNLOCKED_MAP, 0);
		int maxUnlockedChapter = MapData.mapIdxToChapter(maxUnlockedMap) - 1;
		boolean randomMapsEnabled = mPref.getBoolean(Pref.RANDOM_MAPS_ENABLED, false);

		// How many maps are unlocked.
		if (randomMapsEnabled) {
			// With random maps enabled, or with a later chapter already unlocked, all 16 maps
			// count as finished.
			mMapUnlocked = 16;
		} else if (maxUnlockedChapter > mChapterSelected) {
			mMapUnlocked = 16;
		} else {
			// Otherwise the count comes from the position of the highest unlocked map within its
			// chapter, shifted to zero-based.
			mMapUnlocked = MapData.mapIdxToMapInChapter(maxUnlockedMap) - 1;
		}

		String h = getString(R.string.select_chapter) + " " + (mChapterSelected + 1) + " " + getString(R.string.select_maps);
		TextView tv = findViewById(R.id.select_header);
		tv.setText(h);
		setupBackButton(true);

		int i = 0;
		// Cells below mMapUnlocked show the done image with state 0 and are grown; the rest show
		// the new image with state 1. For example, a count of 3 draws cells 0 to 2 as done and
		// cell 3 as new.
		for (FieldItemView x : mFieldItem) {
			if (i++ < mMapUnlocked) {
				x.setImage(gDone);
				x.setType(gType);
				x.setState(0);
				x.grown();
			} else {
				x.setImage(gNew);
				x.setType(gType);
				x.setState(1);				
			}
		}
		enableDisableItems(mMapUnlocked);

	}

	// Disable unaviable items after selected.
	private void enableDisableItems(int maxEnabled) {

		int i = 0;
		for (FieldItemView x : mFieldItem) {

			// The post-increment compares the current index, so cells with an index above
			// maxEnabled are dimmed; maxEnabled = 3 keeps cells 0 to 3 at full alpha.
			if (i++ > maxEnabled) {
				x.setAlphaLevel(0.33f);
			} else {
				x.setAlphaLevel(1.0f);
			}

		}

		// In chapter mode, cells 12 to 15 hold decorative kodamas and are never dimmed.
		if (mChapters) {
			i = 12;
			do {
				mFieldItem[i].setAlphaLevel(1.0f);
			} while (++i < 16);
		}

	}

	// Captures finger on touch screen.
	private View.OnTouchListener selectTouchListener = new View.OnTouchListener() {

		// Remembers the cell under the finger from the last down or move event, so ACTION_UP can
		// act on it.
		private int fieldIdx = -1;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getActionMasked()) {

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// Raw screen coordinates are used; getFieldClick subtracts the board offsets
					// itself.
					fieldIdx = getFieldClick(event.getRawX(), event.getRawY());
					if (fieldIdx == -1) {
						animateStop();
					} else {

						if (mChapters) {
							if (fieldIdx <= mChapterUnlocked) {
								animateStart(fieldIdx);
							} else {
								animateStop();
							}
						} else {
							if (fieldIdx <= mMapUnlocked) {
								animateStart(fieldIdx);
							} else {
								animateStop();
							}
						}
					}
					// Returning true for down and move keeps the event stream coming, so ACTION_UP
					// arrives.
					return true;

				case MotionEvent.ACTION_UP:
					animateStop();

					// Only when the last touch was over a field cell.
					if (fieldIdx > -1) {

						if (mChapters) {

							if (fieldIdx <= mChapterUnlocked) {
								// Switches to map mode in place, without starting another
								// activity.
								mChapters = false;
								mChapterSelected = fieldIdx;
								loadMaps();
							}
						} else {

							if (fieldIdx <= mMapUnlocked) {
								startMap(fieldIdx);
							}
						}

					}
					break;
			}

			return false;

		}
	};	

	// Checks which cell of the field was pressed.
	private int getFieldClick(float x, float y) {

		int idx;
		int halfTile = mField.getHalfTile();
		int tile = mField.getTile();
		int maxSize = tile * 4;		
		float fx = x - halfTile;
		// The touch origin is half a tile in from the left and half a tile plus the offset down
		// from the top.
		float fy = y - (halfTile + mField.getOffset());		

		// Consider if the click is out of the field board area.
		if (fx < 0 || fy < 0 || fx >= maxSize || fy >= maxSize) {
			idx = -1;
		} else {

			// For example, tile 100, half 50, offset 20 and a touch at (260, 290) give fx 210 and
			// fy 220. That is column 2, row 2, so idx is 10.
			int posX = (int) (fx / tile);
			int posY = (int) (fy / tile);
			idx = posX + (posY * 4);

		}

		return idx;

	}

	// Activate image animation in grid element and sound.
	private void animateStart(int fieldIdx) {

		// The same cell is skipped so the animation and sound are not restarted on every move
		// event.
		if (fieldIdx != mFieldItemLastIdx) {

			animateStop();
			mFieldItemLastIdx = fieldIdx;
			if (mFieldItem[fieldIdx] != null) {

				// Start animation
				mFieldItem[fieldIdx].startAnimate();

				// Finished maps (state 0) play the plain click; other cells play their own sound.
				if (mFieldItem[fieldIdx].getState() == 0) {
					SndFX.play(SndFX.ID_CLICK);
				} else {
					mFieldItem[fieldIdx].startSndFX();
				}

			}

		}

	}
	
	// Stop image animation in every field item.
	private void animateStop() {

		// Clears the tracked index so the next animateStart on any cell, even the same one, starts
		// again.
		mFieldItemLastIdx = -1;
		for (FieldItemView x : mFieldItem) {
			x.stopAnimate();
		}

	}

}
