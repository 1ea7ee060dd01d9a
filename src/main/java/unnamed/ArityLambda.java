/*
 * Lambda base that records its arity and, when it has no completion, renders itself as its
 * function interface.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.FunctionBase;

public abstract class ArityLambda extends ContinuationImpl implements FunctionBase {
    public final int arity;

    public ArityLambda(int arity, Continuation completion) {
        super(completion);
        this.arity = arity;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        if (getCompletion() != null) {
            return super.toString();
        }
        // Render the lambda by its function interface, without the kotlin.jvm.functions prefix.
        String name = getClass().getGenericInterfaces()[0].toString();
        // Example: "kotlin.jvm.functions.Function2<...>" drops its first 21 characters, leaving
        // "Function2<...>"; other names are returned unchanged.
        return name.startsWith("kotlin.jvm.functions.") ? name.substring(21) : name;
    }
}
