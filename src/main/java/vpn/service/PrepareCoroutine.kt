/*
 * Hands preparation to ServiceGateway.runGuarded, passing null for both arguments.
 */
package vpn.service

import app.vpn.control.ServiceGateway

internal suspend fun ServicePlugin.prepare() {
    ServiceGateway.runGuarded(null, null)
}
