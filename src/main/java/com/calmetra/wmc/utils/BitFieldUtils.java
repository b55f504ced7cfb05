package com.calmetra.wmc.utils;

/**
 * Helpers for flags kept as bits of one number.
 */
public final class BitFieldUtils {

    private BitFieldUtils() {
    }

    /** Whether flag is not 0 and every bit of it is set in field. */
    public static boolean isEnabled(long field, long flag) {
        return flag != 0 && (field & flag) == flag;
    }

    public static boolean isEnabled(int field, int flag) {
        return flag != 0 && (field & flag) == flag;
    }

    public static long enable(long field, long flag) {
        return field | flag;
    }

    public static int enable(int field, int flag) {
        return field | flag;
    }

    public static long disable(long field, long flag) {
        return field & ~flag;
    }

    public static int disable(int field, int flag) {
        return field & ~flag;
    }

    /** The bits that differ between the two fields. */
    public static long diff(long field, long other) {
        return field ^ other;
    }

    public static int diff(int field, int other) {
        return field ^ other;
    }

    /** One field with all the flags set. */
    public static int makeBitField(int... flags) {
        int field = 0;
        if (flags != null) {
            for (int flag : flags) {
                field |= flag;
            }
        }
        return field;
    }
}
