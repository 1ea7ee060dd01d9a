/*
 * Stand-in for the Firebase transport registrar: each factory hands back what the lookup holds.
 */
package com.google.firebase.datatransport;

import unnamed.ComponentLookup;

public final class TransportRegistrar {
    public static Object a(ComponentLookup lookup) {
        return lookup;
    }

    public static Object b(ComponentLookup lookup) {
        return lookup;
    }
}
