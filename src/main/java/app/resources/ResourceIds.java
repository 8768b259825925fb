/*
 * Holds fixed integer id tables as static arrays, plus int constants that each name one position
 * inside one of those arrays. A caller pairs an array with its own constants, as in
 * ATTRS_11[ATTRS_11_INDEX_3], to read one id. The class has no methods; its only shared state is
 * the arrays, built once when the class is first initialized. Each constant stays correct only
 * while its array keeps its current order and length. Inserting, removing or reordering entries
 * therefore means updating every constant with that array's number.
 */
package app.resources;

/**
 * Styleable attribute sets. Each ATTRS_n array holds attribute ids; each
 * ATTRS_n_INDEX_i constant is the position i inside ATTRS_n.
 */
public final class ResourceIds {
  /**
   * Each INDEX constant is a compile-time constant, so its value is copied into any class that
   * uses it. Changing a value here has no effect on those classes until they are recompiled.
   * Declaration order carries no meaning, since the constants of different arrays are interleaved.
   * In every case the value equals the number after INDEX, and it is below the length of the array
   * it names.
   */
  public static final int ATTRS_25_INDEX_11 = 11;
  public static final int ATTRS_27_INDEX_14 = 14;
  public static final int ATTRS_73_INDEX_3 = 3;
  public static final int ATTRS_85_INDEX_0 = 0;
  /**
   * ATTRS_87 has 62 entries, so its positions run from 0 to 61. Position 36 holds 2130968946.
   */
  public static final int ATTRS_87_INDEX_36 = 36;
  public static final int ATTRS_25_INDEX_12 = 12;
  public static final int ATTRS_27_INDEX_15 = 15;
  /**
   * ATTRS_51 has constants for positions 0 to 16 and for 19 and 20, but none for 17 or 18. Those
   * two slots still hold entries, 2130969202 and 2130969205, and they push the later entries back.
   * Position 19 is therefore 2130969254, not the seventeenth id after position 0.
   */
  public static final int ATTRS_51_INDEX_0 = 0;
  public static final int ATTRS_57_INDEX_0 = 0;
  public static final int ATTRS_73_INDEX_4 = 4;
  public static final int ATTRS_85_INDEX_1 = 1;
  public static final int ATTRS_87_INDEX_37 = 37;
  public static final int ATTRS_25_INDEX_13 = 13;
  public static final int ATTRS_27_INDEX_16 = 16;
  public static final int ATTRS_51_INDEX_1 = 1;
  public static final int ATTRS_57_INDEX_1 = 1;
  /**
   * Positions in ATTRS_73 are not offsets from its first value. The array runs 2130968795 through
   * 2130968799 and then skips 2130968800. Position 5 therefore holds 2130968801, and position 9
   * holds the last entry, 2130968805.
   */
  public static final int ATTRS_73_INDEX_5 = 5;
  public static final int ATTRS_85_INDEX_2 = 2;
  public static final int ATTRS_87_INDEX_38 = 38;
  /**
   * ATTRS_19 has seven entries, and its constants cover all of them, positions 0 through 6.
   * Position 0 holds 2130968635 and position 6 holds 2130969379.
   */
  public static final int ATTRS_19_INDEX_0 = 0;
  public static final int ATTRS_25_INDEX_14 = 14;
  public static final int ATTRS_51_INDEX_2 = 2;
  public static final int ATTRS_73_INDEX_6 = 6;
  public static final int ATTRS_85_INDEX_3 = 3;
  public static final int ATTRS_87_INDEX_39 = 39;
  public static final int ATTRS_19_INDEX_1 = 1;
  public static final int ATTRS_25_INDEX_15 = 15;
  public static final int ATTRS_28_INDEX_0 = 0;
  public static final int ATTRS_51_INDEX_3 = 3;
  public static final int ATTRS_58_INDEX_0 = 0;
  public static final int ATTRS_73_INDEX_7 = 7;
  public static final int ATTRS_85_INDEX_4 = 4;
  public static final int ATTRS_87_INDEX_40 = 40;
  public static final int ATTRS_19_INDEX_2 = 2;
  public static final int ATTRS_25_INDEX_16 = 16;
  public static final int ATTRS_28_INDEX_1 = 1;
  public static final int ATTRS_51_INDEX_4 = 4;
  public static final int ATTRS_58_INDEX_1 = 1;
  public static final int ATTRS_73_INDEX_8 = 8;
  public static final int ATTRS_85_INDEX_5 = 5;
  public static final int ATTRS_87_INDEX_41 = 41;
  public static final int ATTRS_19_INDEX_3 = 3;
  public static final int ATTRS_25_INDEX_17 = 17;
  public static final int ATTRS_51_INDEX_5 = 5;
  public static final int ATTRS_73_INDEX_9 = 9;
  public static final int ATTRS_85_INDEX_6 = 6;
  public static final int ATTRS_87_INDEX_42 = 42;
  public static final int ATTRS_19_INDEX_4 = 4;
  public static final int ATTRS_25_INDEX_18 = 18;
  public static final int ATTRS_51_INDEX_6 = 6;
  public static final int ATTRS_59_INDEX_0 = 0;
  public static final int ATTRS_85_INDEX_7 = 7;
  public static final int ATTRS_87_INDEX_43 = 43;
  public static final int ATTRS_19_INDEX_5 = 5;
  public static final int ATTRS_25_INDEX_19 = 19;
  public static final int ATTRS_51_INDEX_7 = 7;
  public static final int ATTRS_59_INDEX_1 = 1;
  public static final int ATTRS_85_INDEX_8 = 8;
  public static final int ATTRS_87_INDEX_44 = 44;
  public static final int ATTRS_19_INDEX_6 = 6;
  public static final int ATTRS_25_INDEX_20 = 20;
  public static final int ATTRS_51_INDEX_8 = 8;
  public static final int ATTRS_85_INDEX_9 = 9;
  public static final int ATTRS_87_INDEX_45 = 45;
  public static final int ATTRS_25_INDEX_21 = 21;
  public static final int ATTRS_51_INDEX_9 = 9;
  public static final int ATTRS_60_INDEX_0 = 0;
  public static final int ATTRS_85_INDEX_10 = 10;
  public static final int ATTRS_87_INDEX_46 = 46;
  public static final int ATTRS_25_INDEX_22 = 22;
  public static final int ATTRS_51_INDEX_10 = 10;
  public static final int ATTRS_60_INDEX_1 = 1;
  public static final int ATTRS_77_INDEX_0 = 0;
  /**
   * ATTRS_85 has 16 entries, but its constants skip positions 11 and 13. Position 12 holds
   * 2130968925 and position 14 holds 2130969297. The entries at 11 and 13 are still present, so
   * removing either one would shift both of these constants onto the wrong ids.
   */
  public static final int ATTRS_85_INDEX_12 = 12;
  public static final int ATTRS_87_INDEX_47 = 47;
  public static final int ATTRS_21_INDEX_0 = 0;
  public static final int ATTRS_25_INDEX_23 = 23;
  public static final int ATTRS_51_INDEX_11 = 11;
  public static final int ATTRS_60_INDEX_2 = 2;
  public static final int ATTRS_77_INDEX_1 = 1;
  public static final int ATTRS_85_INDEX_14 = 14;
  public static final int ATTRS_87_INDEX_48 = 48;
  public static final int ATTRS_21_INDEX_1 = 1;
  public static final int ATTRS_25_INDEX_24 = 24;
  public static final int ATTRS_35_INDEX_0 = 0;
  public static final int ATTRS_51_INDEX_12 = 12;
  public static final int ATTRS_77_INDEX_2 = 2;
  public static final int ATTRS_87_INDEX_49 = 49;
  public static final int ATTRS_21_INDEX_2 = 2;
  public static final int ATTRS_25_INDEX_25 = 25;
  public static final int ATTRS_35_INDEX_1 = 1;
  public static final int ATTRS_51_INDEX_13 = 13;
  public static final int ATTRS_77_INDEX_3 = 3;
  /**
   * ATTRS_86 holds a single id, 2130969323, so 0 is its only valid position.
   */
  public static final int ATTRS_86_INDEX_0 = 0;
  public static final int ATTRS_87_INDEX_50 = 50;
  public static final int ATTRS_21_INDEX_3 = 3;
  public static final int ATTRS_25_INDEX_26 = 26;
  public static final int ATTRS_51_INDEX_14 = 14;
  public static final int ATTRS_77_INDEX_4 = 4;
  public static final int ATTRS_87_INDEX_51 = 51;
  public static final int ATTRS_21_INDEX_4 = 4;
  public static final int ATTRS_25_INDEX_27 = 27;
  public static final int ATTRS_36_INDEX_0 = 0;
  public static final int ATTRS_51_INDEX_15 = 15;
  public static final int ATTRS_77_INDEX_5 = 5;
  /**
   * ATTRS_87 constants run from 0 to 61 except 52 and 53. Those two slots hold 2130969202 and
   * 2130969205, and the constants after them still count them.
   */
  public static final int ATTRS_87_INDEX_0 = 0;
  /**
   * Tracing ATTRS_87 gives this: positions 52 and 53 hold 2130969202 and 2130969205, so position
   * 54 holds 2130969240. The last position, 61, holds 2130969264.
   */
  public static final int ATTRS_87_INDEX_54 = 54;
  public static final int ATTRS_21_INDEX_5 = 5;
  public static final int ATTRS_25_INDEX_28 = 28;
  public static final int ATTRS_36_INDEX_1 = 1;
  public static final int ATTRS_51_INDEX_16 = 16;
  /**
   * The same position in two arrays does not mean the same id, and the same id can sit at
   * different positions. Position 3 happens to hold 2130968877 in both ATTRS_64 and ATTRS_11. That
   * same id is at position 4 in ATTRS_36 and position 9 in ATTRS_51. A constant must only be used
   * with the array whose number it carries.
   */
  public static final int ATTRS_64_INDEX_0 = 0;
  public static final int ATTRS_77_INDEX_6 = 6;
  public static final int ATTRS_87_INDEX_1 = 1;
  public static final int ATTRS_87_INDEX_55 = 55;
  public static final int ATTRS_21_INDEX_6 = 6;
  public static final int ATTRS_25_INDEX_29 = 29;
  public static final int ATTRS_36_INDEX_2 = 2;
  /**
   * Position 19 of ATTRS_51 holds 2130969254. That id also sits at position 8 of ATTRS_55, which
   * ATTRS_55_INDEX_8 names.
   */
  public static final int ATTRS_51_INDEX_19 = 19;
  public static final int ATTRS_64_INDEX_1 = 1;
  public static final int ATTRS_77_INDEX_7 = 7;
  public static final int ATTRS_87_INDEX_2 = 2;
  public static final int ATTRS_87_INDEX_56 = 56;
  public static final int ATTRS_21_INDEX_7 = 7;
  public static final int ATTRS_25_INDEX_30 = 30;
  public static final int ATTRS_36_INDEX_3 = 3;
  public static final int ATTRS_51_INDEX_20 = 20;
  public static final int ATTRS_64_INDEX_2 = 2;
  public static final int ATTRS_87_INDEX_3 = 3;
  public static final int ATTRS_87_INDEX_57 = 57;
  public static final int ATTRS_21_INDEX_8 = 8;
  public static final int ATTRS_25_INDEX_31 = 31;
  public static final int ATTRS_36_INDEX_4 = 4;
  public static final int ATTRS_64_INDEX_3 = 3;
  public static final int ATTRS_87_INDEX_4 = 4;
  public static final int ATTRS_87_INDEX_58 = 58;
  public static final int ATTRS_21_INDEX_9 = 9;
  public static final int ATTRS_25_INDEX_32 = 32;
  public static final int ATTRS_36_INDEX_5 = 5;
  public static final int ATTRS_64_INDEX_4 = 4;
  public static final int ATTRS_87_INDEX_5 = 5;
  public static final int ATTRS_87_INDEX_59 = 59;
  public static final int ATTRS_21_INDEX_10 = 10;
  public static final int ATTRS_25_INDEX_33 = 33;
  public static final int ATTRS_36_INDEX_6 = 6;
  /**
   * ATTRS_53 constants start at 1; no constant names its first entry, 16843277. Position 8 is the
   * array's last slot and holds 2130969394.
   */
  public static final int ATTRS_53_INDEX_1 = 1;
  public static final int ATTRS_64_INDEX_5 = 5;
  public static final int ATTRS_87_INDEX_6 = 6;
  public static final int ATTRS_87_INDEX_60 = 60;
  /**
   * Position 11 of ATTRS_21 is its last slot and holds 2130969094. The same id is the last entry
   * of ATTRS_64, at position 20.
   */
  public static final int ATTRS_21_INDEX_11 = 11;
  public static final int ATTRS_25_INDEX_34 = 34;
  public static final int ATTRS_36_INDEX_7 = 7;
  public static final int ATTRS_53_INDEX_2 = 2;
  public static final int ATTRS_64_INDEX_6 = 6;
  public static final int ATTRS_87_INDEX_7 = 7;
  public static final int ATTRS_87_INDEX_61 = 61;
  public static final int ATTRS_25_INDEX_35 = 35;
  public static final int ATTRS_36_INDEX_8 = 8;
  public static final int ATTRS_53_INDEX_3 = 3;
  public static final int ATTRS_64_INDEX_7 = 7;
  public static final int ATTRS_87_INDEX_8 = 8;
  /**
   * ATTRS_22 has 13 entries, and its constants cover positions 0 through 11. Position 0 holds
   * 16842804's neighbour range value 16843840, and position 12, the last, has no constant.
   */
  public static final int ATTRS_22_INDEX_0 = 0;
  /**
   * Position 36 of ATTRS_25 holds 2130969202. ATTRS_25 has no constant for position 37, which
   * holds 2130969205. That is why the next constant, ATTRS_25_INDEX_38, points at 2130969212.
   */
  public static final int ATTRS_25_INDEX_36 = 36;
  public static final int ATTRS_36_INDEX_9 = 9;
  public static final int ATTRS_53_INDEX_4 = 4;
  public static final int ATTRS_64_INDEX_8 = 8;
  public static final int ATTRS_87_INDEX_9 = 9;
  public static final int ATTRS_88_INDEX_0 = 0;
  public static final int ATTRS_22_INDEX_1 = 1;
  public static final int ATTRS_25_INDEX_38 = 38;
  public static final int ATTRS_36_INDEX_10 = 10;
  public static final int ATTRS_53_INDEX_5 = 5;
  public static final int ATTRS_64_INDEX_9 = 9;
  /**
   * ATTRS_84 has 25 entries, running from 2130969271 upward, but it skips 2130969293. Positions 0
   * through 21 follow the values one by one. Position 22 then holds 2130969294, not 2130969293,
   * and position 24 holds 2130969296.
   */
  public static final int ATTRS_84_INDEX_0 = 0;
  public static final int ATTRS_87_INDEX_10 = 10;
  public static final int ATTRS_88_INDEX_1 = 1;
  public static final int ATTRS_22_INDEX_2 = 2;
  public static final int ATTRS_25_INDEX_39 = 39;
  public static final int ATTRS_36_INDEX_11 = 11;
  public static final int ATTRS_53_INDEX_6 = 6;
  public static final int ATTRS_64_INDEX_10 = 10;
  public static final int ATTRS_84_INDEX_1 = 1;
  public static final int ATTRS_87_INDEX_11 = 11;
  public static final int ATTRS_88_INDEX_2 = 2;
  public static final int ATTRS_22_INDEX_3 = 3;
  public static final int ATTRS_25_INDEX_40 = 40;
  public static final int ATTRS_36_INDEX_12 = 12;
  public static final int ATTRS_53_INDEX_7 = 7;
  public static final int ATTRS_64_INDEX_11 = 11;
  public static final int ATTRS_84_INDEX_2 = 2;
  public static final int ATTRS_87_INDEX_12 = 12;
  public static final int ATTRS_22_INDEX_4 = 4;
  /**
   * ATTRS_36 constants skip positions 13 and 14, which hold 2130969202 and 2130969205. Position 15
   * therefore holds 2130969212, and position 16 holds the last entry, 2130969374.
   */
  public static final int ATTRS_36_INDEX_15 = 15;
  public static final int ATTRS_53_INDEX_8 = 8;
  public static final int ATTRS_64_INDEX_12 = 12;
  public static final int ATTRS_84_INDEX_3 = 3;
  public static final int ATTRS_87_INDEX_13 = 13;
  public static final int ATTRS_22_INDEX_5 = 5;
  /**
   * ATTRS_26 has seven entries, and its constants cover positions 0 through 6. Position 6 holds
   * 2130969228, which is also the last entry of ATTRS_52.
   */
  public static final int ATTRS_26_INDEX_0 = 0;
  public static final int ATTRS_36_INDEX_16 = 16;
  public static final int ATTRS_64_INDEX_13 = 13;
  public static final int ATTRS_84_INDEX_4 = 4;
  public static final int ATTRS_87_INDEX_14 = 14;
  public static final int ATTRS_22_INDEX_6 = 6;
  public static final int ATTRS_26_INDEX_1 = 1;
  public static final int ATTRS_54_INDEX_0 = 0;
  public static final int ATTRS_64_INDEX_14 = 14;
  public static final int ATTRS_84_INDEX_5 = 5;
  public static final int ATTRS_87_INDEX_15 = 15;
  public static final int ATTRS_22_INDEX_7 = 7;
  public static final int ATTRS_26_INDEX_2 = 2;
  public static final int ATTRS_37_INDEX_0 = 0;
  public static final int ATTRS_54_INDEX_1 = 1;
  public static final int ATTRS_64_INDEX_15 = 15;
  public static final int ATTRS_84_INDEX_6 = 6;
  public static final int ATTRS_87_INDEX_16 = 16;
  public static final int ATTRS_22_INDEX_8 = 8;
  public static final int ATTRS_26_INDEX_3 = 3;
  public static final int ATTRS_54_INDEX_2 = 2;
  public static final int ATTRS_64_INDEX_16 = 16;
  public static final int ATTRS_84_INDEX_7 = 7;
  public static final int ATTRS_87_INDEX_17 = 17;
  public static final int ATTRS_22_INDEX_9 = 9;
  public static final int ATTRS_26_INDEX_4 = 4;
  public static final int ATTRS_38_INDEX_0 = 0;
  public static final int ATTRS_54_INDEX_3 = 3;
  public static final int ATTRS_64_INDEX_17 = 17;
  public static final int ATTRS_84_INDEX_8 = 8;
  public static final int ATTRS_87_INDEX_18 = 18;
  public static final int ATTRS_22_INDEX_10 = 10;
  public static final int ATTRS_26_INDEX_5 = 5;
  public static final int ATTRS_38_INDEX_1 = 1;
  public static final int ATTRS_54_INDEX_4 = 4;
  public static final int ATTRS_64_INDEX_18 = 18;
  public static final int ATTRS_84_INDEX_9 = 9;
  public static final int ATTRS_87_INDEX_19 = 19;
  public static final int ATTRS_22_INDEX_11 = 11;
  public static final int ATTRS_26_INDEX_6 = 6;
  public static final int ATTRS_54_INDEX_5 = 5;
  /**
   * Position 19 of ATTRS_64 holds 2130969000. The same id is at position 9 in both ATTRS_21 and
   * ATTRS_54, so the two arrays share a position here only by chance.
   */
  public static final int ATTRS_64_INDEX_19 = 19;
  public static final int ATTRS_84_INDEX_10 = 10;
  public static final int ATTRS_87_INDEX_20 = 20;
  public static final int ATTRS_11_INDEX_0 = 0;
  public static final int ATTRS_54_INDEX_6 = 6;
  public static final int ATTRS_64_INDEX_20 = 20;
  public static final int ATTRS_84_INDEX_11 = 11;
  public static final int ATTRS_87_INDEX_21 = 21;
  public static final int ATTRS_11_INDEX_1 = 1;
  public static final int ATTRS_27_INDEX_0 = 0;
  public static final int ATTRS_54_INDEX_7 = 7;
  public static final int ATTRS_84_INDEX_12 = 12;
  public static final int ATTRS_87_INDEX_22 = 22;
  public static final int ATTRS_11_INDEX_2 = 2;
  /**
   * ATTRS_24 has 13 entries, but this is its only constant. It selects position 3, which holds
   * 2130968695.
   */
  public static final int ATTRS_24_INDEX_3 = 3;
  public static final int ATTRS_27_INDEX_1 = 1;
  public static final int ATTRS_41_INDEX_0 = 0;
  public static final int ATTRS_54_INDEX_8 = 8;
  public static final int ATTRS_84_INDEX_13 = 13;
  public static final int ATTRS_87_INDEX_23 = 23;
  public static final int ATTRS_11_INDEX_3 = 3;
  public static final int ATTRS_27_INDEX_2 = 2;
  public static final int ATTRS_41_INDEX_1 = 1;
  public static final int ATTRS_54_INDEX_9 = 9;
  public static final int ATTRS_84_INDEX_14 = 14;
  public static final int ATTRS_87_INDEX_24 = 24;
  public static final int ATTRS_11_INDEX_4 = 4;
  public static final int ATTRS_25_INDEX_0 = 0;
  public static final int ATTRS_27_INDEX_3 = 3;
  public static final int ATTRS_41_INDEX_2 = 2;
  public static final int ATTRS_84_INDEX_15 = 15;
  public static final int ATTRS_87_INDEX_25 = 25;
  public static final int ATTRS_11_INDEX_5 = 5;
  public static final int ATTRS_25_INDEX_1 = 1;
  public static final int ATTRS_27_INDEX_4 = 4;
  public static final int ATTRS_55_INDEX_0 = 0;
  public static final int ATTRS_84_INDEX_16 = 16;
  public static final int ATTRS_87_INDEX_26 = 26;
  public static final int ATTRS_11_INDEX_6 = 6;
  public static final int ATTRS_25_INDEX_2 = 2;
  public static final int ATTRS_27_INDEX_5 = 5;
  public static final int ATTRS_55_INDEX_1 = 1;
  public static final int ATTRS_84_INDEX_17 = 17;
  public static final int ATTRS_87_INDEX_27 = 27;
  public static final int ATTRS_11_INDEX_7 = 7;
  public static final int ATTRS_25_INDEX_3 = 3;
  public static final int ATTRS_27_INDEX_6 = 6;
  public static final int ATTRS_55_INDEX_2 = 2;
  public static final int ATTRS_70_INDEX_0 = 0;
  public static final int ATTRS_84_INDEX_18 = 18;
  public static final int ATTRS_87_INDEX_28 = 28;
  public static final int ATTRS_25_INDEX_4 = 4;
  public static final int ATTRS_27_INDEX_7 = 7;
  public static final int ATTRS_55_INDEX_3 = 3;
  public static final int ATTRS_84_INDEX_19 = 19;
  public static final int ATTRS_87_INDEX_29 = 29;
  public static final int ATTRS_25_INDEX_5 = 5;
  public static final int ATTRS_27_INDEX_8 = 8;
  public static final int ATTRS_55_INDEX_4 = 4;
  public static final int ATTRS_71_INDEX_0 = 0;
  public static final int ATTRS_84_INDEX_20 = 20;
  public static final int ATTRS_87_INDEX_30 = 30;
  public static final int ATTRS_13_INDEX_0 = 0;
  public static final int ATTRS_25_INDEX_6 = 6;
  public static final int ATTRS_27_INDEX_9 = 9;
  /**
   * ATTRS_55 constants jump from 4 to 8. Position 8 holds 2130969254 and position 9 holds
   * 2130969255. Positions 5 through 7 still hold entries and still count toward those positions.
   */
  public static final int ATTRS_55_INDEX_8 = 8;
  public static final int ATTRS_84_INDEX_21 = 21;
  public static final int ATTRS_87_INDEX_31 = 31;
  public static final int ATTRS_13_INDEX_1 = 1;
  public static final int ATTRS_25_INDEX_7 = 7;
  public static final int ATTRS_27_INDEX_10 = 10;
  public static final int ATTRS_55_INDEX_9 = 9;
  public static final int ATTRS_84_INDEX_22 = 22;
  public static final int ATTRS_87_INDEX_32 = 32;
  public static final int ATTRS_25_INDEX_8 = 8;
  public static final int ATTRS_27_INDEX_11 = 11;
  public static final int ATTRS_73_INDEX_0 = 0;
  public static final int ATTRS_84_INDEX_23 = 23;
  public static final int ATTRS_87_INDEX_33 = 33;
  public static final int ATTRS_25_INDEX_9 = 9;
  public static final int ATTRS_27_INDEX_12 = 12;
  public static final int ATTRS_56_INDEX_0 = 0;
  public static final int ATTRS_73_INDEX_1 = 1;
  public static final int ATTRS_84_INDEX_24 = 24;
  public static final int ATTRS_87_INDEX_34 = 34;
  public static final int ATTRS_25_INDEX_10 = 10;
  public static final int ATTRS_27_INDEX_13 = 13;
  public static final int ATTRS_50_INDEX_0 = 0;
  public static final int ATTRS_56_INDEX_1 = 1;
  public static final int ATTRS_73_INDEX_2 = 2;
  public static final int ATTRS_87_INDEX_35 = 35;
  /**
   * In every array in this class, the ids appear in strictly ascending order, so no array repeats
   * a value. Because of that order, a lookup by value with Arrays.binarySearch works on any of
   * them. Keeping the order also keeps every INDEX constant pointing at its intended entry.
   * ATTRS_1 has 29 entries and no INDEX constants.
   */
  public static final int[] ATTRS_1 = new int[] {
    2130968634,
    2130968641,
    2130968642,
    2130968780,
    2130968781,
    2130968782,
    2130968783,
    2130968784,
    2130968785,
    2130968844,
    2130968854,
    2130968855,
    2130968877,
    2130968942,
    2130968948,
    2130968956,
    2130968957,
    2130968960,
    2130968972,
    2130968985,
    2130969049,
    2130969108,
    2130969164,
    2130969171,
    2130969172,
    2130969258,
    2130969261,
    2130969345,
    2130969355
  };
  /**
   * The final modifier fixes only which array each field refers to. The elements can still be
   * assigned, and any such write would be seen by every reader of the field.
   */
  public static final int[] ATTRS_2 = new int[] {
    16842931
  };
  public static final int[] ATTRS_3 = new int[] {
    16843071
  };
  /**
   * ATTRS_4 has length 0, so no index into it is valid. Any read from it throws
   * ArrayIndexOutOfBoundsException, and a loop over it runs zero times.
   */
  public static final int[] ATTRS_4 = new int[0];
  public static final int[] ATTRS_5 = new int[] {
    2130968634,
    2130968641,
    2130968738,
    2130968942,
    2130969261,
    2130969355
  };
  public static final int[] ATTRS_6 = new int[] {
    2130968896,
    2130968973
  };
  public static final int[] ATTRS_7 = new int[] {
    16842994,
    2130968687,
    2130968688,
    2130969038,
    2130969039,
    2130969105,
    2130969214,
    2130969226
  };
  /**
   * ATTRS_8 has the same six values, in the same order, as ATTRS_79, but the two are separate
   * array objects. An == test between them is false, while Arrays.equals returns true.
   */
  public static final int[] ATTRS_8 = new int[] {
    16843036,
    16843156,
    16843157,
    16843158,
    16843532,
    16843533
  };
  public static final int[] ATTRS_9 = new int[] {
    16842960,
    16843161
  };
  public static final int[] ATTRS_10 = new int[] {
    16843161,
    16843849,
    16843850,
    16843851
  };
  public static final int[] ATTRS_11 = new int[] {
    16842964,
    16843919,
    16844096,
    2130968877,
    2130968897,
    2130969030,
    2130969031,
    2130969252
  };
  public static final int[] ATTRS_12 = new int[] {
    2130969246,
    2130969247,
    2130969249,
    2130969250
  };
  public static final int[] ATTRS_13 = new int[] {
    2130969027,
    2130969028
  };
  public static final int[] ATTRS_14 = new int[] {
    16843033,
    2130969238,
    2130969343,
    2130969344
  };
  public static final int[] ATTRS_15 = new int[] {
    16843074,
    2130969339,
    2130969340,
    2130969341
  };
  public static final int[] ATTRS_16 = new int[] {
    16842804,
    16843117,
    16843118,
    16843119,
    16843120,
    16843666,
    16843667
  };
  public static final int[] ATTRS_17 = new int[] {
    16842804,
    2130968628,
    2130968629,
    2130968630,
    2130968631,
    2130968632,
    2130968862,
    2130968863,
    2130968864,
    2130968865,
    2130968867,
    2130968868,
    2130968869,
    2130968870,
    2130968920,
    2130968925,
    2130968933,
    2130969007,
    2130969032,
    2130969297,
    2130969325
  };
  /**
   * ATTRS_18 is the second-longest array here, with 125 ascending entries. No INDEX constant names
   * any of its positions.
   */
  public static final int[] ATTRS_18 = new int[] {
    16842839,
    16842926,
    2130968576,
    2130968577,
    2130968578,
    2130968579,
    2130968580,
    2130968581,
    2130968582,
    2130968583,
    2130968584,
    2130968585,
    2130968586,
    2130968587,
    2130968588,
    2130968590,
    2130968591,
    2130968592,
    2130968593,
    2130968594,
    2130968595,
    2130968596,
    2130968597,
    2130968598,
    2130968599,
    2130968600,
    2130968601,
    2130968602,
    2130968603,
    2130968604,
    2130968605,
    2130968606,
    2130968610,
    2130968613,
    2130968614,
    2130968615,
    2130968616,
    2130968627,
    2130968663,
    2130968680,
    2130968681,
    2130968682,
    2130968683,
    2130968684,
    2130968690,
    2130968691,
    2130968702,
    2130968709,
    2130968744,
    2130968745,
    2130968746,
    2130968747,
    2130968748,
    2130968749,
    2130968750,
    2130968757,
    2130968758,
    2130968765,
    2130968792,
    2130968851,
    2130968852,
    2130968853,
    2130968859,
    2130968861,
    2130968872,
    2130968873,
    2130968874,
    2130968875,
    2130968876,
    2130968956,
    2130968971,
    2130969034,
    2130969035,
    2130969036,
    2130969037,
    2130969040,
    2130969041,
    2130969042,
    2130969043,
    2130969044,
    2130969045,
    2130969046,
    2130969047,
    2130969048,
    2130969148,
    2130969149,
    2130969150,
    2130969163,
    2130969165,
    2130969175,
    2130969177,
    2130969178,
    2130969179,
    2130969197,
    2130969198,
    2130969199,
    2130969200,
    2130969235,
    2130969236,
    2130969269,
    2130969308,
    2130969310,
    2130969311,
    2130969312,
    2130969314,
    2130969315,
    2130969316,
    2130969317,
    2130969320,
    2130969321,
    2130969357,
    2130969358,
    2130969359,
    2130969360,
    2130969380,
    2130969382,
    2130969383,
    2130969384,
    2130969385,
    2130969386,
    2130969387,
    2130969388,
    2130969389,
    2130969390,
    2130969391
  };
  public static final int[] ATTRS_19 = new int[] {
    2130968635,
    2130968645,
    2130968647,
    2130968958,
    2130969089,
    2130969138,
    2130969379
  };
  public static final int[] ATTRS_20 = new int[] {
    2130968643,
    2130968877,
    2130968907,
    2130968908,
    2130968909,
    2130968910,
    2130968911,
    2130968949,
    2130969142,
    2130969144,
    2130969145
  };
  public static final int[] ATTRS_21 = new int[] {
    2130968643,
    2130968877,
    2130968977,
    2130968980,
    2130968982,
    2130968983,
    2130968986,
    2130968998,
    2130968999,
    2130969000,
    2130969006,
    2130969094
  };
  public static final int[] ATTRS_22 = new int[] {
    16843840,
    2130968643,
    2130968653,
    2130968654,
    2130968655,
    2130968656,
    2130968657,
    2130968659,
    2130968660,
    2130968661,
    2130968937,
    2130969202,
    2130969205
  };
  public static final int[] ATTRS_23 = new int[] {
    2130968619
  };
  public static final int[] ATTRS_24 = new int[] {
    16843071,
    16843072,
    2130968694,
    2130968695,
    2130968696,
    2130968698,
    2130968699,
    2130968700,
    2130968786,
    2130968787,
    2130968788,
    2130968789,
    2130968790
  };
  /**
   * ATTRS_25 has 41 entries, at positions 0 through 40. Its constants cover every position except
   * 37.
   */
  public static final int[] ATTRS_25 = new int[] {
    16842804,
    16842904,
    16842923,
    16843039,
    16843087,
    16843237,
    2130968705,
    2130968706,
    2130968707,
    2130968708,
    2130968710,
    2130968711,
    2130968712,
    2130968714,
    2130968715,
    2130968716,
    2130968717,
    2130968718,
    2130968719,
    2130968720,
    2130968725,
    2130968726,
    2130968727,
    2130968729,
    2130968731,
    2130968732,
    2130968733,
    2130968734,
    2130968735,
    2130968736,
    2130968737,
    2130968888,
    2130968947,
    2130968961,
    2130968965,
    2130969185,
    2130969202,
    2130969205,
    2130969212,
    2130969322,
    2130969326
  };
  public static final int[] ATTRS_26 = new int[] {
    2130968704,
    2130968721,
    2130968722,
    2130968723,
    2130969201,
    2130969227,
    2130969228
  };
  public static final int[] ATTRS_27 = new int[] {
    2130968741,
    2130968742,
    2130968791,
    2130968898,
    2130968899,
    2130968900,
    2130968901,
    2130968902,
    2130968903,
    2130968904,
    2130969092,
    2130969187,
    2130969189,
    2130969253,
    2130969345,
    2130969346,
    2130969356
  };
  public static final int[] ATTRS_28 = new int[] {
    2130969014,
    2130969015
  };
  public static final int[] ATTRS_29 = new int[] {
    16843173,
    16843551,
    2130968620
  };
  public static final int[] ATTRS_30 = new int[] {
    16843015,
    2130968685,
    2130968692,
    2130968693
  };
  public static final int[] ATTRS_31 = new int[] {
    2130969003,
    2130969251
  };
  public static final int[] ATTRS_32 = new int[] {
    16842931,
    2130969011,
    2130969012,
    2130969013,
    2130969016,
    2130969020,
    2130969021
  };
  public static final int[] ATTRS_33 = new int[] {
    2130968625,
    2130968626,
    2130968648,
    2130968743,
    2130968866,
    2130968936,
    2130969234,
    2130969329
  };
  public static final int[] ATTRS_34 = new int[] {
    2130968877,
    2130968905,
    2130968947,
    2130969212,
    2130969224
  };
  public static final int[] ATTRS_35 = new int[] {
    2130968651,
    2130968652
  };
  /**
   * ATTRS_36 has 17 entries, so 16 is its highest valid position.
   */
  public static final int[] ATTRS_36 = new int[] {
    16842766,
    2130968643,
    2130968644,
    2130968662,
    2130968877,
    2130968888,
    2130968912,
    2130968913,
    2130968947,
    2130968959,
    2130969090,
    2130969170,
    2130969185,
    2130969202,
    2130969205,
    2130969212,
    2130969374
  };
  public static final int[] ATTRS_37 = new int[] {
    2130968651
  };
  public static final int[] ATTRS_38 = new int[] {
    2130968994,
    2130969033
  };
  public static final int[] ATTRS_39 = new int[] {
    2130968926,
    2130968927,
    2130968928,
    2130968929,
    2130968930,
    2130968931
  };
  public static final int[] ATTRS_40 = new int[] {
    16844082,
    16844083,
    16844095,
    16844143,
    16844144,
    2130968924,
    2130968932,
    2130968933,
    2130968934,
    2130969372
  };
  public static final int[] ATTRS_41 = new int[] {
    16843017,
    16843264,
    2130968935
  };
  public static final int[] ATTRS_42 = new int[] {
    16843165,
    16843166,
    16843169,
    16843170,
    16843171,
    16843172,
    16843265,
    16843275,
    16844048,
    16844049,
    16844050,
    16844051
  };
  public static final int[] ATTRS_43 = new int[] {
    16843173,
    16844052
  };
  /**
   * ATTRS_44 holds the same three ids as the last three entries of ATTRS_20, 2130969142,
   * 2130969144 and 2130969145. They are at positions 0 to 2 here but 8 to 10 there.
   */
  public static final int[] ATTRS_44 = new int[] {
    2130969142,
    2130969144,
    2130969145
  };
  public static final int[] ATTRS_45 = new int[] {
    16842927,
    16842948,
    16843046,
    16843047,
    16843048,
    2130968855,
    2130968860,
    2130969093,
    2130969211
  };
  public static final int[] ATTRS_46 = new int[] {
    16842931,
    16842996,
    16842997,
    16843137
  };
  public static final int[] ATTRS_47 = new int[] {
    16843436,
    16843437
  };
  public static final int[] ATTRS_48 = new int[] {
    2130968636,
    2130968637,
    2130968638,
    2130968639
  };
  public static final int[] ATTRS_49 = new int[] {
    2130969067,
    2130969068,
    2130969069,
    2130969070,
    2130969071
  };
  public static final int[] ATTRS_50 = new int[] {
    16843296
  };
  public static final int[] ATTRS_51 = new int[] {
    16842964,
    16843191,
    16843192,
    16843193,
    16843194,
    16843237,
    2130968643,
    2130968644,
    2130968800,
    2130968877,
    2130968960,
    2130968962,
    2130968963,
    2130968964,
    2130968966,
    2130968967,
    2130969185,
    2130969202,
    2130969205,
    2130969254,
    2130969255
  };
  public static final int[] ATTRS_52 = new int[] {
    2130968703,
    2130969201,
    2130969228
  };
  /**
   * ATTRS_53 has nine entries, so positions 0 through 8 are valid. The constants cover 1 through
   * 8.
   */
  public static final int[] ATTRS_53 = new int[] {
    16843277,
    2130968845,
    2130968846,
    2130968847,
    2130968848,
    2130969176,
    2130969392,
    2130969393,
    2130969394
  };
  public static final int[] ATTRS_54 = new int[] {
    16843191,
    16843192,
    16843193,
    16843194,
    2130968978,
    2130968987,
    2130968988,
    2130968995,
    2130968996,
    2130969000
  };
  public static final int[] ATTRS_55 = new int[] {
    16843237,
    2130968697,
    2130968705,
    2130968707,
    2130969185,
    2130969202,
    2130969205,
    2130969248,
    2130969254,
    2130969255
  };
  /**
   * ATTRS_56 and ATTRS_57 both hold 2130968692 followed by 2130969375, yet each has its own pair
   * of INDEX constants. Those constants have equal values, but each one belongs to its own array.
   */
  public static final int[] ATTRS_56 = new int[] {
    2130968692,
    2130969375
  };
  public static final int[] ATTRS_57 = new int[] {
    2130968692,
    2130969375
  };
  public static final int[] ATTRS_58 = new int[] {
    2130969202,
    2130969205
  };
  /**
   * ATTRS_60 is ATTRS_59 with 16842804 placed in front. As a result, 16844159 is at
   * ATTRS_59_INDEX_0 but at ATTRS_60_INDEX_1. Using one array's constant with the other would read
   * the wrong id.
   */
  public static final int[] ATTRS_59 = new int[] {
    16844159,
    2130969032
  };
  public static final int[] ATTRS_60 = new int[] {
    16842804,
    16844159,
    2130969032
  };
  public static final int[] ATTRS_61 = new int[] {
    16842766,
    16842960,
    16843156,
    16843230,
    16843231,
    16843232
  };
  public static final int[] ATTRS_62 = new int[] {
    16842754,
    16842766,
    16842960,
    16843014,
    16843156,
    16843230,
    16843231,
    16843233,
    16843234,
    16843235,
    16843236,
    16843237,
    16843375,
    2130968589,
    2130968607,
    2130968609,
    2130968621,
    2130968779,
    2130968966,
    2130968967,
    2130969139,
    2130969207,
    2130969362
  };
  public static final int[] ATTRS_63 = new int[] {
    16842926,
    16843052,
    16843053,
    16843054,
    16843055,
    16843056,
    16843057,
    2130969169,
    2130969256
  };
  /**
   * ATTRS_64 has 21 entries, and its constants cover every position from 0 to 20.
   */
  public static final int[] ATTRS_64 = new int[] {
    16842964,
    16842973,
    16843039,
    2130968877,
    2130968941,
    2130968977,
    2130968979,
    2130968981,
    2130968982,
    2130968983,
    2130968984,
    2130968987,
    2130968988,
    2130968989,
    2130968990,
    2130968991,
    2130968992,
    2130968993,
    2130968997,
    2130969000,
    2130969094
  };
  public static final int[] ATTRS_65 = new int[] {
    16843126,
    16843465,
    2130969140
  };
  public static final int[] ATTRS_66 = new int[] {
    2130969245
  };
  public static final int[] ATTRS_67 = new int[] {
    2130969378
  };
  public static final int[] ATTRS_68 = new int[] {
    2130969141,
    2130969147
  };
  public static final int[] ATTRS_69 = new int[] {
    16842948,
    16842987,
    16842993,
    2130968914,
    2130968915,
    2130968916,
    2130968917,
    2130968918,
    2130969009,
    2130969183,
    2130969233,
    2130969239
  };
  public static final int[] ATTRS_70 = new int[] {
    2130968974
  };
  public static final int[] ATTRS_71 = new int[] {
    2130968658
  };
  public static final int[] ATTRS_72 = new int[] {
    16842970,
    16843039,
    16843296,
    16843364,
    2130968731,
    2130968778,
    2130968849,
    2130968938,
    2130968968,
    2130969008,
    2130969173,
    2130969174,
    2130969195,
    2130969196,
    2130969257,
    2130969265,
    2130969381
  };
  /**
   * ATTRS_73 has ten entries, and its constants cover every position from 0 to 9.
   */
  public static final int[] ATTRS_73 = new int[] {
    2130968795,
    2130968796,
    2130968797,
    2130968798,
    2130968799,
    2130968801,
    2130968802,
    2130968803,
    2130968804,
    2130968805
  };
  public static final int[] ATTRS_74 = new int[] {
    2130969202,
    2130969205,
    2130969254,
    2130969255
  };
  public static final int[] ATTRS_75 = new int[] {
    16842788,
    16843078,
    16843486,
    16843487,
    2130968939,
    2130968940,
    2130969004,
    2130969005,
    2130969330,
    2130969331,
    2130969332,
    2130969336,
    2130969337,
    2130969338,
    2130969365,
    2130969366,
    2130969367,
    2130969368
  };
  public static final int[] ATTRS_76 = new int[] {
    2130969230,
    2130969231,
    2130969232
  };
  public static final int[] ATTRS_77 = new int[] {
    16843039,
    2130968608,
    2130968622,
    2130968640,
    2130968643,
    2130968644,
    2130968877,
    2130969087
  };
  public static final int[] ATTRS_78 = new int[] {
    16842930,
    16843126,
    16843131,
    16843362,
    2130969164
  };
  public static final int[] ATTRS_79 = new int[] {
    16843036,
    16843156,
    16843157,
    16843158,
    16843532,
    16843533
  };
  public static final int[] ATTRS_80 = new int[] {
    16843161
  };
  public static final int[] ATTRS_81 = new int[] {
    16843044,
    16843045,
    16843074,
    2130969213,
    2130969237,
    2130969267,
    2130969268,
    2130969270,
    2130969333,
    2130969334,
    2130969335,
    2130969364,
    2130969369,
    2130969370
  };
  public static final int[] ATTRS_82 = new int[] {
    2130969375
  };
  public static final int[] ATTRS_83 = new int[] {
    16842754,
    16842994,
    16843087
  };
  /**
   * No INDEX constant goes past 24 for ATTRS_84, which matches its 25 entries.
   */
  public static final int[] ATTRS_84 = new int[] {
    2130969271,
    2130969272,
    2130969273,
    2130969274,
    2130969275,
    2130969276,
    2130969277,
    2130969278,
    2130969279,
    2130969280,
    2130969281,
    2130969282,
    2130969283,
    2130969284,
    2130969285,
    2130969286,
    2130969287,
    2130969288,
    2130969289,
    2130969290,
    2130969291,
    2130969292,
    2130969294,
    2130969295,
    2130969296
  };
  /**
   * ATTRS_85 has 16 entries; the unnamed positions 11 and 13 hold 16844165 and 2130968933.
   */
  public static final int[] ATTRS_85 = new int[] {
    16842901,
    16842902,
    16842903,
    16842904,
    16842906,
    16842907,
    16843105,
    16843106,
    16843107,
    16843108,
    16843692,
    16844165,
    2130968925,
    2130968933,
    2130969297,
    2130969325
  };
  public static final int[] ATTRS_86 = new int[] {
    2130969323
  };
  /**
   * ATTRS_87 is the longest array with an INDEX constant, at 62 entries. Its ids run in unbroken
   * ascending runs, such as 2130968668 through 2130968678 at positions 3 to 13.
   */
  public static final int[] ATTRS_87 = new int[] {
    16842766,
    16842906,
    16843088,
    2130968668,
    2130968669,
    2130968670,
    2130968671,
    2130968672,
    2130968673,
    2130968674,
    2130968675,
    2130968676,
    2130968677,
    2130968678,
    2130968806,
    2130968807,
    2130968808,
    2130968809,
    2130968810,
    2130968811,
    2130968880,
    2130968881,
    2130968882,
    2130968883,
    2130968884,
    2130968885,
    2130968889,
    2130968890,
    2130968891,
    2130968892,
    2130968893,
    2130968894,
    2130968895,
    2130968943,
    2130968944,
    2130968945,
    2130968946,
    2130968952,
    2130968953,
    2130968954,
    2130968955,
    2130969151,
    2130969152,
    2130969153,
    2130969154,
    2130969155,
    2130969156,
    2130969157,
    2130969158,
    2130969166,
    2130969167,
    2130969168,
    2130969202,
    2130969205,
    2130969240,
    2130969241,
    2130969242,
    2130969243,
    2130969244,
    2130969262,
    2130969263,
    2130969264
  };
  /**
   * ATTRS_88 has three entries, and its constants cover all of them. Position 2 holds 2130968887.
   */
  public static final int[] ATTRS_88 = new int[] {
    16842804,
    2130968886,
    2130968887
  };
  public static final int[] ATTRS_89 = new int[] {
    16842927,
    16843072,
    2130968686,
    2130968739,
    2130968740,
    2130968780,
    2130968781,
    2130968782,
    2130968783,
    2130968784,
    2130968785,
    2130969049,
    2130969050,
    2130969088,
    2130969094,
    2130969106,
    2130969107,
    2130969164,
    2130969258,
    2130969259,
    2130969260,
    2130969345,
    2130969347,
    2130969348,
    2130969349,
    2130969350,
    2130969351,
    2130969352,
    2130969353,
    2130969354
  };
  public static final int[] ATTRS_90 = new int[] {
    16842804,
    16842965,
    16842998,
    16843071,
    16843072,
    16843087,
    2130968643
  };
  public static final int[] ATTRS_91 = new int[] {
    16842752,
    16842970,
    2130969143,
    2130969146,
    2130969327
  };
  public static final int[] ATTRS_92 = new int[] {
    16842964,
    2130968643,
    2130968644
  };
  public static final int[] ATTRS_93 = new int[] {
    16842948
  };
  /**
   * No INDEX constant in this class names a position in ATTRS_89 through ATTRS_94. Any fixed
   * position used to read them is therefore not recorded here. ATTRS_94 has three entries.
   */
  public static final int[] ATTRS_94 = new int[] {
    16842960,
    16842994,
    16842995
  };
}
