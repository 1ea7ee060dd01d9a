/*
 * How the delay grows between retries.
 */
package unnamed;

public enum BackoffMode {
    LINEAR,
    EXPONENTIAL
}
