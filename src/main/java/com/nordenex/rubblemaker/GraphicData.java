/*
 * Static lookup tables map an item type (0 for kodama, 1 to 7 for buildings), a per-type image
 * index and, for damage, a state to drawable resource ids and to x/y placement offsets, plus a
 * table of movement gauge images. One shared instance, created lazily through a holder class,
 * answers every lookup with a switch on the type. sizeOf gives the valid index range for the
 * build, dead-kodama and offset lists: five entries for the kodama and one for each building.
 * Unknown types fall back to the clear drawable or a zero offset, while an index outside a list's
 * range throws.
 */
package com.nordenex.rubblemaker;

import java.util.Arrays;
import java.util.List;

/**
 * Holds no instance state; every table is a private static constant, so the singleton only groups
 * the lookup methods.
 */
public class GraphicData {

  /** 種別：コダマ */
  public static final int TYPE_KODAMA = 0;

  /** 画像リソースリスト（コダマ） */
  private static final List<Integer> KODAMA = Arrays.asList(
    R.drawable.k1_01_s1,
    R.drawable.k1_02_s1,
    R.drawable.k1_03_s1,
    R.drawable.k1_04_s1,
    R.drawable.k1_05_s1
  );

  /** 画像リソースリスト（コダマ枯死） */
  private static final List<Integer> KODAMA_DEAD = Arrays.asList(
    R.drawable.k1_01_s0,
    R.drawable.k1_02_s0,
    R.drawable.k1_03_s0,
    R.drawable.k1_04_s0,
    R.drawable.k1_05_s0
  );

  /** 画像リソースの左端位置オフセット（コダマ） */
  private static final List<Double> OFFSET_KODAMA_X = Arrays.asList(
    14.5,
    14.5,
    14.5,
    14.5,
    14.5
  );

  /** 画像リソースの上辺位置オフセット（コダマ） */
  private static final List<Double> OFFSET_KODAMA_Y = Arrays.asList(
    42.6,
    52.6,
    42.6,
    42.6,
    42.6
  );

  /** 画像リソースの左端位置オフセット（建物1） */
  private static final List<Double> OFFSET_1_X = Arrays.asList(
    16.0
  );

  /** 画像リソースの上辺位置オフセット（建物1） */
  private static final List<Double> OFFSET_1_Y = Arrays.asList(
    36.0
  );

  /** 画像リソースリスト（建物1：初期） */
  private static final List<Integer> BUILD_1 = Arrays.asList(
    R.drawable.b1_01_s1
  );

  /** 画像リソースリスト（建物1：損傷） */
  private static final List<Integer> DESTROY_1_0 = Arrays.asList(
    R.drawable.b1_01_s0
  );

  /** 画像リソースリスト（建物1：負荷） */
  private static final List<Integer> NEGATIVE_1_0 = Arrays.asList(
    R.drawable.b1_01_x0
  );

  /** 画像リソースの左端位置オフセット（建物2） */
  private static final List<Double> OFFSET_2_X = Arrays.asList(
    11.7
  );

  /** 画像リソースの上辺位置オフセット（建物2） */
  private static final List<Double> OFFSET_2_Y = Arrays.asList(
    20.4
  );

  /** 画像リソースリスト（建物2：初期） */
  private static final List<Integer> BUILD_2 = Arrays.asList(
    R.drawable.b2_01_s2
  );

  /** 画像リソースリスト（建物2：損傷） */
  private static final List<Integer> DESTROY_2_1 = Arrays.asList(
    R.drawable.b2_01_s1
  );

  /** 画像リソースリスト（建物2：損傷） */
  private static final List<Integer> DESTROY_2_0 = Arrays.asList(
    R.drawable.b2_01_s0
  );

  /** 画像リソースリスト（建物2：負荷） */
  private static final List<Integer> NEGATIVE_2_0 = Arrays.asList(
    R.drawable.b2_01_x0
  );

  /** 画像リソースの左端位置オフセット（建物3） */
  private static final List<Double> OFFSET_3_X = Arrays.asList(
    15.6
  );

  /** 画像リソースの上辺位置オフセット（建物3） */
  private static final List<Double> OFFSET_3_Y = Arrays.asList(
    16.4
  );

  /** 画像リソースリスト（建物3：初期） */
  private static final List<Integer> BUILD_3 = Arrays.asList(
    R.drawable.b3_01_s3
  );

  /** 画像リソースリスト（建物3：損傷） */
  private static final List<Integer> DESTROY_3_2 = Arrays.asList(
    R.drawable.b3_01_s2
  );

  /** 画像リソースリスト（建物3：損傷） */
  private static final List<Integer> DESTROY_3_1 = Arrays.asList(
    R.drawable.b3_01_s1
  );

  /** 画像リソースリスト（建物3：損傷） */
  private static final List<Integer> DESTROY_3_0 = Arrays.asList(
    R.drawable.b3_01_s0
  );

  /** 画像リソースリスト（建物3：負荷） */
  private static final List<Integer> NEGATIVE_3_0 = Arrays.asList(
    R.drawable.b3_01_x0
  );

  /** 画像リソースの左端位置オフセット（建物4） */
  private static final List<Double> OFFSET_4_X = Arrays.asList(
    11.3
  );

  /** 画像リソースの上辺位置オフセット（建物4） */
  private static final List<Double> OFFSET_4_Y = Arrays.asList(
    3.1
  );

  /** 画像リソースリスト（建物4：初期） */
  private static final List<Integer> BUILD_4 = Arrays.asList(
    R.drawable.b4_01_s4
  );

  /** 画像リソースリスト（建物4：損傷） */
  private static final List<Integer> DESTROY_4_3 = Arrays.asList(
    R.drawable.b4_01_s3
  );

  /** 画像リソースリスト（建物4：損傷） */
  private static final List<Integer> DESTROY_4_2 = Arrays.asList(
    R.drawable.b4_01_s2
  );

  /** 画像リソースリスト（建物4：損傷） */
  private static final List<Integer> DESTROY_4_1 = Arrays.asList(
    R.drawable.b4_01_s1
  );

  /** 画像リソースリスト（建物4：損傷） */
  private static final List<Integer> DESTROY_4_0 = Arrays.asList(
    R.drawable.b4_01_s0
  );

  /** 画像リソースリスト（建物4：負荷） */
  private static final List<Integer> NEGATIVE_4_0 = Arrays.asList(
    R.drawable.b4_01_x0
  );

  /** 画像リソースの左端位置オフセット（建物5） */
  private static final List<Double> OFFSET_5_X = Arrays.asList(
    13.0
  );

  /** 画像リソースの上辺位置オフセット（建物5） */
  private static final List<Double> OFFSET_5_Y = Arrays.asList(
    2.0
  );

  /** 画像リソースリスト（建物5：初期） */
  private static final List<Integer> BUILD_5 = Arrays.asList(
    R.drawable.b5_01_s5
  );

  /** 画像リソースリスト（建物5：損傷） */
  private static final List<Integer> DESTROY_5_4 = Arrays.asList(
    R.drawable.b5_01_s4
  );

  /** 画像リソースリスト（建物5：損傷） */
  private static final List<Integer> DESTROY_5_3 = Arrays.asList(
    R.drawable.b5_01_s3
  );

  /** 画像リソースリスト（建物5：損傷） */
  private static final List<Integer> DESTROY_5_2 = Arrays.asList(
    R.drawable.b5_01_s2
  );

  /** 画像リソースリスト（建物5：損傷） */
  private static final List<Integer> DESTROY_5_1 = Arrays.asList(
    R.drawable.b5_01_s1
  );

  /** 画像リソースリスト（建物5：損傷） */
  private static final List<Integer> DESTROY_5_0 = Arrays.asList(
    R.drawable.b5_01_s0
  );

  /** 画像リソースリスト（建物5：負荷） */
  private static final List<Integer> NEGATIVE_5_0 = Arrays.asList(
    R.drawable.b5_01_x0
  );

  /** 画像リソースの左端位置オフセット（建物6） */
  private static final List<Double> OFFSET_6_X = Arrays.asList(
    13.0
  );

  /** 画像リソースの上辺位置オフセット（建物6） */
  private static final List<Double> OFFSET_6_Y = Arrays.asList(
    23.0
  );

  /** 画像リソースリスト（建物6：初期） */
  private static final List<Integer> BUILD_6 = Arrays.asList(
    R.drawable.b6_01_s6
  );

  /** 画像リソースリスト（建物6：損傷） */
  private static final List<Integer> DESTROY_6_5 = Arrays.asList(
    R.drawable.b6_01_s5
  );

  /** 画像リソースリスト（建物6：損傷） */
  private static final List<Integer> DESTROY_6_4 = Arrays.asList(
    R.drawable.b6_01_s4
  );

  /** 画像リソースリスト（建物6：損傷） */
  private static final List<Integer> DESTROY_6_3 = Arrays.asList(
    R.drawable.b6_01_s3
  );

  /** 画像リソースリスト（建物6：損傷） */
  private static final List<Integer> DESTROY_6_2 = Arrays.asList(
    R.drawable.b6_01_s2
  );

  /** 画像リソースリスト（建物6：損傷） */
  private static final List<Integer> DESTROY_6_1 = Arrays.asList(
    R.drawable.b6_01_s1
  );

  /** 画像リソースリスト（建物6：損傷） */
  private static final List<Integer> DESTROY_6_0 = Arrays.asList(
    R.drawable.b6_01_s0
  );

  /** 画像リソースリスト（建物6：負荷） */
  private static final List<Integer> NEGATIVE_6_0 = Arrays.asList(
    R.drawable.b6_01_x0
  );

  /** 画像リソースの左端位置オフセット（建物7） */
  private static final List<Double> OFFSET_7_X = Arrays.asList(
    4.3
  );

  /** 画像リソースの上辺位置オフセット（建物7） */
  private static final List<Double> OFFSET_7_Y = Arrays.asList(
    5.0
  );

  /** 画像リソースリスト（建物7：初期） */
  private static final List<Integer> BUILD_7 = Arrays.asList(
    R.drawable.b7_01_s7
  );

  /** 画像リソースリスト（建物7：損傷） */
  private static final List<Integer> DESTROY_7_6 = Arrays.asList(
    R.drawable.b7_01_s6
  );

  /** 画像リソースリスト（建物7：損傷） */
  private static final List<Integer> DESTROY_7_5 = Arrays.asList(
    R.drawable.b7_01_s5
  );

  /** 画像リソースリスト（建物7：損傷） */
  private static final List<Integer> DESTROY_7_4 = Arrays.asList(
    R.drawable.b7_01_s4
  );

  /** 画像リソースリスト（建物7：損傷） */
  private static final List<Integer> DESTROY_7_3 = Arrays.asList(
    R.drawable.b7_01_s3
  );

  /** 画像リソースリスト（建物7：損傷） */
  private static final List<Integer> DESTROY_7_2 = Arrays.asList(
    R.drawable.b7_01_s2
  );

  /** 画像リソースリスト（建物7：損傷） */
  private static final List<Integer> DESTROY_7_1 = Arrays.asList(
    R.drawable.b7_01_s1
  );

  /** 画像リソースリスト（建物7：損傷） */
  private static final List<Integer> DESTROY_7_0 = Arrays.asList(
    R.drawable.b7_01_s0
  );

  /** 画像リソースリスト（建物7：負荷） */
  private static final List<Integer> NEGATIVE_7_0 = Arrays.asList(
    R.drawable.b7_01_x0
  );

  /** 移動力ゲージ画像リソースリスト */
  private static final int[][] MOVES = {
    {
      R.drawable.progress20,
      R.drawable.progress21,
      R.drawable.progress22
    },
    {
      R.drawable.progress30,
      R.drawable.progress31,
      R.drawable.progress32,
      R.drawable.progress33
    },
    {
      R.drawable.progress40,
      R.drawable.progress41,
      R.drawable.progress42,
      R.drawable.progress43,
      R.drawable.progress44
    },
    {
      R.drawable.progress50,
      R.drawable.progress51,
      R.drawable.progress52,
      R.drawable.progress53,
      R.drawable.progress54,
      R.drawable.progress55
    },
    {
      R.drawable.progress60,
      R.drawable.progress61,
      R.drawable.progress62,
      R.drawable.progress63,
      R.drawable.progress64,
      R.drawable.progress65,
      R.drawable.progress66
    },
    {
      R.drawable.progress70,
      R.drawable.progress71,
      R.drawable.progress72,
      R.drawable.progress73,
      R.drawable.progress74,
      R.drawable.progress75,
      R.drawable.progress76,
      R.drawable.progress77
    },
    {
      R.drawable.progress80,
      R.drawable.progress81,
      R.drawable.progress82,
      R.drawable.progress83,
      R.drawable.progress84,
      R.drawable.progress85,
      R.drawable.progress86,
      R.drawable.progress87,
      R.drawable.progress88
    }
  };

  // ex BillPugh
  private static class GraphicDataHolder {
    /**
     * The JVM initializes the holder class when getInstance first touches it, which makes this
     * lazy creation thread-safe without locking.
     */
    public static final GraphicData INSTANCE = new GraphicData();
  }

  /**
   * Private so the only instance is the one built by the holder.
   */
  private GraphicData() {
  }

  /**
   * インスタンスを取得する。
   * @return シングルトンオブジェクト
   */
  public static GraphicData getInstance() {
    // Every call returns the same object.
    return GraphicDataHolder.INSTANCE;
  }

  /**
   * リストのサイズ情報を取得する。
   * @param type 建物種別
   * @return リストサイズ
   */
  public int sizeOf(int type) {
    // Stays 0 for an unknown type, so a caller looping from 0 to the size does nothing for it.
    int ans = 0;
    switch (type) {
      case TYPE_KODAMA: // コダマ
        // Five kodama images; each building case below reports its one-entry build list, which
        // matches the length of its offset and damage lists.
        ans = KODAMA.size();
        break;
      case 1: // 建物1
        ans = BUILD_1.size();
        break;
      case 2:
        ans = BUILD_2.size();
        break;
      case 3:
        ans = BUILD_3.size();
        break;
      case 4:
        ans = BUILD_4.size();
        break;
      case 5:
        ans = BUILD_5.size();
        break;
      case 6:
        ans = BUILD_6.size();
        break;
      case 7:
        ans = BUILD_7.size();
        break;
      default:
        break;
    }
    return ans;
  }

  /**
   * 移動力ゲージの画像リソースIDを取得する。
   * 範囲外の場合は最大値または先頭の画像を返す。
   * @param movement 移動力（移動力ゲージの表示値）
   * @param used 総移動力
   * @return リソースID
   */
  public int resourceMove(int movement, int used) {
    try {
      // MOVES has seven rows for total movement 2 to 8, and the row for total n holds n + 1 images
      // indexed 0 to n, so this direct access works when used is 2 to 8 and movement is 0 to used.
      // Example: used 3 and movement 2 pick MOVES[1][2].
      return MOVES[used - 2][movement];
    } catch (Exception e) {
      // With used 4 and movement 6 the access MOVES[2][6] fails, and since 6 > 4 the last image of
      // that row, MOVES[2][4], is returned.
      if (movement > used) {
        return MOVES[used - 2][used];
      } else {
        // A negative movement, or a used total outside 2 to 8 with movement not above it, ends
        // here; for example used 10 and movement 3 fail on the row index and get the first image
        // of the smallest gauge.
        return MOVES[0][0];
      }
    }
  }

  /**
   * 建設完了後の建物のリソースIDを取得する。
   * @param type 建物種別
   * @return リソースID
   */
  public int resourceBuildId(int type, int id) {

    // check id type
    List<Integer> tmp;
    // Picks the intact image list for the type; no state is consulted here.
    switch (type) {
      case TYPE_KODAMA:
        tmp = KODAMA;
        break;
      case 1:
        tmp = BUILD_1;
        break;
      case 2:
        tmp = BUILD_2;
        break;
      case 3:
        tmp = BUILD_3;
        break;
      case 4:
        tmp = BUILD_4;
        break;
      case 5:
        tmp = BUILD_5;
        break;
      case 6:
        tmp = BUILD_6;
        break;
      case 7:
        tmp = BUILD_7;
        break;
      // Any type outside 0 to 7 gets the clear drawable before any index is used.
      default:
        // skip
        return R.drawable.clear;
    }

    // id must lie in 0 to sizeOf(type) - 1, so a building accepts only 0 and the kodama 0 to 4.
    return tmp.get(id);
  }

  /**
   * 損傷後の建物のリソースIDを取得する。
   * @param type 建物種別
   * @return リソースID
   */
  public int resourceDestoriedId(int type, int id, int state) {

    // Stays null when the type or state has no image, which the final return turns into the clear
    // drawable.
    List<Integer> tmp = null;
    switch (type) {
      case TYPE_KODAMA:
        // The kodama ignores the state and always uses the dead list, indexed by the same id as
        // KODAMA.
        tmp = KODAMA_DEAD;
        break;
      case 1:
        // Building n accepts states -1 through n - 1: -1 picks its negative image and 0 to n - 1
        // the matching damage list, so building 1 has only -1 and 0. Any other state falls to
        // default and leaves tmp null.
        switch (state) {
          case -1:
            tmp = NEGATIVE_1_0;
            break;
          case 0:
            tmp = DESTROY_1_0;
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (state) {
          case -1:
            tmp = NEGATIVE_2_0;
            break;
          case 0:
            tmp = DESTROY_2_0;
            break;
          case 1:
            tmp = DESTROY_2_1;
            break;
          default:
            break;
        }
        break;
      case 3:
        switch (state) {
          case -1:
            tmp = NEGATIVE_3_0;
            break;
          case 0:
            tmp = DESTROY_3_0;
            break;
          case 1:
            tmp = DESTROY_3_1;
            break;
          case 2:
            // For type 3, state 2 selects DESTROY_3_2, while state 3 matches no case and yields
            // the clear drawable.
            tmp = DESTROY_3_2;
            break;
          default:
            break;
        }
        break;
      case 4:
        switch (state) {
          case -1:
            tmp = NEGATIVE_4_0;
            break;
          case 0:
            tmp = DESTROY_4_0;
            break;
          case 1:
            tmp = DESTROY_4_1;
            break;
          case 2:
            tmp = DESTROY_4_2;
            break;
          case 3:
            tmp = DESTROY_4_3;
            break;
          default:
            break;
        }
        break;
      case 5:
        switch (state) {
          case -1:
            tmp = NEGATIVE_5_0;
            break;
          case 0:
            tmp = DESTROY_5_0;
            break;
          case 1:
            tmp = DESTROY_5_1;
            break;
          case 2:
            tmp = DESTROY_5_2;
            break;
          case 3:
            tmp = DESTROY_5_3;
            break;
          case 4:
            tmp = DESTROY_5_4;
            break;
          default:
            break;
        }
        break;
      case 6:
        switch (state) {
          case -1:
            tmp = NEGATIVE_6_0;
            break;
          case 0:
            tmp = DESTROY_6_0;
            break;
          case 1:
            tmp = DESTROY_6_1;
            break;
          case 2:
            tmp = DESTROY_6_2;
            break;
          case 3:
            tmp = DESTROY_6_3;
            break;
          case 4:
            tmp = DESTROY_6_4;
            break;
          case 5:
            tmp = DESTROY_6_5;
            break;
          default:
            break;
        }
        break;
      // Building 7 has the widest range, states -1 to 6, eight images in all.
      case 7:
        switch (state) {
          case -1:
            tmp = NEGATIVE_7_0;
            break;
          case 0:
            tmp = DESTROY_7_0;
            break;
          case 1:
            tmp = DESTROY_7_1;
            break;
          case 2:
            tmp = DESTROY_7_2;
            break;
          case 3:
            tmp = DESTROY_7_3;
            break;
          case 4:
            tmp = DESTROY_7_4;
            break;
          case 5:
            tmp = DESTROY_7_5;
            break;
          case 6:
            tmp = DESTROY_7_6;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

    // The id is applied only when a list was found, so an unknown type or state never throws, but
    // an id out of range for a found list does.
    return tmp == null ? R.drawable.clear : tmp.get(id);
  }

  /**
   * 画像のオフセットを取得する。
   * @param type 建物種別
   * @return オフセット double[0]=x / double[1]=y
   */
  public double[] getOffset(int type, int id) {
    // A new array on each call, so a caller may change it; both values stay 0.0 for an unknown
    // type.
    double[] offset = { 0.0, 0.0 };
    switch (type) {
      case TYPE_KODAMA:
        // Kodama offsets use the same id as its images; only index 1 differs, in y.
        offset[0] = OFFSET_KODAMA_X.get(id);
        offset[1] = OFFSET_KODAMA_Y.get(id);
        break;
      case 1:
        // Each building has a single offset pair, so only id 0 is valid and other ids throw from
        // List.get.
        offset[0] = OFFSET_1_X.get(id);
        offset[1] = OFFSET_1_Y.get(id);
        break;
      case 2:
        offset[0] = OFFSET_2_X.get(id);
        offset[1] = OFFSET_2_Y.get(id);
        break;
      case 3:
        offset[0] = OFFSET_3_X.get(id);
        offset[1] = OFFSET_3_Y.get(id);
        break;
      case 4:
        offset[0] = OFFSET_4_X.get(id);
        offset[1] = OFFSET_4_Y.get(id);
        break;
      case 5:
        offset[0] = OFFSET_5_X.get(id);
        offset[1] = OFFSET_5_Y.get(id);
        break;
      case 6:
        offset[0] = OFFSET_6_X.get(id);
        offset[1] = OFFSET_6_Y.get(id);
        break;
      case 7:
        offset[0] = OFFSET_7_X.get(id);
        offset[1] = OFFSET_7_Y.get(id);
        break;
      default:
        break;
    }

    // Returned as {x, y}, taken from the X and Y lists of the same type and id.
    return offset;
  }
}
