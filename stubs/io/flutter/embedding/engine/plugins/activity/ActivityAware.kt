// Stand-ins for the Flutter embedding's activity types, which no registry here serves.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * This is a class built from an Activity, unlike Flutter's ActivityPluginBinding interface; tests
 * deliver permission results through it.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val listeners = mutableListOf<RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) = listeners.add(listener)

    fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) = listeners.remove(listener)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        listeners.map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.contains(true)
}
