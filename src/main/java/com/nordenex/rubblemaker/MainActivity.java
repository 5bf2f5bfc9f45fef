/*
 * Runs the launch menu. onCreate sets up Pref, FieldSize and SndFX, then lays out the menu images
 * by fractions of the field width, stacking the buttons upward from the bottom-right buy button.
 * Each onResume hides the loading overlay, starts the sound, and starts in-app billing setup. If
 * setup succeeds, the inventory listener checks for an "rm_full_version" purchase and compares it
 * with a StringXORer check key stored in Pref, then stores, keeps or clears the local activation.
 * When the query fails, isFullVersionEnabled checks the stored activation instead, and both query
 * outcomes end in updateUI. mainNavClick starts the screen that was tapped.
 */
package com.nordenex.rubblemaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordenex.rubblemaker.util.IabHelper;
import com.nordenex.rubblemaker.util.IabResult;
import com.nordenex.rubblemaker.util.Inventory;
import com.nordenex.rubblemaker.util.Purchase;

public class MainActivity extends Activity {
	private FieldSize mField;
	private Pref mPref;
	private static Context mContext;
	private SndFX mSnd;
	private AnimationDrawable mLoadImgAnimation;
	/**
	 * Builds the activation check keys and decodes the billing key in onResume.
	 */
	private StringXORer mStringXORer = new StringXORer();
	
	private IabHelper mHelper;
    // Is it full version paid?
    boolean mIsFullVersion = false;
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
            	// Fall back to the locally stored activation.
                isFullVersionEnabled();
                updateUI();
            } else {
                // Check for the full version purchase.
            	Purchase fullVersionPurchase = inventory.getPurchase("rm_full_version");
            	// A non-null purchase for this product counts as owned.
            	mIsFullVersion = (fullVersionPurchase != null);
            	
            	if (!mIsFullVersion) {
            		// No purchase: drop any locally stored activation.
            		if (mPref.getBoolean("full_version", false)) {
            			// The stored order keys are cleared only when the stored flag claims the
            			// full version.
            			mPref.clearOrderKeys();
            		} 
            	}
            	
            	if (mIsFullVersion) {
            		boolean fullVersion = mPref.getBoolean("full_version", false);
                	String fullVersionChk = mPref.getString("full_version_chk", "");
                	String orderId = mPref.getString("order_id", "");
                	long orderTime = mPref.getLong("order_time", -1L);
                	
                	long pTime = fullVersionPurchase.getPurchaseTime();
                	String pTimeStr = String.valueOf(pTime);
                	String pOrder = fullVersionPurchase.getOrderId();
                	// The check key is the product id + order id + time string, encoded with order
                	// id + time as the key. For order "X" at time 1000 it is
                	// encode("rm_full_versionX1000", "X1000"). isFullVersionEnabled rebuilds it
                	// the same way from the stored order_id and order_time, so both must stay in
                	// step.
                	String encodedKey = mStringXORer.encode("rm_full_version" + pOrder + pTimeStr, pOrder + pTimeStr);
                	
                	if (encodedKey.equals(fullVersionChk)) {
                		//It's good..
                	} else {
                		// The activation is saved only when all four stored fields still hold the
                		// defaults passed to the getters; any partial or differing data goes to
                		// the revoke branch.
                		if (fullVersion == false && fullVersionChk.equals("") && orderId.equals("") && orderTime < 0) {
                			// Nothing stored yet: save the activation data locally.
                			mPref.save("full_version", true);
                			mPref.save("full_version_chk", encodedKey);
                			mPref.save("order_id", pOrder);
                			mPref.save("order_time", (long) pTime);
                			
                			// All four values are written together by this single commit after the
                			// saves.
                			mPref.commit();

                		} else {
                			// Stored data doesn't match the purchase: revoke it.
	                		mIsFullVersion = false;
	                		mPref.clearOrderKeys();
                		
                			// Consumes the purchase with no listener, so the result is not
                			// observed here. A consumed item is no longer returned as owned by
                			// later inventory queries.
                			mHelper.consumeAsync(fullVersionPurchase, null /*Listener*/);
                		}
            		}
            	}
            	
                updateUI();
            }
        }
    };
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // These must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        mContext = this;
                
        if (mPref == null) {
			mPref = Pref.getInstance(getSharedPreferences("rubblemaker", 0));
		} else if (mPref.isNull()) {
			mPref = Pref.getInstance(getSharedPreferences("rubblemaker", 0));
		}
		
        if (mField == null) {
			// Initialize field parameters only once here. Initial state.
			mField = FieldSize.getInstance(this.getResources().getDisplayMetrics().widthPixels,
										this.getResources().getDisplayMetrics().heightPixels);
		} else if (mField.isNull()) {
			mField = FieldSize.getInstance(this.getResources().getDisplayMetrics().widthPixels,
										this.getResources().getDisplayMetrics().heightPixels);
		}
		
        if (mSnd == null) {
			mSnd = SndFX.getInstance(mContext, mPref);
		} else if (mSnd.isNull()) {
			mSnd = SndFX.getInstance(mContext, mPref);
		}
               
		// initImages looks views up by id, so the layout has to be inflated first.
		setContentView(R.layout.main_activity);
		
		initImages();
		
		// Don't start sounds here!
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		FieldSize.update();
		
		// Hides the overlay that mainNavClick showed when leaving for another screen.
		findViewById(R.id.main_loading).setVisibility(View.GONE);
		
		ImageView loadImg = findViewById(R.id.main_loading_image);
		mLoadImgAnimation = (AnimationDrawable) loadImg.getDrawable();
		// The loading image is two tiles wide and half a tile high, e.g. 180x45 for a 90 px tile.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mField.getTile() * 2, mField.getHalfTile());
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadImg.setLayoutParams(lp);
		// Stopped here so that the start() in mainNavClick plays it from its first frame.
		mLoadImgAnimation.stop();
		
		SndFX.start();
		
		// The public key is stored X-ORed and decoded here.
		String base64EncodedPublicKey = mStringXORer.decode("LCctMCYDJWEjCQUeHAodLlYZHwYkITcjIiA7JiUwViU/JiAmbAYlLS4lJDUBOBZNfCpEWVxQKUNcIgZFXBYJUTBGODoUFi43GgVAA0cDFipHDkgyAQ9VDy9UFAoCDn0iLDoBIwslPSElSAojJydQUVkXETMoHl0/JloVTlM7GzkxLRJbBBhfBwwgP1FULj1RKTUsAyMCMQ5/ExlcIQcvPRsLOGZ0N0ACHyUvRy4zERscHjoZF3wDDSs2QSdbE1c2GRUcKhE1FREkKz4ELAxGLDsibhFaPAw+UkMRGgAdMj0CQwQvODMzADAiPTU+HA9WUhs8JhYOGD48I1sjIgMYHxokWwcyL1YRPAAAL1oDFiFEGCIkAC4GHw5dMUopCFM8IDcrHgZBXh8xf1ZbWTgQKCUEFjpKBwwEFj8WCwEDPhklCAIaACMfMAEsWTgtASI2XXoSDAMBMSQoEAEOIwAjXS4CLQAAXwgEAg8iWwlWBAxQKko/NjMMNCM4KCgeHiRPGTAnKi4lIDY=",
				"android/annotation/Deprecated");
        
        // A new helper is built from the decoded key each time the activity resumes.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        mHelper.enableDebugLogging(false);
        
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On a failed setup no inventory query runs.
                if (!result.isSuccess()) {
                    // Setup failed: leave the "Buy" button clickable.
                	findViewById(R.id.launch_buy).setClickable(true);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener); 
            }
        });
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();	
	}
	
	/**
	 * Reveals the buy button. The full version shows a static, unclickable image with no sound;
	 * otherwise the button is the clickable buy selector with the click sound.
	 */
	private void updateUI() {
		ImageView img = findViewById(R.id.launch_buy);
		
		img.setVisibility(View.VISIBLE);
    	if (mIsFullVersion) {
			img.setClickable(false);
			img.setImageResource(R.drawable.launch_full_version);
			img.setOnTouchListener(null);
    	} else {
			img.setClickable(true);
			img.setImageResource(R.drawable.selector_launch_buy);
			img.setOnTouchListener(SndFX.clickOnTouch);
    	}
		
	}
	
	// Verifies the locally stored activation against its check key.
	@SuppressWarnings("null")
	private void isFullVersionEnabled() {
    	
    	// If the flag is set, the order id and check key must be non-empty and the order time at
    	// least 1. The check key rebuilt from the stored order id and time must also match; any
    	// failure clears the stored keys.
    	mIsFullVersion = mPref.getBoolean("full_version", false);
    	
    	if (mIsFullVersion) {
        	String fullVersionChk = mPref.getString("full_version_chk", "");
    		String orderId = mPref.getString("order_id", "");
        	long orderTime = mPref.getLong("order_time", -1L);
        	
    		if (!fullVersionChk.equals("") && !orderId.equals("") && orderTime >= 1) {
        		String orderTimeStr = String.valueOf(orderTime);
        		String encodedKey = mStringXORer.encode("rm_full_version" + orderId + orderTimeStr, orderId + orderTimeStr);
        		
        		if (encodedKey.equals(fullVersionChk)) {
        			//It's good..
        		} else {
                	mIsFullVersion = false;
                	mPref.clearOrderKeys();
        		}
        	} else {
        		// Stored activation data is incomplete.
            	mIsFullVersion = false;
            	mPref.clearOrderKeys();
        	}
    	}
	}
	
    // Height of the drawable when scaled to the given display width.
    private int getDisplayHeight(int drawableId, int displayWidth ) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Only the image size is decoded; no bitmap is allocated, and outWidth/outHeight are
        // filled in.
        op.inJustDecodeBounds = true;
        op.inPurgeable = true;
        
        BitmapFactory.decodeResource(getResources(), drawableId, op);
    	
    	// Scales the height by width in int arithmetic: an 800x400 image at width 720 gives 720 *
    	// 400 / 800 = 360.
    	return (displayWidth * op.outHeight / op.outWidth);
    }
	
	private void setImageView(int imgViewId, RelativeLayout.LayoutParams lParams,
			int drawableId, boolean clickOnTouch) {
        
		ImageView img = findViewById(imgViewId);
        img.setImageResource(drawableId);
        img.setLayoutParams(lParams);
        img.setAdjustViewBounds(true);
        
        if (clickOnTouch) img.setOnTouchListener(SndFX.clickOnTouch);
	}
	
	private void initImages() {
		// The layout stacks from the bottom up: the bunny spans the width at the bottom, and the
		// buy button sits at the bottom-right, raised by 2% of the width. help, select and play
		// each sit above the one before, with the title above play. With ratio 7.2, the side
		// buttons are 325 px wide and play is 423 px.
		int wFull = mField.getWidth();
		float ratio = mField.getWidth() / 100.0f;
		
		RelativeLayout.LayoutParams lParams =
				new RelativeLayout.LayoutParams(wFull, mField.getLayoutParamHeight());
		lParams.setMargins(0, mField.getMarginHeight(), 0, 0);
		
		ImageView img = findViewById(R.id.main_background);
		img.setImageResource(R.drawable.game_field);
		img.setLayoutParams(lParams);
		
		int imgDisplayHeight = getDisplayHeight(R.drawable.launch_bunny, wFull);
        
		lParams = new RelativeLayout.LayoutParams(wFull, imgDisplayHeight);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		setImageView(R.id.launch_bunny, lParams, R.drawable.launch_bunny, false);

		float w = 45.15625f * ratio;
		// help and select reuse this width and the height derived from launch_full_version.
		imgDisplayHeight = getDisplayHeight(R.drawable.launch_full_version, (int) w);
		lParams = new RelativeLayout.LayoutParams((int) w, imgDisplayHeight);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lParams.setMargins(0, 0, 0, (int) (ratio * 2));
		
		// No click sound is attached here; updateUI adds it when the button is buyable.
		setImageView(R.id.launch_buy, lParams, R.drawable.selector_launch_buy, false);
				
		// Shown once the purchase state is known.
		findViewById(R.id.launch_buy).setVisibility(View.INVISIBLE);
        
        lParams = new RelativeLayout.LayoutParams((int) w, imgDisplayHeight);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParams.addRule(RelativeLayout.ABOVE, R.id.launch_buy);
        setImageView(R.id.launch_help, lParams, R.drawable.selector_launch_help, true);
        
        lParams = new RelativeLayout.LayoutParams((int) w, imgDisplayHeight);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParams.addRule(RelativeLayout.ABOVE, R.id.launch_help);
        setImageView(R.id.launch_select, lParams, R.drawable.selector_launch_select, true);

		w = 58.75f * ratio;
		imgDisplayHeight = getDisplayHeight(R.drawable.launch_play, (int) w);
		lParams = new RelativeLayout.LayoutParams((int) w, imgDisplayHeight);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParams.addRule(RelativeLayout.ABOVE, R.id.launch_select);
		
		setImageView(R.id.launch_play, lParams, R.drawable.selector_launch_play, true);

		imgDisplayHeight = getDisplayHeight(R.drawable.launch_title, wFull);
		lParams = new RelativeLayout.LayoutParams(wFull, imgDisplayHeight);
		lParams.addRule(RelativeLayout.ABOVE, R.id.launch_play);
		
		setImageView(R.id.launch_title, lParams, R.drawable.launch_title, false);
	}
	
	// public: it is defined in xml.
	public void mainNavClick(View view) {
		// Show the loading animation while the next screen starts.
		findViewById(R.id.main_loading).setVisibility(View.VISIBLE);
		mLoadImgAnimation.start();
		
		Intent intent = new Intent();
		
		switch (view.getId()) {
		case R.id.launch_play:
			// Random mode only sets the extra. Otherwise the highest unlocked map index becomes
			// the current map before GameActivity starts.
			int maxUnlockedIdx = mPref.getInt(Pref.MAX_UNLOCKED_MAP, 0);
			boolean randomMapsEnabled = mPref.getBoolean(Pref.RANDOM_MAPS_ENABLED, false);
			if (randomMapsEnabled) {
				intent.putExtra("PLAY_RANDOM_MAP", true);
			} else {
				intent.putExtra("PLAY_RANDOM_MAP", false);
				mPref.saveAndCommit(Pref.CURRENT_MAP, maxUnlockedIdx);
			}
			intent.setClass(this, GameActivity.class);
			
			break;
		case R.id.launch_buy:
			intent.setClass(this, UnlockActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			break;
		case R.id.launch_help:
			intent.setClass(this, HowToActivity.class);
			break;
		case R.id.launch_select:
			intent.setClass(this, SelectActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			break;
		default:
		}
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
	}
	
}
