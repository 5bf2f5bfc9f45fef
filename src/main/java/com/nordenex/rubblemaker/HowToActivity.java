/*
 * Shows the full-screen help screen. onCreate gets the shared FieldSize, Pref and SndFX instances,
 * inflates how_to_activity, then sizes the scroll area and the images from the field geometry.
 * initImages scales the background, the title and each help TextView by fractions of the field
 * width. setTextWithIcon stacks the help rows with RelativeLayout BELOW rules. The back row plays
 * the click sound on touch, and howtoBack closes the activity.
 */
package com.nordenex.rubblemaker;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HowToActivity extends Activity {
	private Context mContext;
	private FieldSize mField;
	private static Pref mPref;
	private static SndFX mSndFX;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mContext = this;
		
		// Each helper is fetched again when it is absent or when its isNull() reports true; mPref
		// and mSndFX are static, so they outlive a single instance of this activity.
		if (mField == null) {
			// Initialize field parameters only once here.
			mField = FieldSize.getInstance(this.getResources().getDisplayMetrics().widthPixels,
										this.getResources().getDisplayMetrics().heightPixels);
		} else if (mField.isNull()) {
			mField = FieldSize.getInstance(this.getResources().getDisplayMetrics().widthPixels,
										this.getResources().getDisplayMetrics().heightPixels);
		}
		if (mPref == null) {
			mPref = Pref.getInstance(getSharedPreferences(Pref.PREF_FILE, MODE_PRIVATE));
		} else if (mPref.isNull()) {
			mPref = Pref.getInstance(getSharedPreferences(Pref.PREF_FILE, MODE_PRIVATE));
		}
		
		if (mSndFX == null) {
			// SndFX is built with the Pref instance, so Pref has to be set up first.
			mSndFX = SndFX.getInstance(mContext, mPref);
		} else if (mSndFX.isNull()) {
			mSndFX = SndFX.getInstance(mContext, mPref);
		}
		
		setContentView(R.layout.how_to_activity);
		
		// Both calls use findViewById, so they must run after setContentView.
		setupScrollView();
		
		initImages();
		
		//Don't start sounds here.
	}
	
	/**
	 * All sizes are percentages of the field width: with a width of 720, ratio is 7.2, and the
	 * title gets 73.59375 * 7.2 = 529.875, cast to 529 px.
	 */
	private void initImages() {
		FieldSize.update();
		int wFull = mField.getWidth();
		float ratio = wFull / 100.0f;
		
		RelativeLayout.LayoutParams lParams =
				new RelativeLayout.LayoutParams(wFull, mField.getLayoutParamHeight());
		lParams.setMargins(0, mField.getMarginHeight(), 0, 0);
		
		ImageView img = findViewById(R.id.howto_background);
		img.setImageResource(R.drawable.game_field);
		img.setLayoutParams(lParams);
		
		// The width of the title graphics. height is adjusted.
		float w = 73.59375f * ratio;
				
		lParams = new RelativeLayout.LayoutParams((int) w, LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Bring both bottoms together
		lParams.setMargins(0, 0, 0, mField.getHeight() - (mField.getOffset() + mField.getHalfTile()));
				
		img = findViewById(R.id.howto_title);
		img.setLayoutParams(lParams);
		img.setAdjustViewBounds(true);
		
		// Help texts...
		w = 20.15625f * ratio;
		// With ratio 7.2, the icons are 20.15625 * 7.2 = 145 px wide and each side margin is
		// 11.71875 * 7.2 = 84 px after the int casts.
		float m = (23.4375f * 0.5f) * ratio;	// half margin used only.
		setTextWithIcon(R.id.help_aim, R.drawable.help_aim, (int) w, (int) m, -1);
		setTextWithIcon(R.id.help_dont, R.drawable.help_dont, (int) w, (int) m, R.id.help_aim);
		setTextWithIcon(R.id.help_how, R.drawable.help_how, (int) w, (int) m, R.id.help_dont);
		w = mField.getTile();			// One tile length for the icon width.
		// With ratio 7.2 this gives 3.90625 * 7.2 = 28 px per side.
		m = (7.8125f * 0.5f) * ratio;	// half margin used only.
		setTextWithIcon(R.id.help_m1, R.drawable.help_m1, (int) w, (int) m, R.id.help_how);
		setTextWithIcon(R.id.help_m2, R.drawable.help_m2, (int) w, (int) m, R.id.help_m1);
		setTextWithIcon(R.id.help_m3, R.drawable.help_m3, (int) w, (int) m, R.id.help_m2);
		setTextWithIcon(R.id.help_m4, R.drawable.help_m4, (int) w, (int) m, R.id.help_m3);
		setTextWithIcon(R.id.help_m5, R.drawable.help_m5, (int) w, (int) m, R.id.help_m4);
		
		// The back row gets a half-tile icon and no margins, and -1 keeps it out of the BELOW
		// chain.
		setTextWithIcon(R.id.howto_back, R.drawable.back, mField.getHalfTile(), 0, -1);
	}
	
	// Both edges get the same margin; the icon is scaled to the given width.
	private void setTextWithIcon(int textViewId, int drawableId, int width, int marginLeftRight, int belowId) {
		RelativeLayout.LayoutParams lParams =
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView tv = findViewById(textViewId);
		
		// Prepare the compound icon.
		Drawable d = mContext.getResources().getDrawable(drawableId);
		// Keeps the aspect ratio in int arithmetic: an intrinsic 200x100 icon at width 145 gives
		// 100 * 145 / 200 = 72.
		float dH = d.getIntrinsicHeight() * width / d.getIntrinsicWidth();
		// setCompoundDrawables draws the drawable with its own bounds, so they must be set before
		// the call.
		d.setBounds(0, 0, width, (int) dH);
		// Left Compound image
		tv.setCompoundDrawables(d, null, null, null);
		
		// A row with a BELOW rule sits under the named row; -1 skips the rule and leaves the row
		// at the top.
		if (belowId > -1) lParams.addRule(RelativeLayout.BELOW, belowId);
		// In fact, belowId will be -1 for the first item.
		
		lParams.setMargins(marginLeftRight, 0, marginLeftRight, 0);
		tv.setLayoutParams(lParams);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		
		// Only the back row gets the touch listener that plays the click sound.
		if (textViewId == R.id.howto_back) {
			tv.setOnTouchListener(SndFX.clickOnTouch);
		}
	}
	
	private void setupScrollView() {
		View scroll = findViewById(R.id.howto_scroll);
		RelativeLayout.LayoutParams lParams = 
				new RelativeLayout.LayoutParams(mField.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
		// This starts the scroll area at the same y as the title's bottom edge.
		lParams.setMargins(0, mField.getOffset() + mField.getHalfTile(), 0, 0);
		scroll.setLayoutParams(lParams);
	}
	
	public void howtoBack(View view) {
		// Sound already attached at onTouch event
		finish();
	}
	
}
