/*
 * Stores the application instance, initialises GlobalState and applies the saved crash-reporting
 * setting in every process. Only the main process, whose name equals the package name, launches
 * the state and shutdown triggers.
 */
package com.pelrevo.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.work.Configuration
import app.vpn.control.ShutdownTrigger
import app.vpn.control.StateTrigger
import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.common.SavedParams

class FlClashXApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        GlobalState.init(this)
        GlobalState.setCrashlytics(SavedParams.isCrashlyticsEnabled)
        
        // Before API 28 the name is looked up by pid in the running process list; if no entry
        // matches it is null and the triggers are skipped.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getProcessName()
        } else {
            val pid = android.os.Process.myPid()
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        }
        
        if (processName == packageName) {
            GlobalState.launch(StateTrigger())
            GlobalState.launch(ShutdownTrigger())
        }
    }

    // WorkManager starts on first use with this configuration.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        // Set in onCreate, so reading it earlier throws.
        lateinit var INSTANCE: FlClashXApplication
            private set

        @JvmStatic
        fun getAppContext(): Context = GlobalState.application
    }
}
