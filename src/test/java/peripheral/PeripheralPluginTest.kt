/*
 * Checks the plugin through its message channels under Robolectric, as Dart would call it, and
 * compares the decoded replies as text. A success reads [[x]] and an error reads [[class, message,
 * null]]. [null] means the handler threw or was missing, and the stub messenger answered with
 * nothing. Answers that the framework gives later are simulated by calling the shadow server's
 * callback and then idle().
 */
package peripheral

import android.Manifest.permission.*
import android.app.Activity
import android.bluetooth.*
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.content.pm.PackageManager.*
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PeripheralPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The adapter is switched on, so getState can report ON once permissions are granted.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setState(BluetoothAdapter.STATE_ON) }
    private val messenger = DartExecutor()
    private val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
    /**
     * JUnit makes a new instance for each test, so each test starts with a freshly attached
     * plugin.
     */
    private val plugin = PeripheralPlugin().apply { onAttachedToEngine(engine) }
    private val device = "00:11:22:33:44:55"
    private val service = MutableGattServiceArgs(1, "${UUID(0, 1)}", listOf(MutableGattCharacteristicArgs(2, "${UUID(0, 2)}", 16, 1)))

    // Replies as text: "[[x]]" is one reply of x, "[]" none yet.
    private fun call(method: String, vararg args: Any?) = messenger.call(method, *args).toString()

    /**
     * Reads the plugin's private manager field, then that manager's server field, by reflection.
     */
    private fun server(): BluetoothGattServer = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(plugin, "manager"), "server")

    @Test
    fun setNameAndInitializeAnswerFromTheAdapter() {
        assertEquals("[[Peripheral]]", call("setName", "Peripheral"))
        assertEquals("[[ServerConfig(name=Peripheral, advertisingSupported=true)]]", call("initialize"))
    }

    @Test
    fun permissionsGateGetStateAndAuthorizeAnswersOnceFromTheirResult() {
        // The app starts without the Bluetooth permissions, so the state reads UNAUTHORIZED. With
        // no activity, authorize answers false.
        assertEquals("[[${BluetoothState.UNAUTHORIZED.raw}]]", call("getState"))
        assertEquals("[[false]]", call("authorize"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = ActivityPluginBinding(activity)
        plugin.onAttachedToActivity(binding)
        val replies = messenger.call("authorize")
        // With an activity, the request is shown and no reply has arrived yet.
        assertEquals("[]", "$replies")
        val request = shadowOf(activity).lastRequestedPermission
        fun deny() = binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        // The first delivery is handled and answers false because one permission was denied. The
        // second finds no pending request and is not handled.
        assertTrue(deny())
        assertFalse(deny())
        assertEquals("[[false]]", "$replies")
        // Once the permissions are granted, authorize answers true at once without asking the
        // activity.
        shadowOf(app).grantPermissions(BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)
        assertEquals("[[true]]", call("authorize"))
        assertEquals("[[${BluetoothState.ON.raw}]]", call("getState"))
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("[[${BluetoothState.UNSUPPORTED.raw}]]", call("getState"))
        plugin.onDetachedFromEngine(engine)
        // After detaching, the channel has no handler, so the stub messenger replies null rather
        // than a wrapped result.
        assertEquals("[null]", call("getState"))
    }

    @Test
    fun showAppSettingsOpensThisAppsDetails() {
        assertEquals("[[null]]", call("showAppSettings"))
        val settings = "package:${app.packageName}#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;launchFlags=0x10000000;end"
        assertEquals(settings, shadowOf(app).nextStartedActivity.toUri(0))
    }

    @Test
    fun gattServerServesServicesResponsesAndNotificationsUntilClosed() {
        assertEquals("[[IllegalStateException, The GATT server is not open, null]]", call("addService", service))
        assertEquals("[[null]]", call("openGATTServer"))
        val server = server()
        call("openGATTServer")
        assertSame(server, server())
        ReflectionHelpers.setField(server, "mServerIf", 1)
        val added = messenger.call("addService", service)
        val gattService = server.services.single()
        assertEquals(UUID(0, 2), gattService.characteristics.single().uuid)
        // The service is already on the server, but addService answers only after onServiceAdded
        // and idle().
        assertEquals("[]", "$added")
        shadowOf(server).gattServerCallback.onServiceAdded(GATT_SUCCESS, gattService)
        idle()
        assertEquals("[[null]]", "$added")

        assertEquals("[[null]]", call("sendResponse", device, 7, GattStatus.SUCCESS.raw, 0, byteArrayOf(1)))
        // Status 99 matches no GattStatus. The reply is [null], so the call threw, and no second
        // response is recorded.
        assertEquals("[null]", call("sendResponse", device, 7, 99, 0, null))
        assertArrayEquals(byteArrayOf(1), shadowOf(server).responses.single())
        val notified = messenger.call("notifyCharacteristicChanged", device, 2, false, byteArrayOf(2))
        // The notification reply waits for onNotificationSent for the same device address.
        assertEquals("[]", "$notified")
        shadowOf(server).gattServerCallback.onNotificationSent(adapter.getRemoteDevice(device), GATT_SUCCESS)
        idle()
        assertEquals("[[null]]", "$notified")

        assertEquals("[[null]]", call("removeService", 1L))
        assertEquals("[]", "${server.services}")
        // The id is sent once as a Long and once as an Int. Both reach removeService, and the
        // second call finds no service.
        assertEquals("[[IllegalArgumentException, Unknown service 1, null]]", call("removeService", 1))
        call("addService", service)
        assertEquals("[[null]]", call("removeAllServices"))
        assertEquals("[]", "${server.services}")
        val unknownHandle = "[[IllegalArgumentException, Unknown characteristic 2, null]]"
        // removeAllServices also cleared the handles, so handle 2 is unknown.
        assertEquals(unknownHandle, call("notifyCharacteristicChanged", device, 2, false, byteArrayOf()))
        assertEquals("[[null]]", call("closeGATTServer"))
        assertTrue(shadowOf(server).isClosed)
    }

    @Test
    fun advertisingAnswersFromTheAdvertiserAndStops() {
        val name = AdvertiseDataArgs(true, listOf())
        assertEquals("[[null]]", call("startAdvertising", AdvertiseSettingsArgs(2, true), AdvertiseDataArgs(false, listOf(service.uuid)), name))
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        assertEquals("[[null]]", call("stopAdvertising"))
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        // Five 128-bit UUIDs need 80 bytes, more than the 31 bytes of a legacy advertisement, and
        // the advertiser's failure code comes back as an error reply.
        val tooLarge = AdvertiseDataArgs(false, List(5) { "${UUID.randomUUID()}" })
        val error = "[[IllegalStateException, startAdvertising failed with error code 1, null]]"
        assertEquals(error, call("startAdvertising", AdvertiseSettingsArgs(0, false), tooLarge, name))
    }
}
