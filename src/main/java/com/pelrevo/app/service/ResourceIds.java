/*
 * Holds the notification drawable's integer resource id inside a nested drawable class; neither
 * class can be instantiated.
 */
package com.pelrevo.app.service;

public final class ResourceIds {
    public static final class drawable {
        public static int ic_notification = 2131165355;

        private drawable() {
        }
    }

    private ResourceIds() {
    }
}
