/*
 * Checks that setUp binds the two instance-manager channel handlers to the given manager, and that
 * setUp with null removes them again.
 */
package app.vpn.bridge2

import app.runnables.InstanceManager
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel.MessageHandler
import org.junit.Assert.*
import org.junit.Test

class PigeonInstanceManagerApiTest {
    @Test
    fun setUpRoutesRemoveAndClearAndNullDetaches() {
        val calls = mutableListOf<Any?>()
        val manager = object : InstanceManager {
            override fun remove(identifier: Long) { calls += identifier }
            override fun clear() { calls += "clear" }
        }
        val dart = DartExecutor()
        val names = listOf("removeStrongReference", "clear")
            .map { "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.$it" }
        PigeonInstanceManagerApi.setUp(dart, manager)
        @Suppress("UNCHECKED_CAST")
        names.forEach { (dart.handlerFor(it) as MessageHandler<Any?>).onMessage(listOf(9L)) { calls += it } }
        assertEquals(listOf(9L, listOf(null), "clear", listOf(null)), calls)
        PigeonInstanceManagerApi.setUp(dart, null)
        names.forEach { assertNull(dart.handlerFor(it)) }
    }
}
