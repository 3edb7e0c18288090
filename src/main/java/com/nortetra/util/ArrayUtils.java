/*
 * Static array helper; MainActivity uses it to check that every permission grant result is zero,
 * meaning granted.
 */
package com.nortetra.util;

public abstract class ArrayUtils {

    /**
     * Determines if the array is not empty and all its elements are set to zero.
     *
     * @param a int[] array
     * @return boolean
     */

    public static boolean isAllZero(int[] a) {
        if (a.length >= 1) {
            for (int i : a)
                if (i != 0) {
                    return false;
                }
            return true;
        }
        // Empty input, such as the results of a cancelled permission request, returns false.
        return false;
    }
}
