/*
 * Serves Dart's host API calls on Android's Bluetooth stack: adapter state, permissions and name,
 * a GATT server with services, responses and notifications, and LE advertising. Dart names
 * services by id and characteristics by handle, and the two maps turn these into the framework
 * objects made in addService. Calls that the framework answers later park their callback until
 * onRequestPermissionsResult, the GATT server callback or the advertiser replies. openGattServer
 * must come before addService, and a handle exists only once its service has been added.
 */
package peripheral

import android.Manifest
import android.app.Activity
import android.bluetooth.*
import android.bluetooth.le.*
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.*
import android.provider.Settings
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.util.UUID

/**
 * Lets onRequestPermissionsResult ignore results that belong to other requests.
 */
private const val REQUEST_CODE = 1

/** Callback-style methods never throw: each failure goes through the callback. */
class PeripheralManager(private val context: Context) : PeripheralManagerHostApi, RequestPermissionsResultListener {
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter: BluetoothAdapter get() = manager.adapter ?: throw IllegalStateException("Bluetooth is unsupported")
    /**
     * Android 12 (S) and later need these runtime permissions. Earlier versions need none, so
     * authorized is true and authorize answers true at once.
     */
    private val permissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        else emptyArray()
    private val authorized get() = permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    private var authorizeCallback: ((Result<Boolean>) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    private var server: BluetoothGattServer? = null
    private val services = mutableMapOf<Long, BluetoothGattService>()
    private val characteristics = mutableMapOf<Long, BluetoothGattCharacteristic>()
    /**
     * Keyed by the service object, which onServiceAdded hands back.
     */
    private val addServiceCallbacks = mutableMapOf<BluetoothGattService, (Result<Unit>) -> Unit>()
    /**
     * Keyed by address, since onNotificationSent names only the device. A later notification to
     * the same address overwrites the entry.
     */
    private val notifyCallbacks = mutableMapOf<String, (Result<Unit>) -> Unit>()
    /**
     * stopAdvertising must pass the same instance that startAdvertising used.
     */
    private var advertiseCallback: AdvertiseCallback? = null

    var activity: Activity? = null

    /**
     * Checks for an adapter first, then permissions, then the adapter state. Reading
     * manager.adapter directly means a missing adapter gives UNSUPPORTED instead of throwing.
     */
    override fun getState(): BluetoothState {
        val adapter = manager.adapter ?: return BluetoothState.UNSUPPORTED
        if (!authorized) return BluetoothState.UNAUTHORIZED
        return when (adapter.state) {
            BluetoothAdapter.STATE_OFF -> BluetoothState.OFF
            BluetoothAdapter.STATE_TURNING_ON -> BluetoothState.TURNING_ON
            BluetoothAdapter.STATE_ON -> BluetoothState.ON
            BluetoothAdapter.STATE_TURNING_OFF -> BluetoothState.TURNING_OFF
            else -> BluetoothState.UNKNOWN
        }
    }

    override fun getConfig() = ServerConfig(adapter.name, adapter.isMultipleAdvertisementSupported)

    override fun openAppSettings() {
        val uri = Uri.parse("package:${context.packageName}")
        // NEW_TASK is required because context need not be an Activity; the plugin passes the
        // application context.
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Answers true at once when permissions are held, and false when there is no activity to ask.
     * Otherwise it answers later from onRequestPermissionsResult.
     */
    override fun authorize(callback: (Result<Boolean>) -> Unit) {
        val activity = activity
        when {
            authorized -> callback(Result.success(true))
            activity == null -> callback(Result.success(false))
            else -> {
                authorizeCallback = callback
                activity.requestPermissions(permissions, REQUEST_CODE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // Another request code, or no outstanding request, returns false and leaves the result to
        // other listeners, so a repeated result also returns false.
        val callback = authorizeCallback.takeIf { requestCode == REQUEST_CODE } ?: return false
        authorizeCallback = null
        // Needs at least one result, all of them granted. Both [GRANTED, DENIED] and an empty
        // array, as after a cancellation, give false.
        callback(Result.success(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }))
        return true
    }

    override fun setName(name: String, callback: (Result<String?>) -> Unit) {
        callback(runCatching {
            check(adapter.setName(name)) { "setName failed" }
            adapter.name
        })
    }

    override fun openGattServer() {
        // Later calls keep the existing server and its services.
        if (server == null) server = manager.openGattServer(context, serverCallback)
    }

    override fun closeGattServer() {
        // Services are removed first, while the server is still open. Nulling the field lets
        // openGattServer open a new server.
        removeAllServices()
        server?.close()
        server = null
    }

    override fun addService(service: MutableGattServiceArgs, callback: (Result<Unit>) -> Unit) {
        runCatching {
            val server = server ?: throw IllegalStateException("The GATT server is not open")
            val gattService = BluetoothGattService(UUID.fromString(service.uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val added = service.characteristics.associate {
                val characteristic = BluetoothGattCharacteristic(UUID.fromString(it.uuid), it.properties.toInt(), it.permissions.toInt())
                gattService.addCharacteristic(characteristic)
                it.handle to characteristic
            }
            // Nothing is stored until the server accepts the service. A refused or malformed
            // service therefore leaves the maps unchanged and only reports a failure.
            check(server.addService(gattService)) { "The server refused service ${service.uuid}" }
            // Answered later by onServiceAdded, whose lookup is posted to the main looper.
            addServiceCallbacks[gattService] = callback
            services[service.id] = gattService
            characteristics.putAll(added)
        }.onFailure { callback(Result.failure(it)) }
    }

    override fun removeService(id: Long) {
        val service = services.remove(id) ?: throw IllegalArgumentException("Unknown service $id")
        server?.removeService(service)
        // Drops the handles of this service's characteristics, so notifying on them reports an
        // unknown characteristic.
        characteristics.values.removeAll(service.characteristics)
    }

    override fun removeAllServices() {
        server?.clearServices()
        services.clear()
        characteristics.clear()
    }

    override fun sendResponse(deviceId: String, requestId: Long, status: GattStatus, offset: Long, value: ByteArray?) {
        val device = adapter.getRemoteDevice(deviceId)
        // requestId and offset are narrowed to Int. A closed server or a refused response throws
        // IllegalStateException.
        check(server?.sendResponse(device, requestId.toInt(), status.raw, offset.toInt(), value) == true) { "sendResponse failed" }
    }

    override fun notifyCharacteristicChanged(deviceId: String, handle: Long, needsConfirmation: Boolean, value: ByteArray, callback: (Result<Unit>) -> Unit) {
        runCatching {
            // characteristics is filled only while the server is open, so a known handle means
            // server!! finds a server.
            val characteristic = characteristics[handle] ?: throw IllegalArgumentException("Unknown characteristic $handle")
            val device = adapter.getRemoteDevice(deviceId)
            val status = server!!.notifyCharacteristicChanged(device, characteristic, needsConfirmation, value)
            // This status is a BluetoothStatusCodes value. The callback is stored only after
            // sending has started.
            check(status == BluetoothStatusCodes.SUCCESS) { "notifyCharacteristicChanged failed with status $status" }
            notifyCallbacks[device.address] = callback
        }.onFailure { callback(Result.failure(it)) }
    }

    override fun startAdvertising(settings: AdvertiseSettingsArgs, advertiseData: AdvertiseDataArgs, scanResponse: AdvertiseDataArgs, callback: (Result<Unit>) -> Unit) {
        runCatching {
            val advertiser = adapter.bluetoothLeAdvertiser ?: throw IllegalStateException("Advertising is unsupported")
            // The builder throws for a mode outside 0..2, and that reaches the callback as a
            // failure.
            val advertiseSettings = AdvertiseSettings.Builder().setAdvertiseMode(settings.mode.toInt()).setConnectable(settings.connectable).build()
            // The outcome arrives through this callback. The field is assigned only after
            // startAdvertising returns, so a failure while building the data leaves the old
            // callback in place.
            advertiseCallback = object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings) = callback(Result.success(Unit))

                override fun onStartFailure(errorCode: Int) =
                    callback(Result.failure(IllegalStateException("startAdvertising failed with error code $errorCode")))
            }.also { advertiser.startAdvertising(advertiseSettings, advertiseData.build(), scanResponse.build(), it) }
        }.onFailure { callback(Result.failure(it)) }
    }

    override fun stopAdvertising() {
        advertiseCallback?.let { adapter.bluetoothLeAdvertiser?.stopAdvertising(it) }
        advertiseCallback = null
    }

    private fun AdvertiseDataArgs.build() = AdvertiseData.Builder().setIncludeDeviceName(includeDeviceName)
        .apply { serviceUuids.forEach { addServiceUuid(ParcelUuid.fromString(it)) } }.build()

    // The GATT server's callbacks arrive on a binder thread; each reply goes through the main looper.
    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            handler.post { addServiceCallbacks.remove(service)?.invoke(gattResult(status, "addService")) }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            handler.post { notifyCallbacks.remove(device.address)?.invoke(gattResult(status, "notifyCharacteristicChanged")) }
        }
    }

    /**
     * Any status other than GATT_SUCCESS fails with the method's name, e.g. status 6 from
     * onServiceAdded gives "addService failed with status 6".
     */
    private fun gattResult(status: Int, method: String) =
        if (status == BluetoothGatt.GATT_SUCCESS) Result.success(Unit) else Result.failure(IllegalStateException("$method failed with status $status"))
}
