/*
 * The work is done.
 */
package unnamed;

public final class SuccessOutcome extends WorkOutcome {}
