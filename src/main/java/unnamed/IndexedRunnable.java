/*
 * A runnable whose work is picked by kind. Kind 1 is the live location tick: it sends the
 * service state and comes back every second while sharing.
 */
package unnamed;

import online.sysalio.app.LiveLocationService;

public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public IndexedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                LiveLocationService service = (LiveLocationService) target;
                service.sendState();
                if (LiveLocationService.sharing) {
                    service.mainHandler.postDelayed(this, 1000L);
                }
                break;
            }
        }
    }
}
