/*
 * Holds the saved state of a suspended AppContainer.runGuarded call, with a listener, a Mutex and
 * a value kept beside the result, and on resume calls runGuarded again with itself.
 */
package app.vpn.control;

import kotlin.jvm.functions.Function1;
import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinueGuardedStep extends ContinuationImpl {
    /**
     * listener, session and value are never written by this class; they are filled from outside.
     */
    public Function1 listener;
    public int label;
    public kotlinx.coroutines.sync.Mutex session;
    public int label2;
    public Object result;
    public Object value;
    public final AppContainer owner;

    public ContinueGuardedStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object runGuarded;
        this.result = obj;
        // Here label2, not label, receives the resume sign bit.
        this.label2 |= Integer.MIN_VALUE;
        runGuarded = this.owner.runGuarded(null, null, this);
        // COROUTINE_SUSPENDED passes through; any other value is wrapped in a Result.
        return runGuarded == CoroutineSingletons.COROUTINE_SUSPENDED ? runGuarded : new Result(runGuarded);
    }
}
