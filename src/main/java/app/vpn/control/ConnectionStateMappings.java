/*
 * Maps ConnectionState ordinals to switch case numbers: CONNECTED gives 1, CONNECTING gives 2, and
 * any other state stays 0.
 */
package app.vpn.control;

import app.vpn.bridge.ConnectionState;

public abstract class ConnectionStateMappings {
    public static final int[] $SwitchMap$app$vpn$bridge$ConnectionState;

    static {
        int[] mapping = new int[ConnectionState.values().length];
        // If a constant is absent at run time, NoSuchFieldError is swallowed and that slot keeps
        // 0.
        try {
            mapping[ConnectionState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[ConnectionState.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$app$vpn$bridge$ConnectionState = mapping;
    }
}
