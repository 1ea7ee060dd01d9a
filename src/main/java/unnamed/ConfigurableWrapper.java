/*
 * Subclass of pi that only forwards its ri config to the superclass.
 */
package unnamed;

public final class ConfigurableWrapper extends pi {
    public ConfigurableWrapper(ri config) {
        super(config);
    }
}
