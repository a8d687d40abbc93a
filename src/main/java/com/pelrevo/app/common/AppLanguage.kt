package com.pelrevo.app.common

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app language as the user picked it in Flutter. Flutter persists the
 * choice in the same SharedPreferences file, so native code can read it here
 * instead of relying on the device default.
 */
object AppLanguage {
    private const val PREFS = "FlutterSharedPreferences"
    private const val LANG = "flutter.omen_app_lang"
    private const val INBOX_LANG = "flutter.omen_inbox_lang"

    /** "ar" | "en" */
    fun get(context: Context): String {
        // MODE_MULTI_PROCESS is used so a value Flutter wrote in another process can still be read
        // here.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS)
        // The app language wins, then the inbox language, then the device locale.
        val lang = prefs.getString(LANG, null) ?: prefs.getString(INBOX_LANG, null)
            ?: Locale.getDefault().language
        // Anything other than "ar" becomes "en", so "fr" or a blank value gives "en".
        return if (lang == "ar") "ar" else "en"
    }

    /**
     * A copy of [context] switched to the user's chosen language, so resources
     * resolve against the matching resource set.
     */
    fun localized(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(get(context)))
        return context.createConfigurationContext(config)
    }
}
