/*
 * Shows one field item and keeps its type, building index and state, using type and state to
 * decide how the AnimationDrawable it shows is driven. Type 0 counts as a kodama and higher types
 * as buildings. A building in state 0 animates only through growAnimate, while startAnimate,
 * stopAnimate and startSndFX act on every other item. A sound from startSndFX is tracked by its id
 * until stopAnimate stops it.
 */
package com.nordenex.rubblemaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.widget.ImageView;

public class FieldItemView extends ImageView {

  public static final int TYPE_KODAMA = 0;

  private int mType = 0;
  private int mBuilding = 0;
  private int mState = 0;
  /**
   * Value returned by SndFX.play; nonzero means stopAnimate still has a sound to stop.
   */
  private int mSndFXId = 0;

  public FieldItemView(final Context context, int type, int building, int state, int resourceId) {
    super(context);
    // set image setting
    setAdjustViewBounds(true);
    setScaleType(ScaleType.FIT_CENTER);
    // Runs before the fields below are set, so its stopAnimate sees type 0 and resets any
    // animation to frame 0, whatever type is passed in.
    setImage(resourceId);

    // set structure information
    mType = type;
    mBuilding = building;
    mState = state;
  }

  // API レベルに応じて透明度を設定する
  @SuppressLint("NewApi")
  public void setAlphaLevel(float alpha) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      this.setAlpha(alpha);
    } else {
      // Older APIs take 0 to 255, so 0.5f becomes 127 after truncation.
      this.setAlpha((int)(alpha * 255.0f));
    }
  }

  // setter

  /**
   * セットアップ 画像リソース。
   * @param resourceId 画像リソースID
   */
  public void setImage(int resourceId) {
    setImageResource(resourceId);
    stopAnimate();
  }

  /**
   * セットアップ 状態。
   * @param state 状態ID
   */
  public void setState(int state) {
    mState = state;
  }

  /**
   * セットアップ タイプ。
   * @param type タイプID
   */
  public void setType(int type) {
    mType = type;
  }

  /**
   * セットアップ 建物インデックス。
   * @param building 建物インデックス
   */
  public void setBuilding(int building) {
    mBuilding = building;
  }

  // getter
  public int getState() {
    return mState;
  }

  public int getBuilding() {
    return mBuilding;
  }

  public int getType() {
    return mType;
  }

  public boolean isSoundFXActive() {
    return (mSndFXId != 0);
  }

  /**
   * グラフィックアニメーションを開始する。
   * 建物で状態が 0 の場合のみ
   */
  public void growAnimate() {
    AnimationDrawable anim = (AnimationDrawable)getDrawable();
    // Exactly the case that startAnimate, stopAnimate and startSndFX skip.
    if (anim != null && mType > TYPE_KODAMA && mState == 0) {
      anim.start();
    }
  }

  /**
   * 2 番目のフレームを選択する。
   */
  public void grown() {
    AnimationDrawable anim = (AnimationDrawable)getDrawable();
    if (anim != null) {
      // Frame 1 is selected without checking type or state.
      anim.selectDrawable(1);
    }
  }

  /**
   * グラフィックアニメーションを開始する。
   * (super.startAnimation()とは名前が似てるから注意
   */
  public void startAnimate() {
    AnimationDrawable anim = (AnimationDrawable)getDrawable();
    if (anim != null && !(mType > TYPE_KODAMA && mState == 0)) {
      anim.start();
    }
  }

  /**
   * グラフィックアニメーションを停止する。
   * 停止後に先頭のフレームへ戻し、再生中の効果音も停止する。
   */
  public void stopAnimate() {
    AnimationDrawable anim = (AnimationDrawable)getDrawable();
    // A building in state 0 is skipped, so its growth animation and sound id stay as they are.
    if (anim != null && !(mType > TYPE_KODAMA && mState == 0)) {
      anim.stop();
      // 先頭フレーム選択
      anim.selectDrawable(0);
      // 効果音再生中なら停止する
      if (mSndFXId != 0) {
        SndFX.stop(mSndFXId);
        mSndFXId = 0;
      }
    }
  }

  /**
   * タイプに合った効果音再生。
   */
  public void startSndFX() {
    AnimationDrawable anim = (AnimationDrawable)getDrawable();
    if (anim != null && !(mType > TYPE_KODAMA && mState == 0)) {
      // Types 1 to 7 map to ID_B1 to ID_B7; type 0 plays nothing and leaves mSndFXId unchanged.
      switch (mType) {
        case 1:
          mSndFXId = SndFX.play(SndFX.ID_B1);
          break;
        case 2:
          mSndFXId = SndFX.play(SndFX.ID_B2);
          break;
        case 3:
          mSndFXId = SndFX.play(SndFX.ID_B3);
          break;
        case 4:
          mSndFXId = SndFX.play(SndFX.ID_B4);
          break;
        case 5:
          mSndFXId = SndFX.play(SndFX.ID_B5);
          break;
        case 6:
          mSndFXId = SndFX.play(SndFX.ID_B6);
          break;
        case 7:
          mSndFXId = SndFX.play(SndFX.ID_B7);
          break;
        default:
          break;
      }
    }
  }

}
