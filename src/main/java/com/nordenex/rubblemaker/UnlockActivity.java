/*
 * Shows the full-version unlock screen: it sizes views from FieldSize tile metrics, then sets up
 * an IabHelper billing connection while a loading overlay animates. Once setup succeeds, an
 * inventory query checks whether the full-version product is owned and compares a stored check
 * string with one rebuilt from the purchase's order id and time. A mismatch clears the flag and
 * consumes the purchase. Tapping buy launches the purchase flow, whose result returns through
 * onActivityResult to the helper and then to the purchase listener, which stores the flag, check
 * string and order details in Pref. Every path updates the screen through updateUI and
 * setLoadingOverlay.
 */
package com.nordenex.rubblemaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenex.rubblemaker.util.IabHelper;
import com.nordenex.rubblemaker.util.IabResult;
import com.nordenex.rubblemaker.util.Inventory;
import com.nordenex.rubblemaker.util.Purchase;

public class UnlockActivity extends Activity {

	private static Context mContext;
	private Pref mPref;
	private FieldSize mField;
	private AnimationDrawable mLoadImgAnimation;

	/**
	 * Request code given to launchPurchaseFlow, so the helper can recognise its own result in
	 * onActivityResult.
	 */
	private static final int RC_REQUEST = 101;
	private StringXORer mStringXORer = new StringXORer();

	// Product id of the full version in-app purchase
	private static final String ITEM_SKU = "rm_full_version";
	private IabHelper mHelper;
	
	/**
	 * Written by both listeners and read by updateUI; it starts false, so the buy button shows
	 * until the inventory says otherwise.
	 */
	boolean mIsFullVersion = false;

	// Listener of querying inventory
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On failure the overlay stays up until the user dismisses the error dialog, whose OK
			// button hides it.
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
			} else {
				Purchase fullVersionPurchase = inventory.getPurchase(ITEM_SKU);
				mIsFullVersion = fullVersionPurchase != null;
				
				if (mIsFullVersion) { // purchased?
					String fullVersionChk = mPref.getString("full_version_chk", "");
					long pTime = fullVersionPurchase.getPurchaseTime();
					String pTimeStr = String.valueOf(pTime);
					String pOrder = fullVersionPurchase.getOrderId();
					// The check value encodes the SKU, order id and purchase time joined together,
					// using order id plus time as the key. For example, order "A" at time 5 gives
					// encode("rm_full_versionA5", "A5"). This must match the purchase listener's
					// formula exactly, or owned purchases fail the comparison below.
					String encodedKey = mStringXORer.encode(ITEM_SKU + pOrder + pTimeStr, pOrder + pTimeStr);
					if (!encodedKey.equals(fullVersionChk)) {
						// stored check value doesn't match the purchase: revoke and consume it
						mIsFullVersion = false;
						mPref.saveAndCommit("full_version", false);
						// The null listener means the consume result is not observed here.
						mHelper.consumeAsync(fullVersionPurchase, null);
					}
				}
				updateUI();
				setLoadingOverlay(false);
			}
		}
	};
	// Listener of purchased finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Hidden first, so the overlay is gone before any dialog appears, whatever the
			// outcome.
			setLoadingOverlay(false);
			if (result.isFailure()) {
				// Cancellation is recognised by matching this text in the result message, and it
				// gets a plain notice instead of an error.
				if (result.getMessage().contains("-1005:User cancelled")) {
					alert("Purchase has been cancelled.");
				} else {
					complain("Error purchasing: " + result);
				}
				
			} else if (purchase.getSku().equals(ITEM_SKU)) {
				alert("Thank you for buying the full version");
				
				// Same encoding as the inventory check, so the value saved here is what later
				// queries compare against.
				long pTime = purchase.getPurchaseTime();
				String pTimeStr = String.valueOf(pTime);
				String pOrder = purchase.getOrderId();
				String encodedKey = mStringXORer.encode(ITEM_SKU + pOrder + pTimeStr, pOrder + pTimeStr);
				mPref.save("full_version", true);
				mPref.save("full_version_chk", encodedKey);
				mPref.save("order_id", pOrder);
				mPref.save("order_time", pTime);
				// The save calls only stage values; this single commit writes all four together.
				mPref.commit();
				mIsFullVersion = true;
				updateUI();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext = this;

		// Pref is fetched again if it is absent or its isNull reports true, always from the
		// private "rubblemaker" preferences file.
		if (mPref == null) {
			mPref = Pref.getInstance(getSharedPreferences("rubblemaker",
					Activity.MODE_PRIVATE));
		} else if (mPref.isNull()) {
			mPref = Pref.getInstance(getSharedPreferences("rubblemaker",
					Activity.MODE_PRIVATE));
		}

		// FieldSize is built from the display's pixel size, and its tile values size every view
		// below.
		if (mField == null) {
			mField = FieldSize.getInstance(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
		} else if (mField.isNull()) {
			mField = FieldSize.getInstance(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
		}
		
		// The layout must be set before setupBackground and setupScrollView, which look up views
		// by id.
		setContentView(R.layout.unlock_activity);
		setupBackground();
		setupScrollView();
		
		ImageView loadImg = findViewById(R.id.unlock_loading_image);
		// The cast assumes the layout gives this ImageView an AnimationDrawable. setLoadingOverlay
		// starts and stops it, so it must be assigned before the first overlay call.
		mLoadImgAnimation = (AnimationDrawable) loadImg.getDrawable();
		// The loading image is two tiles wide, half a tile tall and centred.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mField.getTile() * 2,
				mField.getHalfTile());
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadImg.setLayoutParams(lp);

		setLoadingOverlay(true);

		// Create the helper, passing it our context and the public key
		String encodedBase64EncodedPublicKey = "LCctMCYDJWEjCQUeHAodLlYZHwYkITcjIiA7JiUwViU/JiAmbAYlLS4lJDUBOBZNfCpEWVxQKUNcIgZFXBYJUTBGODoUFi43GgVAA0cDFipHDkgyAQ9VDy9UFAoCDn0iLDoBIwslPSElSAojJydQUVkXETMoHl0/JloVTlM7GzkxLRJbBBhfBwwgP1FULj1RKTUsAyMCMQ5/ExlcIQcvPRsLOGZ0N0ACHyUvRy4zERscHjoZF3wDDSs2QSdbE1c2GRUcKhE1FREkKz4ELAxGLDsibhFaPAw+UkMRGgAdMj0CQwQvODMzADAiPTU+HA9WUhs8JhYOGD48I1sjIgMYHxokWwcyL1YRPAAAL1oDFiFEGCIkAC4GHw5dMUopCFM8IDcrHgZBXh8xf1ZbWTgQKCUEFjpKBwwEFj8WCwEDPhklCAIaACMfMAEsWTgtASI2XXoSDAMBMSQoEAEOIwAjXS4CLQAAXwgEAg8iWwlWBAxQKko/NjMMNCM4KCgeHiRPGTAnKi4lIDY=";
		// The public key handed to the helper is produced by StringXORer.decode from the stored
		// string and the second argument.
		String key = mStringXORer.decode(encodedBase64EncodedPublicKey, "android/annotation/Deprecated");
		String base64EncodedPublicKey = key;
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Enable to debug helper
		mHelper.enableDebugLogging(false);

		// Start setup. Called when activity created.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// Without billing, the buy button is hidden and the info text says unlocking is
				// not supported. The inventory query runs only after a successful setup.
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					findViewById(R.id.unlock_buy_now).setVisibility(View.GONE);
					TextView tvInfo = findViewById(R.id.unlock_info);
					tvInfo.setText(R.string.unlock_not_supported);
				} else {
					// Set up ready.
					findViewById(R.id.unlock_buy_now).setVisibility(View.VISIBLE);
					TextView tvInfo = findViewById(R.id.unlock_info);
					tvInfo.setText(R.string.unlock_info);
					
					// Query.
					mHelper.queryInventoryAsync(mGotInventoryListener);		
				}
			}
		});
	}

	/** Handles purchased */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the event to the helper (for purchased) 
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// Results the helper does not claim fall back to the default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// >>> || Button Listener || <<< //
	public void buyFullVersion(View view) {
		// The overlay shown here is hidden later by the purchase listener or by an alert's OK
		// button.
		setLoadingOverlay(true);
		String extraData = "";
		if (mHelper == null) {
			alert(getString(R.string.unlock_not_supported));
		} else {
			mHelper.launchPurchaseFlow(this, ITEM_SKU, RC_REQUEST, mPurchaseFinishedListener, extraData);
		}
	}
	
	void complain(String message) {
		alert("Error: " + message);
	}

	/**
	 * Every dialog's OK button hides the loading overlay, which is how the failure paths clear it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setLoadingOverlay(false);
			}
		});
		
		bld.create().show();
	}

	private void setupBackground() {
		FieldSize.update();
		
		ImageView img = findViewById(R.id.unlock_background);
		img.setImageResource(R.drawable.game_field);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				mField.getWidth(), mField.getLayoutParamHeight());
		lParams.setMargins(0, 
				mField.getMarginHeight(), 0, 0);
		img.setLayoutParams(lParams);
		
		ImageView img1 = findViewById(R.id.unlock_buy_now);
		RelativeLayout.LayoutParams lParams1 = new RelativeLayout.LayoutParams(mField.getTile() * 2, 
				mField.getHalfTile());
		lParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The bottom margin leaves the button's bottom edge at offset plus half a tile from the
		// top of a field getHeight pixels tall.
		lParams1.setMargins(0, 0, 0, mField.getHeight() - (mField.getOffset() + mField.getHalfTile()));
		img1.setLayoutParams(lParams1);
		img1.setAdjustViewBounds(true);
		
		// setBounds is required because setCompoundDrawables draws with the drawable's own bounds;
		// here the back icon is half a tile square.
		Drawable d = mContext.getResources().getDrawable(R.drawable.back);
		d.setBounds(0, 0, mField.getHalfTile(), mField.getHalfTile());
		TextView tv = findViewById(R.id.unlock_back);
		tv.setCompoundDrawables(d, null, null, null);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		
	}
	
	private void setupScrollView() {
		View view = findViewById(R.id.unlock_scroll);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(mField.getWidth(), 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The scroll view starts at offset plus half a tile from the top, the same line where the
		// buy button's bottom edge sits.
		lParams.setMargins(0, mField.getOffset() + mField.getHalfTile(), 0, 0);
		view.setLayoutParams(lParams);
		
		// Padding is 11.71875 percent of the field width; for a field 1280 pixels wide that is 150
		// pixels on every side.
		float p = 11.71875F;
		p *= (mField.getWidth()/100F);
		TextView tv = findViewById(R.id.unlock_info);
		tv.setPadding((int) p, (int) p, (int) p, (int) p);
	}
	
	// >>> || Button Listener || <<< //	
	public void unlockBack(View view) {
		finish();
	}
	
	// >>> || UI Updater || <<< //
	private void updateUI() {
		TextView tvInfo = findViewById(R.id.unlock_info);
		// When owned, shows the thanks text and hides the buy button; otherwise shows the info
		// text and the button.
		if (mIsFullVersion) {
			tvInfo.setText(R.string.unlock_thanks);
			findViewById(R.id.unlock_buy_now).setVisibility(View.GONE);
		} else {
			tvInfo.setText(R.string.unlock_info);
			findViewById(R.id.unlock_buy_now).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows or hides the overlay and starts or stops its animation in the same step, so the two
	 * never disagree.
	 */
	private void setLoadingOverlay(boolean shown) {
		if (shown) {
			findViewById(R.id.unlock_loading).setVisibility(View.VISIBLE);
			mLoadImgAnimation.start();
		} else {
			findViewById(R.id.unlock_loading).setVisibility(View.GONE);
			mLoadImgAnimation.stop();
		}
	}
	
}
