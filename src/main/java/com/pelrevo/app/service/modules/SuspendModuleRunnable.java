/*
 * Wraps a suspend or resume of the stored module as a Runnable; selector 0 suspends, and any other
 * value resumes.
 */
package com.pelrevo.app.service.modules;

public final class SuspendModuleRunnable implements Runnable {
    public final SuspendModule module;
    public final int selector;

    public SuspendModuleRunnable(SuspendModule suspendModule, int i) {
        this.selector = i;
        this.module = suspendModule;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.selector) {
            case 0:
                SuspendModule.onSuspend(this.module);
                break;
            default:
                SuspendModule.onResume(this.module);
                break;
        }
    }
}
