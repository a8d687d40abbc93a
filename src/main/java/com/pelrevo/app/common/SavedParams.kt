/*
 * Every getter reads the store anew and every setter commits at once, with no copy kept in memory,
 * so each read sees what was last committed.
 */
package com.pelrevo.app.common

import android.content.Context
import android.content.SharedPreferences
import app.vpn.control.ToggleAction

/**
 * Flags and params saved across restarts of the app. The store is opened for several processes,
 * since the services may write what the app reads.
 */
object SavedParams {
    /**
     * Key names; renaming one leaves values saved under the old key unread.
     */
    private const val PREFS = "saved_params"
    private const val VPN_ACTIVE = "vpn_active"
    private const val CRASHLYTICS = "crashlytics"
    private const val QUICK_START = "quick_start_params"
    private const val TOGGLE = "toggle_action"

    var isVpnActive: Boolean
        get() = loadVpnActive()
        set(value) {
            // commit blocks until the write is done, unlike apply.
            loadPrefs().edit().putBoolean(VPN_ACTIVE, value).commit()
        }

    var isCrashlyticsEnabled: Boolean
        get() = loadCrashlyticsEnabled()
        set(value) {
            loadPrefs().edit().putBoolean(CRASHLYTICS, value).commit()
        }

    var toggleAction: ToggleAction
        get() = loadToggleAction()
        set(value) {
            loadPrefs().edit().putString(TOGGLE, value.name).commit()
        }

    @Suppress("DEPRECATION")
    fun loadPrefs(): SharedPreferences =
        GlobalState.application.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS)

    /**
     * False when nothing has been saved yet.
     */
    fun loadVpnActive(): Boolean = loadPrefs().getBoolean(VPN_ACTIVE, false)

    fun loadCrashlyticsEnabled(): Boolean = loadPrefs().getBoolean(CRASHLYTICS, false)

    /**
     * Only read here; null when nothing is stored.
     */
    fun loadQuickStartParams(): String? = loadPrefs().getString(QUICK_START, null)

    /**
     * Anything but the stored name of START, a missing entry included, reads as STOP.
     */
    fun loadToggleAction(): ToggleAction =
        if (loadPrefs().getString(TOGGLE, null) == ToggleAction.START.name) ToggleAction.START else ToggleAction.STOP
}
