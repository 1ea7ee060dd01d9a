/*
 * The work is run again after its backoff.
 */
package unnamed;

public final class RetryOutcome extends WorkOutcome {}
