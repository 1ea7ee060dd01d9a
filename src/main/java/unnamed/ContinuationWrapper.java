/*
 * Continuation frame that stores the resume value, sets the top bit of labelBits, and re-enters
 * m30.a with itself.
 */
package unnamed;

public final class ContinuationWrapper extends n8 {
    public Object savedValue;
    public Object result;
    public int labelBits;
    public final m30 this$0;

    public ContinuationWrapper(m30 owner, n8 completion) {
        super(completion);
        this.this$0 = owner;
    }

    @Override
    public final Object n(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return m30.a(this.this$0, null, this);
    }
}
