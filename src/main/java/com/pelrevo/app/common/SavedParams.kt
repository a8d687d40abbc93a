package com.pelrevo.app.common

import android.content.Context
import android.content.SharedPreferences
import app.vpn.control.ToggleAction

/**
 * Flags and params saved across restarts of the app. The store is opened for several processes,
 * since the services may write what the app reads.
 */
object SavedParams {
    private const val PREFS = "saved_params"
    private const val VPN_ACTIVE = "vpn_active"
    private const val CRASHLYTICS = "crashlytics"
    private const val QUICK_START = "quick_start_params"
    private const val TOGGLE = "toggle_action"

    var isVpnActive: Boolean
        get() = loadSecond()
        set(value) {
            loadFirst().edit().putBoolean(VPN_ACTIVE, value).commit()
        }

    var isCrashlyticsEnabled: Boolean
        get() = loadThird()
        set(value) {
            loadFirst().edit().putBoolean(CRASHLYTICS, value).commit()
        }

    var toggleAction: ToggleAction
        get() = loadFifth()
        set(value) {
            loadFirst().edit().putString(TOGGLE, value.name).commit()
        }

    fun loadQuickStartParams(): String? = loadFourth()

    @Suppress("DEPRECATION")
    fun loadFirst(): SharedPreferences =
        GlobalState.application.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS)

    fun loadSecond(): Boolean = loadFirst().getBoolean(VPN_ACTIVE, false)

    fun loadThird(): Boolean = loadFirst().getBoolean(CRASHLYTICS, false)

    fun loadFourth(): String? = loadFirst().getString(QUICK_START, null)

    fun loadFifth(): ToggleAction =
        if (loadFirst().getString(TOGGLE, null) == ToggleAction.START.name) ToggleAction.START else ToggleAction.STOP
}
