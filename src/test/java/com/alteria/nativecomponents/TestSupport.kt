package com.alteria.nativecomponents

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * QmlApi started as the launcher starts it, with JInterprocessService handed to whoever binds it,
 * as Android would.
 */
fun startQmlApi(): QmlApi {
    val qml = Robolectric.buildActivity(QmlApi::class.java).setup().get()
    val intent = Intent(qml, JInterprocessService::class.java)
    val binder = Robolectric.buildService(JInterprocessService::class.java, intent).create().get().onBind(intent)
    shadowOf(qml.application).setComponentNameAndServiceForBindService(intent.component, binder)
    return qml
}

/** The lines the Qt host stand-in logged. */
fun hostLog(): List<String> = ShadowLog.getLogsForTag("QtHost").map { it.msg }

/** Runs the main looper until the condition holds (work may be on another thread). */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition() || System.currentTimeMillis() > end) return
        Thread.sleep(10)
    }
}
