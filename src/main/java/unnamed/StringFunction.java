/*
 * Maps a String by kind: 0 splits it on commas into a stream, any other kind trims it.
 */
package unnamed;

import java.util.Arrays;
import java.util.function.Function;

public final class StringFunction implements Function {
    public final int kind;

    public StringFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                // String.split drops trailing empty parts, so "a,b," streams "a" and "b".
                return Arrays.stream(((String) obj).split(","));
            default:
                return ((String) obj).trim();
        }
    }
}
