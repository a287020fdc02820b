/*
 * Connects PeripheralManager to the Flutter engine and activity. Attaching to the engine creates
 * one manager with the application context and registers it on the messenger; detaching
 * unregisters it. Attaching to an activity gives the manager that activity and adds it as a
 * permission-result listener, and detaching undoes both. Config-change detach and reattach take
 * the same paths.
 */
package peripheral

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** The class the engine attaches. */
class PeripheralPlugin : FlutterPlugin, ActivityAware {
    /**
     * Set in onAttachedToEngine, which must run before any activity callback uses it.
     */
    private lateinit var manager: PeripheralManager
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        manager = PeripheralManager(binding.applicationContext)
        PeripheralManagerHostApi.setUp(binding.binaryMessenger, manager)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        PeripheralManagerHostApi.setUp(binding.binaryMessenger, null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        manager.activity = binding.activity
        binding.addRequestPermissionsResultListener(manager)
        activityBinding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(manager)
        activityBinding = null
        manager.activity = null
    }
}
