// Stand-in for the Flutter embedding's ActivityPluginBinding, which no registry here serves.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = mutableListOf<RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        listeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        listeners.remove(listener)
    }

    /** Hands the activity's permission result to every listener; true if one of them handled it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        listeners.toList().map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.contains(true)
}
