/*
 * Base for an o8 element identified by a fixed p8 key. h passes the initial value and this element
 * to the operation. l, j and n delegate to jc helpers with this element.
 */
package unnamed;

public abstract class ContextElement implements o8 {
    public final p8 key;

    public ContextElement(p8 key) {
        this.key = key;
    }

    @Override
    public final Object h(Object initial, di operation) {
        return operation.g(initial, this);
    }

    @Override
    public o8 l(p8 key) {
        return jc.m(this, key);
    }

    @Override
    public final q8 j(q8 context) {
        return jc.s(this, context);
    }

    @Override
    public q8 n(p8 key) {
        return jc.r(this, key);
    }

    @Override
    public final p8 getKey() {
        return this.key;
    }
}
