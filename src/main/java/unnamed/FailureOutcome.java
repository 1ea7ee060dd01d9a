/*
 * The work failed and is not run again.
 */
package unnamed;

public final class FailureOutcome extends WorkOutcome {}
