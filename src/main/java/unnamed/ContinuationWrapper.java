/*
 * Continuation frame that stores the resume value, sets the top bit of labelBits, and re-enters
 * m30.a with itself.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationWrapper extends ContinuationImpl {
    public Object savedValue;
    public Object result;
    public int labelBits;
    public final m30 this$0;

    public ContinuationWrapper(m30 owner, Continuation completion) {
        super(completion);
        this.this$0 = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return m30.a(this.this$0, null, this);
    }
}
