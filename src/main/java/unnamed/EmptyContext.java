/*
 * Shared singleton instance of e8 with no added state or behavior.
 */
package unnamed;

public final class EmptyContext extends e8 {
    public static final EmptyContext INSTANCE = new EmptyContext();
}
