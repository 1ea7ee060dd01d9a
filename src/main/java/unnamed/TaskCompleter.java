/*
 * Completes a task the worker waits on.
 */
package unnamed;

public final class TaskCompleter {
    public final CompletionSource.Task task = new CompletionSource.Task();
}
