/*
 * Unique work enqueued under a name with a policy for existing work of that name.
 */
package unnamed;

import java.util.List;

public final class WorkChain {
    public final PushWorkManager manager;
    public final String name;
    public final ExistingPolicy policy;
    public final List requests;

    public WorkChain(PushWorkManager manager, String name, ExistingPolicy policy, List requests) {
        this.manager = manager;
        this.name = name;
        this.policy = policy;
        this.requests = requests;
    }

    public final void enqueue() {
        for (Object request : requests) manager.enqueueUnique(name, policy, (OneTimeRequest) request);
    }
}
