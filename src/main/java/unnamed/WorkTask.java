/*
 * Work manager operations by kind; kind 0 cancels the push token work by name.
 */
package unnamed;

public final class WorkTask implements Runnable {
    public final PushWorkManager manager;
    public final int kind;

    public WorkTask(PushWorkManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) manager.cancelByName("sysalio-push-token");
    }
}
