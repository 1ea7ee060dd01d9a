/*
 * Looks up components by type for registrars.
 */
package unnamed;

public interface ComponentLookup {}
