/*
 * Range helpers.
 */
package unnamed;

public final class RangeUtils {
    /**
     * clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0; if min exceeds max, min wins.
     */
    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
