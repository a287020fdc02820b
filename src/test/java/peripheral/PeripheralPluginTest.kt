package peripheral

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PeripheralPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val messenger = DartExecutor()
    private val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
    private val plugin = PeripheralPlugin().apply { onAttachedToEngine(engine) }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)

    @Test
    fun initializeAnswersTheAdaptersConfig() {
        adapter.setName("Peripheral")
        assertEquals(listOf(listOf(ServerConfig("Peripheral", true))), messenger.call("initialize"))
    }

    @Test
    fun getStateFollowsSupportPermissionsAndTheAdapter() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        assertEquals(listOf(listOf(BluetoothState.UNAUTHORIZED.raw)), messenger.call("getState"))
        grant()
        assertEquals(listOf(listOf(BluetoothState.ON.raw)), messenger.call("getState"))
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(listOf(listOf(BluetoothState.UNSUPPORTED.raw)), messenger.call("getState"))
    }

    @Test
    fun authorizeAnswersOnceFromThePermissionResult() {
        assertEquals(listOf(listOf(false)), messenger.call("authorize"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = ActivityPluginBinding(activity)
        plugin.onAttachedToActivity(binding)
        val replies = messenger.call("authorize")
        assertEquals(emptyList<Any?>(), replies)
        val request = shadowOf(activity).lastRequestedPermission
        val results = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        assertFalse(binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results))
        assertEquals(listOf(listOf(false)), replies)
        grant()
        assertEquals(listOf(listOf(true)), messenger.call("authorize"))
    }

    @Test
    fun showAppSettingsOpensThisAppsDetails() {
        assertEquals(listOf(listOf(null)), messenger.call("showAppSettings"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun setNameAnswersTheAdaptersNewName() {
        assertEquals(listOf(listOf("Peripheral")), messenger.call("setName", "Peripheral"))
        assertEquals("Peripheral", adapter.name)
    }

    @Test
    fun failuresReplyWithTheErrorAndADetachedPluginAnswersEmpty() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val error = listOf("IllegalStateException", "Bluetooth is unsupported", null)
        assertEquals(listOf(error), messenger.call("initialize"))
        assertEquals(listOf(error), messenger.call("setName", "Peripheral"))
        plugin.onDetachedFromEngine(engine)
        assertEquals(listOf(null), messenger.call("getState"))
    }
}
