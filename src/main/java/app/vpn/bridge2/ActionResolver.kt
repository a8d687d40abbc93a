package app.vpn.bridge2

import android.content.Context

/** The shortcut actions TempActivity answers: "<packageName>.action.<name>". */
object ActionResolver {
    fun actionFor(context: Context, name: String): String = "${context.packageName}.action.$name"
}
