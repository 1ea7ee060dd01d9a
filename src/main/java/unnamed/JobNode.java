/*
 * Implements a node that stands for one handler on a job, and that can itself be the job's state
 * while it is the only handler. getJob supplies the owning job and throws if the field was never
 * set, so the other methods rely on it. notifyParentCompletion detaches this node by
 * compare-and-set on shared atomic fields. When this node is the job's state, it swaps that state
 * for the empty state. When the job holds a list, it marks this node's own next link instead.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class JobNode extends RemovedItem implements Joinable, Incomplete {
    public JobSupport job;

    /**
     * A node that serves as the job's state carries no list of its own.
     */
    @Override // unnamed.Incomplete
    public final NodeList getList() {
        return null;
    }

    public abstract boolean isCancelling();

    @Override // unnamed.Joinable
    public final void notifyParentCompletion() {
        JobSupport job = getJob();
        while (true) {
            AtomicReferenceFieldUpdater jobStateUpdater = JobSupport.stateUpdater;
            Object state = jobStateUpdater.get(job);
            if (!(state instanceof JobNode)) {
                // The job holds a list: unlink this node from it
                if (state instanceof Incomplete && ((Incomplete) state).getList() != null) {
                    while (true) {
                        AtomicReferenceFieldUpdater nextUpdater = RemovedItem.stateUpdater;
                        Object next = nextUpdater.get(this);
                        // Stops when the next link already holds a removal marker, meaning the
                        // node is already removed, or when it points back to this node.
                        if (next instanceof RemovedEntry) {
                            return;
                        }
                        if (next == this) {
                            return;
                        }
                        RemovedItem nextNode = (RemovedItem) next;
                        AtomicReferenceFieldUpdater removedRefUpdater = RemovedItem.childHandleUpdater;
                        // The marker is cached on the successor node and created only once, so
                        // later removals in front of that successor reuse it.
                        RemovedEntry removedEntry = (RemovedEntry) removedRefUpdater.get(nextNode);
                        if (removedEntry == null) {
                            removedEntry = new RemovedEntry(nextNode);
                            removedRefUpdater.set(nextNode, removedEntry);
                        }
                        do {
                            if (nextUpdater.compareAndSet(this, next, removedEntry)) {
                                nextNode.onAttached();
                                return;
                            }
                        } while (nextUpdater.get(this) == next);
                    }
                }
                return;
            }
            // Another node is the job's state, so nothing is changed.
            if (state != this) {
                return;
            }
            // The job's state is this node alone: reset it to the empty state
            EmptyState emptyState = JobStates.emptyState;
            do {
                if (jobStateUpdater.compareAndSet(job, state, emptyState)) {
                    return;
                }
            } while (jobStateUpdater.get(job) == state);
        }
    }

    public JobSupport getParent() {
        return getJob();
    }

    @Override // unnamed.Incomplete
    public final boolean isDisposable() {
        return true;
    }

    public abstract void onCancelled(Throwable cause);

    @Override
    public final String toString() {
        return (getClass().getSimpleName() + '@' + Segment_commonKt.getHexAddress(this)) + "[job@" + Segment_commonKt.getHexAddress(getJob()) + ']';
    }

    public final JobSupport getJob() {
        JobSupport jobSupport = this.job;
        if (jobSupport != null) {
            return jobSupport;
        }
        Preconditions.throwUninitialized("job");
        throw null;
    }
}
