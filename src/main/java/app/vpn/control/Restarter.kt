/*
 * Suspending entry point that hands straight to AppStates.restart.
 */
package app.vpn.control

internal suspend fun restarter() {
    AppStates.restart()
}
