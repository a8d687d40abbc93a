package app.vpn.bridge2;

import kotlin.ResultKt;

/**
 * b(x) is kotlin.ResultKt.throwOnFailure(x): a resumed failure is rethrown.
 */
public final class r7 {
    public static void b(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
