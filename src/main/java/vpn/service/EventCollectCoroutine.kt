/*
 * Forwards every name in quickSettingsEvents, in list order, through sendEvent under the "event"
 * key.
 */
package vpn.service

internal suspend fun ServicePlugin.collectEvents() {
    for (eventName in quickSettingsEvents) {
        sendEvent("event", eventName)
    }
}
