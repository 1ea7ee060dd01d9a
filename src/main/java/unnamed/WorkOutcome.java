/*
 * Result of one run of a worker.
 */
package unnamed;

public abstract class WorkOutcome {}
