package com.dalsalix.util;

/**
 * Folds one value into a running hash; callers start from a seed such as 23.
 */
public class HashLib {
    public static int hash(int seed, int value) {
        return seed * 37 + value;
    }

    public static int hash(int seed, long value) {
        return hash(seed, (int)(value ^ (value >>> 32)));
    }

    public static int hash(int seed, double value) {
        return hash(seed, Double.doubleToLongBits(value));
    }

    /**
     * A null string folds in as 0.
     */
    public static int hash(int seed, String value) {
        return hash(seed, value == null ? 0 : value.hashCode());
    }
}
