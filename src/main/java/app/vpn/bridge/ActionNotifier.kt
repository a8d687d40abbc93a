package app.vpn.bridge

import vpn.service.ServicePlugin

/** Tells Dart, through the service plugin, that the service reported an action of this type. */
class ActionNotifier(private val plugin: ServicePlugin, private val type: ActionType) {
    enum class ActionType {
        QUICK_START,
    }

    fun invoke() {
        plugin.sendEvent("action", type.name)
    }
}
