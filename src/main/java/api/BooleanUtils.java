/*
 * Returns the given boolean unchanged, after boxing and unboxing it.
 */
package api;

public final class BooleanUtils {
    public static boolean unboxBoolean(boolean value) {
        return Boolean.valueOf(Boolean.valueOf(value).booleanValue());
    }
}
