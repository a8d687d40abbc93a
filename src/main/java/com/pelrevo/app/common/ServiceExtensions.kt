package com.pelrevo.app.common

import android.content.Intent
import java.io.ByteArrayOutputStream
import kotlin.reflect.KClass

/** An explicit intent for the app's own component. */
fun getIntent(component: KClass<*>): Intent = Intent(GlobalState.application, component.java)

/** The chunks' bytes joined in order, read as UTF-8 (a character may span two chunks). */
fun List<ByteArray>.formatString(): String {
    val out = ByteArrayOutputStream()
    synchronized(this) { forEach { out.write(it) } }
    return out.toString(Charsets.UTF_8.name())
}
