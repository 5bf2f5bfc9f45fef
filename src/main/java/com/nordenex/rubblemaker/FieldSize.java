package com.nordenex.rubblemaker;

/**
 * 端末の画面サイズを管理するシングルトンクラス。
 */
public class FieldSize {

  /**
   * All values are static, so each getInstance call overwrites them for every holder of the
   * instance. A width of -1 means getInstance has never run.
   */
  private static int mWidth = -1;
  private static int mHeight = -1;
  private static int mTile = 0;
  private static int mHalfTile = 0;
  private static int mOffset = 0;
  private static int mSize = 0;

  private FieldSize() {}

  // ex BillPugh
  private static class FieldSizeHolder {
    public static final FieldSize INSTANCE = new FieldSize();
  }

  /**
   * インスタンスを取得する。
   * 呼び出し毎にパラメータをセットして再計算する
   * 
   * @param width 幅
   * @param height 高さ
   * @return シングルトンオブジェクト
   */
  public static FieldSize getInstance(int width, int height) {
    mWidth = width;
    mHeight = height;
    setUp();
    return FieldSizeHolder.INSTANCE;
  }

  /**
   * 未初期化判定。
   * true = 未初期化 false = 初期化済み
   * 
   * @return 未初期化判定
   */
  public boolean isNull() {
    return (mWidth == -1);
  }

  /**
   * 設定再計算。
   */
  public static void update() {
    // The stored values are already portrait after setUp, so recomputing gives the same result.
    setUp();
  }

  /**
   * 初期値に合った計算処理。
   */
  private static void setUp() {
    // Normalises to portrait, so the shorter side becomes mSize and the width. Both 1080x1920 and
    // 1920x1080 give tile 216, half tile 108 and offset 840.
    if (mWidth > mHeight) {
      // 横長なら縦長に入れ替える
      mSize = mHeight;
      int tmp = mHeight;
      mHeight = mWidth;
      mWidth = tmp;
    } else {
      // 縦長
      mSize = mWidth;
    }
    mTile = mSize / 5;
    mHalfTile = mTile / 2;
    mOffset = mHeight - mSize;
  }

  /**
   * マージン用高さを取得する。
   * @return マージン用高さ
   */
  public int getMarginHeight() {
    // With 1080x1920 this is 1920 - (1080 + 216 + 108) = 516.
    return (mHeight - (mSize + mTile + mHalfTile));
  }

  /**
   * レイアウト用高さを取得する。
   * @return レイアウト用高さ
   */
  public int getLayoutParamHeight() {
    return (mSize + mTile + mHalfTile);
  }

  /**
   * 端末幅を取得する(pixcel)
   * @return 端末幅
   */
  public int getWidth() {
    return mWidth;
  }

  /**
   * 端末高さを取得する(pixcel)
   * 縦画面
   * @return 端末高さ
   */
  public int getHeight() {
    return mHeight;
  }

  /**
   * タイルサイズを取得する(pixcel)
   * @return タイルサイズ
   */
  public int getTile() {
    return mTile;
  }

  /**
   * ハーフタイルサイズを取得する(pixcel)
   * @return ハーフタイルサイズ
   */
  public int getHalfTile() {
    return mHalfTile;
  }

  /**
   * 端末用オフセット値を取得する(pixcel)
   * @return オフセット値
   */
  public int getOffset() {
    return mOffset;
  }

}
