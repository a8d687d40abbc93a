package functions;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument callback. It is a Kotlin function of one argument, so an invoker can be handed
 * where Kotlin code takes a lambda (a ServiceDelegate's message handler and binder creator).
 */
public interface ResultCallback extends Function1<Object, Object> {
    @Override
    Object invoke(Object obj);
}
