/*
 * Renders the proxy-mode home-screen widget and implements several small service interfaces with
 * fixed behaviour. updateAllWidgets finds every ModeWidgetProvider widget and calls updateWidget
 * for each one. updateWidget reads the service state, the current mode and the toggle visibility.
 * It then builds RemoteViews that highlight the selected mode, show a running or stopped toggle
 * icon, and attach broadcast PendingIntents aimed at ModeWidgetProvider. register attaches
 * ModeWidgetProvider's observers to the three AppStates values once, guarded by
 * ModeWidgetProvider.registered. The interface overrides return the system clock, a no-op logger,
 * a disabled feature check, a new ProviderImpl, a storage object chosen by kind, and a log-only
 * error report.
 */
package app.widget

import clock.TimeProvider
import capture.CaptureSession
import services.ServiceFactory
import services.ServiceLocator
import features.FeatureGate
import errors.ErrorReporter
import storage.BoundedStorage
import storage.StorageFactory
import org.slf4j.Logger
import org.slf4j.ILoggerFactory
import text.StringUtils
import app.vpn.control.AppStates
import app.vpn.control.ServiceState
import providers.ProviderImpl
import providers.ProviderType
import com.pelrevo.app.R
import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.widgets.ModeWidgetProvider
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayDeque
import org.json.JSONObject

class ModeWidgetUpdater(
    val kind: Int,
) : TimeProvider, ErrorReporter, StorageFactory, ServiceFactory, ILoggerFactory, FeatureGate {

    /**
     * The view argument is ignored; kind becomes 7.
     */
    constructor(view: RecyclerView) : this(7)

    companion object {
        var instance: ModeWidgetUpdater? = null

        /**
         * 一次性更新所有模式小部件
         */
        fun updateAllWidgets() {
            val context = GlobalState.application
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // A null manager or null id array ends the update, and an empty array returns on the
            // next line before any widget is touched.
            val widgetIds = appWidgetManager?.getAppWidgetIds(
                ComponentName(context, ModeWidgetProvider::class.java)
            ) ?: return

            if (widgetIds.isEmpty()) return

            for (widgetId in widgetIds) {
                updateWidget(context, appWidgetManager, widgetId)
            }
        }

        fun buildActionPendingIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(context, ModeWidgetProvider::class.java).apply {
                this.action = action
            }
            // The request code is derived from the action string; FLAG_UPDATE_CURRENT refreshes an
            // existing matching PendingIntent, and FLAG_IMMUTABLE stops senders from filling in
            // the intent.
            return PendingIntent.getBroadcast(
                context,
                action.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            widgetId: Int
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_mode_selection)

            // 获取当前 VPN 状态
            val vpnState = (AppStates.serviceState.value as ServiceState?) ?: ServiceState.STOP

            // 获取当前模式（优先从 SharedPreferences 读取最新配置）
            val sp = GlobalState.application.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE,
            )
            val clashConfigJson = sp.getString("flutter.clash_config", null)
            // A malformed JSON string throws inside the try and becomes null, and a blank "mode"
            // is discarded by takeIf, so both fall through to AppStates.mode.
            val modeFromConfig = try {
                clashConfigJson?.let { JSONObject(it).optString("mode", "") }?.takeIf { !StringUtils.isBlank(it) }
            } catch (_: Exception) { null }

            // The resolution order is config mode, then AppStates.mode, then "rule"; e.g. a config
            // of {"mode":"global"} wins even if AppStates.mode is "direct".
            val currentMode = modeFromConfig
                ?: AppStates.mode.value
                ?: "rule"

            // 高亮当前选中的模式按钮
            views.setInt(
                R.id.widget_btn_rule, "setBackgroundResource",
                if (currentMode == "rule") R.drawable.widget_mode_btn_selected
                else R.drawable.widget_mode_btn_normal
            )
            // A mode string other than rule, global or direct leaves all three buttons with the
            // normal background and white text.
            views.setInt(
                R.id.widget_btn_global, "setBackgroundResource",
                if (currentMode == "global") R.drawable.widget_mode_btn_selected
                else R.drawable.widget_mode_btn_normal
            )
            views.setInt(
                R.id.widget_btn_direct, "setBackgroundResource",
                if (currentMode == "direct") R.drawable.widget_mode_btn_selected
                else R.drawable.widget_mode_btn_normal
            )

            // 选中的按钮使用深色文字，未选中使用白色
            views.setTextColor(
                R.id.widget_btn_rule,
                if (currentMode == "rule") Color.BLACK else Color.WHITE
            )
            views.setTextColor(
                R.id.widget_btn_global,
                if (currentMode == "global") Color.BLACK else Color.WHITE
            )
            views.setTextColor(
                R.id.widget_btn_direct,
                if (currentMode == "direct") Color.BLACK else Color.WHITE
            )

            // 模式按钮点击：发送广播切换模式
            views.setOnClickPendingIntent(
                R.id.widget_btn_rule,
                buildActionPendingIntent(context, "com.pelrevo.app.widget.ACTION_MODE_RULE")
            )
            views.setOnClickPendingIntent(
                R.id.widget_btn_global,
                buildActionPendingIntent(context, "com.pelrevo.app.widget.ACTION_MODE_GLOBAL")
            )
            views.setOnClickPendingIntent(
                R.id.widget_btn_direct,
                buildActionPendingIntent(context, "com.pelrevo.app.widget.ACTION_MODE_DIRECT")
            )

            // 切换代理开关显示控制
            val showToggle = AppStates.toggleVisible.value ?: true
            // An unset toggleVisible counts as shown.
            views.setViewVisibility(
                R.id.widget_toggle_container,
                if (showToggle) View.VISIBLE else View.GONE
            )

            // 切换代理按钮：根据当前状态显示不同图标
            val toggleIconRes = when (vpnState) {
                // Only START shows the running icon; STOP and every other state, including a null
                // state read as STOP, get the stopped icon.
                ServiceState.START   -> R.drawable.widget_toggle_running
                else                 -> R.drawable.widget_toggle_stopped
            }
            views.setImageViewResource(R.id.widget_toggle_btn, toggleIconRes)

            // 切换代理按钮点击：发送广播切换连接
            views.setOnClickPendingIntent(
                R.id.widget_toggle_btn,
                buildActionPendingIntent(context, "com.pelrevo.app.widget.ACTION_TOGGLE")
            )

            // The whole RemoteViews replaces the widget's views, so every property above is
            // rebuilt on each call.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    override fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    override fun getLogger(name: String): Logger {
        // Every name gets the same no-op logger, so logging through this factory is dropped.
        return org.slf4j.helpers.NOPLogger.NOP_LOGGER
    }

    override fun isEnabled(session: CaptureSession): Boolean {
        // The feature is reported as disabled for every session.
        return false
    }

    override fun create(locator: ServiceLocator): Any {
        // The result is only cast, so creation throws here if the located value is not a
        // ProviderType, before any ProviderImpl is built.
        locator.get(ProviderType::class.java) as ProviderType
        return ProviderImpl()
    }

    /**
     * 注册状态监听器
     */
    fun register() {
        // The unlocked read skips locking once registration is done, and the re-check under the
        // lock stops two callers on this instance from both adding observers.
        if (ModeWidgetProvider.registered) return
        synchronized(this) {
            if (!ModeWidgetProvider.registered) {
                // 监听 AppStates 的变化
                AppStates.serviceState.addObserver(ModeWidgetProvider.serviceStateObserver)
                AppStates.mode.addObserver(ModeWidgetProvider.modeObserver)
                AppStates.toggleVisible.addObserver(ModeWidgetProvider.toggleVisibleObserver)

                ModeWidgetProvider.registered = true
            }
        }
    }

    // 按 kind 决定创建的存储对象
    override fun newInstance(): Any {
        // Kind 11 yields an empty ArrayDeque; any other kind, including the secondary
        // constructor's 7, yields BoundedStorage(true).
        return when (kind) {
            11 -> ArrayDeque<Any>()
            else -> BoundedStorage(true)
        }
    }

    override fun report(e: Exception) {
        // The exception is only logged and is not rethrown.
        Log.e("OptionalModuleUtils", "Failed to check feature availability", e)
    }
}
