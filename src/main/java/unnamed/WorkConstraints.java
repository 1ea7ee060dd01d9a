/*
 * Constraints a piece of work runs under.
 */
package unnamed;

import java.util.Set;

/**
 * Every value is stored exactly as given, with no checks or defaults, so callers must pass a
 * requirement, a holder and a trigger set themselves.
 */
public final class WorkConstraints {
    /**
     * Holds the platform request, whose own value may be null for any network.
     */
    public final NetworkRequestHolder networkRequest;
    public final NetworkRequirement requiredNetwork;
    public final boolean charging, idle, batteryNotLow, storageNotLow;
    public final long contentTriggerUpdateDelay, contentTriggerMaxDelay;
    public final Set triggers;

    public WorkConstraints(NetworkRequestHolder networkRequest, NetworkRequirement requiredNetwork, boolean charging,
            boolean idle, boolean batteryNotLow, boolean storageNotLow, long contentTriggerUpdateDelay,
            long contentTriggerMaxDelay, Set triggers) {
        this.networkRequest = networkRequest;
        this.requiredNetwork = requiredNetwork;
        this.charging = charging;
        this.idle = idle;
        this.batteryNotLow = batteryNotLow;
        this.storageNotLow = storageNotLow;
        this.contentTriggerUpdateDelay = contentTriggerUpdateDelay;
        this.contentTriggerMaxDelay = contentTriggerMaxDelay;
        this.triggers = triggers;
    }
}
