/*
 * Resumes VpnManager.run by calling it again with this object; here the resume flag lives in state
 * and the delivered result in value, while label and mutex are never written by this class.
 */
package app.vpn.control;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinueRunStep extends ContinuationImpl {
    public final VpnManager owner;
    public int label;
    public kotlinx.coroutines.sync.Mutex mutex;
    public int state;
    public Object value;

    public ContinueRunStep(VpnManager vpnManager, ContinuationImpl continuation) {
        super(continuation);
        this.owner = vpnManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object run;
        this.value = obj;
        // The sign bit on state, not label, marks a resume.
        this.state |= Integer.MIN_VALUE;
        run = this.owner.run(this);
        return run;
    }
}
